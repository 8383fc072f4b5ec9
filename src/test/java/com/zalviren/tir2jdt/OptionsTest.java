/*
 * Tests the command-line options that control inlining, section comments and import output. Each
 * run passes options to Harness.main on a fixture, checks that the generated test contains an
 * expected fragment, and checks that it still passes under JUnit 4. Other tests skip the command
 * line. They build the step graph directly to check uses, phases and which values may move to
 * their use, and call StepArgumentFilter with and without a graph. One also drives
 * TestClassBuilder by visiting each step, then finishing imports and rendering.
 */
package com.zalviren.tir2jdt;

import static com.zalviren.tir2jdt.Harness.main;
import static com.zalviren.tir2jdt.Harness.passesJUnit4;
import static com.zalviren.tir2jdt.Harness.tir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseReader;
import com.zalviren.tir.reflection.loader.ClassResolver;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir2jdt.testframeworks.JUnitVersion;
import com.zalviren.tir2jdt.testframeworks.TestFramework;
import java.util.List;
import org.junit.Test;

/** Inlining options, section comments and -no-imports, and the rules they rest on. */
public class OptionsTest {
  @Test
  public void eachOptionChangesTheOutputAsNamed() throws Exception {
    // Each row pairs a space-separated option string with a fragment the output must contain; the
    // empty first row gives the default output, and each other row shows how one option or pair
    // changes it.
    final String[][] cases = {
      {"", "int b = calc.getNames().size();\n\n    // Act\n    int actualAddResult = calc.add(base, b);"},
      {"-inline-across-arrange-act-boundary", "int actualAddResult = calc.add(base, calc.getNames().size());"},
      {"-inline-across-act-assert-boundary", "// Act and Assert\n    assertEquals(15, calc.add(base, b));"},
      {"-inline-immediate-values-with-multiple-uses", "Calc calc = new Calc(7);"},
      {"-max-inline-expression-chars 10", "String s = \"hello, world\";"},
      {"-max-inline-expression-depth 1", "java.sql.Date b = new java.sql.Date(resultLong);"},
      {"-never-inline-immediate-values", "String s = \"hello, world\";"},
      {"-max-inline-expression-chars 10 -always-inline-chained-calls-and-fields", "int b2 = calc.getNames().size();"},
      {"-never-chain-method-from-constructor", "List<String> names = calc.getNames();"},
      {"-v2-no-inline-immediates", "int expectedAddResult = 15;"},
      {"-v2-no-inline-methods", "List<String> names = calc.getNames();\n    int b = names.size();"},
      {"-v2-no-inline-constructors", "boolean actualBeforeResult = calc.before(a, b);"},
      {"-disable-section-comments", "  public void testAdd() {\n    int base = 7;"},
      {"-no-imports", "org.junit.Assert.assertFalse(java.util.Objects.equals(\"hello, world!\", actualEchoResult));"},
    };
    for (final String[] c : cases) {
      // An empty option string must give no options at all, because splitting "" on a space would
      // yield one empty argument.
      final String[] options = c[0].isEmpty() ? new String[0] : c[0].split(" ");
      // copyOf pads the array with one extra null slot, which the next line fills, so the fixture
      // path always comes last. For example, "-max-inline-expression-chars 10" gives two options
      // and a three-element args array.
      final String[] args = java.util.Arrays.copyOf(options, options.length + 1);
      args[options.length] = tir("options");
      final String out = main(args);
      assertTrue(c[0] + ": " + c[1] + " in\n" + out, out.contains(c[1]));
      // Each variant must still pass under JUnit 4, so an option that yields the fragment but
      // breaks the test still fails here.
      passesJUnit4(out);
    }
    // Beyond one fragment, these check that the two options remove every comment marker and every
    // import line from the whole output.
    assertFalse(main("-disable-section-comments", tir("options")).contains("//"));
    assertFalse(main("-no-imports", tir("options")).contains("import "));
  }

  @Test
  public void withoutImportsMockitoCallsAreQualified() throws Exception {
    final String out = main("-no-imports", tir("mock"));
    assertFalse(out, out.contains("import "));
    // Static Mockito and AdditionalMatchers calls have to carry their full package names once no
    // imports are written.
    assertTrue(out, out.contains("org.mockito.Mockito.when(repo.find(org.mockito.Mockito.anyInt(), org.mockito.AdditionalMatchers"));
    passesJUnit4(out);
  }

  @Test
  public void optionsOfBothSettingsClassesCannotBeMixed() {
    // Main.main is called directly here rather than through the harness, so the CastFailure from
    // mixing one option of each settings class reaches assertThrows.
    assertThrows(Main.CliOptions.CastFailure.class,
        () -> Main.main(new String[] {"-never-inline-immediate-values", "-v2-no-inline-methods", tir("options")}));
  }

  @Test
  public void graphKnowsUsesPhasesAndWhatMayMove() throws Exception {
    final TestCase testCase = TestCaseReader.read(tir("options"), new ClassResolver());
    final List<Step> steps = testCase.steps();
    final StepGraph graph = StepGraph.build(testCase);
    // Step 0 gives the value named base, which has no parent and two uses; the second use lies in
    // the Act phase while the value itself is in Arrange.
    final StepGraph.StepGroup seven = graph.groupOf(steps.get(0));
    assertEquals(2, seven.usages().size());
    assertNull(seven.parent());
    assertEquals("base", seven.getParamName());
    assertEquals(StepGraph.Phase.Arrange, seven.phase());
    assertEquals(StepGraph.Phase.Act, seven.usages().get(1).phase());
    // nothing uses an assertion
    assertNull(graph.groupOf(steps.get(steps.size() - 1)));
    // a call may not move to its use past another call; the names just before their size may
    final StepGraph.StepGroup date = graph.groupOf(steps.get(3));
    // The date value's parent is step 5, and its first use stays unresolved, so it keeps its own
    // variable.
    assertSame(steps.get(5), date.parent());
    assertFalse(date.usages().get(0).isResolved());
    final StepGraph.StepGroup names = graph.groupOf(steps.get(8));
    assertTrue(names.usages().get(0).isResolved());
    final DefaultToggleOptions defaults = new DefaultToggleOptions();
    // shouldInclude returns Optional.of(false) for the date step and an empty Optional for the
    // names step under default options.
    assertEquals(java.util.Optional.of(false), StepArgumentFilter.shouldInclude(steps.get(3), graph, defaults));
    assertEquals(java.util.Optional.empty(), StepArgumentFilter.shouldInclude(steps.get(8), graph, defaults));
    // The options object is changed in place, so the next call sees inlineMethods off without
    // rebuilding the graph, and the names step then also gives false.
    defaults.inlineMethods = false;
    assertEquals(java.util.Optional.of(false), StepArgumentFilter.shouldInclude(steps.get(8), graph, defaults));
  }

  @Test
  public void withoutAGraphEveryValueGetsAVariable() throws Exception {
    final TestCase testCase = TestCaseReader.read(tir("features"), new ClassResolver());
    final DefaultToggleOptions defaults = new DefaultToggleOptions();
    // With a null graph the first step still gives Optional.of(false).
    assertEquals(java.util.Optional.of(false), StepArgumentFilter.shouldInclude(testCase.steps().get(0), null, defaults));
    final ASTParser parser = ASTParser.newParser(AST.JLS12);
    parser.setSource(new char[0]);
    final CompilationUnit unit = (CompilationUnit) parser.createAST(null);
    // The builder writes into an empty unit parsed at JLS12, through a rewrite made on that unit's
    // own AST, using JUnit 4.13 as the framework.
    final TestClassBuilder builder = new TestClassBuilder(unit, ASTRewrite.create(unit.getAST()),
        "com.zalviren.fixtures", "CalcTests", "testLoad", testCase, null, null, defaults, null, true, false, false,
        ThrownExceptions.thrownExceptionTypes(testCase.steps()), testCase.classResolver(), null, null,
        TestFramework.create(JUnitVersion.JUnit4point13));
    // Steps are visited in test-case order, and finishImports is called only after every step and
    // before render.
    for (final Step step : testCase.steps()) {
      step.accept(builder);
    }
    builder.finishImports();
    final String out = builder.render();
    // The array's elements stay as the separate variables resultInt2 and resultInt3 rather than
    // being inlined into it.
    assertTrue(out, out.contains("int[] intArray = new int[]{resultInt2, resultInt3};"));
    passesJUnit4(out);
  }

  @Test
  public void varargsArrayIsPassedAsItsElements() throws Exception {
    final TestCase testCase = TestCaseReader.read(tir("features"), new ClassResolver());
    final StepGraph graph = StepGraph.build(testCase);
    // Picks the first step whose type is int[]; get() fails the test if the fixture has no such
    // step.
    final Step array = testCase.steps().stream().filter(s -> s.getType().toClass() == int[].class).findFirst().get();
    assertTrue(graph.groupOf(array).isInlined());
  }
}
