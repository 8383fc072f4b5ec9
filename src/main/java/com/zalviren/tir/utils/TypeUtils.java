package com.zalviren.tir.utils;

import com.zalviren.tir.types.JavaType;

import org.apache.commons.lang3.ClassUtils;

/** Helpers over Java types. */
public final class TypeUtils {
  private TypeUtils() {}

  /** The primitive type of a boxed type, such as int for Integer. */
  public static JavaType unboxedType(final JavaType boxed) {
    return JavaType.forClass(ClassUtils.wrapperToPrimitive(boxed.toClass()));
  }
}
