/*
 * Checks what the converter writes for Mockito stubbing, expected exceptions and Whitebox
 * instances, and which stubbing and assertion shapes it refuses. Each refused input is built from
 * two JSON fragments: a mocked Repo with a String immediate, and an act step calling find(1, v). A
 * stubbing or exception step is spliced between or after them, and the result is converted with
 * the default options through Harness.convert.
 */
package com.zalviren.tir2jdt;

import static com.zalviren.tir2jdt.Harness.convert;
import static com.zalviren.tir2jdt.Harness.main;
import static com.zalviren.tir2jdt.Harness.passesJUnit4;
import static com.zalviren.tir2jdt.Harness.tir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mockito mocks, expected exceptions and Whitebox in the output. */
public class MockingTest {
  /**
   * The fragment ends in a comma so that a following step can be appended directly, and ACT starts
   * with a comma for the same reason.
   */
  private static final String REPO =
      "{\"id\": \"repo\", \"kind\": \"mockInstance\", \"type\": \"com.zalviren.fixtures.Repo\"},"
          + "{\"id\": \"v\", \"kind\": \"immediate\", \"type\": \"String\", \"value\": \"v\"},";
  private static final String ACT =
      ",{\"id\": \"one\", \"kind\": \"immediate\", \"type\": \"int\", \"value\": 1},"
          + "{\"kind\": \"instanceMethod\", \"receiver\": \"repo\", \"method\": \"find\", \"params\": [\"int\", \"String\"],"
          + " \"args\": [\"one\", \"v\"], \"act\": true}";

  /**
   * The stubbing step sits between REPO and ACT, so each case declares the mock and its argument
   * first and acts afterward.
   */
  private static String stub(final String method, final String params, final String actions) {
    return REPO + "{\"kind\": \"stubbing\", \"mock\": \"repo\", \"method\": \"" + method + "\", \"params\": ["
        + params + "], \"actions\": [" + actions + "]}" + ACT;
  }

  @Test
  public void mocksStubsAndExpectsExceptions() throws Exception {
    final String mocked = main(tir("mock"));
    // The int parameter is matched by anyInt, and the String parameter by isA or isNull joined
    // with or, so a null argument still hits the stub.
    assertTrue(mocked, mocked.contains("when(repo.find(anyInt(), or(isA(String.class), isNull()))).thenReturn(string);"));
    // A mock of the raw List class is cast to its parameterized type.
    assertTrue(mocked, mocked.contains("List<String> stringList = (List<String>) mock(List.class);"));
    assertTrue(mocked, mocked.contains(".thenThrow(new IllegalStateException());"));
    assertTrue(mocked, mocked.contains("import static org.mockito.AdditionalMatchers.or;"));
    passesJUnit4(mocked);

    final String thrown = main(tir("thrown"));
    assertTrue(thrown, thrown.contains("public ExpectedException thrown = ExpectedException.none();"));
    assertTrue(thrown, thrown.contains("thrown.expect(IllegalArgumentException.class);\n    calc.load(path);"));
    assertTrue(thrown, thrown.contains("Calc calc = Whitebox.newInstance(Calc.class);"));
    passesJUnit4(thrown);
  }

  @Test
  public void rejectsWhatStubbingGeneratorCannotWrite() {
    final String ret = "{\"kind\": \"return\", \"value\": \"v\"}";
    // A void method, two actions, doNothing and callRealMethod are each refused with an
    // IllegalArgumentException carrying exactly the paired message.
    final String[][] cases = {
      {stub("save", "\"String\"", ret), "Mocking of void methods unimplemented"},
      {stub("find", "\"int\", \"String\"", ret + "," + ret), "Mocking with more than one action is not implemented."},
      {stub("find", "\"int\", \"String\"", "{\"kind\": \"doNothing\"}"), "This action is not yet implemented DoNothingAction"},
      {stub("find", "\"int\", \"String\"", "{\"kind\": \"callRealMethod\"}"),
        "This action is not yet implemented CallRealMethodAction"},
    };
    for (final String[] c : cases) {
      assertEquals(c[1], assertThrows(IllegalArgumentException.class, () -> convert(c[0])).getMessage());
    }
    // Static mocking fails with an UnsupportedOperationException, a different exception type from
    // the stubbing cases above.
    final String mockStatic = REPO + "{\"kind\": \"mockStatic\", \"type\": \"java.lang.Math\"}" + ACT;
    assertEquals("TIRtoJava for MockStaticMethodStmt is not implemented.",
        assertThrows(UnsupportedOperationException.class, () -> convert(mockStatic)).getMessage());
  }

  @Test
  public void acceptsOneExpectedExceptionAfterTheActStepOnly() {
    final String expect = "{\"kind\": \"assertException\", \"type\": \"java.lang.IllegalStateException\"}";
    assertEquals("Expected at most one assert-exception step",
        assertThrows(RuntimeException.class, () -> convert(REPO.replaceAll(",$", "") + ACT + "," + expect + "," + expect))
            .getMessage());
    // The exception step placed before ACT is refused even though it is the only one.
    assertEquals("Expected AssertException only after the Act step",
        assertThrows(RuntimeException.class, () -> convert(REPO + expect + ACT)).getMessage());
  }
}
