package com.zalviren.tir.steps.assertions;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.types.JavaType;

/** Expects the act step to throw an exception of the step's type. */
public final class AssertExceptionStep extends Step {
  public AssertExceptionStep(final JavaType exceptionType) {
    super(SourceKind.assertException, exceptionType);
  }

  @Override
  public <R> R accept(final StepVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
