/*
 * Creates an array of the caller's given array type, with its length taken from the single size
 * step; the type is used as passed and is not derived from the size.
 */
package com.zalviren.tir.steps.arrays;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.types.JavaType;

/** A new array of the given size. */
public final class NewArrayOfSizeStep extends Step {
  public NewArrayOfSizeStep(final JavaType arrayType, final Step size) {
    super(SourceKind.arrayConstructor, arrayType, size);
  }

  public Step getSize() {
    return inputs.get(0);
  }

  @Override
  public <R> R accept(final StepVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
