/*
 * A step that yields the value of a static field, named by its owner type and field name; it has
 * no inputs, so the owner is held as a type rather than read from another step.
 */
package com.zalviren.tir.steps.fields;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.types.JavaType;

/** Reads a static field. */
public final class StaticFieldReadStep extends Step {
  private final JavaType ownerType;
  private final String fieldName;

  public StaticFieldReadStep(final JavaType type, final JavaType ownerType, final String fieldName) {
    super(SourceKind.staticFieldGet, type);
    this.ownerType = ownerType;
    this.fieldName = fieldName;
  }

  public JavaType getOwnerType() {
    return ownerType;
  }

  public String getFieldName() {
    return fieldName;
  }

  @Override
  public <R> R accept(final StepVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
