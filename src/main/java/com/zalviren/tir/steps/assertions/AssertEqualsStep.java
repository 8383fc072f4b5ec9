package com.zalviren.tir.steps.assertions;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.steps.LoadImmediateStep;
import com.zalviren.tir.steps.core.BinaryAssertionStep;
import com.zalviren.tir.steps.core.Step;

/** Asserts that two values are equal, or not equal when negated. */
public final class AssertEqualsStep extends BinaryAssertionStep {
  public AssertEqualsStep(final Step expected, final Step actual, final boolean negated, final String message) {
    super(SourceKind.assertEquals, expected, actual, negated, message);
  }

  /** A negated check with a non-null expected value is written with Objects.equals. */
  public boolean requiresObjects() {
    return isNegated()
        && !(getExpected() instanceof LoadImmediateStep && ((LoadImmediateStep) getExpected()).isNull());
  }

  @Override
  public <R> R accept(final StepVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
