/*
 * A void step that assigns a value to a static field; the owner is a type held in a field, so the
 * value to store is the only input and sits at index 0.
 */
package com.zalviren.tir.steps.fields;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.types.JavaType;

/** Writes a static field. */
public final class StaticFieldWriteStep extends Step {
  private final JavaType ownerType;
  private final String fieldName;

  public StaticFieldWriteStep(final JavaType ownerType, final String fieldName, final Step value) {
    super(SourceKind.staticFieldSet, JavaType.forClass(void.class), value);
    this.ownerType = ownerType;
    this.fieldName = fieldName;
  }

  public JavaType getOwnerType() {
    return ownerType;
  }

  public String getFieldName() {
    return fieldName;
  }

  public Step getValue() {
    return inputs.get(0);
  }

  @Override
  public <R> R accept(final StepVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
