/*
 * Adapts the JUnit 4 framework to JUnit 4.13, where an expected exception is checked with
 * assertThrows instead of an ExpectedException rule. Only three methods are overridden: imports,
 * the rule field and exception wrapping. Everything else comes from JUnit4TestFramework, including
 * the timeout rule, the @Test reference, the org.junit.Assert class and the runner lookups.
 */
package com.zalviren.tir2jdt.testframeworks;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.LambdaExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir2jdt.AstBuilder;
import com.zalviren.tir2jdt.TypeNameResolver;

import java.util.function.Function;
import java.util.stream.Stream;

public final class JUnit413TestFramework extends JUnit4TestFramework {

  @Override
  public final Stream<String> getImports(JavaType expectedException) {
    // Only the exception type is imported, because no ExpectedException rule field is generated
    // and so neither ExpectedException nor Rule is referenced.
    return Stream.of(expectedException.getQualifiedName());
  }

  /**
   * Returns null instead of a field, since wrapInExpectThrown below checks the exception inline.
   */
  @Override
  public final FieldDeclaration createExpectedExceptionRule(
      AST ast, TypeNameResolver typeNameResolver) {
    // Not needed in JUnit 4.13
    return null;
  }

  @Override
  public final Stream<Expression> wrapInExpectThrown(
      Expression invocation,
      TypeLiteral expectedExceptionType,
      AST ast,
      Function<String, Name> qualifierFor) {
    // The qualifier for the static assertThrows call comes entirely from the caller's function.
    Name staticInvocationTarget = qualifierFor.apply("assertThrows");
    AstBuilder astBuilder = new AstBuilder(ast);
    LambdaExpression lambdaExpression = ast.newLambdaExpression();
    // As the lambda's expression body, the invocation runs only when assertThrows calls the
    // lambda. That is how assertThrows catches what it throws.
    lambdaExpression.setBody(invocation);
    // Yields one expression, whereas the JUnit 4 parent yields two.
    return Stream.of(
        astBuilder.createNamedInvocation(
            staticInvocationTarget,
            "assertThrows",
            false,
            expectedExceptionType,
            lambdaExpression));
  }
}
