package com.zalviren.tir2jdt;

import com.zalviren.intellij.plugin.ui.GenerationSettings;

/** The default settings: which kinds of value may be written in place. */
public class DefaultToggleOptions extends GenerationSettings {
  public boolean inlineImmediates = true;
  public boolean inlineMethods = true;
  public boolean inlineConstructors = true;
}
