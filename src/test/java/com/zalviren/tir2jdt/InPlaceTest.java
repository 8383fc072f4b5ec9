/*
 * Exercises Main's -i mode, which writes each .java file beside its TIR input, together with the
 * class and method name schemes, TestNames.create, the -usercp class path and usage errors. Later
 * calls within a test rely on files that earlier calls wrote into the same temporary directory.
 * Usage errors run in a child JVM because Main ends there with exit status 1, which would
 * otherwise stop the test process.
 */
package com.zalviren.tir2jdt;

import static com.zalviren.tir2jdt.Harness.main;
import static com.zalviren.tir2jdt.Harness.passesJUnit4;
import static com.zalviren.tir2jdt.Harness.tir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseReader;
import com.zalviren.tir.reflection.loader.ClassResolver;
import com.zalviren.tir.steps.core.naming.TestNames;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

/** In-place conversion, name schemes and the names of tests. */
public class InPlaceTest {
  @Test
  public void writesEachInputBesideItselfAndSkipsAnOutputAlreadyWritten() throws Exception {
    final Path dir = Files.createTempDirectory("inplace");
    // The copies are renamed so the check below can show that, without a scheme, the output name
    // FirstTest.java follows the input file name and not the class under test.
    final Path first = Files.copy(Path.of(tir("calc")), dir.resolve("FirstTest.json"));
    // An empty step list has no act step, so this input fails while the inputs on either side of
    // it are still converted.
    final Path broken = Files.writeString(dir.resolve("Broken.json"), "{\"steps\": []}");
    final Path second = Files.copy(Path.of(tir("features")), dir.resolve("SecondTest.json"));
    assertEquals("", main("-i", first.toString(), broken.toString(), second.toString()));
    assertTrue(Harness.err, Harness.err.contains("Failed to convert " + broken));
    passesJUnit4(Files.readString(dir.resolve("FirstTest.java")));
    assertTrue(Files.readString(dir.resolve("SecondTest.java")).contains("public class SecondTest {"));

    // Once schemes are given, names come from the class under test. Both inputs then map to
    // TestCalc.java, so the second is skipped with a message and the first input's check_add
    // method remains.
    main("-i", "-class-name-scheme", "Test${CLASS_NAME}", "-method-name-scheme", "check_${METHOD_NAME}",
        first.toString(), second.toString());
    assertTrue(Harness.err, Harness.err.contains("Output file name " + dir.resolve("TestCalc.java") + " already used"));
    assertTrue(Files.readString(dir.resolve("TestCalc.java")).contains("public void check_add()"));
  }

  @Test
  public void namesComeFromTheClassAndMethodUnderTest() throws Exception {
    // The act step calls twice on a Calc.Inner, which is constructed with its enclosing Calc
    // passed as the only parameter.
    final Path inner = Files.writeString(Files.createTempFile("inner", ".json"), "{\"steps\": ["
        + "{\"id\": \"b\", \"kind\": \"immediate\", \"type\": \"int\", \"value\": 3},"
        + "{\"id\": \"c\", \"kind\": \"constructor\", \"class\": \"com.zalviren.fixtures.Calc\", \"params\": [\"int\"], \"args\": [\"b\"]},"
        + "{\"id\": \"i\", \"kind\": \"constructor\", \"class\": \"com.zalviren.fixtures.Calc.Inner\","
        + " \"params\": [\"com.zalviren.fixtures.Calc\"], \"args\": [\"c\"]},"
        + "{\"kind\": \"instanceMethod\", \"receiver\": \"i\", \"method\": \"twice\", \"act\": true}]}");
    final TestCase testCase = TestCaseReader.read(inner.toString(), new ClassResolver());
    final NameTemplate classes = NameTemplate.parse("${CLASS_NAME}Tests", NameTemplate.TemplateTarget.ClassName);
    final TestNames names = TestNames.create(testCase, classes,
        NameTemplate.parse("test${INNER_CLASS_NAME}${METHOD_NAME}", NameTemplate.TemplateTarget.MethodName));
    assertEquals("com.zalviren.fixtures", names.packageName);
    // The class name comes from the outer class Calc, while the method name joins the inner class
    // name Inner with Twice.
    assertEquals("CalcTests", names.className);
    assertEquals("testInnerTwice", names.methodName);

    final TestCase topLevel = TestCaseReader.read(tir("calc"), new ClassResolver());
    // For a top-level class, INNER_CLASS_NAME is empty and leaves the trailing underscore, and the
    // method appears in lowercase as add.
    assertEquals("should_add_", TestNames.create(topLevel, classes,
        NameTemplate.parse("should_${METHOD_NAME}_${INNER_CLASS_NAME}", NameTemplate.TemplateTarget.MethodName)).methodName);
    // A scheme of just CLASS_NAME is rejected with a TemplateException that escapes Main rather
    // than being reported per file.
    assertEquals("The class name scheme can't be just ${CLASS_NAME}, otherwise the test class name will clash with"
        + " the original class. Try Test${CLASS_NAME} instead, for example.",
        assertThrows(NameTemplate.TemplateException.class,
            () -> main("-class-name-scheme", "${CLASS_NAME}", tir("calc"))).getMessage());
  }

  @Test
  public void loadsClassesUnderTestFromTheUserClassPath() throws Exception {
    final Path dir = Files.createTempDirectory("usercp");
    final Path source = Files.writeString(dir.resolve("Hidden.java"),
        "package hidden; public class Hidden { public int one() { return 1; } }");
    // Hidden is compiled only into the temporary directory, outside the tests' class path, so only
    // -usercp can make it loadable.
    assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), source.toString()));
    final Path json = Files.writeString(dir.resolve("hidden.json"), "{\"steps\": ["
        + "{\"id\": \"h\", \"kind\": \"constructor\", \"class\": \"hidden.Hidden\"},"
        + "{\"kind\": \"instanceMethod\", \"receiver\": \"h\", \"method\": \"one\", \"act\": true}]}");
    // The list is split on colons. A JSON file given as an extra entry does not stop Hidden from
    // loading.
    assertTrue(main("-usercp", dir + ":" + tir("calc"), json.toString()).contains("new Hidden()"));
    // Without -usercp the class cannot be resolved, so nothing mentioning Hidden is printed and
    // stderr reports the missing class.
    assertFalse(main(json.toString()).contains("Hidden"));
    assertTrue(Harness.err, Harness.err.contains("Class not found: hidden.Hidden"));
  }

  @Test
  public void usageErrorsPrintTheUsageAndExitOne() throws Exception {
    // The cases are no arguments, a flag missing its value, a non-numeric depth, two inputs
    // without -i, and a class path entry that does not exist.
    final String[][] cases = {
      {}, {"-usercp"}, {"-max-inline-expression-depth", "deep", tir("calc")}, {tir("calc"), tir("calc")},
      {"-usercp", "no/such/dir", tir("calc")},
    };
    for (final String[] args : cases) {
      final java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(
          Path.of(System.getProperty("java.home"), "bin", "java").toString(),
          "-cp", System.getProperty("java.class.path"), Main.class.getName()));
      command.addAll(java.util.List.of(args));
      // Merging stderr into stdout lets the usage text be found in one stream, whichever stream
      // Main prints it to.
      final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      final String output = new String(process.getInputStream().readAllBytes());
      assertEquals(output, 1, process.waitFor());
      assertTrue(output, output.contains("Usage: com.zalviren.tir2jdt.Main"));
    }
  }
}
