/*
 * Runs the generator on the spring fixture and checks that class annotations, annotated mock and
 * autowired fields, calls qualified with this, and their imports all appear in the output, which
 * must then compile.
 */
package com.zalviren.tir2jdt;

import static com.zalviren.tir2jdt.Harness.main;
import static com.zalviren.tir2jdt.Harness.tir;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Spring annotations on the test class and annotated test-class fields. */
public class SpringTest {
  @Test
  public void writesAnnotationsFieldsAndTheirImports() throws Exception {
    final String out = main(tir("spring"));
    for (final String expected : new String[] {
      "@WebMvcTest(controllers = {Service.class}, properties = {\"x=1\", \"y=2\"})\n"
          + "@ContextConfiguration(classes = {Calc.class}, inheritLocations = false, locations = {\"a.xml\"})\n"
          + "@RunWith(SpringRunner.class)\n@AutoConfigureMockMvc\n@SpringBootTest\npublic class ServiceTests {\n"
          + "  @MockBean\n  private Repo repo;\n  @Autowired\n  private Service service;\n",
      "when(this.repo.find(anyInt(), or(isA(String.class), isNull()))).thenReturn(\"abc\");",
      "String actualLookupResult = this.service.lookup(id);",
      "import org.springframework.test.context.junit4.SpringRunner;",
      "import org.springframework.boot.test.mock.mockito.MockBean;",
      "import org.springframework.beans.factory.annotation.Autowired;",
    }) {
      // Each fragment is checked on its own, so only presence is tested, not order between
      // fragments; the message includes the full output.
      assertTrue(expected + " in\n" + out, out.contains(expected));
    }
    // The output is only compiled here, not run under JUnit as in the options tests.
    Harness.compile(out);
  }
}
