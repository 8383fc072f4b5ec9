/*
 * Drives JavaConverter directly instead of through Main, to check what each JUnitVersion writes
 * and what the constructor's boolean switches add. JUnit 4 output runs under JUnitCore. JUnit 5
 * output is run by reflection on methods carrying the Jupiter Test annotation. The Spring variant
 * is only compiled.
 */
package com.zalviren.tir2jdt;

import static com.zalviren.tir2jdt.Harness.passesAnnotated;
import static com.zalviren.tir2jdt.Harness.passesJUnit4;
import static com.zalviren.tir2jdt.Harness.tir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zalviren.tir.TestCaseReader;
import com.zalviren.tir.reflection.loader.ClassResolver;
import com.zalviren.tir2jdt.testframeworks.JUnitVersion;
import java.util.Optional;
import org.junit.Test;

/** The JUnit versions and the other switches of JavaConverter's public constructor. */
public class FrameworksTest {
  /**
   * Builds a converter with the usual name schemes and default toggles, placing teardown and mocks
   * as the second and third booleans. fileName may be null. convertEmpty runs first, and
   * getFileName then yields the generated source text, which the callers compile.
   */
  private static String convert(
      final String tir, final JUnitVersion version, final boolean teardown, final boolean mocks, final String fileName)
      throws Exception {
    final JavaConverter converter = new JavaConverter(
        NameTemplate.parse("${CLASS_NAME}Tests", NameTemplate.TemplateTarget.ClassName),
        NameTemplate.parse("test${METHOD_NAME}", NameTemplate.TemplateTarget.MethodName),
        TestCaseReader.read(tir(tir), new ClassResolver()),
        new DefaultToggleOptions(), true, teardown, mocks, true, fileName, version);
    converter.convertEmpty();
    return converter.getFileName();
  }

  @Test
  public void eachVersionWritesItsOwnTests() throws Exception {
    final String junit413 = convert("thrown", JUnitVersion.JUnit4point13, false, false, null);
    // JUnit 4.13 expects the exception through assertThrows with a lambda, so no ExpectedException
    // rule field is written.
    assertTrue(junit413, junit413.contains("assertThrows(IllegalArgumentException.class, () -> calc.load(path));"));
    assertFalse(junit413, junit413.contains("ExpectedException"));
    passesJUnit4(junit413);

    final String junit5 = convert("features", JUnitVersion.JUnit5, false, false, null);
    assertTrue(junit5, junit5.contains("import org.junit.jupiter.api.Test;"));
    assertTrue(junit5, junit5.contains("import static org.junit.jupiter.api.Assertions.assertEquals;"));
    // No delta follows the doubles here, unlike the JUnit 4 output that passes 0.0, in line with
    // needsFloatingPointDelta.
    assertTrue(junit5, junit5.contains("assertEquals(-0.25, calc.add((double) 0.5, 0.25));"));
    passesAnnotated(junit5, "org.junit.jupiter.api.Test");
    final String thrown5 = convert("thrown", JUnitVersion.JUnit5, false, false, null);
    assertTrue(thrown5, thrown5.contains("assertThrows(IllegalArgumentException.class, () -> calc.load(path));"));
    passesAnnotated(thrown5, "org.junit.jupiter.api.Test");
    final String spring5 = convert("spring", JUnitVersion.JUnit5, false, false, null);
    assertTrue(spring5, spring5.contains("@ExtendWith(SpringExtension.class)"));
    Harness.compile(spring5);
  }

  @Test
  public void switchesAddTheRuleTheMessageAndTheFileName() throws Exception {
    // With both switches on, a JUnit 4.7 to 4.12 class gets a Timeout rule of 10000 milliseconds,
    // an empty message as the first argument to assertEquals, and the file name as a comment at
    // the top of each test.
    final String out = convert("calc", JUnitVersion.JUnit4point7to12, true, true, "calc.json");
    assertTrue(out, out.contains("  @Rule\n  public Timeout timeout = new Timeout(10000);"));
    assertTrue(out, out.contains("assertEquals(\"\", 15, actualAddResult);"));
    assertTrue(out, out.contains("  public void testAdd() {\n    // calc.json\n    // Arrange\n"));
    passesJUnit4(out);
    // The error appears with teardown false and mocks true, so the parameter named mocks is the
    // one that asks for the Timeout rule.
    assertEquals("Time outs are not supported for JUnit5.",
        assertThrows(RuntimeException.class, () -> convert("calc", JUnitVersion.JUnit5, false, true, null)).getMessage());
    final JavaConverter defaults = new JavaConverter(TestCaseReader.read(tir("calc"), new ClassResolver()), false);
    defaults.convertEmpty();
    passesJUnit4(defaults.getFileName());
    // The eight-argument constructor leaves out the file name and version. With its third boolean
    // set, the output still carries the Timeout rule, so its default version writes JUnit 4 rules.
    final JavaConverter eightArguments = new JavaConverter(
        NameTemplate.parse("${CLASS_NAME}Tests", NameTemplate.TemplateTarget.ClassName),
        NameTemplate.parse("test${METHOD_NAME}", NameTemplate.TemplateTarget.MethodName),
        TestCaseReader.read(tir("calc"), new ClassResolver()), new DefaultToggleOptions(), true, false, true, true);
    eightArguments.convertEmpty();
    assertTrue(eightArguments.getFileName().contains("  @Rule\n  public Timeout timeout = new Timeout(10000);"));
    // parse reads the version from a library artifact name: 4.13.1 maps to JUnit4point13, and the
    // jupiter API at 5.6 maps to JUnit5.
    assertEquals(Optional.of(JUnitVersion.JUnit4point13), JUnitVersion.parse("junit-4.13.1"));
    assertEquals(Optional.of(JUnitVersion.JUnit5), JUnitVersion.parse("junit-jupiter-api-5.6"));
  }
}
