/*
 * A step with no inputs that yields an instance made by Whitebox.newInstance, so no constructor
 * arguments are kept and the step's type alone says what to make.
 */
package com.zalviren.tir.steps.reflection;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.types.JavaType;

/** An instance made through Whitebox.newInstance, without running a constructor. */
public final class WhiteboxNewInstanceStep extends Step {
  public WhiteboxNewInstanceStep(final JavaType type) {
    super(SourceKind.reflectiveConstructor, type);
  }

  @Override
  public <R> R accept(final StepVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
