package com.zalviren.combiner.merge;

import com.zalviren.combiner.config.CombinerConfig;
import com.zalviren.shaded.org.eclipse.jdt.core.JavaCore;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;

import java.util.Map;

/** Parses existing test classes so that converted test methods can be merged into them. */
public class TestClassCombiner {
  private final CombinerConfig config;

  /** Creates a combiner with the given settings. */
  public TestClassCombiner(final CombinerConfig config) {
    this.config = config;
  }

  /**
   * Parses the text of a whole compilation unit. The text may be empty, in which case the class is
   * created when the first methods are added.
   */
  public CombinedTestClass parse(final String source) {
    return new CombinedTestClass(source, parseUnit(source));
  }

  /** Parses a compilation unit as Java 12, since the parser's default level is far older. */
  @SuppressWarnings("deprecation")
  static CompilationUnit parseUnit(final String source) {
    final ASTParser parser = ASTParser.newParser(AST.JLS12);
    parser.setKind(ASTParser.K_COMPILATION_UNIT);
    final Map<String, String> options = JavaCore.getOptions();
    JavaCore.setComplianceOptions(JavaCore.VERSION_12, options);
    parser.setCompilerOptions(options);
    parser.setSource(source.toCharArray());
    return (CompilationUnit) parser.createAST(null);
  }
}
