/*
 * Reads an array's length from its single input, and is always typed int, whatever the array's
 * element type.
 */
package com.zalviren.tir.steps.arrays;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.types.JavaType;

/** Reads the length of an array. */
public final class ArrayLengthStep extends Step {
  public ArrayLengthStep(final Step array) {
    super(SourceKind.arrayGetLength, JavaType.forClass(int.class), array);
  }

  public Step getArray() {
    return inputs.get(0);
  }

  @Override
  public <R> R accept(final StepVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
