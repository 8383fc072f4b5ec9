/*
 * Models a static method call that has arguments but no receiver input, and recognises one call
 * shape that is written as a class literal.
 */
package com.zalviren.tir.steps;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.steps.core.InvokeStep;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.MethodSignature;

import java.util.List;

/** A call of a static method. */
public final class StaticInvokeStep extends InvokeStep {
  public StaticInvokeStep(final JavaType type, final MethodSignature method, final List<Step> arguments) {
    super(SourceKind.staticMethod, type, method, new Step[0], arguments);
  }

  /** Class.forName of a string immediate, which is written as a class literal. */
  public boolean isClassLookup() {
    // All five tests must hold: the declaring class is Class, the name is forName, there is
    // exactly one argument, and it is a LoadImmediateStep holding a String. A forName call with a
    // computed name does not qualify.
    return getMethod().getDeclaringType().toClass() == Class.class
        && getMethod().getName().equals("forName")
        && getArguments().size() == 1
        && getArguments().get(0) instanceof LoadImmediateStep
        && ((LoadImmediateStep) getArguments().get(0)).getValue() instanceof String;
  }

  @Override
  public <R> R accept(final StepVisitor<R> visitor) {
    return visitor.visit(this);
  }
}
