/*
 * A step with no inputs that yields a Mockito mock; its type is both the mocked type and the type
 * of the value it yields.
 */
package com.zalviren.tir.steps.mocking;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.types.JavaType;

/** A Mockito mock of the step's type. */
public final class MockStep extends Step {
  public MockStep(final JavaType type) {
    super(SourceKind.mockInstance, type);
  }

  @Override
  public <R> R accept(final StepVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
