/*
 * Base for assertions that compare two steps: the expected value is stored as input 0 and the
 * actual value as input 1, and the assertion yields no value.
 */
package com.zalviren.tir.steps.core;

import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.types.JavaType;

/** An assertion comparing an expected value with an actual one. */
public abstract class BinaryAssertionStep extends Step {
  private final boolean negated;
  private final String message;

  protected BinaryAssertionStep(
      final SourceKind kind,
      final Step expected,
      final Step actual,
      final boolean negated,
      final String message) {
    // The order expected, then actual, fixes the indices that getExpected and getActual read.
    super(kind, JavaType.forClass(void.class), expected, actual);
    this.negated = negated;
    this.message = message;
  }

  public final Step getExpected() {
    return inputs.get(0);
  }

  public final Step getActual() {
    return inputs.get(1);
  }

  public final boolean isNegated() {
    return negated;
  }

  public final String getMessage() {
    return message;
  }
}
