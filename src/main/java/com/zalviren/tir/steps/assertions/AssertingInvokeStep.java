package com.zalviren.tir.steps.assertions;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.steps.InstanceInvokeStep;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.MethodSignature;

import java.util.List;

/** A call on a receiver made to check the state of the test, such as a verifying method. */
public final class AssertingInvokeStep extends InstanceInvokeStep {
  public AssertingInvokeStep(
      final JavaType type, final MethodSignature method, final Step receiver, final List<Step> arguments) {
    super(SourceKind.assertingMethod, type, method, receiver, arguments);
  }

  @Override
  public <R> R accept(final StepVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
