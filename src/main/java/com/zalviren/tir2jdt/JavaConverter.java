/*
 * Converts one TestCase into a generated Java test class. convert first pulls out the single
 * assert-exception step, then runs the preprocessor, folds repeated steps and, when the settings
 * ask for it, splits shared nodes, all of which mutate the test case in place. It then builds the
 * step graph, gathers the thrown exception types and, when imports are enabled, the imports, and
 * hands all of it to a TestClassBuilder that visits every step. The builder is stored in writer,
 * which marks the instance as used; every getter except the name getters reads writer, so convert
 * or convertEmpty must run before them.
 */
package com.zalviren.tir2jdt;

import com.zalviren.combiner.conversion.Converter;
import com.zalviren.cover.model.ClassReference;
import com.zalviren.cover.annotations.AnnotationKind;
import com.zalviren.cover.annotations.known.KnownAnnotations;
import com.zalviren.intellij.plugin.ui.GenerationSettings;
import com.zalviren.intellij.plugin.ui.TestCasePreprocessor;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PackageDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.tir.AnnotationSpec;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestField;
import com.zalviren.tir.steps.assertions.AssertExceptionStep;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.steps.core.naming.TestNames;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir2jdt.testframeworks.JUnitVersion;
import com.zalviren.tir2jdt.testframeworks.TestFramework;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public final class JavaConverter implements Converter {
  /**
   * The TestFramework is built here from the JUnit version, so every constructor picks its
   * framework through this one.
   */
  private JavaConverter(
      final TestNames names,
      final TestCase testCase,
      final GenerationSettings settings,
      final boolean sectionComments,
      final boolean assertionMessages,
      final boolean timeoutRule,
      final boolean importsEnabled,
      final String fileName,
      final JUnitVersion jUnitVersion) {
    this.testCase = testCase;
    this.settings = settings;
    this.sectionComments = sectionComments;
    this.assertionMessages = assertionMessages;
    this.timeoutRule = timeoutRule;
    this.importsEnabled = importsEnabled;
    this.testFramework = TestFramework.create(jUnitVersion);
    this.fileName = fileName;
    this.testNames = names;
  }

  /**
   * Builds the package, class and method names once from the two templates and the test case.
   */
  public JavaConverter(
      final NameTemplate classNameTemplate,
      final NameTemplate methodNameTemplate,
      final TestCase testCase,
      final GenerationSettings settings,
      final boolean sectionComments,
      final boolean assertionMessages,
      final boolean timeoutRule,
      final boolean importsEnabled,
      final String fileName,
      final JUnitVersion jUnitVersion) {
    this(
        TestNames.create(testCase, classNameTemplate, methodNameTemplate),
        testCase,
        settings,
        sectionComments,
        assertionMessages,
        timeoutRule,
        importsEnabled,
        fileName,
        jUnitVersion);
  }

  public JavaConverter(
      final NameTemplate classNameTemplate,
      final NameTemplate methodNameTemplate,
      final TestCase testCase,
      final GenerationSettings settings,
      final boolean sectionComments,
      final boolean assertionMessages,
      final boolean timeoutRule,
      final boolean importsEnabled) {
    // This form passes a null file name and the default JUnit version.
    this(
        classNameTemplate,
        methodNameTemplate,
        testCase,
        settings,
        sectionComments,
        assertionMessages,
        timeoutRule,
        importsEnabled,
        null,
        JUnitVersion.DEFAULT_TEST_FRAMEWORK_SETTING);
  }

  public JavaConverter(
      final TestCase testCase,
      final boolean recordVariableNameInjections) {
    // Default templates: the class name followed by "Tests", and "test" followed by the inner
    // class and method names. Default toggle options, section comments, assertion messages and
    // imports are on and the timeout rule is off.
    this(
        NameTemplate.parse("${CLASS_NAME}Tests", NameTemplate.TemplateTarget.ClassName),
        NameTemplate.parse("test${INNER_CLASS_NAME}${METHOD_NAME}", NameTemplate.TemplateTarget.MethodName),
        testCase,
        new DefaultToggleOptions(),
        true,
        true,
        false,
        true);
  }

  /**
   * Requires at most one AssertExceptionStep, and it must come after the act step. For steps
   * [setup, act, assertException] it returns the asserted type and leaves [setup, act] in the
   * list. With the assert step placed before the act step it throws instead. When no such step
   * exists it returns null and the list is unchanged.
   */
  private static JavaType findAssertException(final TestCase steps) {
    AssertExceptionStep assertException = null;
    boolean isAssertSection = false;
    for (final Step step : steps.steps()) {
      // The act step itself is only a marker and is never checked as an assert step.
      if (step == steps.actStep()) {
        isAssertSection = true;
      } else if (step instanceof AssertExceptionStep) {
        if (assertException != null) {
          throw new RuntimeException("Expected at most one assert-exception step");
        } else if (!isAssertSection) {
          throw new RuntimeException("Expected AssertException only after the Act step");
        }

        assertException = (AssertExceptionStep) step;
      }
    }

    if (assertException != null) {
      // Remember the exception type to assert against, then remove the step
      steps.steps().remove(assertException);
      return assertException.getType();
    }

    return null;
  }

  public Converter convert(final CompilationUnit compilationUnit, final ASTRewrite rewrite) {
    // writer is set only by a successful convert, so a second call on the same instance fails
    // here.
    if (this.writer != null) {
      throw new RuntimeException(
          "JavaConverter instances are one-shot; allocate another to convert another test case");
    }

    // This runs before the preprocessing and folding passes, which therefore see the test case
    // without its assert-exception step.
    final JavaType assertException = findAssertException(testCase);

    (new TestCasePreprocessor()).process(testCase);
    (new RepeatedStepFolder()).foldRepeatedSteps(testCase);

    if (settings.inlineImmediateValuesWithMultipleUses) {
      (new NameResolver()).splitSharedNodes(testCase);
    }

    // The graph is built only after every mutating pass, so its groups and usages describe the
    // steps that will actually be written.
    final StepGraph stepGraph = StepGraph.build(testCase);

    final List<Class> typesToThrow =
        ThrownExceptions.thrownExceptionTypes(testCase.steps());

    // Compute imports
    final ImportCollector importCollector;
    // Without imports enabled none are collected, and the builder receives a null
    // collector.
    if (importsEnabled) {
      importCollector =
          new ImportCollector(
              timeoutRule, stepGraph, settings, testCase.classResolver());

      // The framework's test annotation type is always imported.
      importCollector.addType(testFramework.getTestAnnotation().type());

      for (final Step step : testCase.steps()) {
        step.accept(importCollector);
      }

      if (assertException != null) {
        // Adds whatever imports the framework needs to assert the expected exception.
        importCollector.addTypes(testFramework.getImports(assertException));
      }

      importCollector.addClasses(typesToThrow);

      // Each field contributes its own type and the type of every annotation on it.
      for (final TestField folder : testCase.fields()) {
        importCollector.addTirType(folder.getType());

        for (final AnnotationSpec annotation : folder.getAnnotations()) {
          importCollector.addType(resolveAnnotation(annotation.getKind()).type());
        }
      }

      for (final AnnotationSpec annotation : testCase.annotations()) {
        importCollector.addType(resolveAnnotation(annotation.getKind()).type());

        // Class references inside annotation parameters, including those nested in arrays, need
        // imports too.
        for (final ClassReference sub : annotationsOf(annotation)) {
          importCollector.addType(sub.type());
        }

        if (annotation.getKind().equals(AnnotationKind.RUN_WITH_SPRINGRUNNER)) {
          // Only frameworks that report a default runner add anything here.
          testFramework.getDefaultRunner().ifPresent((descriptor) -> importCollector.addType(descriptor.type()));
        }
      }
    } else {
      importCollector = null;
    }

    this.writer =
        new TestClassBuilder(
            compilationUnit,
            rewrite,
            testNames.packageName,
            testNames.className,
            testNames.methodName,
            testCase,
            assertException,
            stepGraph,
            settings,
            importCollector,
            sectionComments,
            assertionMessages,
            timeoutRule,
            typesToThrow,
            testCase.classResolver(),
            null,
            fileName,
            testFramework);

    // The builder visits the steps in list order, the same order the import collector saw them in.
    for (final Step step : testCase.steps()) {
      step.accept(writer);
    }

    // Called only after every step has been visited.
    writer.finishImports();

    return this;
  }

  /**
   * Collects the class references from every parameter value of one annotation, in the order of
   * the parameter map.
   */
  private static List<ClassReference> annotationsOf(
      final AnnotationSpec annotation) {
    final List<ClassReference> subAnnotations = new ArrayList<>();

    for (final Map.Entry<String, Object> x : annotation.getParameters().entrySet()) {
      subAnnotations.addAll(flattenAnnotations(x.getValue()));
    }

    return subAnnotations;
  }

  /**
   * Recurses through object arrays; for a value {A.class, {B.class}, "x"} it yields [A, B]. Any
   * value that is neither a ClassReference nor an Object[] yields an empty list, and a primitive
   * array is not an Object[].
   */
  private static List<ClassReference> flattenAnnotations(final Object val) {
    if (val instanceof ClassReference) {
      return Collections.singletonList((ClassReference) val);
    } else if (val instanceof Object[]) {
      final List<ClassReference> result = new ArrayList<>();

      for (final Object sub : (Object[]) val) {
        result.addAll(flattenAnnotations(sub));
      }

      return result;
    }

    return Collections.emptyList();
  }

  /**
   * Known annotations are tried first, then the framework's runner annotations; if neither has it,
   * an AssertionError is thrown.
   */
  private ClassReference resolveAnnotation(final AnnotationKind annotation) {
    return KnownAnnotations.find(annotation)
        .orElseGet(
            () ->
                testFramework
                    .getRunnerAnnotation(annotation)
                    .orElseThrow(
                        () -> new AssertionError("Annotation " + annotation.toString() + " not supported")));
  }

  public Converter convertEmpty() {
    // Parsing an empty char array yields a compilation unit with no declarations, and the rewrite
    // is tied to that unit's AST before convert fills it.
    final ASTParser parser = ASTParser.newParser(AST.JLS12);
    parser.setSource(new char[0]);
    final CompilationUnit compilationUnit = (CompilationUnit) parser.createAST(null);
    final ASTRewrite rewrite = ASTRewrite.create(compilationUnit.getAST());
    return convert(compilationUnit, rewrite);
  }

  private final String fileName;
  /**
   * Null until convert assigns it; it serves both as the one-shot marker and as the source for the
   * getters.
   */
  private TestClassBuilder writer;
  private final TestNames testNames;

  public String getFileName() {
    return writer.render();
  }

  public String getTestClassName() {
    return testNames.className;
  }

  public String getTestMethodName() {
    return testNames.methodName;
  }

  public String getTestClassFullName() {
    return testNames.packageName;
  }

  public List<ImportDeclaration> getImports() {
    return writer.getImports();
  }

  public PackageDeclaration getPackageDeclaration() {
    return writer.getPackage();
  }

  public TypeDeclaration getTypeDeclaration() {
    return writer.getTypeDeclaration();
  }

  public void applyToTestMethod(final BiConsumer<MethodDeclaration, ASTRewrite> operation) {
    // Only the first method of the generated type is passed on, together with the builder's own
    // rewrite.
    operation.accept(writer.getTypeDeclaration().getMethods()[0], writer.getRewrite());
  }

  private GenerationSettings settings;
  private boolean sectionComments, assertionMessages, timeoutRule, importsEnabled;
  private TestCase testCase;
  private TestFramework testFramework;
}
