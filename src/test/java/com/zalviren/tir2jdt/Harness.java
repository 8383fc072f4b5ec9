package com.zalviren.tir2jdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseReader;
import com.zalviren.tir.reflection.loader.ClassResolver;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/** Runs the program on the tests' TIR files, and compiles and runs what it prints. */
final class Harness {
  static String err;

  private Harness() {}

  /** The path of a TIR file among the test resources. */
  static String tir(final String name) {
    return new File("src/test/resources/tir/" + name + ".json").getPath();
  }

  /** Converts the steps given as JSON, with the defaults of {@code JavaConverter(TestCase, boolean)}. */
  static String convert(final String steps) throws Exception {
    final Path file = Files.createTempFile("steps", ".json");
    Files.writeString(file, "{\"steps\": [" + steps + "]}");
    final TestCase testCase = TestCaseReader.read(file.toString(), new ClassResolver());
    final JavaConverter converter = new JavaConverter(testCase, false);
    converter.convertEmpty();
    return converter.getFileName();
  }

  /** Runs Main and returns what it printed to stdout; stderr is kept in {@link #err}. */
  static String main(final String... args) {
    final PrintStream out = System.out;
    final PrintStream error = System.err;
    final ByteArrayOutputStream o = new ByteArrayOutputStream();
    final ByteArrayOutputStream e = new ByteArrayOutputStream();
    System.setOut(new PrintStream(o, true, StandardCharsets.UTF_8));
    System.setErr(new PrintStream(e, true, StandardCharsets.UTF_8));
    try {
      Main.main(args);
    } finally {
      System.setOut(out);
      System.setErr(error);
    }
    err = e.toString(StandardCharsets.UTF_8);
    return o.toString(StandardCharsets.UTF_8);
  }

  /** Compiles the source of one public class against the tests' class path and loads it. */
  static Class<?> compile(final String source) throws Exception {
    final String pkg = source.replaceAll("(?s)^.*?package ([\\w.]+);.*$", "$1");
    final String name = source.replaceAll("(?s)^.*?public class (\\w+).*$", "$1");
    final Path dir = Files.createTempDirectory("tir2jdt");
    final Path file = dir.resolve(name + ".java");
    Files.writeString(file, source);
    final JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    final ByteArrayOutputStream diagnostics = new ByteArrayOutputStream();
    final int status = javac.run(null, null, diagnostics, "-nowarn", "-d", dir.toString(),
        "-cp", System.getProperty("java.class.path"), file.toString());
    assertEquals(diagnostics + source, 0, status);
    final ClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL()}, Harness.class.getClassLoader());
    return loader.loadClass(pkg + "." + name);
  }

  /** Compiles a JUnit 4 test class and asserts that its tests pass. */
  static void passesJUnit4(final String source) throws Exception {
    final Result result = JUnitCore.runClasses(compile(source));
    assertTrue(result.getFailures() + source, result.wasSuccessful());
    assertTrue(result.getRunCount() > 0);
  }

  /** Compiles a test class and runs each method carrying the given test annotation. */
  static void passesAnnotated(final String source, final String testAnnotation) throws Exception {
    final Class<?> test = compile(source);
    int run = 0;
    for (final Method method : test.getMethods()) {
      if (List.of(method.getAnnotations()).stream()
          .anyMatch(a -> a.annotationType().getName().equals(testAnnotation))) {
        try {
          method.invoke(test.getConstructor().newInstance());
        } catch (InvocationTargetException e) {
          throw new AssertionError(source, e.getCause());
        }
        run++;
      }
    }
    assertTrue(run > 0);
  }
}
