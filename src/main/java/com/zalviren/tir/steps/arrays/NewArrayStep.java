/*
 * Builds an array literal whose elements become the step's inputs in list order; getElements
 * returns those inputs, so an empty list gives an empty array and a step with no inputs.
 */
package com.zalviren.tir.steps.arrays;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.types.JavaType;

import java.util.List;

/** A new array holding the given elements. */
public final class NewArrayStep extends Step {
  public NewArrayStep(final JavaType arrayType, final List<Step> elements) {
    super(SourceKind.arrayLiteral, arrayType, elements.toArray(new Step[0]));
  }

  public List<Step> getElements() {
    return getInputs();
  }

  @Override
  public <R> R accept(final StepVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
