/*
 * Changes the case of only the first character and leaves the rest as is; an empty string is
 * returned unchanged, so charAt(0) is never reached on it.
 */
package com.zalviren.combiner.util;

/** Changes the case of the first letter. */
public final class StringCase {
  private StringCase() {}

  public static String capitalize(final String s) {
    return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  public static String decapitalize(final String s) {
    return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
  }
}
