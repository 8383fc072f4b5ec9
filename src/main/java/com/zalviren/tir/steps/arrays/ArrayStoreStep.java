/*
 * Writes a value into an array slot and produces no value, so its type is void. Its inputs keep
 * the order array, index, value, which the getters read back at positions 0, 1 and 2.
 */
package com.zalviren.tir.steps.arrays;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.types.JavaType;

/** Writes an element of an array. */
public final class ArrayStoreStep extends Step {
  public ArrayStoreStep(final Step array, final Step index, final Step value) {
    super(SourceKind.arrayStore, JavaType.forClass(void.class), array, index, value);
  }

  public Step getArray() {
    return inputs.get(0);
  }

  public Step getIndex() {
    return inputs.get(1);
  }

  public Step getValue() {
    return inputs.get(2);
  }

  @Override
  public <R> R accept(final StepVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
