/*
 * Command-line entry point that turns one or more JSON test-case files into Java test source.
 * parseArguments consumes leading flags into a CliOptions and treats every remaining argument as
 * an input file. main then reads each file with TestCaseReader through a ClassResolver and
 * converts it with JavaConverter. The result goes one of three ways: printed to standard output,
 * written next to the input file (-i), or merged into a TestClassCombiner kept per output path and
 * written once every input has been processed. A failure on one input is reported and the loop
 * moves on to the next file.
 */
package com.zalviren.tir2jdt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import com.zalviren.combiner.config.CombinerConfig;
import com.zalviren.combiner.merge.CombinedTestClass;
import com.zalviren.combiner.merge.TestClassCombiner;
import com.zalviren.util.ClassNames;
import com.zalviren.intellij.plugin.ui.GenerationSettings;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseReader;
import com.zalviren.tir.reflection.loader.ClassResolver;

import org.apache.commons.io.FileUtils;

public class Main {
  /**
   * Holds the parsed flags. The settings field stays null until a flag needs a specific settings
   * subclass, and whichever getter runs first decides which subclass is created.
   */
  static final class CliOptions {
    public String[] inputFiles;
    public URL[] classpathUrls;
    public boolean inPlace;
    public GenerationSettings settings;
    public String classNameScheme = null;
    public String methodNameScheme = null;
    public boolean combineWithTrivialClass = false;
    public boolean disableSectionComments = false;
    public String combinePerClassUnderTest = null;
    public boolean importsEnabled = true;
    /** The options every settings class has, copied into settings once the class is chosen. */
    private final GenerationSettings general = new GenerationSettings();

    /**
     * Private, so parseArguments is the only place an instance is built.
     */
    private CliOptions() {}

    /**
     * Wraps the ClassCastException raised when flags of both settings families are mixed. It is
     * unchecked and is thrown outside main's per-file try block, so it ends the program with a
     * stack trace instead of printing the usage text.
     */
    public static final class CastFailure extends InvalidParameterException {
      CastFailure(Throwable f) {
        initCause(f);
      }
    }

    /**
     * Creates a ToggleOptions on first use and casts on later calls. If a layout flag came earlier
     * and the existing object is not a ToggleOptions, the cast fails and CastFailure is thrown.
     */
    public final ToggleOptions getInlineOptions() {
      if (settings == null) {
        settings = new ToggleOptions();
      }
      try {
        return (ToggleOptions) settings;
      } catch (ClassCastException f1) {
        throw new CastFailure(f1);
      }
    }

    /**
     * Mirror of getInlineOptions for DefaultToggleOptions. Whichever of the two getters runs first
     * fixes the settings class for the rest of parsing.
     */
    public final DefaultToggleOptions getLayoutOptions() {
      if (settings == null) {
        settings = new DefaultToggleOptions();
      }
      try {
        return (DefaultToggleOptions) settings;
      } catch (ClassCastException f1) {
        throw new CastFailure(f1);
      }
    }
  }

  /**
   * Returns null on any usage error: no arguments, a flag missing its value, a non-numeric count,
   * a missing classpath entry, no input files, or several inputs in stdout mode. Incompatible flag
   * pairs throw instead. For example, "-i a.json b.json" gives inPlace=true and inputFiles
   * {a.json, b.json}.
   */
  private static CliOptions parseArguments(final String[] args) {
    if (args.length == 0) return null;

    CliOptions settings = new CliOptions();

    int idx;
    // Each branch advances idx past the flag and its value, if any. The first unrecognised token
    // ends flag parsing, so a flag written after an input file is taken as a file name.
    for (idx = 0; idx < args.length; ) {
      if (args[idx].equals("-i")) {
        settings.inPlace = true;
        ++idx;
        continue;
      }

      if (args[idx].equals("-usercp")) {
        // A value-taking flag given as the last argument has nothing to read, so parsing reports a
        // usage error.
        if (idx + 1 == args.length) return null;

        // Entries are split on ':' and each must exist on disk, so "lib.jar:classes/" yields two
        // URLs. A second -usercp replaces the first array rather than adding to it.
        final String[] files = args[idx + 1].split(":");
        settings.classpathUrls = new URL[files.length];
        for (int fileIdx = 0; fileIdx < files.length; ++fileIdx) {
          final File file = new File(files[fileIdx]);
          if (!file.exists()) {
            System.err.println("Classpath component " + files[fileIdx] + " not found");
            return null;
          }

          try {
            settings.classpathUrls[fileIdx] = file.toURI().toURL();
          } catch (MalformedURLException f) {
            System.err.println(
                "Classpath component " + files[fileIdx] + " cannot be represented as a URL"
                    + " (malformed?)");
            return null;
          }
        }

        idx += 2;
        continue;
      }

      if (args[idx].equals("-max-inline-expression-chars")) {
        if (idx + 1 == args.length) return null;

        try {
          // Stored in general because the settings subclass may not be chosen yet; the value is
          // copied into it after the loop.
          settings.general.maxInlineExpressionChars = Integer.parseInt(args[idx + 1]);
          idx += 2;
          continue;
        } catch (NumberFormatException f) {
          return null;
        }
      }

      if (args[idx].equals("-max-inline-expression-depth")) {
        if (idx + 1 == args.length) return null;

        try {
          settings.general.maxInlineExpressionDepth = Integer.parseInt(args[idx + 1]);
          idx += 2;
          continue;
        } catch (NumberFormatException f) {
          return null;
        }
      }

      if (args[idx].equals("-never-inline-immediate-values")) {
        // These three inline flags commit the settings to ToggleOptions.
        settings.getInlineOptions().neverInlineImmediateValues = true;
        ++idx;
        continue;
      }

      if (args[idx].equals("-always-inline-chained-calls-and-fields")) {
        settings.getInlineOptions().alwaysInlineChainedCallsAndFields = true;
        ++idx;
        continue;
      }

      if (args[idx].equals("-inline-across-arrange-act-boundary")) {
        // The boundary and v2 flags commit the settings to DefaultToggleOptions; mixing them with
        // the inline flags ends in CastFailure.
        settings.getLayoutOptions().stopAtArrangeActBoundary = false;
        ++idx;
        continue;
      }

      if (args[idx].equals("-inline-across-act-assert-boundary")) {
        settings.getLayoutOptions().stopAtActAssertBoundary = false;
        ++idx;
        continue;
      }

      if (args[idx].equals("-never-chain-method-from-constructor")) {
        settings.getInlineOptions().neverChainMethodFromConstructor = true;
        ++idx;
        continue;
      }

      if (args[idx].equals("-inline-immediate-values-with-multiple-uses")) {
        settings.general.inlineImmediateValuesWithMultipleUses = true;
        ++idx;
        continue;
      }

      if (args[idx].equals("-class-name-scheme")) {
        if (idx + 1 == args.length) {
          return null;
        }

        settings.classNameScheme = args[idx + 1];
        idx += 2;
        continue;
      }

      if (args[idx].equals("-method-name-scheme")) {
        if (idx + 1 == args.length) {
          return null;
        }

        settings.methodNameScheme = args[idx + 1];
        idx += 2;
        continue;
      }

      if (args[idx].equals("-combine-with-trivial-class")) {
        settings.combineWithTrivialClass = true;
        idx += 1;
        continue;
      }

      if (args[idx].equals("-disable-section-comments")) {
        settings.disableSectionComments = true;
        idx += 1;
        continue;
      }

      if (args[idx].equals("-combine-per-class-under-test")) {
        if (idx + 1 == args.length) {
          return null;
        }

        settings.combinePerClassUnderTest = args[idx + 1];
        idx += 2;
        continue;
      }

      if (args[idx].equals("-v2-no-inline-immediates")) {
        settings.getLayoutOptions().inlineImmediates = false;
        idx += 1;
        continue;
      }

      if (args[idx].equals("-v2-no-inline-methods")) {
        settings.getLayoutOptions().inlineMethods = false;
        idx += 1;
        continue;
      }

      if (args[idx].equals("-v2-no-inline-constructors")) {
        settings.getLayoutOptions().inlineConstructors = false;
        idx += 1;
        continue;
      }

      if (args[idx].equals("-no-imports")) {
        settings.importsEnabled = false;
        idx += 1;
        continue;
      }

      break;
    }

    // When no family-specific flag was given, DefaultToggleOptions becomes the default, so
    // settings.settings is non-null for the copies below.
    if (settings.settings == null) {
      settings.getLayoutOptions();
    }
    // The general values overwrite whatever defaults the chosen subclass set, whether or not the
    // user passed the matching flags.
    settings.settings.maxInlineExpressionChars = settings.general.maxInlineExpressionChars;
    settings.settings.maxInlineExpressionDepth = settings.general.maxInlineExpressionDepth;
    settings.settings.inlineImmediateValuesWithMultipleUses = settings.general.inlineImmediateValuesWithMultipleUses;

    // In-place output writes one file per input, while combining merges into files under a source
    // root. The two output modes cannot both apply.
    if (settings.inPlace && settings.combinePerClassUnderTest != null) {
      throw new RuntimeException(
          "Work-in-place (-i) and -combine-per-class-under-test are incompatible");
    }
    if ((settings.combinePerClassUnderTest != null)
        && settings.combineWithTrivialClass) {
      throw new RuntimeException("-combine-with-trivial-class and"
          + " -combine-per-class-under-test are incompatible");
    }

    // Everything from the first unrecognised token onward is treated as an input path.
    settings.inputFiles = Arrays.copyOfRange(args, idx, args.length);
    if (settings.inputFiles.length <= 0) {
      return null;
    }

    // Standard-output mode prints only one converted file per run, so it accepts exactly one
    // input.
    if (!settings.inPlace && (settings.combinePerClassUnderTest == null)
        && (settings.inputFiles.length > 1)) {
      return null;
    }

    return settings;
  }

  /**
   * Binary name of the class that declares the method under test. The combiner receives it along
   * with each batch of test methods.
   */
  private static String getClassName(final TestCase testCase) {
    return testCase.getMethodUnderTest().getDeclaringType().toClass().getName();
  }

  public static void main(final String[] args) {
    CliOptions settings;
    // A null result means a usage error: the help text is printed and the process exits with
    // status 1.
    if ((settings = parseArguments(args)) == null) {
      System.err.println("Usage: com.zalviren.tir2jdt.Main");
      System.err.println("  [-usercp file1.jar:/some/directory/:file2.jar ...]");
      System.err.println("  [-i]");
      System.err.println("  [-max-inline-expression-chars N]");
      System.err.println("  [-max-inline-expression-depth N]");
      System.err.println("  [-never-inline-immediate-values]");
      System.err.println("  [-always-inline-chained-calls-and-fields]");
      System.err.println("  [-inline-across-arrange-act-boundary]");
      System.err.println("  [-inline-across-act-assert-boundary]");
      System.err.println("  [-never-chain-method-from-constructor]");
      System.err.println("  [-inline-immediate-values-with-multiple-uses]");
      System.err.println("  [-class-name-scheme xyz]");
      System.err.println("  [-method-name-scheme xyz]");
      System.err.println("  [-combine-with-trivial-class]");
      System.err.println("  [-combine-per-class-under-test /source/path]");
      System.err.println("  [-disable-section-comments]");
      System.err.println("  [-v2-no-inline-immediates]");
      System.err.println("  [-v2-no-inline-methods]");
      System.err.println("  [-v2-no-inline-constructors]");
      System.err.println("  [-no-imports]");
      System.err.println("  in.json [in2.json [in3.json ...]]");
      System.err.println("Multiple files may be used only when the -i flag is given");
      System.exit(1);
    }

    // Only -i without a scheme leaves the class template null; each input then derives its class
    // name from its own file name further down.
    if ((settings.classNameScheme == null) && !settings.inPlace) {
      settings.classNameScheme = "${CLASS_NAME}Tests";
    }
    if (settings.methodNameScheme == null) {
      settings.methodNameScheme = "test${INNER_CLASS_NAME}${METHOD_NAME}";
    }

    // Output paths already written in this run; a repeat is rejected so that two inputs cannot
    // overwrite each other.
    final HashSet<String> outputFilenames = new HashSet<>();
    // A URLClassLoader over the -usercp entries is used only when that flag was given.
    final ClassResolver classpathResolver =
        (settings.classpathUrls == null)
            ? new ClassResolver()
            : new ClassResolver(new URLClassLoader(settings.classpathUrls));
    final NameTemplate classNameTemplate =
        settings.classNameScheme == null
            ? null
            : NameTemplate.parse(settings.classNameScheme, NameTemplate.TemplateTarget.ClassName);
    final NameTemplate methodNameTemplate =
        NameTemplate.parse(settings.methodNameScheme, NameTemplate.TemplateTarget.MethodName);

    // One combiner per target file path. Inputs that map to the same test class accumulate in it,
    // and it is written only after the loop.
    HashMap<String, CombinedTestClass> perClassMethodInjectors = new HashMap<>();

    for (final String filename : settings.inputFiles) {
      try {
        final TestCase testCase =
            TestCaseReader.read(filename, classpathResolver);

        NameTemplate thisClassNameTemplate = classNameTemplate;
        // For example, an input named FooTest.json gets the class template "FooTest". Note that
        // replace removes every ".json" in the name, not just a trailing one.
        if ((classNameTemplate == null) && (settings.combinePerClassUnderTest == null)) {
          final String name = new File(filename).getName();
          thisClassNameTemplate =
              NameTemplate.parse(name.replace(".json", ""), NameTemplate.TemplateTarget.ClassName);
        }
        final JavaConverter result =
            new JavaConverter(
                thisClassNameTemplate,
                methodNameTemplate,
                testCase,
                settings.settings,
                !settings.disableSectionComments,
                false,
                false,
                settings.importsEnabled);

        final String testText;
        // A small synthetic class source is parsed by a fresh combiner, and the converted methods
        // and imports are added to it. Its rendered source becomes the output text.
        if (settings.combineWithTrivialClass) {
          final String trivialClassSrc =
              "package " + result.getTestClassFullName() + ";\n\n"
              + "// The following is a synthetic class to test the combiner\n"
              + "public class " + result.getTestClassName() + " {\n\n"
              + "  // Field carried over from the synthetic test class:\n"
              + "  public int existingField = 1;\n\n"
              + "  // Method carried over from the synthetic test class:\n"
              + "  public int getter() { return existingField; }\n\n"
              + "}\n";

          final TestClassCombiner combiner =
              new TestClassCombiner(new CombinerConfig());
          final CombinedTestClass combinerResult =
              combiner.parse(trivialClassSrc);

          result.convertEmpty();
          combinerResult.addTestMethods(result::applyToTestMethod, getClassName(testCase));
          combinerResult.addImports(result.getImports());

          testText = combinerResult.toSource();
        } else if (settings.combinePerClassUnderTest != null) {
          // The qualified class name has its dots turned into slashes under the given root, so
          // com.acme.FooTests maps to com/acme/FooTests.java there.
          final String basename =
              ClassNames.qualify(
                  result.getTestClassFullName(),
                  result.getTestClassName());
          final String fileSubPath = basename.replaceAll("\\.", "/") + ".java";
          final File inFile = new File(new File(settings.combinePerClassUnderTest), fileSubPath);
          final String thisOutPath = inFile.getPath();

          // The first input for a path parses the existing file there, or an empty string if there
          // is none. Later inputs reuse that same combiner.
          if (!perClassMethodInjectors.containsKey(thisOutPath)) {
            final String baseTestText = inFile.exists() ? FileUtils.readFileToString(inFile, StandardCharsets.UTF_8) : "";
            final TestClassCombiner combiner =
                new TestClassCombiner(new CombinerConfig());
            perClassMethodInjectors.put(thisOutPath, combiner.parse(baseTestText));
          }

          result.convertEmpty();
          perClassMethodInjectors.get(thisOutPath).addTestMethods(result::applyToTestMethod, getClassName(testCase));
          perClassMethodInjectors.get(thisOutPath).addImports(result.getImports());

          // Nothing is written here: -i is excluded in this mode and the stdout branch checks for
          // this mode, so the null text is never used.
          testText = null;
        } else {
          result.convertEmpty();
          // The output text is whatever getFileName returns, followed by a newline.
          testText = result.getFileName() + "\n";
        }

        if (settings.inPlace) {
          final String outPath =
              new File(new File(filename).getParent(), result.getTestClassName() + ".java").getPath();
          // A duplicate throws, and the catch below reports that input as failed; the file already
          // written keeps its content.
          if (outputFilenames.contains(outPath)) {
            throw new RuntimeException("Output file name " + outPath + " already used");
          }
          outputFilenames.add(outPath);

          // Try-with-resources closes the writer even when write throws. FileWriter uses the
          // platform default charset.
          try (final BufferedWriter fwriter = new BufferedWriter(new FileWriter(outPath))) {
            fwriter.write(testText);
          }
        } else if (settings.combinePerClassUnderTest == null) {
          System.out.println(testText);
        }
      } catch (Exception e) {
        System.err.println("Failed to convert " + filename + ":");
        e.printStackTrace(System.err);
        System.err.println("---");
      }
    }

    // If we use -combine-per-class-under-test, now it's time to write results from our
    // combiners:
    for (final Map.Entry<String, CombinedTestClass> output : perClassMethodInjectors.entrySet()) {
      // A write error is reported for that path only, without a stack trace, and the remaining
      // combined files are still written. HashMap iteration order is unspecified.
      try {
        FileUtils.writeStringToFile(
            new File(output.getKey()), output.getValue().toSource(), StandardCharsets.UTF_8);
      } catch (IOException e) {
        System.err.println("Failed to write results to " + output.getKey());
      }
    }
  }
}
