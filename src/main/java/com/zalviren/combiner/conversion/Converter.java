package com.zalviren.combiner.conversion;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;

import java.util.List;
import java.util.function.BiConsumer;

/** A conversion of one test case into a test class whose test method can be merged elsewhere. */
public interface Converter {
  Converter convert(CompilationUnit compilationUnit, ASTRewrite rewrite);

  Converter convertEmpty();

  List<ImportDeclaration> getImports();

  void applyToTestMethod(BiConsumer<MethodDeclaration, ASTRewrite> operation);
}
