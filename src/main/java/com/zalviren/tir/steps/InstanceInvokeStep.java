package com.zalviren.tir.steps;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.types.MethodSignature;
import com.zalviren.tir.steps.core.InvokeStep;
import com.zalviren.tir.steps.core.WrappingStep;
import java.util.List;

/** A call of an instance method on a receiver. */
public final class InstanceInvokeStep extends InvokeStep implements WrappingStep {
  public InstanceInvokeStep(
      final JavaType type, final MethodSignature method, final Step receiver, final List<Step> arguments) {
    super(SourceKind.instanceMethod, type, method, new Step[] {receiver}, arguments);
  }

  public Step getReceiver() {
    return inputs.get(0);
  }

  @Override
  public Step wrapped() {
    return getReceiver();
  }

  @Override
  public <R> R accept(final StepVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
