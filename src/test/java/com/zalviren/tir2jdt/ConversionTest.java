/*
 * Checks what Main prints for single TIR inputs: exact Java fragments for each kind of step and
 * assertion, qualification when two types share a simple name, and the messages TestCaseReader
 * gives for malformed input. Every generated class must also compile and pass under JUnit 4.
 */
package com.zalviren.tir2jdt;

import static com.zalviren.tir2jdt.Harness.main;
import static com.zalviren.tir2jdt.Harness.passesJUnit4;
import static com.zalviren.tir2jdt.Harness.tir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zalviren.tir.TestCaseReader;
import com.zalviren.tir.reflection.loader.ClassResolver;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

/** Converting a TIR file into a JUnit 4 test class on stdout. */
public class ConversionTest {
  @Test
  public void convertsTestCaseIntoPassingTestClass() throws Exception {
    final String out = main(tir("calc"));
    assertTrue(out, out.contains("public class CalcTests"));
    assertTrue(out, out.contains("public void testAdd()"));
    assertTrue(out, out.contains("int actualAddResult = calc.add(a, b);"));
    assertTrue(out, out.contains("assertEquals(15, actualAddResult);"));
    passesJUnit4(out);
  }

  @Test
  public void writesEachKindOfStepAsJava() throws Exception {
    final String out = main(tir("features"));
    // Fragments are matched with contains, so spacing, casts and literal suffixes inside each must
    // match exactly. The long string literal is checked as two pieces, which shows it is broken
    // into concatenated parts.
    for (final String expected : new String[] {
      // constructors, an inner class, varargs spread from an inlined array, an overload cast
      "Calc calc = new Calc(-1);",
      "(calc.new Inner()).twice()",
      "calc.sum(4, 5)",
      "calc.add((double) 0.5, 0.25)",
      // immediates
      "calc.all((byte) 1, (short) 2, 3L, f, 'x', Byte.valueOf((byte) 4), Long.valueOf(5L),",
      "Double.valueOf(Double.POSITIVE_INFINITY), Calc.Color.RED)",
      "float f = 1.5f;",
      "\"Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore\"",
      "+ \" et dolore magna aliqua. Ut enim\"",
      "String s = null;",
      // arrays and fields
      "calc.items = new int[resultInt];",
      "intArray[resultInt2] = resultInt3;",
      "int actualResultInt = intArray.length;",
      "int actualResultInt2 = intArray[resultInt2];",
      "Calc.total = resultLong;",
      "long resultLong = 9000000000L;",
      // a class looked up by name, a getter's name, the most general checked exception
      "Class c = Repo.class;",
      "List<String> actualNames = calc.getNames();",
      "public void testLoad() throws IOException {",
      // assertions
      "assertArrayEquals(new float[]{f}, actualHalvesResult, 0.0f);",
      "assertEquals(-0.25, calc.add((double) 0.5, 0.25), 0.0);",
      "assertSame(c, actualKindResult);",
      "assertTrue(actualKindResult instanceof Class);",
      "assertNotNull(actualNames);",
      "assertFalse(Objects.equals(expectedTakeResult, actualEchoResult));",
      // sections and imports
      "// Arrange", "// Act", "// Assert",
      "import java.util.Objects;",
      "import static org.junit.Assert.assertEquals;",
    }) {
      assertTrue(expected + " in\n" + out, out.contains(expected));
    }
    passesJUnit4(out);
  }

  @Test
  public void assertsBooleansAndNullsAndQualifiesClashingNames() throws Exception {
    final String out = main(tir("asserts"));
    // Both Date types occur, so neither simple name is imported. Each is written qualified, as
    // TypeNameResolver does when the collector's entry for a name is ambiguous. The check on
    // imports below confirms that java.util.Date stays out.
    assertTrue(out, out.contains("java.util.Date a = new java.util.Date((long) 0L);"));
    assertTrue(out, out.contains("java.sql.Date b = new java.sql.Date(1000L);"));
    assertTrue(out, out.contains("assertTrue(actualBeforeResult);"));
    assertTrue(out, out.contains("assertNotNull(calc.echo(\"\"));"));
    assertTrue(out, out.contains("throws FileNotFoundException"));
    assertTrue(out, out.contains("assertNull(calc.echo((String) null));"));
    assertFalse(out, out.contains("import java.util.Date;"));
    passesJUnit4(out);
  }

  @Test
  public void rejectsBadInputNamingTheProblem() throws Exception {
    final ClassResolver resolver = new ClassResolver();
    final String call = "{\"id\": \"c\", \"kind\": \"constructor\", \"class\": \"com.zalviren.fixtures.Repo\"}";
    // Each pair holds a TIR document and a fragment its error must contain. Missing-member
    // messages list parameter types in brackets, which are empty here because no params are given.
    final String[][] cases = {
      {"{\"steps\": [{\"kind\": \"teleport\"}]}", "unknown kind teleport"},
      {"{\"steps\": [{\"kind\": \"assertSame\", \"expected\": \"x\", \"actual\": \"x\"}]}", "unknown id x"},
      {"{\"steps\": [{\"kind\": \"immediate\", \"type\": \"int\", \"value\": 1}]}", "no act step"},
      {"{\"steps\": [" + call + "]}", "no constructor[] in com.zalviren.fixtures.Repo"},
      {"{\"steps\": [{\"kind\": \"staticMethod\", \"class\": \"java.lang.Math\", \"method\": \"nope\"}]}",
        "no method nope[] in java.lang.Math"},
      {"{\"steps\": [{\"kind\": \"staticFieldGet\", \"class\": \"java.lang.Math\", \"field\": \"TAU\"}]}",
        "no field TAU in java.lang.Math"},
      {"{\"steps\": [{\"kind\": \"immediate\", \"type\": \"com.nowhere.Thing\"}]}", "Class not found: com.nowhere.Thing"},
    };
    for (final String[] c : cases) {
      final Path file = Files.createTempFile("bad", ".json");
      Files.writeString(file, c[0]);
      // Reading alone must already fail, before any conversion, and the message must begin with
      // the file path and a colon.
      final Exception e = assertThrows(IllegalArgumentException.class, () -> TestCaseReader.read(file.toString(), resolver));
      assertTrue(e.getMessage(), e.getMessage().startsWith(file.toString() + ": "));
      assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
    }
    // Main reports the file and goes on
    final String out = main("-i", tir("calc").replace("calc", "missing"));
    assertEquals("", out);
    assertTrue(Harness.err, Harness.err.contains("Failed to convert " + tir("missing")));
  }
}
