package com.zalviren.tir.node.core.mock;

/** What a stubbed call does. */
public abstract class MockAction {
  @Override
  public String toString() {
    return getClass().getSimpleName();
  }
}
