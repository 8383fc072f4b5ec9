package com.zalviren.tir.steps.core;

/** A step that works on one value it wraps, such as a receiver or an instance. */
public interface WrappingStep {
  Step wrapped();
}
