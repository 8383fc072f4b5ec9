package com.zalviren.tir2jdt.testframeworks;

import com.zalviren.cover.annotations.AnnotationKind;
import com.zalviren.cover.model.ClassReference;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir2jdt.TypeNameResolver;

import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

/** What the generated test class takes from the JUnit version it targets. */
public interface TestFramework {
  static TestFramework create(final JUnitVersion version) {
    switch (version) {
      case JUnit4point13:
        return new JUnit413TestFramework();
      case JUnit5:
        return new JUnit5TestFramework();
      default:
        return new JUnit4TestFramework();
    }
  }

  ClassReference getTestAnnotation();

  String getAssertClassName();

  /** The types to import for expecting the given exception. */
  Stream<String> getImports(JavaType expectedException);

  FieldDeclaration createTimeoutRule(AST ast, TypeNameResolver typeNameResolver);

  /** The field that expecting an exception needs, or null. */
  FieldDeclaration createExpectedExceptionRule(AST ast, TypeNameResolver typeNameResolver);

  /** The statements that call the invocation and expect it to throw. */
  Stream<Expression> wrapInExpectThrown(
      Expression invocation, TypeLiteral expectedExceptionType, AST ast, Function<String, Name> qualifierFor);

  /** Whether assertEquals on floating point values takes a delta, as in JUnit 4. */
  boolean needsFloatingPointDelta();

  Optional<ClassReference> getDefaultRunner();

  Optional<ClassReference> getRunnerAnnotation(AnnotationKind runner);
}
