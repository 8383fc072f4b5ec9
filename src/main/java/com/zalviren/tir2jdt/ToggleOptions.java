package com.zalviren.tir2jdt;

import com.zalviren.intellij.plugin.ui.GenerationSettings;

/** Settings that force or forbid writing values in place. */
public class ToggleOptions extends GenerationSettings {
  /** Immediate values passed as arguments always get a variable. */
  public boolean neverInlineImmediateValues;
  /** A receiver or instance used only by its chained call or field access is written in place. */
  public boolean alwaysInlineChainedCallsAndFields;
  /** A call or mock used only as the receiver of a chained call gets a variable. */
  public boolean neverChainMethodFromConstructor;
}
