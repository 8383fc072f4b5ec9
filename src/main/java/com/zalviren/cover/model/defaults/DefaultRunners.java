/*
 * Holds two constant class references: the JUnit 4 Spring runner and the JUnit 5 Spring extension.
 * The private constructor stops the class from being instantiated.
 */
package com.zalviren.cover.model.defaults;

import com.zalviren.cover.model.ClassReference;

/** The Spring test runner of each JUnit generation. */
public final class DefaultRunners {
  public static final ClassReference JUNIT4_DEFAULT_RUNNER =
      new ClassReference("org.springframework.test.context.junit4", "SpringRunner");
  public static final ClassReference JUNIT5_DEFAULT_RUNNER =
      new ClassReference("org.springframework.test.context.junit.jupiter", "SpringExtension");

  private DefaultRunners() {}
}
