package com.zalviren.tir;

import com.zalviren.tir.reflection.loader.ClassResolver;
import com.zalviren.tir.steps.core.InvokeStep;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.types.MethodSignature;

import java.util.List;
import java.util.SortedSet;

/** A test case: its steps in order, the act step among them, and the test class's annotations and fields. */
public final class TestCase {
  private final List<Step> steps;
  private final InvokeStep actStep;
  private final List<AnnotationSpec> annotations;
  private final SortedSet<TestField> fields;
  private final ClassResolver classResolver;
  private MethodSignature methodUnderTest;

  public TestCase(
      final List<Step> steps,
      final InvokeStep actStep,
      final List<AnnotationSpec> annotations,
      final SortedSet<TestField> fields,
      final ClassResolver classResolver) {
    this.steps = steps;
    this.actStep = actStep;
    this.annotations = annotations;
    this.fields = fields;
    this.classResolver = classResolver;
    refresh();
  }

  /** The steps, in order; passes over the test case change this list. */
  public List<Step> steps() {
    return steps;
  }

  public InvokeStep actStep() {
    return actStep;
  }

  public List<AnnotationSpec> annotations() {
    return annotations;
  }

  public SortedSet<TestField> fields() {
    return fields;
  }

  /** The resolver the test case was read with, which loads the classes under test. */
  public ClassResolver classResolver() {
    return classResolver;
  }

  public MethodSignature getMethodUnderTest() {
    return methodUnderTest;
  }

  /** Takes up the method under test again from the act step. */
  public void refresh() {
    methodUnderTest = actStep.getMethod();
  }
}
