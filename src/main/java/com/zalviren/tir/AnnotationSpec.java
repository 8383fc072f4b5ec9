package com.zalviren.tir;

import com.zalviren.cover.annotations.AnnotationKind;

import java.util.Map;

/**
 * An annotation on the test class or a test field. Parameter values are strings, booleans,
 * ClassReferences, null, or Object[] arrays of those.
 */
public final class AnnotationSpec {
  private final AnnotationKind kind;
  private final Map<String, Object> parameters;

  public AnnotationSpec(final AnnotationKind kind, final Map<String, Object> parameters) {
    this.kind = kind;
    this.parameters = parameters;
  }

  public AnnotationKind getKind() {
    return kind;
  }

  public Map<String, Object> getParameters() {
    return parameters;
  }

  @Override
  public String toString() {
    return kind + parameters.toString();
  }
}
