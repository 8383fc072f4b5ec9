/*
 * Runs Main with each of its two merge flags and checks the merged Java text. The first run folds
 * a converted test into a synthetic class that brings its own field and getter. The second run
 * writes per class under test, both into a file already on disk and into a new one. Every merged
 * source must then compile and pass under JUnit 4.
 */
package com.zalviren.tir2jdt;

import static com.zalviren.tir2jdt.Harness.main;
import static com.zalviren.tir2jdt.Harness.passesJUnit4;
import static com.zalviren.tir2jdt.Harness.tir;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

/** Merging converted test methods into a test class. */
public class CombineTest {
  @Test
  public void mergesIntoTheSyntheticClass() throws Exception {
    final String out = main("-combine-with-trivial-class", tir("calc"));
    assertTrue(out, out.contains("  // Field carried over from the synthetic test class:\n  public int existingField = 1;"));
    assertTrue(out, out.contains("public int getter() { return existingField; }"));
    assertTrue(out, out.contains("  @Test\n  public void testAdd() {\n    // Arrange\n"));
    passesJUnit4(out);
  }

  @Test
  public void mergesPerClassUnderTestIntoExistingAndNewFiles() throws Exception {
    final Path root = Files.createTempDirectory("combined");
    // The existing file sits at the package path under the output root, so the merge has to find
    // and extend it there rather than replace it.
    final Path existing = root.resolve("com/zalviren/fixtures/CalcTests.java");
    Files.createDirectories(existing.getParent());
    Files.writeString(existing, "package com.zalviren.fixtures;\n\nimport static org.junit.Assert.assertTrue;\n\n"
        + "public class CalcTests {\n  // kept\n  private boolean kept() { return true; }\n\n"
        + "  @org.junit.Test\n  public void testAdd() {\n    assertTrue(kept());\n  }\n}\n");
    // The root comes first. Because calc is given twice and the file already has testAdd, the two
    // converted copies must become testAdd2 and testAdd3. The repeated thrown input likewise
    // yields testLoad2.
    main("-combine-per-class-under-test", root.toString(), tir("calc"), tir("calc"), tir("mock"), tir("thrown"), tir("thrown"));
    final String merged = Files.readString(existing);
    // both tests that expect an exception share one rule field
    final int rule = merged.indexOf("@Rule\n  public ExpectedException thrown = ExpectedException.none();");
    // Equal first and last positions prove that the ExpectedException rule is written once,
    // although two thrown tests were merged.
    assertTrue(merged, rule > 0 && rule == merged.lastIndexOf("@Rule"));
    assertTrue(merged, merged.contains("public void testLoad2() throws IOException {"));
    assertTrue(merged, merged.contains("  // kept\n  private boolean kept() { return true; }"));
    assertTrue(merged, merged.contains("public void testAdd2() {"));
    assertTrue(merged, merged.contains("public void testAdd3() {"));
    assertTrue(merged, merged.contains("import static org.junit.Assert.assertEquals;"));
    passesJUnit4(merged);
    // A second file, created under the root by the same run, must also pass on its own.
    passesJUnit4(Files.readString(root.resolve("com/zalviren/fixtures/ServiceTests.java")));
  }
}
