/*
 * Stands for the generated test class instance, typed by the forward declaration's TYPE, and has
 * no inputs, so it never depends on other steps.
 */
package com.zalviren.tir.steps;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.utils.TestClassForwardDeclaration;

/** The test class instance, {@code this}. */
public final class ThisStep extends Step {
  public ThisStep() {
    super(SourceKind.thisReference, TestClassForwardDeclaration.TYPE);
  }

  @Override
  public boolean hasDependencies() {
    return false;
  }

  @Override
  public <R> R accept(final StepVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
