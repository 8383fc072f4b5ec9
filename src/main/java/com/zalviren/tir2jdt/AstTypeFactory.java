package com.zalviren.tir2jdt;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayCreation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CastExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ParameterizedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PrimitiveType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.WildcardType;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.MethodSignature;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ClassUtils;

public class AstTypeFactory {
  /**
   * Records a qualified name only while the resolver has used type names; the first entry for a
   * given full name wins. For "java.util" and "List" the key is "java.util.List". The map is the
   * one passed to the constructor, so callers holding it see these additions.
   */
  public final void registerName(final String packageName, final String className) {
    if (nameResolver.hasUsedTypeNames()) {
      final String classFullName = packageName + "." + className;

      if (!qualifiedNames.containsKey(classFullName)) {
        qualifiedNames.put(
            classFullName,
            ast.newQualifiedName(ast.newName(packageName), ast.newSimpleName(className)));
      }
    }
  }

  /**
   * Returns the class that qualifies a call of one of owner's static methods: null while the
   * resolver has used type names (the method is imported through registerName), else owner's
   * qualified name.
   */
  public final Name qualifierOf(final JavaType owner) {
    return nameResolver.hasUsedTypeNames() ? null : ast.newName(owner.getQualifiedName());
  }

  /**
   * When omitTypeParameters is set it drops type arguments at this level and on the outer type of
   * a nested type. Type arguments themselves are always built in full through toType(JavaType).
   */
  private Type toType(final JavaType type, final boolean omitTypeParameters) {
    if (type.isPrimitive()) {
      return ast.newPrimitiveType(PrimitiveType.toCode(type.toString()));
    }

    if (type.isArray()) {
      // Builds one ArrayType from the element type and the full dimension count rather than
      // nesting one array per level.
      return ast.newArrayType(toType(type.elementType(), omitTypeParameters), type.dimensions());
    }

    final Type actualType;

    // A nested type is qualified by its outer type, so the outer type's own type arguments are
    // kept in the result.
    if (type.isNested()) {
      final Type outerType = toType(type.outerType(), omitTypeParameters);
      final String classSimpleName = type.toClass().getSimpleName();
      actualType = ast.newQualifiedType(outerType, ast.newSimpleName(classSimpleName));
    } else {
      actualType = ast.newSimpleType(nameResolver.typeNameOfVariable(type));
    }

    final Type parameterizedType;

    if (!type.hasTypeArguments() || omitTypeParameters) {
      parameterizedType = actualType;
    } else {
      final ParameterizedType result = ast.newParameterizedType(actualType);

      for (final JavaType subtype : type.typeArguments()) {
        // Java type arguments must be reference types, so a primitive here is rejected rather than
        // emitted.
        if (subtype.isPrimitive()) {
          throw new RuntimeException("Type arguments must not be primitives");
        }

        result.typeArguments().add(toType(subtype));
      }

      parameterizedType = result;
    }

    final Type boundedType;

    // The wildcard wraps the type only after its type arguments have been attached, so `? extends
    // List<String>` keeps its arguments.
    if (type.boundKind() == JavaType.BoundKind.None) {
      boundedType = parameterizedType;
    } else {
      final WildcardType wildcard = ast.newWildcardType();

      // An upper bound of Object, or a non-lower bound on Object, is written as a bare `?` rather
      // than `? extends Object`. `? super Object` keeps its bound.
      if (type.boundKind() != JavaType.BoundKind.LowerBound
          && type.toClass().getName().equals("java.lang.Object")) {
        // Leave as unbounded `?`
      } else {
        final boolean isUpper = type.boundKind() == JavaType.BoundKind.UpperBound;
        wildcard.setBound(parameterizedType, isUpper);
      }

      boundedType = wildcard;
    }

    return boundedType;
  }

  public final Type toType(final JavaType type) {
    return toType(type, false);
  }

  /** Java has no class literal of a parameterized type, so the literal names the raw type. */
  public final TypeLiteral typeLiteral(final JavaType type) {
    final TypeLiteral result = ast.newTypeLiteral();
    result.setType(toType(type, true));
    return result;
  }

  /**
   * Type parameters are omitted because Java forbids creating arrays of a parameterized type, e.g.
   * `new List<String>[n]`.
   */
  public final ArrayCreation arrayCreation(final JavaType type) {
    final Type component = toType(type.elementType(), true);
    final ArrayType arrayType = ast.newArrayType(component, type.dimensions());
    final ArrayCreation result = ast.newArrayCreation();
    result.setType(arrayType);
    return result;
  }

  private static boolean parametersMatch(
      final MethodSignature candidateMethod, final JavaType[] actualParameterTypes) {
    final JavaType[] expectedParameterTypes = candidateMethod.parameterTypes();

    for (int i = 0; i < actualParameterTypes.length; i++) {
      if (!expectedParameterTypes[i].isCompatibleWith(actualParameterTypes[i])) {
        return false;
      }
    }

    return true;
  }

  private static String concatenate(final Object[] array) {
    return Arrays.asList(array).stream().map(Objects::toString).collect(Collectors.joining());
  }

  /**
   * Walks up from source through superclasses. It returns true on reaching target, and false on
   * reaching upper or running past the top of the chain.
   */
  private static boolean hierarchyContains(final Class source, final Class target, final Class upper) {
    Class current = source;

    while (true) {
      if (current.equals(target)) {
        return true;
      }

      if (current.equals(upper)) {
        return false;
      }

      // Interfaces are searched only when target or upper is an interface. For an interface,
      // getSuperclass returns null, so the loop then ends with false.
      if (target.isInterface() || upper.isInterface()) {
        // Check interfaces.
        for (final Class child : current.getInterfaces()) {
          if (hierarchyContains(child, target, upper)) {
            return true;
          }
        }
      }

      final Class parent = current.getSuperclass();
      if (parent == null) {
        return false;
      }

      current = parent;
    }
  }

  /**
   * Check that {@code t1} is either a subclass or identical to {@code t2} without crossing {@code
   * lub}.
   *
   * @param t1 Candidate type that is to be a subclass of {@code t2} but not of {@code lub}.
   * @param t2 Easier-to-express super type of {@code t1}.
   * @param lub Contained by both {@code t1} and {@code t2}.
   * @return Whether the above conditions are satisfied.
   */
  private static boolean isAssignableTo(
      JavaType t1, JavaType t2, JavaType lub) {
    // Each array level of t1, t2 and lub is peeled in step until t2 is no longer an array.
    while (t1 != null) {
      if (t1.equals(t2)) {
        // t1 is identical to t2
        return true;
      }

      if (t2.isPrimitive()) {
        // For a primitive t2: if lub is not primitive, only a primitive t1 qualifies. Otherwise
        // the answer is whether t2's class is assignable to lub's.
        return !lub.isPrimitive() ? t1.isPrimitive() : ClassUtils.isAssignable(
                t2.toClass(), lub.toClass());
      }

      if (t2.isArray()) {
        assert t1.isArray();
        // Once lub has fewer array levels than t2, lub cannot separate t1 from t2.
        if (!lub.isArray()) {
          return true;
        }
        t1 = t1.componentType();
        t2 = t2.componentType();
        lub = lub.componentType();
        continue;
      }

      // True unless lub is met on the way from t1 up to t2.
      return !hierarchyContains(t1.toClass(), lub.toClass(), t2.toClass());
    }

    // Reached only when t1 is null, either on entry or after taking a component type.
    return false;
  }

  /**
   * Attempt to narrow the types via overload resolution.
   *
   * @param actualParameterTypes Given JavaTypes for each of the arguments; narrowed entries are
   *     replaced in place.
   * @param candidateMethod Candidate overload that is a target for narrowing.
   * @param otherCandidateMethods All other overloads, that are to be used as references for
   *     narrowing.
   * @param unify First argument is the position of the argument being changed, second argument is
   *     the formal parameter type of {@code candidateMethod} at that position.
   */
  public static void narrowOverloads(
      final JavaType[] actualParameterTypes,
      final MethodSignature candidateMethod,
      final Stream<MethodSignature> otherCandidateMethods,
      final BiConsumer<Integer, JavaType> unify) {
    final List<MethodSignature> possibleMethods =
        otherCandidateMethods
            .filter(m -> parametersMatch(m, actualParameterTypes))
            .collect(Collectors.toList());

    // This returns before the candidate itself is checked, so with no competing overloads the
    // candidate is never validated.
    if (possibleMethods.isEmpty()) {
      // Nothing to unify
      return;
    }

    if (!parametersMatch(candidateMethod, actualParameterTypes)) {
      throw new RuntimeException(
          "Calling "
              + candidateMethod.getName()
              + ", actual arg types ["
              + concatenate(actualParameterTypes)
              + "] don't match formal parameters ["
              + concatenate(candidateMethod.parameterTypes())
              + "]");
    }

    final JavaType[] formalParameterTypes = candidateMethod.parameterTypes();

    // A fresh stream is built for each position because a Stream can be consumed only once. i0 is
    // copied because lambdas need an effectively final index.
    for (int i = 0; i != actualParameterTypes.length; ++i) {
      final int i0 = i;
      final Stream<JavaType> types =
          possibleMethods.stream()
              .map(m -> m.parameterTypes()[i0]);

      if (types.anyMatch(
          t -> {
            // A competitor with the same formal type at this position cannot be told apart by a
            // cast here.
            if (Objects.equals(formalParameterTypes[i0], t)) {
              // Optimise for obvious case
              return false;
            }

            return !isAssignableTo(actualParameterTypes[i0], formalParameterTypes[i0], t);
          })) {

        // Use the candidate's own formal parameter type for this argument
        final JavaType leastUpperBound = candidateMethod.parameterTypes()[i];

        // unify runs before the array is updated. The updated entry then feeds the checks for
        // later overloads.
        unify.accept(i, leastUpperBound);
        actualParameterTypes[i] = leastUpperBound;

        // After the cast, only overloads whose parameter at this position equals the candidate's
        // formal type can still compete.
        possibleMethods.removeIf(m -> !m.parameterTypes()[i0].equals(leastUpperBound));
      }
    }
  }

  public final void castArguments(
      final List<Expression> actualArguments,

      final JavaType[] actualParameterTypes,
      final MethodSignature candidateMethod,
      final Stream<MethodSignature> otherCandidateMethods,
      final boolean isVarargs) {
    // The stream of other overloads is consumed here, so it cannot be reused by the caller.
    narrowOverloads(
        actualParameterTypes,
        candidateMethod,
        otherCandidateMethods,
        (i, newType) ->
            actualArguments.set(
                i,
                castTo(
                    actualArguments.get(i),
                    isVarargs && i == actualParameterTypes.length - 1 ?
                        newType.componentType(): newType)));
  }

  public final CastExpression castTo(final Expression expr, final JavaType newType) {
    return castFactory.createCast(expr, toType(newType));
  }

  public final Method lookupMethod(
      final JavaType owner, final String methodName, final Class<?>... parameterTypes) {
    registerName(owner.getQualifiedName(), methodName);

    try {
      // Class.getMethod finds only public methods, including inherited ones. A miss is reported as
      // IllegalArgumentException.
      return owner.toClass().getMethod(methodName, parameterTypes);
    } catch (NoSuchMethodException e) {
      throw new IllegalArgumentException(
          "Cannot lookup method \"" + methodName + "\" in " + owner.toString());
    }
  }

  private final AST ast;
  private final TypeNameResolver nameResolver;
  private final AstBuilder castFactory;
  private final Map<String, Name> qualifiedNames;

  public AstTypeFactory(final AST ast, final TypeNameResolver nameResolver,
      final Map<String, Name> qualifiedNames,
      final AstBuilder castFactory) {
    this.ast = ast;
    this.nameResolver = nameResolver;
    this.qualifiedNames = qualifiedNames;
    this.castFactory = castFactory;
  }
}
