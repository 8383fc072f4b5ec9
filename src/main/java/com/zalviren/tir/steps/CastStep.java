/*
 * Wraps a single source step and gives it the target type, so a cast has dependencies exactly when
 * its source does.
 */
package com.zalviren.tir.steps;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.types.JavaType;

/** A value seen as another type. */
public final class CastStep extends Step {
  public CastStep(final Step source, final JavaType type) {
    super(SourceKind.cast, type, source);
  }

  public Step getSource() {
    return inputs.get(0);
  }

  @Override
  public boolean hasDependencies() {
    return getSource().hasDependencies();
  }

  @Override
  public <R> R accept(final StepVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
