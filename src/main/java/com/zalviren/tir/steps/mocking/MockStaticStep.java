package com.zalviren.tir.steps.mocking;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.types.JavaType;

/** Mocks the static methods of a type; the converter does not support it. */
public final class MockStaticStep extends Step {
  public MockStaticStep(final JavaType type) {
    super(SourceKind.mockStatic, type);
  }

  @Override
  public <R> R accept(final StepVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
