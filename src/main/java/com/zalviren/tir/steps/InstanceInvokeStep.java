/*
 * Models an instance method call whose receiver is its one fixed input, passed to InvokeStep ahead
 * of the separate argument list. Subclasses use the protected constructor to pick another step
 * kind. As a WrappingStep it reports the receiver as the step it wraps.
 */
package com.zalviren.tir.steps;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.steps.core.InvokeStep;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.steps.core.WrappingStep;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.MethodSignature;

import java.util.List;

/** A call of an instance method on a receiver. */
public class InstanceInvokeStep extends InvokeStep implements WrappingStep {
  public InstanceInvokeStep(
      final JavaType type, final MethodSignature method, final Step receiver, final List<Step> arguments) {
    this(SourceKind.instanceMethod, type, method, receiver, arguments);
  }

  protected InstanceInvokeStep(
      final SourceKind kind,
      final JavaType type,
      final MethodSignature method,
      final Step receiver,
      final List<Step> arguments) {
    // The receiver is placed in the leading input array, which is why getReceiver reads it at
    // index 0.
    super(kind, type, method, new Step[] {receiver}, arguments);
  }

  public final Step getReceiver() {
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
