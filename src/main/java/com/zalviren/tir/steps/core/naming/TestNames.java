package com.zalviren.tir.steps.core.naming;

import com.zalviren.tir.TestCase;
import com.zalviren.tir2jdt.NameTemplate;
import com.zalviren.util.ClassNames;

import java.util.HashMap;

/** The package, class name and method name of the test written for a test case. */
public final class TestNames {
  /** The test class's package: that of the class under test. */
  public final String packageName;
  public final String className;
  public final String methodName;

  private TestNames(final String packageName, final String className, final String methodName) {
    this.packageName = packageName;
    this.className = className;
    this.methodName = methodName;
  }

  /**
   * CLASS_NAME is the top-level class declaring the method under test, INNER_CLASS_NAME its nested
   * class names when the method is declared in one (else empty), METHOD_NAME the method's name.
   */
  public static TestNames create(
      final TestCase testCase, final NameTemplate classTemplate, final NameTemplate methodTemplate) {
    Class<?> top = testCase.getMethodUnderTest().reflect().getDeclaringClass();
    String inner = "";
    while (top.getDeclaringClass() != null) {
      inner = top.getSimpleName() + inner;
      top = top.getDeclaringClass();
    }
    final HashMap<String, String> values = new HashMap<>();
    values.put("CLASS_NAME", top.getSimpleName());
    values.put("INNER_CLASS_NAME", inner);
    values.put("METHOD_NAME", testCase.getMethodUnderTest().getName());
    return new TestNames(
        ClassNames.packageName(top), classTemplate.instantiate(values), methodTemplate.instantiate(values));
  }
}
