/*
 * Builds the statement block of a generated test method from TIR steps, deciding for each step
 * whether its expression is inlined into later code or bound to a named local variable. The
 * add*Expression methods all route through declareExpression, and callers fetch a step's
 * expression back through getExpression. Every statement goes through addStatement, which tracks
 * the Arrange/Act/Assert stage, only ever moves it forward, and can insert a section comment when
 * it advances. Local names come, in order of preference, from the step graph's parameter names,
 * getter names, collection element types, or the type name. They pass through one NameAllocator
 * that was seeded with the reserved names. Calling markAsserting turns later non-act statements
 * into assertions.
 */
package com.zalviren.tir2jdt;

import com.zalviren.combiner.util.StringCase;
import com.zalviren.cover.util.NameAllocator;
import com.zalviren.intellij.plugin.ui.GenerationSettings;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Block;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ExpressionStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ParameterizedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Statement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.tir.steps.InstanceInvokeStep;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.steps.StaticInvokeStep;
import com.zalviren.tir.steps.core.BinaryAssertionStep;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.steps.core.InvokeStep;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.reflection.loader.ClassResolver;
import com.zalviren.tir.utils.Identifiers;
import com.zalviren.util.ClassNames;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/** Helps build the body of a test method from TIR expressions. */
public final class TestBodyBuilder {
  /** Typically A-A-A: Arrange, Act, Assert */
  enum Stage {
    Start(0),
    Arrange(1),
    Act(2),
    Assert(3);

    /**
     * Numeric rank used by isLaterThan; the comparison is strict, so a stage is never later than
     * itself.
     */
    private int stage;

    Stage(int stage) {
      this.stage = stage;
    }

    public final boolean isLaterThan(Stage other) {
      if (stage > other.stage) {
        return true;
      } else {
        return false;
      }
    }
  }

  private final AST ast;
  private final ASTRewrite rewrite;
  private final AstBuilder nodeCopier;
  private final Block body;
  private final StepGraph graph;
  /**
   * For each step, the expression that later code should use: either the inlined expression itself
   * or the SimpleName of the variable that holds it.
   */
  private final Map<Step, Expression> expressions = new HashMap<>();
  private final GenerationSettings limits;
  /**
   * The invocation whose declaration is labelled as the Act stage; addExpressionForMethod also
   * uses its declaring class's package to judge whether a type is accessible.
   */
  private final InvokeStep actValue;
  private final boolean sectionComments;
  private Stage stage = Stage.Start;
  private final NameAllocator nameAllocator = new NameAllocator();
  /**
   * Set by markAsserting and never cleared, so every later ordinary statement falls into the
   * Assert stage.
   */
  private boolean asserting = false;
  /**
   * The List, Set and Map types are resolved once here and used by collectionVariableName to pick
   * a suffix.
   */
  private JavaType listType;
  private JavaType setType;
  private JavaType mapType;
  private AstTypeFactory typeFactory;

  public TestBodyBuilder(
      AST ast,
      ASTRewrite rewrite,
      StepGraph graph,
      GenerationSettings limits,
      InvokeStep actValue,
      MethodDeclaration testMethod,
      boolean sectionComments,
      ClassResolver types,
      AstTypeFactory typeFactory,
      Collection<String> reservedNames,
      String fileName) {
    this.ast = ast;
    this.rewrite = rewrite;
    nodeCopier = new AstBuilder(ast);
    this.graph = graph;
    this.limits = limits;
    this.actValue = actValue;
    this.sectionComments = sectionComments;
    listType = types.resolve("java.util.List");
    setType = types.resolve("java.util.Set");
    mapType = types.resolve("java.util.Map");
    this.typeFactory = typeFactory;
    body = ast.newBlock();
    // The body is attached to the method before any statement is added, so every statement added
    // later ends up in the test method.
    testMethod.setBody(body);
    // When a file name is given, it opens the body as a comment line ahead of every generated
    // statement.
    if (fileName != null) {
      @SuppressWarnings("unchecked")
      Statement placeholder = (Statement) rewrite.createStringPlaceholder("// " + fileName + "\n", ASTNode.EMPTY_STATEMENT);
      body.statements().add(placeholder);
    }
    // Seeding the allocator keeps generated local names from clashing with names already in use
    // around the test.
    if (reservedNames != null) {
      for (String name : reservedNames) {
        nameAllocator.reserve(name);
      }
    }
  }

  enum ExpressionKind {
    Immediate,
    MethodCall,
    Constructor
  }

  /**
   * Sorts each TIR source kind into one of three groups: immediate values, reads or calls, and
   * constructions, where constructions include mocks, spies and arrays.
   */
  static Map<SourceKind, ExpressionKind> sourceKinds = new HashMap<>();

  static {
    sourceKinds.put(SourceKind.immediate, ExpressionKind.Immediate);
    sourceKinds.put(SourceKind.arrayLoad, ExpressionKind.MethodCall);
    sourceKinds.put(SourceKind.arrayGetLength, ExpressionKind.MethodCall);
    sourceKinds.put(SourceKind.fieldGet, ExpressionKind.MethodCall);
    sourceKinds.put(SourceKind.reflectiveFieldGet, ExpressionKind.MethodCall);
    sourceKinds.put(SourceKind.staticFieldGet, ExpressionKind.MethodCall);
    sourceKinds.put(SourceKind.instanceMethod, ExpressionKind.MethodCall);
    sourceKinds.put(SourceKind.staticMethod, ExpressionKind.MethodCall);
    sourceKinds.put(SourceKind.constructor, ExpressionKind.Constructor);
    sourceKinds.put(SourceKind.reflectiveConstructor, ExpressionKind.Constructor);
    sourceKinds.put(SourceKind.reflectiveMock, ExpressionKind.Constructor);
    sourceKinds.put(SourceKind.mockInstance, ExpressionKind.Constructor);
    sourceKinds.put(SourceKind.spyInstance, ExpressionKind.Constructor);
    sourceKinds.put(SourceKind.arrayConstructor, ExpressionKind.Constructor);
    sourceKinds.put(SourceKind.arrayLiteral, ExpressionKind.Constructor);
  }

  /**
   * Returns null when there is no graph, when the step is the receiver of its group's instance
   * invocation, or when StepArgumentFilter marks it as the group's first step. Otherwise it
   * returns the group's parameter name if that name is a valid identifier; for example "count" is
   * accepted and "2x" is refused.
   */
  private String suggestedName(Step expr) {
    if (graph == null) {
      return null;
    }
    // The suggested name is the parameter name recorded for the value's step group,
    // provided it is a valid Java identifier.
    StepGraph.StepGroup group = graph.groupOf(expr);
    String paramName = group.getParamName();
    Step step = group.getStep();
    // No parameter name for the receiver of the step.
    if (step instanceof InstanceInvokeStep) {
      if (expr == ((InstanceInvokeStep) step).getReceiver()) {
        return null;
      }
    }
    if (StepArgumentFilter.isFirstStepOf(step, expr)) {
      return null;
    }
    if (paramName != null
        && paramName.length() > 0
        && Character.isJavaIdentifierStart(paramName.charAt(0))
        && paramName.substring(1).chars().allMatch(Character::isJavaIdentifierPart)) {
      return paramName;
    }
    return null;
  }

  private void addStatement(Step expr, Statement statement, boolean isAssertion) {
    Stage previousStage = stage;
    Stage statementStage;

    // Assertions always go to the Assert stage and the act value to Act; any other statement goes
    // to Arrange before markAsserting is called and to Assert after it.
    if (isAssertion) {
      statementStage = Stage.Assert;
    } else {
      if (expr == actValue) {
        statementStage = Stage.Act;
      } else if (!asserting) {
        statementStage = Stage.Arrange;
      } else {
        statementStage = Stage.Assert;
      }
    }
    // A statement from an earlier stage does not move the stage back; it is simply appended under
    // the current section.
    if (statementStage.isLaterThan(previousStage)) {
      stage = statementStage;
      if (sectionComments) {
        // When the builder skips stages, their labels are merged; for example, going straight from
        // Start to Assert emits "Arrange, Act and Assert".
        String stageComment;
        if (stage == Stage.Arrange) {
          stageComment = "Arrange";
        } else if (stage == Stage.Act) {
          if (previousStage == Stage.Start) {
            stageComment = "Arrange and Act";
          } else {
            stageComment = "Act";
          }
        } else {
          if (previousStage == Stage.Start) {
            stageComment = "Arrange, Act and Assert";
          } else if (previousStage == Stage.Arrange) {
            stageComment = "Act and Assert";
          } else {
            stageComment = "Assert";
          }
        }
        String spacing;
        // Every section comment except the first gets blank lines in front of it, which separates
        // the sections in the output.
        if (previousStage == Stage.Start) {
          spacing = "";
        } else {
          spacing = "\n\n";
        }
        @SuppressWarnings("unchecked")
        Statement placeholder =
            (Statement)
                rewrite.createStringPlaceholder(spacing + "// " + stageComment, ASTNode.EMPTY_STATEMENT);
        body.statements().add(placeholder);
      }
    }
    body.statements().add(statement);
  }

  private void declareExpression(
      Expression expression, Supplier<Type> computeType, Step expr, boolean includeStatement) {
    // Decides whether to inline in a fixed order: a decision from StepArgumentFilter wins, then
    // expression text longer than maxInlineExpressionChars forces a variable, then a chain depth
    // at or above maxInlineExpressionDepth does; otherwise the expression is inlined.
    Optional<Boolean> filteredDecision = StepArgumentFilter.shouldInclude(expr, graph, limits);
    boolean includeAsArgument;
    if (filteredDecision.isPresent()) {
      includeAsArgument = filteredDecision.get();
    } else if (limits.maxInlineExpressionChars != null && expression.toString().length() > limits.maxInlineExpressionChars) {
      includeAsArgument = false;
    } else if (limits.maxInlineExpressionDepth != null
        && AstBuilder.chainDepth(expression) >= limits.maxInlineExpressionDepth) {
      includeAsArgument = false;
    } else {
      includeAsArgument = true;
    }
    if (includeAsArgument) {
      recordExpression(expression, expr);
      return;
    }
    // A step that has no group in the graph gets no variable and nothing is recorded for it; it
    // appears only as a bare statement, and only if includeStatement is set.
    if (graph != null && graph.groupOf(expr) == null) {
      if (includeStatement) {
        addExpressionStatement(expression, expr);
      }
      return;
    }
    // The type supplier is evaluated only at this point, so a type that may be costly to build is
    // computed only when a variable is actually declared.
    Type type = computeType.get();
    String temp = variableName(expr, type);
    if (expr == actValue) {
      // Use the term "actual" specially for the value that will go in the
      // act stage of the test.
      temp = "actual" + StringCase.capitalize(temp);
    } else {
      Step step = graph == null ? null : graph.groupOf(expr).getStep();
      if (step instanceof BinaryAssertionStep && ((BinaryAssertionStep) step).getActual() == expr) {
        temp = "actual" + StringCase.capitalize(temp);
      } else if (step instanceof BinaryAssertionStep && ((BinaryAssertionStep) step).getExpected() == expr) {
        // Name the expected value of an assertion after its actual value.
        BinaryAssertionStep assertion = (BinaryAssertionStep) graph.groupOf(expr).getStep();
        Step actual = assertion.getActual();
        String prefix = assertion.isNegated() ? "notExpected" : "expected";
        temp = prefix + StringCase.capitalize(variableName(actual, typeFactory.toType(actual.getType())));
      }
    }
    // Reserved words can't be used as variable names on their own.
    if (Identifiers.isReserved(temp)) {
      temp = "result" + StringCase.capitalize(temp);
    }
    SimpleName nameNode = ast.newSimpleName(nameAllocator.allocate(temp));
    VariableDeclarationFragment variableDeclaration = ast.newVariableDeclarationFragment();
    variableDeclaration.setName(nameNode);
    variableDeclaration.setInitializer(expression);
    VariableDeclarationStatement variableDeclarationStatement =
        ast.newVariableDeclarationStatement(variableDeclaration);
    variableDeclarationStatement.setType(type);
    // The variable's name, not its initializer, is recorded, so later uses of this step refer to
    // the variable.
    expressions.put(expr, nameNode);
    addStatement(expr, variableDeclarationStatement, false);
  }

  public final void addExpressionOfType(
      Expression expression, Type type, Step expr, boolean includeStatement) {
    declareExpression(expression, () -> type, expr, includeStatement);
  }

  /**
   * Strips array dimensions first, so String[][] is judged as String. Private classes are refused,
   * and non-public classes are accepted only from the same package. Each enclosing class must pass
   * the same test, so a public class nested in a private one is refused.
   */
  private static boolean isAccessible(Class<?> clazz, String packageName) {
    while (clazz.isArray()) {
      clazz = clazz.getComponentType();
    }
    int modifiers = clazz.getModifiers();
    if (Modifier.isPrivate(modifiers)) {
      return false;
    }
    if (!Modifier.isPublic(modifiers)) {
      if (!ClassNames.packageName(clazz).equals(packageName)) {
        return false;
      }
    }
    Class<?> enclosing = clazz.getEnclosingClass();
    if (enclosing != null) {
      if (!isAccessible(enclosing, packageName)) {
        return false;
      }
    }
    return true;
  }

  public final void addExpressionForMethod(
      Expression expression, JavaType type, Step expr, boolean includeStatement) {
    // A type that is not accessible from the package under test is declared as Object, so the
    // generated declaration still compiles.
    String packageName = ClassNames.packageName(actValue.getMethod().reflect().getDeclaringClass());
    if (!isAccessible(type.toClass(), packageName)) {
      declareExpression(
          expression,
          () -> ast.newSimpleType(ast.newSimpleName("Object")),
          expr,
          includeStatement);
    } else {
      declareExpression(expression, () -> typeFactory.toType(type), expr, includeStatement);
    }
  }

  /**
   * Adds an expression of the declared type of {@code expr}.
   *
   * @param expression Expression to add.
   * @param expr TIR expression for which we should add an expression.
   * @param includeStatement whether to force a statement to be included when the caller is not an
   *     argument.
   */
  public final void addValueExpression(
      Expression expression, Step expr, boolean includeStatement) {
    addExpressionForMethod(expression, expr.getType(), expr, includeStatement);
  }

  /**
   * For invocations only: "getTotalPrice" gives "totalPrice", while "get", "getx" or "compute"
   * give "getResult", "getxResult" or "computeResult". Any other kind of step gives null.
   */
  private String variableNameFromGetter(Step expr) {
    String functionName;
    if (expr instanceof StaticInvokeStep || expr instanceof InstanceInvokeStep) {
      functionName = ((InvokeStep) expr).getMethod().getName();
    } else {
      return null;
    }
    if (functionName.startsWith("get")
        && functionName.length() >= 4
        && Character.isUpperCase(functionName.charAt(3))) {
      return StringCase.decapitalize(functionName.substring(3));
    } else {
      return functionName + "Result";
    }
  }

  /**
   * Applies only when the declared type is parameterised. List is checked before Set, and Set
   * before Map; a Map's name combines its key type name with its capitalised value type name and
   * ends in "Map".
   */
  private String collectionVariableName(JavaType javaType, Type type) {
    if (!(type instanceof ParameterizedType)) {
      return null;
    }
    ParameterizedType ptype = (ParameterizedType) type;
    if (listType.isSupertypeOf(javaType)) {
      return NameResolver.typeName((Type) ptype.typeArguments().get(0)) + "List";
    }
    if (setType.isSupertypeOf(javaType)) {
      return NameResolver.typeName((Type) ptype.typeArguments().get(0)) + "Set";
    }
    if (mapType.isSupertypeOf(javaType)) {
      String first = NameResolver.typeName((Type) ptype.typeArguments().get(0));
      String second = NameResolver.typeName((Type) ptype.typeArguments().get(1));
      return first + StringCase.capitalize(second) + "Map";
    }
    return null;
  }

  /**
   * Tries the sources in order of preference: the graph's parameter name, then the getter name,
   * then a collection-based name, and finally the type's own name.
   */
  private String variableName(Step expr, Type type) {
    String name = suggestedName(expr);
    if (name != null) {
      return name;
    }
    name = variableNameFromGetter(expr);
    if (name != null) {
      return name;
    }
    name = collectionVariableName(expr.getType(), type);
    if (name != null) {
      return name;
    }
    return NameResolver.typeName(type);
  }

  public final void recordExpression(Expression expression, Step expr) {
    // Recording a step again replaces its earlier expression.
    expressions.put(expr, expression);
  }

  private void addStatementFor(Statement statement, Step expr) {
    addStatement(expr, statement, false);
  }

  public final void addExpressionStatement(Expression expression, Step expr) {
    addStatementFor(ast.newExpressionStatement(expression), expr);
  }

  public final void addAssertionStatement(Expression expression, Step expr) {
    ExpressionStatement statement = ast.newExpressionStatement(expression);
    addStatement(expr, statement, true);
  }

  public final boolean hasExpression(Step expr) {
    return expressions.containsKey(expr);
  }

  public final Expression getExpression(Step expr) {
    // A copy is returned because a JDT node can have only one parent, so each place the expression
    // is used needs its own node.
    return nodeCopier.copyNode(expressions.get(expr));
  }

  /** Force subsequent statements to be considered 'asserting'. */
  public final void markAsserting() {
    asserting = true;
  }
}
