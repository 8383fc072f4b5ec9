/*
 * Turns a user-supplied framework string into one of three JUnit targets using a case-insensitive
 * regex that must match the whole string. Null or empty input gives the default. A major version
 * of 4 selects JUnit4point13 for minor 13, and JUnit4point7to12 for minor 7–12 or no minor. A
 * major of 5 or "jupiter-api-5" with minor 0–6 or no minor selects JUnit5. Anything else yields an
 * empty Optional, and getErrorMessage formats the text for such rejected input.
 */
package com.zalviren.tir2jdt.testframeworks;

import java.text.MessageFormat;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Represents the versions of JUnit the user can target with their generated tests. */
public enum JUnitVersion {

  JUnit4point7to12,
  JUnit4point13,
  JUnit5;

  /**
   * "junit-4.8.2" parses as major 4, minor 8, so it lands on the same constant as
   * DEFAULT_TEST_FRAMEWORK_SETTING.
   */
  public static final String DEFAULT_TEST_FRAMEWORK_ARGUMENT = "junit-4.8.2";

  public static final JUnitVersion DEFAULT_TEST_FRAMEWORK_SETTING = JUnit4point7to12;

  /**
   * After "junit" and an optional hyphen, the major group is 4, 5 or "jupiter-api-5". An optional
   * minor follows, with an optional separator and digits, then an optional suffix. For example,
   * "junit-5.6.0" gives major "5", minor "6" and suffix ".0".
   */
  private static final String JUNIT_VERSION_RE =
      "^junit-?(?<MajorVersion>4|(jupiter-api-)?5)"
          + "(?:[\\-.]?(?<MinorVersion>\\d+)(?:[\\-.]?\\w+)?)?";

  private static final String MAJOR_GROUP_NAME = "MajorVersion";

  private static final String MINOR_GROUP_NAME = "MinorVersion";

  private static final java.util.regex.Pattern JUNIT_VERSION_PATTERN =
      java.util.regex.Pattern.compile(JUNIT_VERSION_RE, Pattern.CASE_INSENSITIVE);

  private static final String JUNIT_4_MAJOR_VERSION = "4";

  private static final String JUNIT_5_MAJOR_VERSION = "5";

  private static final String JUNIT_5_JUPITER_MAJOR_VERSION = "jupiter-api-5";

  public static String getErrorMessage(String junitVersion) {
    return MessageFormat.format(
        "\"{0}\" is not a supported test framework. Supported test frameworks include \"junit-4.7\" to \"junit-5.6\".",
        junitVersion);
  }

  public static Optional<JUnitVersion> parse(String junitVersion) {
    // Null or empty input selects the default rather than being rejected.
    if (junitVersion == null || junitVersion.isEmpty()) {
      return Optional.of(DEFAULT_TEST_FRAMEWORK_SETTING);
    }

    Matcher junitVersionMatcher = JUNIT_VERSION_PATTERN.matcher(junitVersion);
    // matches() requires the whole string to fit, so trailing text such as a space is rejected.
    if (!junitVersionMatcher.matches()) {
      return Optional.empty();
    }
    String majorVersion = junitVersionMatcher.group(MAJOR_GROUP_NAME);
    String minorVersion = junitVersionMatcher.group(MINOR_GROUP_NAME);
    // With no minor version, "junit4" gives JUnit4point7to12 and "junit5" gives JUnit5.
    if (minorVersion == null) {
      if (majorVersion.equals(JUNIT_4_MAJOR_VERSION)) {
        return Optional.of(JUnit4point7to12);
      } else if (majorVersion.equals(JUNIT_5_MAJOR_VERSION)
          || majorVersion.equals(JUNIT_5_JUPITER_MAJOR_VERSION)) {
        return Optional.of(JUnit5);
      }
      return Optional.empty();
    }
    // The group holds only digits, so parseInt succeeds unless the value exceeds int range, in
    // which case it throws NumberFormatException.
    int minorVersionNumber = Integer.parseInt(minorVersion);
    if (majorVersion.equals(JUNIT_4_MAJOR_VERSION)) {
      // For example, "junit-4.13" gives JUnit4point13, "junit-4.10" gives JUnit4point7to12, and
      // "junit-4.6" gives empty.
      if (minorVersionNumber < 7 || minorVersionNumber > 13) {
        return Optional.empty();
      } else if (minorVersionNumber == 13) {
        return Optional.of(JUnit4point13);
      } else {
        return Optional.of(JUnit4point7to12);
      }
    } else if (majorVersion.equals(JUNIT_5_MAJOR_VERSION)
        || majorVersion.equals(JUNIT_5_JUPITER_MAJOR_VERSION)) {
      // For example, "junit-5.6" gives JUnit5 and "junit-5.7" gives empty.
      if (minorVersionNumber < 0 || minorVersionNumber > 6) {
        return Optional.empty();
      } else {
        return Optional.of(JUnit5);
      }
    }
    return Optional.empty();
  }
}
