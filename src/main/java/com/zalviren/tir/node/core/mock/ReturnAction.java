package com.zalviren.tir.node.core.mock;

import com.zalviren.tir.steps.core.Step;

/** Returns the value of a step. */
public final class ReturnAction extends MockAction {
  public Step value;

  public ReturnAction(final Step value) {
    this.value = value;
  }
}
