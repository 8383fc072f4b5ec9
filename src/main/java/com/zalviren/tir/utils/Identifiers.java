/*
 * Holds the words Java source reserves (the keywords, the literals true, false and null, and var,
 * yield, record and _) and checks a candidate name against them by exact lookup.
 */
package com.zalviren.tir.utils;

import java.util.Set;

/** Java identifier rules. */
public final class Identifiers {
  private static final Set<String> RESERVED = Set.of(
      "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const",
      "continue", "default", "do", "double", "else", "enum", "extends", "final", "finally", "float",
      "for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long", "native",
      "new", "package", "private", "protected", "public", "return", "short", "static", "strictfp",
      "super", "switch", "synchronized", "this", "throw", "throws", "transient", "try", "void",
      "volatile", "while", "true", "false", "null", "var", "yield", "record", "_");

  private Identifiers() {}

  /** Whether the word is a keyword or literal, which cannot name a variable. */
  public static boolean isReserved(final String word) {
    // The lookup is case-sensitive, so Int or NULL is not reserved.
    return RESERVED.contains(word);
  }
}
