/*
 * Turns a test-case model of steps into the source of a single-method test class by building JDT
 * AST nodes. The constructor builds the package, the public class, the annotated test method, the
 * optional timeout rule, the class annotations and the fields. Each visit method then turns one
 * kind of step into an expression or statement and hands it to the TestBodyBuilder, which keeps
 * the expression of each step so later visits can read it back with getExpression. Assertion calls
 * gather static imports in a map shared with AstTypeFactory. After all steps are visited,
 * finishImports must run before render, which writes the unit into a document and formats it.
 */
package com.zalviren.tir2jdt;

import com.zalviren.cover.model.ClassReference;
import com.zalviren.cover.annotations.known.KnownAnnotations;
import com.zalviren.intellij.plugin.ui.GenerationSettings;
import com.zalviren.shaded.org.eclipse.jdt.core.JavaCore;
import com.zalviren.shaded.org.eclipse.jdt.core.ToolFactory;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayAccess;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayCreation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayInitializer;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Assignment;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.BooleanLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CastExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CharacterLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ClassInstanceCreation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldAccess;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.InfixExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.InstanceofExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MarkerAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MemberValuePair;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodInvocation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NormalAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NullLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NumberLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PackageDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PrimitiveType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.StringLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import com.zalviren.shaded.org.eclipse.jdt.core.formatter.CodeFormatter;
import com.zalviren.shaded.org.eclipse.jface.text.BadLocationException;
import com.zalviren.shaded.org.eclipse.jface.text.Document;
import com.zalviren.tir.AnnotationSpec;
import com.zalviren.tir.EnumConstant;
import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.TestField;
import com.zalviren.tir.TestCase;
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
import com.zalviren.tir.steps.assertions.AssertInstanceOfStep;
import com.zalviren.tir.steps.assertions.AssertSameStep;
import com.zalviren.tir.steps.assertions.AssertingInvokeStep;
import com.zalviren.tir.steps.core.BinaryAssertionStep;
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
import com.zalviren.tir.reflection.loader.ClassResolver;
import com.zalviren.tir.utils.TypeUtils;
import com.zalviren.tir2jdt.stubbing.StubbingGenerator;
import com.zalviren.tir2jdt.testframeworks.TestFramework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Creates an AST based unit test class.
 */
public class TestClassBuilder extends StepVisitor {
  private AST ast;
  private ASTRewrite rewrite;
  private AstBuilder expressionFactory;
  private AstTypeFactory typeFactory;
  private TypeNameResolver nameFactory;
  private CompilationUnit unit;
  private List<ImportDeclaration> imports;
  private PackageDeclaration packageDecl;
  private TypeDeclaration typeDecl;
  private TestBodyBuilder valueEmitter;
  private GenerationSettings config;
  private StepGraph stepGraph;
  /**
   * Guards emitExpectingException so the framework's expected-exception field is requested and
   * inserted at most once per class.
   */
  private boolean exceptionRuleRequested = false;
  /**
   * The act step of the model. fillInvocation and the constructor visit compare against it by
   * identity to decide which call gets exception handling and markAsserting.
   */
  private final InvokeStep rootStep;
  /**
   * When null, the root step is emitted as a plain call; when set, it goes through the framework's
   * expect-thrown wrapper.
   */
  private final JavaType expectedException;
  /**
   * Maps an assertion method name to its qualified name, for example assertEquals to the assert
   * class plus assertEquals. It is filled by importMember, shared with AstTypeFactory, and turned
   * into static import declarations by finishImports.
   */
  private final HashMap<String, Name> staticImports = new HashMap<>();
  /**
   * Chooses between the (message, args...) and (args...) forms in emitMethodCall.
   */
  private final boolean assertionMessages;
  private final TestFramework testFramework;
  private final ClassResolver context;
  private final StubbingGenerator stubbingGenerator;

  /**
   * Builds the package, the public type and the test method skeleton. Body declarations are
   * stacked at index 0, so the final order is the expected-exception rule field (added later by
   * emitExpectingException), the test fields, the framework field, then the test method.
   */
  public TestClassBuilder(
      CompilationUnit unit,
      ASTRewrite rewrite,
      String packageName,
      String testClassName,
      String testMethodName,
      TestCase model,
      JavaType expectedException,
      StepGraph stepGraph,
      GenerationSettings config,
      ImportCollector importsRequired,
      boolean sectionComments,
      boolean assertionMessages,
      boolean timeoutRule,
      List<Class> exceptionList,
      ClassResolver context,
      Collection<String> variableNames,
      String fileName,
      TestFramework testFramework) {
    this.unit = unit;
    this.rewrite = rewrite;
    // Every node below is created from this AST, the one that owns the unit, so the nodes can be
    // placed in that unit by the rewrite.
    this.ast = this.unit.getAST();
    this.expressionFactory = new AstBuilder(ast);
    nameFactory = new TypeNameResolver(ast, importsRequired, packageName);
    typeFactory = new AstTypeFactory(ast, nameFactory, staticImports, expressionFactory);
    rootStep = model.actStep();
    this.expectedException = expectedException;
    // The method declaration is created before the body builder because the builder receives it
    // and fills its body as steps are visited.
    typeDecl = ast.newTypeDeclaration();
    MethodDeclaration methodDecl = ast.newMethodDeclaration();
    this.config = config;
    this.stepGraph = stepGraph;
    valueEmitter =
        new TestBodyBuilder(
            ast,
            rewrite,
            stepGraph,
            config,
            model.actStep(),
            methodDecl,
            sectionComments,
            context,
            typeFactory,
            variableNames,
            fileName);
    this.assertionMessages = assertionMessages;
    this.testFramework = testFramework;
    this.context = context;
    // The stubbing generator shares the body builder and type factory, so the stubbing statements
    // it writes land in the same test method.
    this.stubbingGenerator = new StubbingGenerator(ast, expressionFactory, valueEmitter, typeFactory);
    // An empty package name means the default package; packageDecl then stays null, and render
    // sets the unit's package property to null.
    if (!packageName.isEmpty()) {
      packageDecl = ast.newPackageDeclaration();
      packageDecl.setName(ast.newName(packageName));
    }
    typeDecl.setName(ast.newSimpleName(testClassName));
    typeDecl.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
    // The test method is added first; later body declarations are all inserted at index 0, which
    // pushes the method to the end of the class.
    typeDecl.bodyDeclarations().add(methodDecl);
    // Test annotation on the test method
    MarkerAnnotation annotation = ast.newMarkerAnnotation();
    // The annotation type comes from the test framework and is resolved through the name factory,
    // so it can become an import.
    annotation.setTypeName(nameFactory.classTypeName(testFramework.getTestAnnotation()));
    methodDecl.modifiers().add(annotation);
    // Make all test methods public
    methodDecl.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
    methodDecl.setName(ast.newSimpleName(testMethodName));
    // Declare the listed exceptions as thrown by the test method
    for (Class thrownException : exceptionList) {
      methodDecl
          .thrownExceptionTypes()
          .add(ast.newSimpleType(nameFactory.classTypeName(thrownException)));
    }
    // The timeout rule is inserted at index 0 before the fields, so the fields added next end up
    // in front of it.
    if (timeoutRule) {
      FieldDeclaration frameworkDecl = this.testFramework.createTimeoutRule(ast, nameFactory);
      typeDecl.bodyDeclarations().add(0, frameworkDecl);
    }
    // Each class annotation is inserted at index 0 of the modifiers, ahead of public and in
    // reverse list order: for [A, B] the result is B A public.
    addClassAnnotations(model.annotations());
    addFieldDeclarations(model.fields());
  }

  /**
   * Gives the qualifier for an assertion call. When the name resolver reports no used type names,
   * the call is qualified with the assert class name; otherwise the name is registered once as a
   * static import and null is returned as the qualifier.
   */
  private Name importMember(String methodName) {
    if (!nameFactory.hasUsedTypeNames()) {
      return ast.newName(testFramework.getAssertClassName());
    }
    if (!staticImports.containsKey(methodName)) {
      staticImports.put(
          methodName,
          ast.newQualifiedName(
              ast.newName(testFramework.getAssertClassName()), ast.newSimpleName(methodName)));
    }
    return null;
  }

  /**
   * Emits a call to methodName as a statement for target. The message string goes first only when
   * assertionMessages is set, so args (expected, actual) become (message, expected, actual); otherwise
   * the message is dropped.
   */
  private void emitMethodCall(Step target, String methodName, String message, Expression... args) {
    // One extra slot holds the message at index 0; for args (e, a) this gives (message, e, a). The
    // array is built either way but used only when assertionMessages is set.
    Expression[] fullArgs = new Expression[args.length + 1];
    fullArgs[0] = expressionFactory.createStringLiteral(message);
    int i = 1;
    for (Expression arg : args) {
      fullArgs[i++] = arg;
    }
    // The qualifier is null when importMember registered a static import instead.
    Name qualifiedName = importMember(methodName);
    MethodInvocation methodCall =
        expressionFactory.createNamedInvocation(
            qualifiedName, methodName, false, assertionMessages ? fullArgs : args);
    valueEmitter.addExpressionStatement(methodCall, target);
  }

  /**
   * Reads the expressions already recorded for the expected and actual steps and passes them in
   * that order, matching the (expected, actual) order of the assertion methods.
   */
  private void emitBinaryCheck(BinaryAssertionStep target, String methodName) {
    Expression expected = valueEmitter.getExpression(target.getExpected());
    Expression actual = valueEmitter.getExpression(target.getActual());
    emitMethodCall(target, methodName, target.getMessage(), expected, actual);
  }

  /**
   * Handles a root step that is expected to throw. On the first call only, the framework is asked
   * for a rule field; a null result means it needs none, and a non-null field goes to index 0,
   * ahead of every other body declaration. The framework wrapper returns a stream of expressions,
   * and each one is added in order as an assertion statement tied to the root step.
   */
  private void emitExpectingException(Expression rootExpression) {
    TypeLiteral exceptionType = typeFactory.typeLiteral(expectedException);
    if (!exceptionRuleRequested) {
      exceptionRuleRequested = true;
      FieldDeclaration fieldDeclaration = testFramework.createExpectedExceptionRule(ast, nameFactory);
      if (fieldDeclaration != null) {
        typeDecl.bodyDeclarations().add(0, fieldDeclaration);
      }
    }
    testFramework.wrapInExpectThrown(rootExpression, exceptionType, ast, this::importMember)
        .forEachOrdered(expression -> valueEmitter.addAssertionStatement(expression, rootStep));
  }

  /**
   * Records target.field, with a static type name or an instance expression as the qualifier, as
   * the value expression of the target step.
   */
  private void emitFieldRead(Expression thisExpression, String fieldName, Step target) {
    FieldAccess fieldAccess = expressionFactory.createFieldAccess(thisExpression, fieldName);
    valueEmitter.addValueExpression(fieldAccess, target, false);
  }

  /**
   * Builds target.field = value and adds it as a statement. The value step must already have a
   * recorded expression.
   */
  private void emitFieldWrite(Expression thisExpression, String fieldName, Step value, Step target) {
    FieldAccess fieldAccess = expressionFactory.createFieldAccess(thisExpression, fieldName);
    Assignment assignment = ast.newAssignment();
    assignment.setLeftHandSide(fieldAccess);
    assignment.setRightHandSide(valueEmitter.getExpression(value));
    valueEmitter.addExpressionStatement(assignment, target);
  }

  /**
   * Turns a primitive value into source text. The value must match the type's wrapper class
   * (Boolean for boolean, Character for char, a Number otherwise), or the cast fails. Examples:
   * float 1.5 gives 1.5f, long 7 gives 7L, and byte 3 gives a cast of 3 to byte.
   */
  private Expression toLiteral(JavaType type, Object value) {
    if (type.isBoolean()) {
      return ast.newBooleanLiteral((Boolean) value);
    }
    if (type.isChar()) {
      CharacterLiteral characterLiteral = ast.newCharacterLiteral();
      characterLiteral.setCharValue((Character) value);
      return characterLiteral;
    }
    // Infinity and NaN have no literal form, so they are written as field accesses such as
    // Float.POSITIVE_INFINITY or Double.NaN. Finite values fall through to the number token.
    if ((type.isFloat() || type.isDouble())) {
      double doubleValue = ((Number) value).doubleValue();
      if (Double.isInfinite(doubleValue)) {
        FieldAccess fieldAccess = ast.newFieldAccess();
        fieldAccess.setExpression(ast.newSimpleName(type.isFloat() ? "Float" : "Double"));
        fieldAccess.setName(
            ast.newSimpleName(doubleValue > 0 ? "POSITIVE_INFINITY" : "NEGATIVE_INFINITY"));
        return fieldAccess;
      }
      if (Double.isNaN(doubleValue)) {
        FieldAccess fieldAccess = ast.newFieldAccess();
        fieldAccess.setExpression(ast.newSimpleName(type.isFloat() ? "Float" : "Double"));
        fieldAccess.setName(ast.newSimpleName("NaN"));
        return fieldAccess;
      }
    }
    // The token is the value's toString, with f added for float and L for long; int and double
    // tokens are used as they are.
    String tokenValue = value.toString();
    if (type.isFloat()) {
      tokenValue += "f";
    } else if (type.isLong()) {
      tokenValue += "L";
    }
    NumberLiteral numberLiteral = ast.newNumberLiteral();
    numberLiteral.setToken(tokenValue);
    // Byte and short have no literal suffix, so the int-looking literal is wrapped in a cast to
    // the narrow type.
    if (type.isByte() || type.isShort()) {
      PrimitiveType sourceType =
          ast.newPrimitiveType(type.isByte() ? PrimitiveType.BYTE : PrimitiveType.SHORT);
      return expressionFactory.createCast(numberLiteral, sourceType);
    }
    return numberLiteral;
  }

  /**
   * Looks for a character matching test near index, trying offsets 0, 0, +1, -1, +2, -2 up to +9,
   * -9 over 20 tries. Positions past the end are clamped to the last character. Returns the first
   * match, or -1 if none of those positions match.
   */
  private static int findSplitIndex(String s, int index, Predicate<Character> test) {
    for (int i = 0; i < 20; i++) {
      int delta = i / 2;
      int sign = i % 2 == 0 ? 1 : -1;
      int scanIndex = Integer.min(s.length() - 1, index + sign * delta);
      if (test.test(s.charAt(scanIndex))) {
        return scanIndex;
      }
    }
    return -1;
  }

  /**
   * Cuts s into pieces that together reproduce s exactly, and adds them to result.
   */
  private static void splitLongString(String s, ArrayList<String> result) {
    // The chunk size starts at 100 and shrinks while the last piece would be shorter than 10
    // characters, down to 24. For length 205: 205 % 100 = 5, 205 % 99 = 7 and 205 % 98 = 9 are all
    // under 10, while 205 % 97 = 11 is not, so chunks are 97 characters.
    int splitAt = 100;
    while (s.length() % splitAt < 10 && splitAt >= 25) {
      splitAt--;
    }
    int start = 0;
    while (start < s.length()) {
      int end = start + splitAt;
      end = Integer.min(end, s.length());
      // Every cut but the last moves to whitespace within 9 characters if there is some, else to a
      // non-letter-or-digit, else stays put. The character at the cut begins the next piece.
      // Because the cut is at least 15 characters past start, each loop makes progress.
      if (end != s.length()) {
        int betterPoint = findSplitIndex(s, end, Character::isWhitespace);
        if (betterPoint != -1) {
          end = betterPoint;
        } else {
          betterPoint =
              findSplitIndex(
                  s,
                  end,
                  (c) -> {
                    return !Character.isLetterOrDigit(c);
                  });
          if (betterPoint != -1) {
            end = betterPoint;
          }
        }
      }
      String token = s.substring(start, end);
      result.add(token);
      start = end;
    }
  }

  /**
   * Called when the last argument step has no recorded expression, which visit(NewArrayStep)
   * causes for an inlined array. This is allowed only for varargs methods, and the step is assumed
   * to be a NewArrayStep whose element expressions are appended one by one.
   */
  private void addVarargsArguments(InvokeStep target, Step lastArg, List<Expression> arguments) {
    if (!target.getMethod().reflect().isVarArgs()) {
      throw new RuntimeException(
          "Invoke step argument should be available, except for a varargs trailing "
              + "argument that we intend to commit in-line");
    }
    for (Step arrayElement : ((NewArrayStep) lastArg).getElements()) {
      arguments.add(valueEmitter.getExpression(arrayElement));
    }
  }

  /**
   * Builds the argument list in step order. A last argument without an expression is spread in as
   * varargs elements. The list and the varargs flag then go to castArguments together with the
   * filtered argument types and the other overloads seen on thisType, and the same list is
   * returned. thisType is null for constructors.
   */
  private List<Expression> buildArguments(InvokeStep target, JavaType thisType) {
    boolean varArgs = false;
    List<Expression> arguments = new ArrayList<>();
    int i = 0;
    for (Step arg : target.getArguments()) {
      if (i == target.getArguments().size() - 1 && !valueEmitter.hasExpression(arg)) {
        addVarargsArguments(target, arg, arguments);
        varArgs = true;
      } else {
        arguments.add(valueEmitter.getExpression(arg));
      }
      i++;
    }
    JavaType[] argumentTypes = StepArgumentFilter.argumentTypes(target.getArguments(), config, stepGraph);
    MethodSignature method = target.getMethod();
    typeFactory.castArguments(arguments, argumentTypes, method, method.otherOverloads(thisType), varArgs);
    return arguments;
  }

  /**
   * The root step that should throw goes through the framework wrapper, a void call becomes a
   * statement, and any other call becomes a value. After the root step, markAsserting is called
   * whichever branch was taken.
   */
  private void fillInvocation(MethodInvocation methodInvocation, InvokeStep target, JavaType thisType) {
    methodInvocation.setName(ast.newSimpleName(target.getMethod().getName()));
    // Explicit type arguments are copied onto the call, and a primitive one is rejected, since
    // Java type arguments must be reference types.
    for (JavaType typeArgument : target.getMethod().getTypeArguments()) {
      if (typeArgument.isPrimitive()) {
        throw new RuntimeException("Type arguments must be not be primitives");
      }
      methodInvocation.typeArguments().add(typeFactory.toType(typeArgument));
    }

    List<Expression> arguments = buildArguments(target, thisType);
    methodInvocation.arguments().addAll(arguments);
    // Identity check: only the model's act step can get the expect-thrown wrapper, and only when
    // an exception is expected.
    if (target == rootStep && expectedException != null) {
      emitExpectingException(methodInvocation);
    } else if (target.getType().isVoid()) {
      valueEmitter.addExpressionStatement(methodInvocation, target);
    } else {
      valueEmitter.addValueExpression(methodInvocation, target, true);
    }
    // Runs after the root step's call was emitted by any of the three branches, so everything the
    // body builder emits afterwards follows the assertion mark.
    if (target == rootStep) {
      valueEmitter.markAsserting();
    }
  }

  /**
   * Collects the regular imports and the static imports of the file, each sorted by name.
   */
  public final void finishImports() {
    Function<Name, ImportDeclaration> newStaticImport =
        (imported) -> {
          ImportDeclaration importDeclaration = ast.newImportDeclaration();
          importDeclaration.setName(imported);
          importDeclaration.setStatic(true);
          return importDeclaration;
        };
    // Rebuilds the list each time it is called, from the resolver's imports and the static import
    // map. It should run after all visits, since visits register names in both, and before render,
    // which iterates this list. Regular imports come first, then static ones.
    imports =
        nameFactory
            .getImports()
            .values()
            .stream()
            .sorted(Comparator.comparing(i -> i.getName().toString()))
            .collect(Collectors.toList());
    staticImports
        .values()
        .stream()
        .sorted(Comparator.comparing(i -> i.toString()))
        .map(newStaticImport)
        .forEachOrdered(i -> imports.add(i));
  }

  /**
   * Needs finishImports to have run, since imports is iterated here.
   */
  public final String render() {
    Document doc = new Document("");

    try {
      // The type, package and imports are queued as rewrite edits on the unit, which takes the
      // package as set in the constructor, possibly null.
      rewrite.getListRewrite(unit, CompilationUnit.TYPES_PROPERTY).insertLast(typeDecl, null);
      rewrite.set(unit, CompilationUnit.PACKAGE_PROPERTY, packageDecl, null);
      ListRewrite rewriteImports = rewrite.getListRewrite(unit, CompilationUnit.IMPORTS_PROPERTY);
      for (ImportDeclaration importDeclaration : imports) {
        rewriteImports.insertLast(importDeclaration, null);
      }
      // Applying the rewrite edits to an empty document produces the full source text of the unit.
      rewrite.rewriteAST(doc, JavaCore.getDefaultOptions()).apply(doc);

      // format the source document
      Hashtable<String, String> options = JavaCore.getDefaultOptions();
      options.put("com.zalviren.shaded.org.eclipse.jdt.core.formatter.tabulation.char", "space");
      options.put("com.zalviren.shaded.org.eclipse.jdt.core.formatter.tabulation.size", "2");

      final CodeFormatter codeFormatter =
          ToolFactory.createCodeFormatter(options, ToolFactory.M_FORMAT_EXISTING);
      codeFormatter
          .format(
              CodeFormatter.K_COMPILATION_UNIT,
              doc.get(),
              0,
              doc.get().length(),
              0,
              System.lineSeparator())
          .apply(doc);
      return doc.get();
    } catch (BadLocationException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Adds a private field for each test field, typed through the name resolver. Fields are walked
   * in reverse and each inserted at index 0, so the class shows them in the set's own order: for
   * fields a, b the inserts are b then a, giving a, b. Each field's annotations are inserted ahead
   * of private in reverse order.
   */
  private Optional<ASTNode> addFieldDeclarations(SortedSet<TestField> fields) {

    // place in reverse order at the start of the typedecl since we're stacking up instances
    // of the fields before any methods
    List<TestField> fieldsReverseOrder =
        fields.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
    for (TestField field : fieldsReverseOrder) {
      VariableDeclarationFragment declarationFragment = ast.newVariableDeclarationFragment();
      declarationFragment.setName(ast.newSimpleName(field.getName()));
      FieldDeclaration fieldDeclaration = ast.newFieldDeclaration(declarationFragment);
      fieldDeclaration.setType(ast.newSimpleType(nameFactory.typeNameOfVariable(field.getType())));
      fieldDeclaration.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PRIVATE_KEYWORD));
      for (AnnotationSpec annotation : field.getAnnotations()) {
        annotationNode(annotation)
            .ifPresent(node -> fieldDeclaration.modifiers().add(0, node));
      }
      typeDecl.bodyDeclarations().add(0, fieldDeclaration);
    }
    return Optional.of(typeDecl);
  }

  /**
   * Returns the type declaration wrapped in an Optional, as addFieldDeclarations does.
   */
  private Optional<ASTNode> addClassAnnotations(List<AnnotationSpec> annotations) {
    for (AnnotationSpec annotation : annotations) {
      annotationNode(annotation)
          .ifPresent(node -> typeDecl.modifiers().add(0, node));
    }
    return Optional.of(typeDecl);
  }

  /**
   * Builds the AST node for one annotation kind. Four kinds take no arguments. The runner kind
   * takes the framework's default runner class as its value and is left out entirely, with an
   * empty result, when the framework has none. Two kinds take named parameters. Any other kind
   * throws.
   */
  private Optional<ASTNode> annotationNode(AnnotationSpec annotation) {
    switch (annotation.getKind()) {
      case AUTOWIRED:
      case AUTO_CONFIGURE_MOCK_MVC:
      case MOCK_BEAN:
      case SPRING_BOOT_TEST:
        {
          MarkerAnnotation markerAnnotation = ast.newMarkerAnnotation();
          markerAnnotation.setTypeName(annotationTypeName(annotation));
          return Optional.of(markerAnnotation);
        }
      case RUN_WITH_SPRINGRUNNER:
        {
          Optional<ClassReference> runner = testFramework.getDefaultRunner();
          if (!runner.isPresent()) {
            return Optional.empty();
          }
          ClassReference springRunner = runner.get();
          SingleMemberAnnotation singleMemberAnnotation = ast.newSingleMemberAnnotation();
          singleMemberAnnotation.setTypeName(annotationTypeName(annotation));
          TypeLiteral runnerType = ast.newTypeLiteral();
          runnerType.setType(
              ast.newSimpleType(
                  nameFactory.qualifiedTypeName(
                      springRunner.getPackageName(), springRunner.getSimpleName())));
          singleMemberAnnotation.setValue(runnerType);
          return Optional.of(singleMemberAnnotation);
        }
      case CONTEXT_CONFIGURATION:
      case WEB_MVC_TEST:
        return Optional.of(normalAnnotation(annotation));
      default:
        throw new IllegalArgumentException("Can't handle annotation " + annotation);
    }
  }

  /**
   * Adds one name = value pair per parameter, in the parameter map's iteration order.
   */
  private NormalAnnotation normalAnnotation(AnnotationSpec annotation) {
    NormalAnnotation normalAnnotation = ast.newNormalAnnotation();
    normalAnnotation.setTypeName(annotationTypeName(annotation));

    for (Map.Entry<String, Object> entry : annotation.getParameters().entrySet()) {
      MemberValuePair memberValuePair = ast.newMemberValuePair();
      memberValuePair.setName(ast.newSimpleName(entry.getKey()));
      memberValuePair.setValue(annotationValue(entry.getValue()));
      normalAnnotation.values().add(memberValuePair);
    }
    return normalAnnotation;
  }

  /**
   * Converts a parameter value: null gives a null literal, a class reference a class literal, a
   * String a string literal, a Boolean a boolean literal, and an Object[] an array initializer
   * whose elements are converted the same way. Other types fail the assertion when assertions are
   * enabled, and otherwise give null.
   */
  private Expression annotationValue(Object param) {
    if (param == null) {
      return ast.newNullLiteral();
    }

    if (param instanceof ClassReference) {
      TypeLiteral typeLiteral = ast.newTypeLiteral();
      ClassReference typeValue = (ClassReference) param;
      Name name = nameFactory.qualifiedTypeName(typeValue.getPackageName(), typeValue.getSimpleName());
      typeLiteral.setType(ast.newSimpleType(name));
      return typeLiteral;
    }

    if (param instanceof Object[]) {
      ArrayInitializer arrayInitializer = ast.newArrayInitializer();
      for (Object o : (Object[]) param) {
        arrayInitializer.expressions().add(annotationValue(o));
      }
      return arrayInitializer;
    }

    if (param instanceof String) {
      StringLiteral stringLiteral = ast.newStringLiteral();
      stringLiteral.setLiteralValue(param.toString());
      return stringLiteral;
    }

    if (param instanceof Boolean) {
      return ast.newBooleanLiteral((Boolean) param);
    }

    assert false : "Annotation parameter type not supported: " + param.getClass().getName();
    return null;
  }

  /**
   * Looks up the annotation's class among the known annotations first, then in the test
   * framework.
   */
  private Name annotationTypeName(AnnotationSpec annotation) {
    // If neither the known annotations nor the framework knows the kind, an AssertionError is
    // thrown, not an empty result.
    ClassReference annotationName =
        KnownAnnotations
            .find(annotation.getKind())
            .orElseGet(
                () ->
                    testFramework
                        .getRunnerAnnotation(annotation.getKind())
                        .orElseThrow(
                            () ->
                                new AssertionError(
                                    "Annotation " + annotation.getKind().toString() + " not supported")));
    return nameFactory.qualifiedTypeName(annotationName.getPackageName(), annotationName.getSimpleName());
  }

  /**
   * Null until finishImports has run.
   */
  public final List<ImportDeclaration> getImports() {
    return imports;
  }

  /**
   * Null when the package name was empty.
   */
  public final PackageDeclaration getPackage() {
    return packageDecl;
  }

  public final TypeDeclaration getTypeDeclaration() {
    return typeDecl;
  }

  public final ASTRewrite getRewrite() {
    return rewrite;
  }

  /**
   * The owner type's name is the qualifier, giving Owner.field = value.
   */
  public final Object visit(StaticFieldWriteStep setField) {
    emitFieldWrite(
        nameFactory.typeNameOfVariable(setField.getOwnerType()),
        setField.getFieldName(),
        setField.getValue(),
        setField);
    return null;
  }

  public final Object visit(StaticFieldReadStep getField) {
    emitFieldRead(
        nameFactory.typeNameOfVariable(getField.getOwnerType()), getField.getFieldName(), getField);
    return null;
  }

  /**
   * Records the this expression as the step's value.
   */
  public final Object visit(ThisStep getThis) {
    valueEmitter.addValueExpression(ast.newThisExpression(), getThis, false);
    return null;
  }

  /**
   * Builds Whitebox.newInstance(T.class) and records it with the declared type T.
   */
  public final Object visit(WhiteboxNewInstanceStep newWhitebox) {
    TypeLiteral typeLiteral = typeFactory.typeLiteral(newWhitebox.getType());
    MethodInvocation newInstance =
        expressionFactory.createNamedInvocation(
            nameFactory.qualifiedTypeName("org.powermock.reflect", "Whitebox"),
            "newInstance",
            false,
            typeLiteral);
    Expression whitebox = newInstance;
    // The literal is of the raw type; a parameterized type is reached by casting the result.
    if (newWhitebox.getType().hasTypeArguments()) {
      whitebox =
          expressionFactory.createCast(newInstance, typeFactory.toType(newWhitebox.getType()));
    }
    // The declared type is the full, possibly parameterized type, while the call only sees the raw
    // class literal.
    valueEmitter.addExpressionOfType(
        whitebox,
        typeFactory.toType(newWhitebox.getType()),
        newWhitebox, false);
    return null;
  }

  /**
   * Calls the static mockStatic of StubbingGenerator; this builder adds no node for the step
   * itself.
   */
  public final Object visit(MockStaticStep mockStatic) {
    StubbingGenerator.mockStatic();
    return null;
  }

  /**
   * The step's invocation must be mocked; the statement is built by the stubbing generator.
   */
  public final Object visit(StubbingStep stubbingStep) {
    assert stubbingStep.getInvocation().isMocked();
    stubbingGenerator.addStubbing(stubbingStep);
    return null;
  }

  /**
   * Builds a call to the generator's mock method, qualified by that method's declaring type, with
   * the class literal of the mocked type as its only argument. Because a class literal is raw, a
   * generic type such as List<String> gets a cast around the call, of the form (List<String>)
   * Q.m(List.class). The value is recorded with the full type.
   */
  public final Object visit(MockStep mockInstance) {
    TypeLiteral typeLiteral = typeFactory.typeLiteral(mockInstance.getType());
    MethodInvocation mockMethod = ast.newMethodInvocation();
    MethodSignature mockSignature = stubbingGenerator.mockMethod();
    mockMethod.setName(ast.newSimpleName(mockSignature.getName()));
    mockMethod.setExpression(typeFactory.qualifierOf(mockSignature.getDeclaringType()));
    mockMethod.arguments().add(typeLiteral);
    Expression mock;
    if (mockInstance.getType().hasTypeArguments()) {
      CastExpression castExpression = ast.newCastExpression();
      castExpression.setExpression(mockMethod);
      castExpression.setType(typeFactory.toType(mockInstance.getType()));
      mock = castExpression;
    } else {
      mock = mockMethod;
    }
    valueEmitter.addExpressionOfType(
        mock,
        typeFactory.toType(mockInstance.getType()),
        mockInstance, false);
    return null;
  }

  public final Object visit(StaticInvokeStep staticInvoke) {
    // A class lookup is not emitted as a call. Its first argument is taken to be a
    // LoadImmediateStep holding a class name string, which is resolved and emitted as a class
    // literal.
    if (staticInvoke.isClassLookup()) {
      String className = (String) ((LoadImmediateStep) staticInvoke.getArguments().get(0)).getValue();
      JavaType type =
          context.resolve(className);
      TypeLiteral typeLiteral = typeFactory.typeLiteral(type);
      valueEmitter.addValueExpression(typeLiteral, staticInvoke, false);
    } else {
      MethodInvocation methodInvocation = ast.newMethodInvocation();
      JavaType exprType = staticInvoke.getMethod().getDeclaringType();
      // Ordinary static calls are qualified with the declaring type's name; that type is also the
      // one searched for competing overloads.
      methodInvocation.setExpression(nameFactory.typeNameOfVariable(exprType));
      fillInvocation(methodInvocation, staticInvoke, exprType);
    }
    return null;
  }

  /**
   * The receiver expression is parenthesized when needed, such as a cast receiver, and the
   * receiver step's type is used to find competing overloads.
   */
  public final Object visit(InstanceInvokeStep invokeMethod) {
    MethodInvocation methodInvocation = ast.newMethodInvocation();
    methodInvocation.setExpression(
        expressionFactory.parenthesizeIfNeeded(valueEmitter.getExpression(invokeMethod.getReceiver())));
    fillInvocation(methodInvocation, invokeMethod, invokeMethod.getReceiver().getType());
    return null;
  }

  public final Object visit(ConstructorInvokeStep invokeConstructor) {
    ClassInstanceCreation creation = ast.newClassInstanceCreation();
    List<Expression> args = buildArguments(invokeConstructor, null);
    // A constructor of a non-static nested class gets its enclosing instance as the first
    // argument. That argument becomes the qualifier, giving outer.new Inner(...) with Inner's
    // simple name, and is then removed from the list. It was part of buildArguments, so it went
    // through castArguments like the others.
    boolean isInnerCall =
        (invokeConstructor.getType().isNested() && !invokeConstructor.getType().isStatic());
    if (isInnerCall) {
      creation.setExpression(expressionFactory.parenthesizeIfNeeded(args.get(0)));
      creation.setType(ast.newSimpleType(ast.newSimpleName(invokeConstructor.getType().getSimpleName())));
    } else {
      creation.setType(expressionFactory.copyNode(typeFactory.toType(invokeConstructor.getType())));
    }

    if (isInnerCall) {
      args.remove(0);
    }
    creation.arguments().addAll(args);
    // As in fillInvocation, the root step that should throw goes through the framework wrapper,
    // and the root step is marked as asserting either way.
    if (invokeConstructor == rootStep && expectedException != null) {
      emitExpectingException(creation);
    } else {
      valueEmitter.addValueExpression(creation, invokeConstructor, true);
    }
    if (invokeConstructor == rootStep) {
      valueEmitter.markAsserting();
    }
    return null;
  }

  /**
   * Turns a constant into an expression. Branch order matters: primitives come first, then
   * non-null boxed, enum and String values, then null of any reference type. Anything else throws.
   */
  public final Object visit(LoadImmediateStep loadImmediate) {
    Expression immediate;
    JavaType type = loadImmediate.getType();
    if (type.isPrimitive()) {
      immediate = toLiteral(type, loadImmediate.getValue());
    } else if (type.isBoxed() && loadImmediate.isNull() == false) {
      // A boxed value is written as its wrapper's valueOf over the primitive literal, for example
      // Integer.valueOf(5) or Long.valueOf(7L).
      JavaType primitiveType = TypeUtils.unboxedType(type);
      Expression primitiveLiteral = toLiteral(primitiveType, loadImmediate.getValue());
      Name boxedType = nameFactory.typeNameOfVariable(type);
      immediate =
          expressionFactory.createNamedInvocation(boxedType, "valueOf", false, primitiveLiteral);
    } else if (type.isEnum() && loadImmediate.isNull() == false) {
      // An enum constant is written as Type.NAME using the constant's name.
      String value = ((EnumConstant) loadImmediate.getValue()).getName();
      immediate =
          ast.newQualifiedName(
              nameFactory.typeNameOfVariable(loadImmediate.getType()), ast.newSimpleName(value));
    } else if (type.isString() && loadImmediate.isNull() == false) {
      String s = (String) loadImmediate.getValue();
      if (s.length() <= 100) {
        immediate = expressionFactory.createStringLiteral(s);
      } else {
        ArrayList<String> tokens = new ArrayList<>();
        // For strings over 100 characters, the newline count, at least 1, sets the split method.
        // An average under 10 characters per line means many short lines, so the whole string is
        // cut by size. Otherwise each line is cut separately: 300 characters with 2 newlines
        // averages 150.
        long linebreaks = s.chars().filter((ch) -> ch == '\n').count();
        if (linebreaks == 0) {
          linebreaks = 1;
        }
        if (s.length() / linebreaks < 10) {
          splitLongString(s, tokens);
        } else {
          // The split limit of -1 keeps trailing empty lines. Every line except the last gets its
          // newline back, and an empty last line, from a string ending in a newline, is skipped.
          String[] lines = s.split("\n", -1);
          for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (i != lines.length - 1) {
              line += '\n';
            }
            if (!line.isEmpty()) {
              splitLongString(line, tokens);
            }
          }
        }
        // A string over 100 characters always yields at least two pieces, which are joined with +
        // using the extended operands of one infix expression.
        assert tokens.size() >= 2;
        InfixExpression infix = ast.newInfixExpression();
        infix.setOperator(InfixExpression.Operator.PLUS);
        infix.setLeftOperand(expressionFactory.createStringLiteral(tokens.get(0)));
        infix.setRightOperand(expressionFactory.createStringLiteral(tokens.get(1)));
        for (int i = 2; i < tokens.size(); i++) {
          infix.extendedOperands().add(expressionFactory.createStringLiteral(tokens.get(i)));
        }
        immediate = infix;
      }
    } else if (loadImmediate.isNull() == true) {
      immediate = ast.newNullLiteral();
    } else {
      throw new RuntimeException("immediate must be a primitive, enumeration, string literal or null");
    }
    valueEmitter.addValueExpression(immediate, loadImmediate, false);
    return null;
  }

  public final Object visit(InstanceFieldWriteStep setField) {
    emitFieldWrite(
        valueEmitter.getExpression(setField.getInstance()),
        setField.getFieldName(),
        setField.getValue(),
        setField);
    return null;
  }

  public final Object visit(InstanceFieldReadStep getField) {
    emitFieldRead(valueEmitter.getExpression(getField.getInstance()), getField.getFieldName(), getField);
    return null;
  }

  /**
   * The cast node is recorded for the step. visit(ArrayLengthStep) later casts a CastStep's
   * expression back to CastExpression.
   */
  public final Object visit(CastStep cast) {
    CastExpression expression = typeFactory.castTo(valueEmitter.getExpression(cast.getSource()), cast.getType());
    valueEmitter.recordExpression(expression, cast);
    return null;
  }

  /**
   * The negated flag picks assertNotSame over assertSame; the argument order is the same.
   */
  public final Object visit(AssertSameStep assertSame) {
    emitBinaryCheck(assertSame, assertSame.isNegated() ? "assertNotSame" : "assertSame");
    return null;
  }

  /**
   * Built like an ordinary instance call; fillInvocation does the root-step handling.
   */
  public final Object visit(AssertingInvokeStep invokeStep) {
    MethodInvocation methodInvocation = ast.newMethodInvocation();
    methodInvocation.setExpression(
        expressionFactory.parenthesizeIfNeeded(valueEmitter.getExpression(invokeStep.getReceiver())));
    fillInvocation(methodInvocation, invokeStep, invokeStep.getReceiver().getType());
    return null;
  }

  /**
   * Written as assertTrue(x instanceof T), or assertFalse when negated.
   */
  public final Object visit(AssertInstanceOfStep assertInstanceOf) {
    InstanceofExpression instanceOfExpression = ast.newInstanceofExpression();
    instanceOfExpression.setLeftOperand(valueEmitter.getExpression(assertInstanceOf.getOperand()));
    instanceOfExpression.setRightOperand(typeFactory.toType(assertInstanceOf.getType()));
    emitMethodCall(
        assertInstanceOf,
        assertInstanceOf.isNegated() ? "assertFalse" : "assertTrue",
        assertInstanceOf.getMessage(),
        instanceOfExpression);
    return null;
  }

  public final Object visit(AssertEqualsStep assertEquals) {
    // Negated: if the expected expression is a null literal once any cast is stripped, the result
    // is assertNotNull(actual); otherwise it is assertFalse(Objects.equals(expected, actual)).
    if (assertEquals.isNegated()) {
      Expression expected = valueEmitter.getExpression(assertEquals.getExpected());
      Expression actual = valueEmitter.getExpression(assertEquals.getActual());
      if (AstBuilder.stripCast(expected) instanceof NullLiteral) {
        emitMethodCall(assertEquals, "assertNotNull", assertEquals.getMessage(), actual);
      } else {
        MethodInvocation methodInvocation =
            expressionFactory.createNamedInvocation(
                nameFactory.qualifiedTypeName("java.util", "Objects"),
                "equals",
                false,
                expected,
                actual);
        emitMethodCall(assertEquals, "assertFalse", assertEquals.getMessage(), methodInvocation);
      }
    } else {
      Expression expected = valueEmitter.getExpression(assertEquals.getExpected());
      Expression actual = valueEmitter.getExpression(assertEquals.getActual());
      JavaType expressionType = assertEquals.getExpected().getType();
      // Not negated: a boolean literal as expected becomes assertTrue or assertFalse on actual.
      // This check does not strip casts, but the null check below does, giving assertNull(actual).
      if (expected instanceof BooleanLiteral) {
        emitMethodCall(
            assertEquals,
            ((BooleanLiteral) expected).booleanValue() ? "assertTrue" : "assertFalse",
            assertEquals.getMessage(),
            actual);
      } else if (AstBuilder.stripCast(expected) instanceof NullLiteral) {
        emitMethodCall(assertEquals, "assertNull", assertEquals.getMessage(), actual);
      } else {
        // When the framework needs a delta for floating point, a delta of 0.0 (0.0f for float) is
        // passed, so the comparison stays exact.
        if ((expressionType.isDouble() || expressionType.isFloat())
            && testFramework.needsFloatingPointDelta()) {
          NumberLiteral delta =
              ast.newNumberLiteral(expressionType.isFloat() ? "0.0f" : "0.0");
          emitMethodCall(
              assertEquals,
              "assertEquals",
              assertEquals.getMessage(),
              expected,
              actual,
              delta);
        } else {
          emitBinaryCheck(assertEquals, "assertEquals");
        }
      }
    }
    return null;
  }

  /**
   * Negation is rejected. float[] and double[] get a third argument of zero delta, and other array
   * types use the two-argument form.
   */
  public final Object visit(AssertArrayEqualsStep assertArrayEquals) {
    if (assertArrayEquals.isNegated()) {
      throw new RuntimeException("assertArrayEquals step must not have negation flag set");
    }
    Class<?> arrayClass = assertArrayEquals.getActual().getType().toClass();
    if (arrayClass.equals(float[].class) || arrayClass.equals(double[].class)) {
      emitMethodCall(
          assertArrayEquals,
          "assertArrayEquals",
          assertArrayEquals.getMessage(),
          valueEmitter.getExpression(assertArrayEquals.getExpected()),
          valueEmitter.getExpression(assertArrayEquals.getActual()),
          ast.newNumberLiteral(arrayClass.equals(float[].class) ? "0.0f" : "0.0"));
    } else {
      emitBinaryCheck(assertArrayEquals, "assertArrayEquals");
    }

    return null;
  }

  public final Object visit(ArrayStoreStep storeIntoArray) {
    ArrayAccess arrayAccess = ast.newArrayAccess();
    arrayAccess.setArray(valueEmitter.getExpression(storeIntoArray.getArray()));
    arrayAccess.setIndex(valueEmitter.getExpression(storeIntoArray.getIndex()));
    Assignment assignment = ast.newAssignment();
    assignment.setLeftHandSide(arrayAccess);
    Expression value = valueEmitter.getExpression(storeIntoArray.getValue());
    final JavaType elementType = storeIntoArray.getArray().getType().componentType();
    // A cast around the stored value is dropped when it wraps a null literal or when the value
    // step's type already equals the array's component type. A String-typed cast of null stored
    // into a String[] is written as a[i] = null.
    if (AstBuilder.isCast(value) &&
        (AstBuilder.isNullLiteral(AstBuilder.unwrapCast(value))
        || elementType.equals(storeIntoArray.getValue().getType()))) {
      // The inner expression is copied, since a node that already has a parent cannot be placed in
      // a second tree.
      value = expressionFactory.copyNode(AstBuilder.unwrapCast(value));
    }
    assignment.setRightHandSide(value);
    valueEmitter.addExpressionStatement(assignment, storeIntoArray);
    return null;
  }

  public final Object visit(ArrayLoadStep loadFromArray) {
    ArrayAccess arrayAccess = ast.newArrayAccess();
    arrayAccess.setArray(valueEmitter.getExpression(loadFromArray.getArray()));
    arrayAccess.setIndex(valueEmitter.getExpression(loadFromArray.getIndex()));
    // The loaded value is declared with the array's component type.
    valueEmitter.addExpressionOfType(
        arrayAccess,
        typeFactory.toType(loadFromArray.getArray().getType().componentType()),
        loadFromArray, false);
    return null;
  }

  public final Object visit(NewArrayStep newArray) {
    StepGraph.StepGroup container = stepGraph == null ? null : stepGraph.groupOf(newArray);
    // An array in an inlined group, with shouldInclude true or undetermined, emits nothing;
    // buildArguments then finds no expression for it and spreads its elements into the call.
    if (container != null
        && container.isInlined()
        && StepArgumentFilter.shouldInclude(newArray, stepGraph, config).orElse(true)) {
      // the array is not created here; its elements are passed in-line where it is used
      return null;
    }
    // In an emitted array, any cast around an element is dropped and the inner expression is
    // copied into the initializer.
    ArrayCreation creation = typeFactory.arrayCreation(newArray.getType());
    ArrayInitializer arrayInitializer = ast.newArrayInitializer();
    for (Step initializerItem : newArray.getElements()) {
      Expression expr = valueEmitter.getExpression(initializerItem);
      if (AstBuilder.isCast(expr)) {
        expr = expressionFactory.copyNode(AstBuilder.unwrapCast(expr));
      }
      arrayInitializer.expressions().add(expr);
    }
    creation.setInitializer(arrayInitializer);
    valueEmitter.addValueExpression(creation, newArray, false);
    return null;
  }

  /**
   * The length access is recorded with int as its declared type.
   */
  public final Object visit(ArrayLengthStep arraySize) {
    Step arrayStep = arraySize.getArray();
    Expression arrayExpression = valueEmitter.getExpression(arraySize.getArray());
    // a cast of a value that already is an array is dropped before reading its length
    FieldAccess expression =
        expressionFactory.createFieldAccess(
            arrayStep instanceof CastStep && ((CastStep) arrayStep).getSource().getType().isArray()
                ? expressionFactory.copyNode(((CastExpression) arrayExpression).getExpression())
                : arrayExpression,
            "length");
    valueEmitter.addExpressionOfType(
        expression,
        ast.newPrimitiveType(PrimitiveType.INT),
        arraySize, false);
    return null;
  }

  /**
   * Builds new T[size] with one dimension, taken from the size step's expression.
   */
  public final Object visit(NewArrayOfSizeStep newArrayOfSize) {
    ArrayCreation creation = typeFactory.arrayCreation(newArrayOfSize.getType());
    creation.dimensions().add(valueEmitter.getExpression(newArrayOfSize.getSize()));
    valueEmitter.addValueExpression(creation, newArrayOfSize, true);
    return null;
  }

  /**
   * Throws for any step handed to it, naming the step's kind.
   */
  protected final Object visitUnhandled(Step step) {
    throw new RuntimeException("Step type " + step.getKind() + " not handled yet");
  }
}
