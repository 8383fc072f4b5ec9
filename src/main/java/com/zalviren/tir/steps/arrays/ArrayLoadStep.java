/*
 * Reads one element; the step's type is the array step's component type, so an int[][] source
 * yields int[]. Inputs are the array, then the index, read back by position.
 */
package com.zalviren.tir.steps.arrays;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.steps.core.Step;

/** Reads an element of an array. */
public final class ArrayLoadStep extends Step {
  public ArrayLoadStep(final Step array, final Step index) {
    super(SourceKind.arrayLoad, array.getType().componentType(), array, index);
  }

  public Step getArray() {
    return inputs.get(0);
  }

  public Step getIndex() {
    return inputs.get(1);
  }

  @Override
  public <R> R accept(final StepVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
