/*
 * Describes how generated tests target JUnit 4. It supplies fixed references to @Test and
 * @RunWith, the org.junit.Assert class and the imports the exception check needs. It also builds
 * JDT field declarations for two @Rule fields: a Timeout named "timeout" and an ExpectedException
 * named "thrown". wrapInExpectThrown emits "thrown.expect(Type.class)" before the invocation, so
 * it depends on the field from createExpectedExceptionRule being in the same generated class under
 * that exact name. getImports, createExpectedExceptionRule and wrapInExpectThrown are left
 * non-final so a subclass can swap the rule mechanism for assertThrows.
 */
package com.zalviren.tir2jdt.testframeworks;

import com.zalviren.cover.model.ClassReference;
import com.zalviren.cover.annotations.AnnotationKind;
import com.zalviren.cover.model.defaults.DefaultRunners;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ClassInstanceCreation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MarkerAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodInvocation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir2jdt.AstBuilder;
import com.zalviren.tir2jdt.TypeNameResolver;

import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

public class JUnit4TestFramework implements TestFramework {
  /**
   * Returned by getRunnerAnnotation for the Spring runner kind only.
   */
  private static final ClassReference runWithAnnotation;
  private static final ClassReference testAnnotation;

  static {
    runWithAnnotation = new ClassReference("org.junit.runner", "RunWith");
    testAnnotation = new ClassReference("org.junit", "Test");
  }

  @Override
  public final ClassReference getTestAnnotation() {
    return testAnnotation;
  }

  @Override
  public final String getAssertClassName() {
    return "org.junit.Assert";
  }

  @Override
  public Stream<String> getImports(JavaType expectedException) {
    // Besides the exception type, this imports ExpectedException and Rule, the types the "thrown"
    // field declaration uses.
    return Stream.of(
        expectedException.getQualifiedName(), "org.junit.rules.ExpectedException", "org.junit.Rule");
  }

  @Override
  public final FieldDeclaration createTimeoutRule(AST ast, TypeNameResolver typeNameResolver) {
    VariableDeclarationFragment decl = ast.newVariableDeclarationFragment();
    decl.setName(ast.newSimpleName("timeout"));
    // This Name node becomes the constructor type. The field type needs its own copy (below)
    // because a JDT node can have only one parent.
    Name timeoutType = typeNameResolver.qualifiedTypeName("org.junit.rules", "Timeout");
    ClassInstanceCreation init = ast.newClassInstanceCreation();
    // The argument is added as the source literal 10000.
    init.arguments().add(ast.newNumberLiteral("10000"));
    init.setType(ast.newSimpleType(timeoutType));
    decl.setInitializer(init);
    FieldDeclaration field = ast.newFieldDeclaration(decl);
    AstBuilder astBuilder = new AstBuilder(ast);
    // Reusing timeoutType here instead of a copy would fail, because that node is already attached
    // to the constructor call.
    field.setType(ast.newSimpleType(astBuilder.copyNode(timeoutType)));
    MarkerAnnotation ruleAnnotation = ast.newMarkerAnnotation();
    ruleAnnotation.setTypeName(typeNameResolver.qualifiedTypeName("org.junit", "Rule"));
    // The annotation is added before the public keyword, so the output reads "@Rule public Timeout
    // timeout = ...". JUnit 4 requires @Rule fields to be public.
    field.modifiers().add(ruleAnnotation);
    field.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
    return field;
  }

  @Override
  public FieldDeclaration createExpectedExceptionRule(
      AST ast, TypeNameResolver typeNameResolver) {
    VariableDeclarationFragment decl = ast.newVariableDeclarationFragment();
    decl.setName(ast.newSimpleName("thrown"));
    Name exceptionRuleType =
        typeNameResolver.qualifiedTypeName("org.junit.rules", "ExpectedException");
    AstBuilder astBuilder = new AstBuilder(ast);
    // The initializer is the static call ExpectedException.none() on the resolved type name.
    decl.setInitializer(astBuilder.createNamedInvocation(exceptionRuleType, "none", false));
    FieldDeclaration field = ast.newFieldDeclaration(decl);
    // Copied for the same single-parent reason as in createTimeoutRule.
    field.setType(ast.newSimpleType(astBuilder.copyNode(exceptionRuleType)));
    MarkerAnnotation ruleAnnotation = ast.newMarkerAnnotation();
    ruleAnnotation.setTypeName(typeNameResolver.qualifiedTypeName("org.junit", "Rule"));
    field.modifiers().add(ruleAnnotation);
    field.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
    return field;
  }

  @Override
  public Stream<Expression> wrapInExpectThrown(
      Expression invocation,
      TypeLiteral expectedExceptionType,
      AST ast,
      Function<String, Name> qualifierFor) {
    AstBuilder astBuilder = new AstBuilder(ast);
    // "thrown" must match the field name set in createExpectedExceptionRule, or the generated call
    // refers to no field.
    MethodInvocation expectThrown =
        astBuilder.createNamedInvocation(
            ast.newSimpleName("thrown"), "expect", false, expectedExceptionType);
    // The expectation must come before the invocation, so the rule is armed by the time the
    // statement throws.
    return Stream.of(expectThrown, invocation);
  }

  /**
   * JUnit 4's Assert.assertEquals for double values takes a delta argument.
   */
  @Override
  public final boolean needsFloatingPointDelta() {
    return true;
  }

  @Override
  public final Optional<ClassReference> getDefaultRunner() {
    return Optional.of(DefaultRunners.JUNIT4_DEFAULT_RUNNER);
  }

  @Override
  public final Optional<ClassReference> getRunnerAnnotation(AnnotationKind runner) {
    // Only RUN_WITH_SPRINGRUNNER maps to @RunWith. Every other annotation kind yields an empty
    // Optional.
    switch (runner) {
      case RUN_WITH_SPRINGRUNNER:
        return Optional.of(runWithAnnotation);
      default:
        return Optional.empty();
    }
  }
}
