package com.zalviren.tir.steps;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.steps.core.InvokeStep;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.types.MethodSignature;

import java.util.List;

/** A constructor call; for a non-static inner class the first argument is the enclosing instance. */
public final class ConstructorInvokeStep extends InvokeStep {
  public ConstructorInvokeStep(final MethodSignature constructor, final List<Step> arguments) {
    super(SourceKind.constructor, constructor.getDeclaringType(), constructor, new Step[0], arguments);
  }

  @Override
  public <R> R accept(final StepVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
