package com.zalviren.util;

/** Class and package name helpers. */
public final class ClassNames {
  private ClassNames() {}

  /** The package of a class; empty for the default package. */
  public static String packageName(final Class<?> clazz) {
    return clazz.getPackageName();
  }

  /** The qualified name of a class in a package; the name alone in the default package. */
  public static String qualify(final String packageName, final String className) {
    return packageName.isEmpty() ? className : packageName + "." + className;
  }
}
