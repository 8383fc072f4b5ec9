package com.zalviren.intellij.plugin.ui;

/** How the test body is laid out: what is written in place and what gets a variable. */
public class GenerationSettings {
  /** An expression longer than this many characters gets a variable; null for no limit. */
  public Integer maxInlineExpressionChars;
  /** An expression chained this deep gets a variable; null for no limit. */
  public Integer maxInlineExpressionDepth;
  /** An immediate value used by several steps is written in place at each use. */
  public boolean inlineImmediateValuesWithMultipleUses;
  /** A value made before the act step and used after it gets a variable. */
  public boolean stopAtArrangeActBoundary = true;
  /** A value made up to the act step and used by an assertion gets a variable. */
  public boolean stopAtActAssertBoundary = true;
}
