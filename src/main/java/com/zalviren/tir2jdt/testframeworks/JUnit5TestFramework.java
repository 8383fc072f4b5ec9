/*
 * Describes how generated tests target JUnit 5 (Jupiter): the Jupiter @Test reference, the
 * Assertions class and @ExtendWith as the runner annotation. JUnit 5 has no rule fields. Asking
 * for a timeout rule throws, and the expected-exception rule is null. An expected exception is
 * instead asserted in one assertThrows expression, so only the exception type needs importing.
 * Floating-point asserts are reported as needing no delta.
 */
package com.zalviren.tir2jdt.testframeworks;

import com.zalviren.cover.model.ClassReference;
import com.zalviren.cover.annotations.AnnotationKind;
import com.zalviren.cover.model.defaults.DefaultRunners;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.LambdaExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir2jdt.AstBuilder;
import com.zalviren.tir2jdt.TypeNameResolver;

import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

public final class JUnit5TestFramework implements TestFramework {
  private static final ClassReference extendWithAnnotation;
  private static final ClassReference testAnnotation;

  static {
    extendWithAnnotation = new ClassReference("org.junit.jupiter.api.extension", "ExtendWith");
    testAnnotation = new ClassReference("org.junit.jupiter.api", "Test");
  }

  @Override
  public final ClassReference getTestAnnotation() {
    return testAnnotation;
  }

  @Override
  public final String getAssertClassName() {
    // Assertions plays the role that org.junit.Assert plays in the JUnit 4 framework.
    return "org.junit.jupiter.api.Assertions";
  }

  @Override
  public final Stream<String> getImports(JavaType expectedException) {
    return Stream.of(expectedException.getQualifiedName());
  }

  /**
   * Always throws, so a caller must not request a timeout rule when targeting JUnit 5.
   */
  @Override
  public final FieldDeclaration createTimeoutRule(AST ast, TypeNameResolver typeNameResolver) {
    throw new RuntimeException("Time outs are not supported for JUnit5.");
  }

  /**
   * Null signals that no field is emitted. The exception check is built entirely by
   * wrapInExpectThrown.
   */
  @Override
  public final FieldDeclaration createExpectedExceptionRule(
      AST ast, TypeNameResolver typeNameResolver) {
    // Not needed in JUnit 5
    return null;
  }

  /**
   * Yields one expression, assertThrows(Type.class, () -> invocation), with the target for
   * assertThrows taken from qualifierFor.
   */
  @Override
  public final Stream<Expression> wrapInExpectThrown(
      Expression invocation,
      TypeLiteral expectedExceptionType,
      AST ast,
      Function<String, Name> qualifierFor) {
    // Whatever name the caller's function returns is used as the call target unchanged.
    Name staticInvocationTarget = qualifierFor.apply("assertThrows");
    AstBuilder astBuilder = new AstBuilder(ast);
    LambdaExpression lambdaExpression = ast.newLambdaExpression();
    // Placing the invocation in the lambda body defers it until assertThrows runs it.
    lambdaExpression.setBody(invocation);
    return Stream.of(
        astBuilder.createNamedInvocation(
            staticInvocationTarget,
            "assertThrows",
            false,
            expectedExceptionType,
            lambdaExpression));
  }

  /**
   * Returns false, unlike JUnit 4, so no delta is required for floating-point asserts.
   */
  @Override
  public final boolean needsFloatingPointDelta() {
    return false;
  }

  @Override
  public final Optional<ClassReference> getDefaultRunner() {
    return Optional.of(DefaultRunners.JUNIT5_DEFAULT_RUNNER);
  }

  @Override
  public final Optional<ClassReference> getRunnerAnnotation(AnnotationKind runner) {
    // Only RUN_WITH_SPRINGRUNNER maps to @ExtendWith. Other kinds yield empty.
    switch (runner) {
      case RUN_WITH_SPRINGRUNNER:
        return Optional.of(extendWithAnnotation);
      default:
        return Optional.empty();
    }
  }
}
