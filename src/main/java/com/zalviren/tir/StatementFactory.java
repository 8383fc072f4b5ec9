package com.zalviren.tir;

import com.zalviren.tir.steps.LoadImmediateStep;
import com.zalviren.tir.types.JavaType;

/** Makes steps for passes that add steps to a test case. */
public final class StatementFactory {
  private StatementFactory() {}

  public static LoadImmediateStep createImmediate(final JavaType type, final Object value) {
    return new LoadImmediateStep(type, value);
  }
}
