package com.zalviren.tir.steps.mocking;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.node.core.mock.MockAction;
import com.zalviren.tir.node.core.mock.ReturnAction;
import com.zalviren.tir.node.core.mock.ThrowAction;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.steps.fields.InstanceFieldReadStep;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.MethodSignature;

import java.util.List;

/** Stubs a method of a mock: any arguments give the actions' result. */
public final class StubbingStep extends Step {
  private final MethodSignature signature;
  private final List<MockAction> actions;

  /** The values that the actions return or throw come after the mock among the inputs. */
  public StubbingStep(final Step mock, final MethodSignature signature, final List<MockAction> actions) {
    super(SourceKind.stubbing, JavaType.forClass(void.class), mock);
    this.signature = signature;
    this.actions = actions;
    for (final MockAction action : actions) {
      if (action instanceof ReturnAction) {
        inputs.add(((ReturnAction) action).value);
      } else if (action instanceof ThrowAction) {
        inputs.add(((ThrowAction) action).exception);
      }
    }
  }

  public Step getMock() {
    return inputs.get(0);
  }

  public MethodSignature getSignature() {
    return signature;
  }

  public List<MockAction> getActions() {
    return actions;
  }

  /** The stubbed call: the signature called on the mock. */
  public StubbingStep getInvocation() {
    return this;
  }

  /** Whether the stubbed call's receiver is a mock or a test-class field that holds one. */
  public boolean isMocked() {
    return getMock() instanceof MockStep || getMock() instanceof InstanceFieldReadStep;
  }

  @Override
  public void replaceInput(final Step old, final Step replacement) {
    super.replaceInput(old, replacement);
    for (final MockAction action : actions) {
      if (action instanceof ReturnAction && ((ReturnAction) action).value == old) {
        ((ReturnAction) action).value = replacement;
      } else if (action instanceof ThrowAction && ((ThrowAction) action).exception == old) {
        ((ThrowAction) action).exception = replacement;
      }
    }
  }

  @Override
  public <R> R accept(final StepVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
