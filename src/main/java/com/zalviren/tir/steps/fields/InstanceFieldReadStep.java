package com.zalviren.tir.steps.fields;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.steps.core.WrappingStep;
import com.zalviren.tir.types.JavaType;

/** Reads a field of an instance; through {@code this} it reads a field of the test class. */
public final class InstanceFieldReadStep extends Step implements WrappingStep {
  private final String fieldName;

  public InstanceFieldReadStep(final JavaType type, final Step instance, final String fieldName) {
    super(SourceKind.fieldGet, type, instance);
    this.fieldName = fieldName;
  }

  public Step getInstance() {
    return inputs.get(0);
  }

  public String getFieldName() {
    return fieldName;
  }

  @Override
  public Step wrapped() {
    return getInstance();
  }

  @Override
  public <R> R accept(final StepVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
