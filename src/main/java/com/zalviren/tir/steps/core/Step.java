package com.zalviren.tir.steps.core;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.types.JavaType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** One step of a test case: it may use the values of earlier steps and may yield a value. */
public abstract class Step {
  private final SourceKind kind;
  private final JavaType type;
  /** The steps whose values this step uses, in the order the subclass's accessors read them. */
  protected final List<Step> inputs;

  protected Step(final SourceKind kind, final JavaType type, final Step... inputs) {
    this.kind = kind;
    this.type = type;
    this.inputs = new ArrayList<>(Arrays.asList(inputs));
  }

  /** The type of the value this step yields; void for steps that yield none. */
  public JavaType getType() {
    return type;
  }

  public final SourceKind getKind() {
    return kind;
  }

  /** The steps this step uses, each once per use. */
  public final List<Step> getInputs() {
    return Collections.unmodifiableList(inputs);
  }

  /** Makes every use of {@code old} by this step a use of {@code replacement}. */
  public void replaceInput(final Step old, final Step replacement) {
    Collections.replaceAll(inputs, old, replacement);
  }

  /** Whether the value may depend on when the step runs, so moving it could change it. */
  public boolean hasDependencies() {
    return true;
  }

  public abstract <R> R accept(StepVisitor<R> visitor);

  @Override
  public String toString() {
    return kind + ":" + type;
  }
}
