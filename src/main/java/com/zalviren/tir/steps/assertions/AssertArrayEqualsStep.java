/*
 * Checks two array-valued steps for equal elements, passing the expected step, actual step,
 * negation flag and message unchanged to BinaryAssertionStep; its kind and its visitor dispatch
 * set it apart.
 */
package com.zalviren.tir.steps.assertions;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.steps.core.BinaryAssertionStep;
import com.zalviren.tir.steps.core.Step;

/** Asserts that two arrays hold equal elements. */
public final class AssertArrayEqualsStep extends BinaryAssertionStep {
  public AssertArrayEqualsStep(final Step expected, final Step actual, final boolean negated, final String message) {
    super(SourceKind.assertArrayEquals, expected, actual, negated, message);
  }

  @Override
  public <R> R accept(final StepVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
