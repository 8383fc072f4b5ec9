package com.zalviren.combiner.config;

/** Holds the settings of the combiner (there are none yet). */
public class CombinerConfig {
  /** Creates the default settings. */
  public CombinerConfig() {}
}
