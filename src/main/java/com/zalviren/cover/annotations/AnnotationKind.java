package com.zalviren.cover.annotations;

/** The annotations a test class or test field may carry. */
public enum AnnotationKind {
  AUTOWIRED,
  MOCK_BEAN,
  SPRING_BOOT_TEST,
  AUTO_CONFIGURE_MOCK_MVC,
  RUN_WITH_SPRINGRUNNER,
  CONTEXT_CONFIGURATION,
  WEB_MVC_TEST
}
