/*
 * Walks the TIR steps of a test case as a visitor and records every type the generated source will
 * name, keyed by simple name with its package, so an import block can be built from the result.
 * Types come from each step's result type, from cast and instance-of targets, from class lookups,
 * and from the argument types that overload narrowing reports for each invocation. Fixed names are
 * added when certain steps appear: JUnit's Assert for assertions, PowerMock's Whitebox for
 * reflective construction, and Rule and Timeout when the constructor is asked for a timeout rule.
 * When two packages supply the same simple name, the entry is marked ambiguous and keeps no
 * package, and callers read entries back through getType.
 */
package com.zalviren.tir2jdt;

import com.zalviren.intellij.plugin.ui.GenerationSettings;
import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.InstanceInvokeStep;
import com.zalviren.tir.steps.LoadImmediateStep;
import com.zalviren.tir.steps.StaticInvokeStep;
import com.zalviren.tir.steps.ConstructorInvokeStep;
import com.zalviren.tir.steps.assertions.AssertArrayEqualsStep;
import com.zalviren.tir.steps.assertions.AssertSameStep;
import com.zalviren.tir.steps.assertions.AssertEqualsStep;
import com.zalviren.tir.steps.assertions.AssertingInvokeStep;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.steps.core.InvokeStep;
import com.zalviren.tir.steps.assertions.AssertInstanceOfStep;
import com.zalviren.tir.steps.CastStep;
import com.zalviren.tir.steps.reflection.WhiteboxNewInstanceStep;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.MethodSignature;
import com.zalviren.tir.reflection.loader.ClassResolver;
import com.zalviren.util.ClassNames;

import java.util.Collection;
import java.util.HashMap;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Used to visit some parts of the TIR intermediate structure to produce a set
 * of all types used in the test case so that it can be collected together into
 * an import block.
 */
public final class ImportCollector extends StepVisitor<Void> {

  // Helper class
  // ---------------------------------------------------------------

  /** Contains information about a type used in the code. */
  public static final class TypeEntry {

    /**
     * Package that imports this simple name; reset to null once a second, different package claims
     * the same name.
     */
    public String packageName;

    /**
     * Set when two packages registered the same simple name; nothing clears it again.
     */
    public boolean ambiguous;

    public TypeEntry(String packageName) {
      this.packageName = packageName;
    }
  }

  // Dependencies
  // ----------------------------------------------------------------

  private StepGraph stepGraph;

  private GenerationSettings settings;

  private ClassResolver resolver;

  // State
  // -----------------------------------------------------------------

  private HashMap<String, TypeEntry> types = new HashMap<>();

  /**
   * Lookup is by simple name, not qualified name; returns null for a name never registered.
   */
  public TypeEntry getType(String str) {
    return types.get(str);
  }

  /**
   * A repeat with the same package changes nothing, while a different package makes the entry
   * ambiguous. Because the package is then null, later registrations never match it, so the entry
   * stays ambiguous. Example: "java.util", "List" followed by "java.awt", "List" leaves List
   * ambiguous with a null package.
   */
  private void register(String packageName, String shortName) {
    TypeEntry entry = types.get(shortName);

    if (entry != null) {
      if (!Objects.equals(entry.packageName, packageName)) {
        entry.ambiguous = true;
        entry.packageName = null;
      }
    } else {
      types.put(shortName, new TypeEntry(packageName));
    }
  }

  public void addType(String qualified) {
    // Splits at the last dot, so "org.junit.rules.Timeout" gives package "org.junit.rules" and
    // short name "Timeout"; a name with no dot such as "Foo" throws.
    int pos = qualified.lastIndexOf('.');
    if (pos == -1) {
      throw new RuntimeException("addType should get a qualified name");
    }
    String packageName = qualified.substring(0, pos);
    String shortName = qualified.substring(pos + 1);
    register(packageName, shortName);
  }

  public void addTypes(Stream<String> qualifiedTypes) {
    qualifiedTypes.forEach(this::addType);
  }

  private void addClass(Class clazz) {

    // Arrays import their element type, so String[][] registers String.
    while (clazz.isArray()) {
      clazz = clazz.getComponentType();
    }

    // Nested classes are reduced to their outermost enclosing class, so only the top-level type is
    // imported.
    while (clazz.getEnclosingClass() != null) {
      clazz = clazz.getEnclosingClass();
    }

    String packageName = ClassNames.packageName(clazz);
    // Classes whose package name is empty are not registered.
    if (!packageName.isEmpty()) {
      register(packageName, clazz.getSimpleName());
    }
  }

  /**
   * Recurses into type arguments, so Map<String, List<Integer>> registers Map, String, List and
   * Integer.
   */
  public void addTirType(JavaType type) {
    addClass(type.toClass());
    if (type.hasTypeArguments()) {
      for (JavaType subType : type.typeArguments()) {
        addTirType(subType);
      }
    }
  }

  public ImportCollector(
      boolean timeoutRule,
      StepGraph stepGraph,
      GenerationSettings settings,
      ClassResolver resolver) {

    this.stepGraph = stepGraph;
    this.settings = settings;
    this.resolver = resolver;

    // The timeout rule in the generated test needs both JUnit's Rule annotation and the Timeout
    // class.
    if (timeoutRule) {
      addType("org.junit.Rule");
      addType("org.junit.rules.Timeout");
    }
  }

  public void addClasses(Collection<Class> classes) {
    for (Class clazz : classes) {
      addClass(clazz);
    }
  }

  // StepVisitor overrides needed to fill in imports
  // -----------------------------------------------------------

  private Void addFromNode(Step node) {
    // Returns null so that visit methods can return this call directly.
    addTirType(node.getType());
    return null;
  }

  private void addInvocation(InvokeStep call, JavaType thisType) {
    // Argument types are derived through StepArgumentFilter using the settings and step graph.
    // Every type that narrowOverloads reports through the callback is registered, and the index it
    // passes is ignored; thisType is the type searched for competing overloads.
    JavaType[] args = StepArgumentFilter.argumentTypes(call.getArguments(), settings, stepGraph);
    MethodSignature sig = call.getMethod();
    AstTypeFactory.narrowOverloads(
        args,
        sig,
        sig.otherOverloads(thisType),
        (index, type) -> addTirType(type));
  }

  @Override
  public Void visit(AssertInstanceOfStep stmt) {
    // Registers only the step's type.
    addTirType(stmt.getType());
    return null;
  }

  @Override
  public Void visit(CastStep cast) {
    // The second registration inside addFromNode is harmless, because registering the same package
    // twice changes nothing.
    addTirType(cast.getType());
    return addFromNode(cast);
  }

  @Override
  public Void visit(WhiteboxNewInstanceStep stmt) {
    // Reflective instantiation in the generated code goes through Whitebox.
    addType("org.powermock.reflect.Whitebox");
    return addFromNode(stmt);
  }

  @Override
  public Void visit(StaticInvokeStep call) {

    // Registers the declaring class used as the call's qualifier, then the overload-narrowing
    // types, then the result type.
    Runnable addStaticCall = () -> {
      addTirType(call.getMethod().getDeclaringType());
      addInvocation(call, call.getMethod().getDeclaringType());
      addFromNode(call);
    };

    Runnable addLookedUpClass = () -> {
      // For a class lookup, the first argument must be a LoadImmediateStep holding the class name
      // as a String, or the casts fail. Only the loaded class is registered, not Class or the
      // call's declaring type.
      String str = (String) ((LoadImmediateStep) call.getArguments().get(0)).getValue();
      addClass(resolver.loadClass(str));
    };

    if (call.isClassLookup()) {
      addLookedUpClass.run();
    } else {
      addStaticCall.run();
    }

    return null;
  }

  @Override
  public Void visit(InstanceInvokeStep call) {
    // The receiver's type is where other overloads are searched.
    addInvocation(call, call.getReceiver().getType());
    return addFromNode(call);
  }

  @Override
  public Void visit(ConstructorInvokeStep call) {
    // Constructors have no receiver, so null is passed as thisType.
    addInvocation(call, null);
    return addFromNode(call);
  }

  // StepVisitor overrides needed to import Assert when assertions are used
  // ----------

  @Override
  public Void visit(AssertArrayEqualsStep assertEq) {
    addType("org.junit.Assert");
    return null;
  }

  @Override
  public Void visit(AssertingInvokeStep assertingInvoke) {
    addType("org.junit.Assert");
    return null;
  }

  @Override
  public Void visit(AssertEqualsStep assertEquals) {
    addType("org.junit.Assert");
    // Objects is added only when this assertion needs it.
    if (assertEquals.requiresObjects()) {
      addType("java.util.Objects");
    }
    return null;
  }

  @Override
  public Void visit(AssertSameStep assertSame) {
    addType("org.junit.Assert");
    return null;
  }

  // StepVisitor catch-all
  // ------------------------------------

  @Override
  protected Void visitUnhandled(Step node) {
    // Any other step contributes only its result type.
    return addFromNode(node);
  }
}
