package com.zalviren.tir.steps;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.types.JavaType;

/** A value given in the test case: a primitive, boxed value, string, enum constant or null. */
public final class LoadImmediateStep extends Step {
  private final Object value;
  private boolean argument;

  public LoadImmediateStep(final JavaType type, final Object value) {
    super(SourceKind.immediate, type);
    this.value = value;
  }

  /** A Boolean, Character or Number for primitive and boxed types, a String, an EnumConstant or null. */
  public Object getValue() {
    return value;
  }

  public boolean isNull() {
    return value == null;
  }

  /** Whether the value is passed as an argument of a call. */
  public boolean isArgument() {
    return argument;
  }

  public void setArgument(final boolean argument) {
    this.argument = argument;
  }

  @Override
  public boolean hasDependencies() {
    return false;
  }

  @Override
  public <R> R accept(final StepVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
