/*
 * Redirects one step's uses of a step to another by delegating to replaceInput, which StubbingStep
 * extends to update its actions as well.
 */
package com.zalviren.tir.utils;

import com.zalviren.tir.steps.core.Step;

/** Rewrites which steps a step uses. */
public final class StatementRewriter {
  private StatementRewriter() {}

  public static void replaceReferences(final Step user, final Step old, final Step replacement) {
    user.replaceInput(old, replacement);
  }
}
