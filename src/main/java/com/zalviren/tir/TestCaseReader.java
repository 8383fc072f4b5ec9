/*
 * Turns a JSON test case file into a TestCase. It reads annotations and test fields first, then
 * the steps in file order, where each step refers to earlier steps by id. One reader instance is
 * made per file and holds the id table and field set while reading, so a reference can only name a
 * step read before it. Classes, methods and fields named in the file are resolved through the
 * ClassResolver and Java reflection, so a name that does not resolve fails during reading. Errors
 * surface as IllegalArgumentExceptions, prefixed with the file name at the top.
 */
package com.zalviren.tir;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalviren.cover.annotations.AnnotationKind;
import com.zalviren.cover.model.ClassReference;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.node.core.mock.CallRealMethodAction;
import com.zalviren.tir.node.core.mock.DoNothingAction;
import com.zalviren.tir.node.core.mock.MockAction;
import com.zalviren.tir.node.core.mock.ReturnAction;
import com.zalviren.tir.node.core.mock.ThrowAction;
import com.zalviren.tir.reflection.loader.ClassResolver;
import com.zalviren.tir.steps.CastStep;
import com.zalviren.tir.steps.ConstructorInvokeStep;
import com.zalviren.tir.steps.InstanceInvokeStep;
import com.zalviren.tir.steps.LoadImmediateStep;
import com.zalviren.tir.steps.StaticInvokeStep;
import com.zalviren.tir.steps.ThisStep;
import com.zalviren.tir.steps.arrays.ArrayLengthStep;
import com.zalviren.tir.steps.arrays.ArrayLoadStep;
import com.zalviren.tir.steps.arrays.ArrayStoreStep;
import com.zalviren.tir.steps.arrays.NewArrayOfSizeStep;
import com.zalviren.tir.steps.arrays.NewArrayStep;
import com.zalviren.tir.steps.assertions.AssertArrayEqualsStep;
import com.zalviren.tir.steps.assertions.AssertEqualsStep;
import com.zalviren.tir.steps.assertions.AssertExceptionStep;
import com.zalviren.tir.steps.assertions.AssertInstanceOfStep;
import com.zalviren.tir.steps.assertions.AssertSameStep;
import com.zalviren.tir.steps.assertions.AssertingInvokeStep;
import com.zalviren.tir.steps.core.InvokeStep;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.steps.fields.InstanceFieldReadStep;
import com.zalviren.tir.steps.fields.InstanceFieldWriteStep;
import com.zalviren.tir.steps.fields.StaticFieldReadStep;
import com.zalviren.tir.steps.fields.StaticFieldWriteStep;
import com.zalviren.tir.steps.mocking.MockStaticStep;
import com.zalviren.tir.steps.mocking.MockStep;
import com.zalviren.tir.steps.mocking.StubbingStep;
import com.zalviren.tir.steps.reflection.WhiteboxNewInstanceStep;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.MethodSignature;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang3.ClassUtils;

/** Reads a test case from a JSON file; the README describes the format. */
public final class TestCaseReader {
  private final ClassResolver resolver;
  /**
   * Filled in file order as steps are built, so a lookup sees only the steps before the current
   * one.
   */
  private final Map<String, Step> byId = new HashMap<>();
  /**
   * Ordered by TestField's own comparison. It is handed as is to the TestCase, and fieldType
   * searches it for reads through this.
   */
  private final TreeSet<TestField> fields = new TreeSet<>();

  private TestCaseReader(final ClassResolver resolver) {
    this.resolver = resolver;
  }

  /** Reads the file; bad input fails with an IllegalArgumentException naming the file and the problem. */
  public static TestCase read(final String filename, final ClassResolver resolver) throws IOException {
    // An IOException from opening or closing the file propagates unwrapped. Gson's parse errors
    // and all errors raised while building are RuntimeExceptions and are wrapped below.
    try (Reader in = Files.newBufferedReader(Paths.get(filename), StandardCharsets.UTF_8)) {
      return new TestCaseReader(resolver).read(JsonParser.parseReader(in).getAsJsonObject());
    } catch (RuntimeException e) {
      // Example: a third step without "kind" ends up as "file.json: step 3: missing "kind"". The
      // step number was already added by the per-step handler in read(JsonObject).
      throw new IllegalArgumentException(filename + ": " + e.getMessage(), e);
    }
  }

  private TestCase read(final JsonObject json) {
    // A missing "annotations" key makes Gson return null, which annotations() turns into an empty
    // list.
    final List<AnnotationSpec> annotations = annotations(json.getAsJsonArray("annotations"));
    // Fields are read before any step so that fieldType can find them when a step reads a field
    // through this.
    if (json.has("fields")) {
      for (final JsonElement e : json.getAsJsonArray("fields")) {
        final JsonObject field = e.getAsJsonObject();
        // A field that compares equal to one already in the TreeSet is not added a second time.
        fields.add(new TestField(
            text(field, "name"), type(field, "type"), annotations(field.getAsJsonArray("annotations"))));
      }
    }
    final List<Step> steps = new ArrayList<>();
    InvokeStep act = null;
    if (!json.has("steps")) {
      throw new IllegalArgumentException("no steps");
    }
    // The ids of a step are registered only after the step is built, so a step can refer neither
    // to itself nor to a later step.
    for (final JsonElement e : json.getAsJsonArray("steps")) {
      final JsonObject object = e.getAsJsonObject();
      final Step step;
      try {
        step = step(object);
      } catch (RuntimeException x) {
        // The step number is one-based and counts the steps read so far, so it equals the step's
        // position in the file.
        throw new IllegalArgumentException("step " + (steps.size() + 1) + ": " + x.getMessage(), x);
      }
      // This error and the act errors below are thrown outside the per-step try, so they carry no
      // step number.
      if (object.has("id") && byId.put(text(object, "id"), step) != null) {
        throw new IllegalArgumentException("id " + text(object, "id") + " is used twice");
      }
      // "act": false is treated the same as leaving the key out.
      if (object.has("act") && object.get("act").getAsBoolean()) {
        // Both a second act step and an act step that is not a call fail here.
        if (act != null || !(step instanceof InvokeStep)) {
          throw new IllegalArgumentException("the act step must be the one call marked \"act\": true");
        }
        act = (InvokeStep) step;
      }
      steps.add(step);
    }
    if (act == null) {
      throw new IllegalArgumentException("no act step (a call marked \"act\": true)");
    }
    // The TestCase constructor calls refresh, which takes the method under test from this act
    // step.
    return new TestCase(steps, act, annotations, fields, resolver);
  }

  private Step step(final JsonObject s) {
    final String kindName = text(s, "kind");
    final SourceKind kind;
    try {
      // valueOf is case-sensitive, so the kind string must match a constant name exactly, such as
      // "instanceMethod".
      kind = SourceKind.valueOf(kindName);
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("unknown kind " + kindName);
    }
    switch (kind) {
      case immediate:
        // The type is resolved twice: once as the step's type and once to choose how value() reads
        // the JSON value.
        return new LoadImmediateStep(type(s, "type"), value(type(s, "type"), s.get("value")));
      case thisReference:
        return new ThisStep();
      case cast:
        return new CastStep(ref(s, "source"), type(s, "type"));
      case constructor:
        // A null method name makes method() look for a declared constructor matching "params"; a
        // constructor gets no type arguments.
        return new ConstructorInvokeStep(
            MethodSignature.create(type(s, "class"), method(type(s, "class").toClass(), null, s), new JavaType[0]),
            refs(s, "args"));
      case instanceMethod:
      case assertingMethod:
        {
          final Step receiver = ref(s, "receiver");
          // Without "class", the method is looked up on the receiver step's own type.
          final JavaType owner = s.has("class") ? type(s, "class") : receiver.getType();
          final MethodSignature method = signature(owner, s);
          // An explicit "type" replaces the signature's return type as the step's type.
          final JavaType type = s.has("type") ? type(s, "type") : method.getReturnType();
          // Both kinds are parsed the same way and differ only in the step class that is built.
          return kind == SourceKind.instanceMethod
              ? new InstanceInvokeStep(type, method, receiver, refs(s, "args"))
              : new AssertingInvokeStep(type, method, receiver, refs(s, "args"));
        }
      case staticMethod:
        {
          final MethodSignature method = signature(type(s, "class"), s);
          return new StaticInvokeStep(
              s.has("type") ? type(s, "type") : method.getReturnType(), method, refs(s, "args"));
        }
      case fieldGet:
        {
          final Step instance = ref(s, "instance");
          // Without "type", fieldType supplies it: a test field when the instance is this, else a
          // reflected field of the instance's class.
          return new InstanceFieldReadStep(
              s.has("type") ? type(s, "type") : fieldType(instance, text(s, "field")), instance, text(s, "field"));
        }
      case fieldSet:
        {
          final Step instance = ref(s, "instance");
          // Called only as a check, so that a missing field fails now; the type it returns is
          // ignored.
          fieldType(instance, text(s, "field"));
          return new InstanceFieldWriteStep(instance, text(s, "field"), ref(s, "value"));
        }
      case staticFieldGet:
        // field() walks up the superclass chain, so an inherited static field is found as well.
        return new StaticFieldReadStep(
            s.has("type") ? type(s, "type") : JavaType.forClass(field(type(s, "class").toClass(), text(s, "field")).getType()),
            type(s, "class"),
            text(s, "field"));
      case staticFieldSet:
        field(type(s, "class").toClass(), text(s, "field"));
        return new StaticFieldWriteStep(type(s, "class"), text(s, "field"), ref(s, "value"));
      case arrayLoad:
        // array() checks that the referenced "array" step has an array type; the index step is not
        // checked.
        return new ArrayLoadStep(array(s), ref(s, "index"));
      case arrayStore:
        return new ArrayStoreStep(array(s), ref(s, "index"), ref(s, "value"));
      case arrayGetLength:
        return new ArrayLengthStep(array(s));
      case arrayConstructor:
        return new NewArrayOfSizeStep(arrayType(s), ref(s, "size"));
      case arrayLiteral:
        return new NewArrayStep(arrayType(s), refs(s, "elements"));
      case reflectiveConstructor:
        return new WhiteboxNewInstanceStep(type(s, "type"));
      case mockInstance:
        return new MockStep(type(s, "type"));
      case mockStatic:
        return new MockStaticStep(type(s, "type"));
      case stubbing:
        {
          // The stubbed method is looked up on "class" if given, else on the mock step's type;
          // actions keep their file order.
          final Step mock = ref(s, "mock");
          final List<MockAction> actions = new ArrayList<>();
          for (final JsonElement e : array(s, "actions")) {
            actions.add(action(e.getAsJsonObject()));
          }
          return new StubbingStep(mock, signature(s.has("class") ? type(s, "class") : mock.getType(), s), actions);
        }
      case assertEquals:
        // A missing "negated" means false and a missing "message" means an empty string, through
        // flag() and message().
        return new AssertEqualsStep(ref(s, "expected"), ref(s, "actual"), flag(s, "negated"), message(s));
      case assertSame:
        return new AssertSameStep(ref(s, "expected"), ref(s, "actual"), flag(s, "negated"), message(s));
      case assertArrayEquals:
        return new AssertArrayEqualsStep(ref(s, "expected"), ref(s, "actual"), flag(s, "negated"), message(s));
      case assertInstanceOf:
        return new AssertInstanceOfStep(ref(s, "operand"), type(s, "type"), flag(s, "negated"), message(s));
      case assertException:
        return new AssertExceptionStep(type(s, "type"));
      default:
        // Reached by SourceKind names that are valid but have no case in this switch.
        throw new IllegalArgumentException("kind " + kindName + " cannot be written in a test case file");
    }
  }

  private MockAction action(final JsonObject a) {
    final String kind = text(a, "kind");
    switch (kind) {
      case "return":
        return new ReturnAction(ref(a, "value"));
      case "throw":
        return new ThrowAction(ref(a, "value"));
      case "doNothing":
        return new DoNothingAction();
      case "callRealMethod":
        return new CallRealMethodAction();
      default:
        // Mock action kinds are matched exactly and case-sensitively against the four strings
        // above.
        throw new IllegalArgumentException("unknown mock action " + kind);
    }
  }

  private MethodSignature signature(final JavaType owner, final JsonObject s) {
    // With no "typeArguments" key the array is empty. Each entry is resolved by name through the
    // resolver.
    final JavaType[] typeArguments = new JavaType[s.has("typeArguments") ? array(s, "typeArguments").size() : 0];
    for (int i = 0; i < typeArguments.length; i++) {
      typeArguments[i] = resolver.resolve(array(s, "typeArguments").get(i).getAsString());
    }
    // A missing "method" fails in text() with missing "method" before any lookup is made.
    return MethodSignature.create(owner, method(owner.toClass(), text(s, "method"), s), typeArguments);
  }

  /** The method of that name, or the constructor for a null name, with the "params" types. */
  private Executable method(final Class<?> owner, final String name, final JsonObject s) {
    final List<Class<?>> params = new ArrayList<>();
    if (s.has("params")) {
      for (final JsonElement e : array(s, "params")) {
        // Each parameter type name is resolved to a Class, so "params" must list the exact erased
        // types, in declaration order.
        params.add(resolver.resolve(e.getAsString()).toClass());
      }
    }
    final Class<?>[] types = params.toArray(new Class<?>[0]);
    try {
      if (name == null) {
        // Only constructors declared by the owner itself are matched, whatever their access.
        return owner.getDeclaredConstructor(types);
      }
      try {
        // getMethod finds only public methods, inherited ones included. If it fails, the loop
        // tries each class up the superclass chain for a declared method of any access. Example: a
        // protected method of B, where A extends B, is not found by A.getMethod or
        // A.getDeclaredMethod, but is found by B.getDeclaredMethod.
        return owner.getMethod(name, types);
      } catch (NoSuchMethodException e) {
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
          try {
            return c.getDeclaredMethod(name, types);
          } catch (NoSuchMethodException next) {
            // look in the superclass
          }
        }
        // Rethrows the first lookup failure, which the outer catch turns into a message naming the
        // owner.
        throw e;
      }
    } catch (NoSuchMethodException e) {
      // Example: name "foo" with params [int] on class p.A gives "no method foo[int] in p.A".
      throw new IllegalArgumentException(
          "no " + (name == null ? "constructor" : "method " + name) + params + " in " + owner.getName());
    }
  }

  private static Field field(final Class<?> owner, final String name) {
    // The nearest class declaring a field of that name wins, whatever the field's access;
    // interfaces are not searched.
    for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
      for (final Field f : c.getDeclaredFields()) {
        if (f.getName().equals(name)) {
          return f;
        }
      }
    }
    throw new IllegalArgumentException("no field " + name + " in " + owner.getName());
  }

  /** A field of the test class when read through this, else a field of the instance's class. */
  private JavaType fieldType(final Step instance, final String name) {
    // Reads through this resolve against the test fields from the file, not against any class,
    // taking the first match in the set's order.
    if (instance instanceof ThisStep) {
      return fields.stream()
          .filter(f -> f.getName().equals(name))
          .findFirst()
          .orElseThrow(() -> new IllegalArgumentException("no test field " + name))
          .getType();
    }
    return JavaType.forClass(field(instance.getType().toClass(), name).getType());
  }

  private Object value(final JavaType type, final JsonElement v) {
    // A missing value or a JSON null is accepted only for non-primitive types and becomes null.
    if (v == null || v.isJsonNull()) {
      if (type.isPrimitive()) {
        throw new IllegalArgumentException("a " + type + " immediate needs a value");
      }
      return null;
    }
    // A wrapper type is mapped to its primitive, so Integer and int are parsed alike and the
    // result is autoboxed.
    final Class<?> c = type.isBoxed() ? ClassUtils.wrapperToPrimitive(type.toClass()) : type.toClass();
    if (c == boolean.class) {
      return v.getAsBoolean();
    } else if (c == char.class) {
      // Example: "x" gives 'x', while "xy" or "" fails.
      if (v.getAsString().length() != 1) {
        throw new IllegalArgumentException("a char immediate is a string of one character");
      }
      return v.getAsString().charAt(0);
    } else if (c == byte.class) {
      return v.getAsByte();
    } else if (c == short.class) {
      return v.getAsShort();
    } else if (c == int.class) {
      return v.getAsInt();
    } else if (c == long.class) {
      return v.getAsLong();
    } else if (c == float.class) {
      // Float and double are parsed from the element's text, so a JSON number works, and so does a
      // string such as "NaN".
      return Float.valueOf(v.getAsString());
    } else if (c == double.class) {
      return Double.valueOf(v.getAsString());
    } else if (c == String.class) {
      return v.getAsString();
    } else if (c.isEnum()) {
      for (final Object constant : c.getEnumConstants()) {
        if (((Enum<?>) constant).name().equals(v.getAsString())) {
          return new EnumConstant(v.getAsString());
        }
      }
      throw new IllegalArgumentException("no constant " + v.getAsString() + " in " + c.getName());
    }
    // Any other type, such as a List, accepts only null, which was handled at the top.
    throw new IllegalArgumentException("an immediate of type " + type + " can only be null");
  }

  private List<AnnotationSpec> annotations(final JsonArray array) {
    final List<AnnotationSpec> result = new ArrayList<>();
    if (array == null) {
      return result;
    }
    for (final JsonElement e : array) {
      // A bare string names the kind. It gets an empty object so that the "parameters" check below
      // finds nothing.
      final JsonObject a = e.isJsonPrimitive() ? new JsonObject() : e.getAsJsonObject();
      final String kind = e.isJsonPrimitive() ? e.getAsString() : text(a, "kind");
      // A LinkedHashMap keeps the parameters in file order.
      final Map<String, Object> parameters = new LinkedHashMap<>();
      if (a.has("parameters")) {
        for (final Map.Entry<String, JsonElement> p : a.getAsJsonObject("parameters").entrySet()) {
          parameters.put(p.getKey(), parameter(p.getValue()));
        }
      }
      try {
        // Parameters are parsed before this, so a bad parameter fails before an unknown kind is
        // reported.
        result.add(new AnnotationSpec(AnnotationKind.valueOf(kind), parameters));
      } catch (IllegalArgumentException x) {
        throw new IllegalArgumentException("unknown annotation " + kind);
      }
    }
    return result;
  }

  /** A string, boolean, null, array of those, or {"class": name} for a class reference. */
  private Object parameter(final JsonElement v) {
    if (v.isJsonNull()) {
      return null;
    } else if (v.isJsonArray()) {
      final List<Object> values = new ArrayList<>();
      v.getAsJsonArray().forEach(e -> values.add(parameter(e)));
      // Arrays become Object[], recursing into nested values, which matches the form
      // AnnotationSpec describes.
      return values.toArray();
    } else if (v.isJsonObject()) {
      final Class<?> c = resolver.loadClass(text(v.getAsJsonObject(), "class"));
      // The canonical name minus the package keeps nested classes dotted. Example:
      // com.example.Outer.Inner gives package com.example and name Outer.Inner; a class in the
      // default package keeps its whole name.
      return new ClassReference(
          c.getPackageName(), c.getCanonicalName().substring(c.getPackageName().isEmpty() ? 0 : c.getPackageName().length() + 1));
    } else if (v.getAsJsonPrimitive().isBoolean()) {
      return v.getAsBoolean();
    }
    // Numbers and other primitives fall through to their string form, so 5 becomes "5".
    return v.getAsString();
  }

  private Step array(final JsonObject s) {
    final Step array = ref(s, "array");
    // Only the type of the referenced step is checked, against the id given under "array".
    if (!array.getType().isArray()) {
      throw new IllegalArgumentException("step " + text(s, "array") + " is not an array");
    }
    return array;
  }

  private JavaType arrayType(final JsonObject s) {
    final JavaType type = type(s, "type");
    if (!type.isArray()) {
      throw new IllegalArgumentException(type + " is not an array type");
    }
    return type;
  }

  private JavaType type(final JsonObject s, final String key) {
    return resolver.resolve(text(s, key));
  }

  private Step ref(final JsonObject s, final String key) {
    return step(text(s, key), key);
  }

  private List<Step> refs(final JsonObject s, final String key) {
    final List<Step> result = new ArrayList<>();
    if (s.has(key)) {
      // A missing key gives an empty list, as for a call with no "args"; a key that is present but
      // is not an array fails in array().
      for (final JsonElement e : array(s, key)) {
        result.add(step(e.getAsString(), key));
      }
    }
    return result;
  }

  /** The step of an id given under {@code key}. */
  private Step step(final String id, final String key) {
    // Ids not yet registered, whether later or unknown, all fail the same way.
    final Step step = byId.get(id);
    if (step == null) {
      throw new IllegalArgumentException("unknown id " + id + " in \"" + key + "\"");
    }
    return step;
  }

  private static JsonArray array(final JsonObject s, final String key) {
    // Both a missing key and a value that is not an array give the same message.
    if (!s.has(key) || !s.get(key).isJsonArray()) {
      throw new IllegalArgumentException("\"" + key + "\" must be an array");
    }
    return s.getAsJsonArray(key);
  }

  private static String text(final JsonObject s, final String key) {
    // JSON null counts as missing. A value that is not a primitive makes Gson's getAsString fail,
    // which is wrapped above as well.
    if (!s.has(key) || s.get(key).isJsonNull()) {
      throw new IllegalArgumentException("missing \"" + key + "\"");
    }
    return s.get(key).getAsString();
  }

  private static boolean flag(final JsonObject s, final String key) {
    // A missing key means false.
    return s.has(key) && s.get(key).getAsBoolean();
  }

  private static String message(final JsonObject s) {
    return s.has("message") ? s.get("message").getAsString() : "";
  }
}
