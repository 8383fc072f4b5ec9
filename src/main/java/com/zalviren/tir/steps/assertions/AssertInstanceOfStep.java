package com.zalviren.tir.steps.assertions;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.types.JavaType;

/** Asserts that a value is an instance of a type, or is not when negated. */
public final class AssertInstanceOfStep extends Step {
  private final boolean negated;
  private final String message;

  /** The step's type is the type checked against. */
  public AssertInstanceOfStep(
      final Step operand, final JavaType type, final boolean negated, final String message) {
    super(SourceKind.assertInstanceOf, type, operand);
    this.negated = negated;
    this.message = message;
  }

  public Step getOperand() {
    return inputs.get(0);
  }

  public boolean isNegated() {
    return negated;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public <R> R accept(final StepVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
