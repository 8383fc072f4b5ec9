/*
 * Holds a test class field's name, type and annotations exactly as given to the constructor, and
 * orders fields by name alone.
 */
package com.zalviren.tir;

import com.zalviren.tir.types.JavaType;

import java.util.List;

/** A private field of the test class, ordered by name. */
public final class TestField implements Comparable<TestField> {
  private final String name;
  private final JavaType type;
  private final List<AnnotationSpec> annotations;

  public TestField(final String name, final JavaType type, final List<AnnotationSpec> annotations) {
    this.name = name;
    this.type = type;
    this.annotations = annotations;
  }

  public String getName() {
    return name;
  }

  public JavaType getType() {
    return type;
  }

  public List<AnnotationSpec> getAnnotations() {
    return annotations;
  }

  @Override
  public int compareTo(final TestField other) {
    // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha", and two fields with the
    // same name compare as 0.
    return name.compareTo(other.name);
  }
}
