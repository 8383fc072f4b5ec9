package com.zalviren.tir.node.core.mock;

import com.zalviren.tir.steps.core.Step;

/** Throws the exception a step yields. */
public final class ThrowAction extends MockAction {
  public Step exception;

  public ThrowAction(final Step exception) {
    this.exception = exception;
  }
}
