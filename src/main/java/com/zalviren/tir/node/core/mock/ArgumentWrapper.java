package com.zalviren.tir.node.core.mock;

import com.zalviren.tir.types.JavaType;

/** A parameter of a stubbed method, matched by any argument of its type. */
public final class ArgumentWrapper {
  public final JavaType type;

  public ArgumentWrapper(final JavaType type) {
    this.type = type;
  }
}
