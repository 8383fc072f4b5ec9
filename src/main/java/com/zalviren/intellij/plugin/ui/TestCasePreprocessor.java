package com.zalviren.intellij.plugin.ui;

import com.zalviren.tir.TestCase;
import com.zalviren.tir.steps.LoadImmediateStep;
import com.zalviren.tir.steps.core.InvokeStep;
import com.zalviren.tir.steps.core.Step;

/** Prepares a test case for conversion: marks the immediate values passed as call arguments. */
public final class TestCasePreprocessor {
  public void process(final TestCase testCase) {
    for (final Step step : testCase.steps()) {
      if (step instanceof InvokeStep) {
        for (final Step argument : ((InvokeStep) step).getArguments()) {
          if (argument instanceof LoadImmediateStep) {
            ((LoadImmediateStep) argument).setArgument(true);
          }
        }
      }
    }
  }
}
