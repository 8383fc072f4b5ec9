/*
 * A void step that assigns a value to a named field of an instance; the instance is input 0 and
 * the value input 1, so either can be redirected through replaceInput like any other use.
 */
package com.zalviren.tir.steps.fields;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.types.JavaType;

/** Writes a field of an instance. */
public final class InstanceFieldWriteStep extends Step {
  private final String fieldName;

  public InstanceFieldWriteStep(final Step instance, final String fieldName, final Step value) {
    super(SourceKind.fieldSet, JavaType.forClass(void.class), instance, value);
    this.fieldName = fieldName;
  }

  public Step getInstance() {
    return inputs.get(0);
  }

  public String getFieldName() {
    return fieldName;
  }

  public Step getValue() {
    return inputs.get(1);
  }

  @Override
  public <R> R accept(final StepVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
