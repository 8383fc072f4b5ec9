package com.zalviren.tir.steps.assertions;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.types.MethodSignature;
import com.zalviren.tir.steps.core.InvokeStep;
import com.zalviren.tir.steps.core.WrappingStep;
import java.util.List;

/** A call on a receiver made to check the state of the test, such as a verifying method. */
public final class AssertingInvokeStep extends InvokeStep implements WrappingStep {
  public AssertingInvokeStep(
      final JavaType type, final MethodSignature method, final Step receiver, final List<Step> arguments) {
    super(SourceKind.assertingMethod, type, method, new Step[] {receiver}, arguments);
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
