package com.zalviren.tir.reflection.loader;

import com.zalviren.tir.types.JavaType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ClassUtils;

/**
 * Loads the classes a test case names, from the program's own class path or a given class loader,
 * and reads type names written as Java source: {@code int[]}, {@code java.util.List<java.lang.String>},
 * {@code com.example.Outer.Inner}, {@code ? extends Number}. Names of java.lang may be written
 * simple.
 */
public final class ClassResolver {
  private final ClassLoader loader;

  public ClassResolver() {
    this(ClassResolver.class.getClassLoader());
  }

  public ClassResolver(final ClassLoader loader) {
    this.loader = loader;
  }

  /** A class by its source or binary name; nested classes may be written with dots. */
  public Class<?> loadClass(final String name) {
    String binary = name.trim();
    final String plain = binary;
    while (true) {
      try {
        return ClassUtils.getClass(loader, binary, false);
      } catch (ClassNotFoundException e) {
        final int dot = binary.lastIndexOf('.');
        if (dot == -1) {
          break;
        }
        binary = binary.substring(0, dot) + "$" + binary.substring(dot + 1);
      }
    }
    if (!plain.contains(".")) {
      try {
        return ClassUtils.getClass(loader, "java.lang." + plain, false);
      } catch (ClassNotFoundException e) {
        // reported below
      }
    }
    throw new IllegalArgumentException("Class not found: " + name);
  }

  /** Reads a type name; an unknown class or a malformed name fails with IllegalArgumentException. */
  public JavaType resolve(final String typeName) {
    final int[] pos = {0};
    final JavaType type = parse(typeName, pos);
    if (pos[0] != typeName.length()) {
      throw new IllegalArgumentException("Malformed type name: " + typeName);
    }
    return type;
  }

  private JavaType parse(final String s, final int[] pos) {
    skipSpaces(s, pos);
    if (s.startsWith("?", pos[0])) {
      pos[0]++;
      skipSpaces(s, pos);
      for (final String word : new String[] {"extends", "super"}) {
        if (s.startsWith(word + " ", pos[0])) {
          pos[0] += word.length();
          return JavaType.wildcard(
              parse(s, pos), word.equals("extends") ? JavaType.BoundKind.UpperBound : JavaType.BoundKind.LowerBound);
        }
      }
      return JavaType.wildcard(JavaType.forClass(Object.class), JavaType.BoundKind.UpperBound);
    }
    final int start = pos[0];
    while (pos[0] < s.length()
        && (Character.isJavaIdentifierPart(s.charAt(pos[0])) || s.charAt(pos[0]) == '.')) {
      pos[0]++;
    }
    if (start == pos[0]) {
      throw new IllegalArgumentException("Malformed type name: " + s);
    }
    final Class<?> clazz = loadClass(s.substring(start, pos[0]));
    JavaType type = JavaType.forClass(clazz);
    skipSpaces(s, pos);
    if (s.startsWith("<", pos[0])) {
      final List<JavaType> arguments = new ArrayList<>();
      do {
        pos[0]++;
        arguments.add(parse(s, pos));
        skipSpaces(s, pos);
      } while (s.startsWith(",", pos[0]));
      if (!s.startsWith(">", pos[0])) {
        throw new IllegalArgumentException("Malformed type name: " + s);
      }
      pos[0]++;
      type = JavaType.parameterized(clazz, arguments.toArray(new JavaType[0]));
    }
    skipSpaces(s, pos);
    while (s.startsWith("[]", pos[0])) {
      pos[0] += 2;
      type = JavaType.arrayOf(type);
      skipSpaces(s, pos);
    }
    return type;
  }

  private static void skipSpaces(final String s, final int[] pos) {
    while (pos[0] < s.length() && s.charAt(pos[0]) == ' ') {
      pos[0]++;
    }
  }
}
