/*
 * Parses a name template into literal and `${TAG}` segments, checking the template against the
 * tags its target allows, and later renders a name by joining those segments with supplied tag
 * values. parse walks the template left to right, splitting it at each `${...}` and checking each
 * piece. It rejects literal text that holds non-identifier characters or opens with a digit,
 * unclosed or unknown tags, and class-name templates whose literal text is empty or at least 128
 * characters long. instantiate requires a value for every allowed tag, then renders the segments
 * in order, giving each one the text built so far.
 */
package com.zalviren.tir2jdt;

import com.zalviren.combiner.util.StringCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.stream.Stream;

/** Name template for generated class and method names. */
public final class NameTemplate {
  /** Exception thrown when creating a NameTemplate instance. */
  public static final class TemplateException extends IllegalArgumentException {
    public TemplateException(String message) {
      super(message);
    }
  }

  /** Schemes available for NameTemplate parameters. */
  public enum TemplateTarget {
    ClassName("CLASS_NAME"),
    MethodName("METHOD_NAME", "INNER_CLASS_NAME");

    /**
     * Tag names a template for this target may use inside `${...}`; instantiate also insists that
     * its value map has a key for each of them.
     */
    public String[] allowedTags;

    TemplateTarget(String... allowedTags) {
      this.allowedTags = allowedTags;
    }
  }

  private NameTemplate(Segment[] segments, TemplateTarget scheme) {
    this.segments = segments;
    this.scheme = scheme;
  }

  /** Segments that could be added to a template. */
  interface Segment {
    /**
     * prefix is the text already produced by the segments before this one, which lets a segment
     * adapt its casing to what precedes it.
     */
    String render(HashMap<String, String> values, String prefix);
  }

  /** Constant segments, like 'Test' for example. */
  private static class StaticSegment implements Segment {
    private String text;

    public StaticSegment(String text) {
      this.text = text;
    }

    @Override
    public final String render(HashMap<String, String> values, String prefix) {
      return text;
    }
  }

  /** Parameterised segments, like {@code ${CLASS_NAME}}. */
  @SuppressWarnings("WeakerAccess")
  static final class VariableSegment implements Segment {
    private String tagName;

    public VariableSegment(String tag) {
      this.tagName = tag;
    }

    @Override
    public final String render(HashMap<String, String> values, String prefix) {
      // The value is capitalised only when it directly follows a letter or digit, so with
      // CLASS_NAME = "foo" the template "Test${CLASS_NAME}" renders "TestFoo", while
      // "${CLASS_NAME}Test" renders "fooTest" because the prefix is still empty.
      String value = values.get(tagName);
      if (!prefix.isEmpty()
          && Character.isLetterOrDigit(prefix.charAt(prefix.length() - 1))
          && !value.isEmpty()) {
        return StringCase.capitalize(value);
      } else {
        return value;
      }
    }
  }

  private Segment[] segments;
  private TemplateTarget scheme;

  public static NameTemplate parse(String template, TemplateTarget scheme) {
    ArrayList<Segment> segments = new ArrayList<>();
    // Index of the first character not yet consumed; each pass takes the literal text up to the
    // next `${` and then the tag that follows it.
    int start = 0;
    while (start < template.length()) {
      int dollarIndex = template.indexOf("${", start);
      String prefix;
      if (dollarIndex == -1) {
        prefix = template.substring(start);
      } else {
        prefix = template.substring(start, dollarIndex);
      }
      if (!prefix.isEmpty()) {
        if (!prefix.chars().allMatch(Character::isJavaIdentifierPart)) {
          throw new TemplateException(
              "Template for "
                  + scheme.name()
                  + " must only use valid Java identifier characters (a-z,A-Z,0-9,$,_)");
        }
        // The leading-digit check applies only to literal text at the very start of the template,
        // because text after a tag cannot begin the rendered name.
        if (start == 0 && Character.isDigit(prefix.charAt(0))) {
          throw new TemplateException(
              "Template for " + scheme.name() + " must not start with a digit");
        }
        segments.add(new StaticSegment(prefix));
      }
      if (dollarIndex == -1) {
        start = template.length();
      } else {
        // The tag name lies between `${` and the first `}` after it; for "Test${CLASS_NAME}"
        // dollarIndex is 4, rightIndex is 16 and tagName is "CLASS_NAME".
        int rightIndex = template.indexOf("}", dollarIndex);
        if (rightIndex == -1) {
          throw new TemplateException(
              "Template for "
                  + scheme.name()
                  + " contains an unterminated variable ('${' without closing '}')");
        }
        String tagName = template.substring(dollarIndex + 2, rightIndex);
        //noinspection SimplifyStreamApiCallChains
        if (!Stream.of(scheme.allowedTags).anyMatch(x -> x.equals(tagName))) {
          throw new TemplateException(
              "Template for "
                  + scheme.name()
                  + " contains unrecognised variable "
                  + template.substring(dollarIndex, rightIndex + 1));
        }
        segments.add(new VariableSegment(tagName));
        start = rightIndex + 1;
      }
    }
    if (scheme == TemplateTarget.ClassName) {
      // Sums the lengths of the literal segments only; rendering them with null arguments works
      // because a StaticSegment ignores its arguments and returns its text.
      int staticLength =
          segments.stream()
              .filter(StaticSegment.class::isInstance)
              .map(StaticSegment.class::cast)
              .mapToInt(s -> s.render(null, null).length())
              .sum();
      if (staticLength == 0) {
        throw new TemplateException(
            "The class name scheme can't be just ${CLASS_NAME}, otherwise the test class name "
                + "will clash with the original class. Try Test${CLASS_NAME} instead, for example.");
      }
      if (staticLength >= 128) {
        throw new TemplateException(
            "The class name scheme has too much static text (more than 128 characters). "
                + "This would probably lead to class file names too long to store on disk.");
      }
    }
    // An empty template produces no segments, which the length check rejects for class names but
    // which renders as an empty string for method names.
    return new NameTemplate(segments.toArray(new Segment[0]), scheme);
  }

  public final String instantiate(HashMap<String, String> values) {
    // Only the presence of keys is checked here; a value that is present but null is not caught.
    if (!values.keySet().containsAll(Arrays.asList(scheme.allowedTags))) {
      throw new RuntimeException(
          "instantiate must be passed values for all of: " + String.join(", ", scheme.allowedTags));
    }
    StringBuilder builder = new StringBuilder();
    for (Segment segment : segments) {
      // The text built so far is passed as the prefix, so capitalisation depends on the output of
      // the earlier segments, not on the raw template.
      builder.append(segment.render(values, builder.toString()));
    }
    return builder.toString();
  }
}
