/*
 * Maps annotation kinds to the class each one names, filled once in a static block into an
 * EnumMap. find wraps the lookup in an Optional, so a caller must handle a kind with no entry.
 */
package com.zalviren.cover.annotations.known;

import com.zalviren.cover.annotations.AnnotationKind;
import com.zalviren.cover.model.ClassReference;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

/** The Spring annotation classes; the runner annotation depends on the test framework instead. */
public final class KnownAnnotations {
  /**
   * RUN_WITH_SPRINGRUNNER is the only one of the seven kinds that gets no entry.
   */
  private static final Map<AnnotationKind, ClassReference> CLASSES = new EnumMap<>(AnnotationKind.class);

  static {
    CLASSES.put(AnnotationKind.AUTOWIRED,
        new ClassReference("org.springframework.beans.factory.annotation", "Autowired"));
    CLASSES.put(AnnotationKind.MOCK_BEAN,
        new ClassReference("org.springframework.boot.test.mock.mockito", "MockBean"));
    CLASSES.put(AnnotationKind.SPRING_BOOT_TEST,
        new ClassReference("org.springframework.boot.test.context", "SpringBootTest"));
    CLASSES.put(AnnotationKind.AUTO_CONFIGURE_MOCK_MVC,
        new ClassReference("org.springframework.boot.test.autoconfigure.web.servlet", "AutoConfigureMockMvc"));
    CLASSES.put(AnnotationKind.CONTEXT_CONFIGURATION,
        new ClassReference("org.springframework.test.context", "ContextConfiguration"));
    CLASSES.put(AnnotationKind.WEB_MVC_TEST,
        new ClassReference("org.springframework.boot.test.autoconfigure.web.servlet", "WebMvcTest"));
  }

  private KnownAnnotations() {}

  /**
   * Returns an empty Optional for RUN_WITH_SPRINGRUNNER, the one kind with no entry.
   */
  public static Optional<ClassReference> find(final AnnotationKind kind) {
    return Optional.ofNullable(CLASSES.get(kind));
  }
}
