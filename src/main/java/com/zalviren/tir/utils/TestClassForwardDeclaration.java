package com.zalviren.tir.utils;

import com.zalviren.tir.types.JavaType;

/** Stands for the test class being written, which has no class of its own yet. */
public final class TestClassForwardDeclaration {
  /** The type of {@code this} in the test. */
  public static final JavaType TYPE = JavaType.forClass(TestClassForwardDeclaration.class);

  private TestClassForwardDeclaration() {}
}
