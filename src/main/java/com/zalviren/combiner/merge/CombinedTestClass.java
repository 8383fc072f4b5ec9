package com.zalviren.combiner.merge;

import com.zalviren.shaded.org.eclipse.jdt.core.JavaCore;
import com.zalviren.shaded.org.eclipse.jdt.core.ToolFactory;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Modifier;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PackageDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import com.zalviren.shaded.org.eclipse.jdt.core.formatter.CodeFormatter;
import com.zalviren.shaded.org.eclipse.jdt.core.formatter.DefaultCodeFormatterConstants;
import com.zalviren.shaded.org.eclipse.jface.text.BadLocationException;
import com.zalviren.shaded.org.eclipse.jface.text.Document;
import com.zalviren.shaded.org.eclipse.jface.text.IRegion;
import com.zalviren.shaded.org.eclipse.text.edits.InsertEdit;
import com.zalviren.shaded.org.eclipse.text.edits.ReplaceEdit;
import com.zalviren.shaded.org.eclipse.text.edits.TextEdit;
import com.zalviren.shaded.org.eclipse.text.edits.TextEditVisitor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * A parsed test class that gains test methods, the fields they use, and imports. All changes go
 * through one rewrite of the original text, so the members and comments already there are kept as
 * they were.
 */
public class CombinedTestClass {
  private final String source;
  private final CompilationUnit unit;
  private final ASTRewrite rewrite;
  /** Names of the methods in the target class, including the added ones. */
  private final Set<String> methodNames = new HashSet<>();
  /** Names of the fields in the target class, including the added ones. */
  private final Set<String> fieldNames = new HashSet<>();
  /** The field after which the next added field goes; null puts it first in the class. */
  private ASTNode lastField;
  /** Body of the class that receives the methods, known once the first method is added. */
  private ListRewrite members;

  CombinedTestClass(final String source, final CompilationUnit unit) {
    this.source = source;
    this.unit = unit;
    this.rewrite = ASTRewrite.create(unit.getAST());
  }

  /**
   * Adds the test method that the applier hands over, for example {@code
   * converter::applyToTestMethod}. A method whose name is taken gets 2, 3, ... appended. The fields
   * of the generated class come along, after the target's fields, unless a field of that name is
   * there already. Without a class in the parsed text, a public class named like the converter's
   * one is created, in the package of {@code classUnderTest} (a binary name such as {@code
   * com.example.Outer$Inner}).
   */
  public void addTestMethods(
      final Consumer<BiConsumer<MethodDeclaration, ASTRewrite>> applier,
      final String classUnderTest) {
    applier.accept(
        (method, methodRewrite) -> {
          final TypeDeclaration generatedType = (TypeDeclaration) method.getParent();
          final ListRewrite body =
              targetBody(generatedType.getName().getIdentifier(), classUnderTest);
          final String printed =
              format(
                  CodeFormatter.K_COMPILATION_UNIT, printType(generatedType, methodRewrite), "\n");
          final CompilationUnit printedUnit = TestClassCombiner.parseUnit(printed);
          if (printedUnit.types().isEmpty()) {
            throw new IllegalStateException("The generated test class could not be printed");
          }
          final List<?> printedMembers =
              ((TypeDeclaration) printedUnit.types().get(0)).bodyDeclarations();
          for (final FieldDeclaration field : generatedType.getFields()) {
            final FieldDeclaration printedField =
                (FieldDeclaration)
                    printedMembers.get(generatedType.bodyDeclarations().indexOf(field));
            final SimpleName name =
                ((VariableDeclarationFragment) printedField.fragments().get(0)).getName();
            if (fieldNames.add(name.getIdentifier())) {
              final String text =
                  memberText(printed, printedUnit, printedField, name, name.getIdentifier());
              final ASTNode placeholder =
                  rewrite.createStringPlaceholder(text, ASTNode.FIELD_DECLARATION);
              if (lastField == null) {
                body.insertFirst(placeholder, null);
              } else {
                body.insertAfter(placeholder, lastField, null);
              }
              lastField = placeholder;
            }
          }
          final MethodDeclaration printedMethod =
              (MethodDeclaration)
                  printedMembers.get(generatedType.bodyDeclarations().indexOf(method));
          final String text = methodText(printed, printedUnit, printedMethod);
          body.insertLast(rewrite.createStringPlaceholder(text, ASTNode.METHOD_DECLARATION), null);
        });
  }

  /** Adds the imports that the unit does not have yet, after the existing ones. */
  public void addImports(final List<ImportDeclaration> imports) {
    final ListRewrite importList = rewrite.getListRewrite(unit, CompilationUnit.IMPORTS_PROPERTY);
    for (final ImportDeclaration added : imports) {
      boolean present = false;
      for (final Object existing : importList.getRewrittenList()) {
        present |= sameImport((ImportDeclaration) existing, added);
      }
      if (!present) {
        importList.insertLast(ASTNode.copySubtree(unit.getAST(), added), null);
      }
    }
  }

  /**
   * Returns the original text with the added methods and imports. When the original text was
   * blank, the whole result is new and gets formatted.
   */
  public String toSource() {
    final Document document = new Document(source);
    final List<IRegion> inserted = new ArrayList<>();
    try {
      final TextEdit edit = rewrite.rewriteAST(document, formatterOptions());
      edit.apply(document);
      // Applied edits cover the text they inserted.
      edit.accept(
          new TextEditVisitor() {
            @Override
            public boolean visit(final InsertEdit insert) {
              inserted.add(insert.getRegion());
              return true;
            }

            @Override
            public boolean visit(final ReplaceEdit replace) {
              inserted.add(replace.getRegion());
              return true;
            }
          });
    } catch (BadLocationException e) {
      throw new IllegalStateException(e);
    }
    if (source.isBlank()) {
      return format(
          CodeFormatter.K_COMPILATION_UNIT, document.get(), document.getDefaultLineDelimiter());
    }
    // The rewrite indents the blank lines of an inserted method too; that is undone in the
    // inserted text only, from the end so the earlier offsets stay valid.
    inserted.sort(Comparator.comparingInt(IRegion::getOffset).reversed());
    final StringBuilder result = new StringBuilder(document.get());
    for (final IRegion region : inserted) {
      final int end = region.getOffset() + region.getLength();
      final String text = result.substring(region.getOffset(), end);
      result.replace(region.getOffset(), end, text.replaceAll("(?m)^[ \\t]+(?=\\r?\\n)", ""));
    }
    return result.toString();
  }

  /**
   * Returns the body of the class that receives the methods: the one named like the generated
   * class, else the first class of the unit, else a new one.
   */
  @SuppressWarnings("unchecked")
  private ListRewrite targetBody(final String typeName, final String classUnderTest) {
    if (members != null) {
      return members;
    }
    final List<TypeDeclaration> classes =
        ((List<ASTNode>) unit.types()).stream()
            .filter(TypeDeclaration.class::isInstance)
            .map(TypeDeclaration.class::cast)
            .filter(type -> !type.isInterface())
            .collect(Collectors.toList());
    TypeDeclaration target =
        classes.stream()
            .filter(type -> type.getName().getIdentifier().equals(typeName))
            .findFirst()
            .orElse(classes.isEmpty() ? null : classes.get(0));
    if (target == null) {
      final AST ast = unit.getAST();
      target = ast.newTypeDeclaration();
      target.setName(ast.newSimpleName(typeName));
      target.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
      rewrite.getListRewrite(unit, CompilationUnit.TYPES_PROPERTY).insertLast(target, null);
      final int lastDot = classUnderTest.lastIndexOf('.');
      if ((unit.getPackage() == null) && (lastDot > 0)) {
        final PackageDeclaration packageDecl = ast.newPackageDeclaration();
        packageDecl.setName(ast.newName(classUnderTest.substring(0, lastDot)));
        rewrite.set(unit, CompilationUnit.PACKAGE_PROPERTY, packageDecl, null);
      }
    }
    for (final MethodDeclaration method : target.getMethods()) {
      methodNames.add(method.getName().getIdentifier());
    }
    for (final FieldDeclaration field : target.getFields()) {
      for (final Object fragment : field.fragments()) {
        fieldNames.add(((VariableDeclarationFragment) fragment).getName().getIdentifier());
      }
      lastField = field;
    }
    members = rewrite.getListRewrite(target, TypeDeclaration.BODY_DECLARATIONS_PROPERTY);
    return members;
  }

  /** Returns the text of the printed method, renamed if its name is taken. */
  private String methodText(
      final String printed,
      final CompilationUnit printedUnit,
      final MethodDeclaration printedMethod) {
    final SimpleName name = printedMethod.getName();
    String newName = name.getIdentifier();
    for (int suffix = 2; methodNames.contains(newName); suffix++) {
      newName = name.getIdentifier() + suffix;
    }
    methodNames.add(newName);
    return memberText(printed, printedUnit, printedMethod, name, newName);
  }

  /**
   * Returns the formatted source of a member of the printed class with its leading comments, its
   * name replaced by newName, and with the indentation of its first line removed from every line.
   */
  private static String memberText(
      final String printed,
      final CompilationUnit printedUnit,
      final ASTNode member,
      final SimpleName name,
      final String newName) {
    final int start = printedUnit.getExtendedStartPosition(member);
    final int end = start + printedUnit.getExtendedLength(member);
    final int nameEnd = name.getStartPosition() + name.getLength();
    final String text =
        printed.substring(start, name.getStartPosition())
            + newName
            + printed.substring(nameEnd, end);
    final String indent = printed.substring(printed.lastIndexOf('\n', start - 1) + 1, start);
    return indent.isBlank() ? text.replace("\n" + indent, "\n") : text;
  }

  /**
   * Prints the generated class through the converter's rewrite, which alone can print the
   * converter's string placeholders. The class is inserted into a throwaway unit; the rewrite only
   * considers units marked as parsed, so the unit carries the ORIGINAL flag while printing. The
   * insertion and the flag are undone afterwards so the converter's rewrite is left as it was.
   */
  private static String printType(final TypeDeclaration type, final ASTRewrite methodRewrite) {
    final CompilationUnit scratch = methodRewrite.getAST().newCompilationUnit();
    scratch.setSourceRange(0, 0);
    scratch.setFlags(scratch.getFlags() | ASTNode.ORIGINAL);
    final ListRewrite types = methodRewrite.getListRewrite(scratch, CompilationUnit.TYPES_PROPERTY);
    types.insertLast(type, null);
    final Document document = new Document("");
    try {
      methodRewrite.rewriteAST(document, formatterOptions()).apply(document);
    } catch (BadLocationException e) {
      throw new IllegalStateException(e);
    } finally {
      types.remove(type, null);
      scratch.setFlags(scratch.getFlags() & ~ASTNode.ORIGINAL);
    }
    return document.get();
  }

  /** Tells whether two imports have the same name, static flag and on-demand flag. */
  private static boolean sameImport(final ImportDeclaration one, final ImportDeclaration other) {
    return one.isStatic() == other.isStatic()
        && one.isOnDemand() == other.isOnDemand()
        && one.getName().getFullyQualifiedName().equals(other.getName().getFullyQualifiedName());
  }

  /** Formats the text with two-space indentation, or returns it unchanged if it cannot be. */
  private static String format(final int kind, final String text, final String lineDelimiter) {
    final TextEdit edit =
        ToolFactory.createCodeFormatter(formatterOptions(), ToolFactory.M_FORMAT_EXISTING)
            .format(kind, text, 0, text.length(), 0, lineDelimiter);
    if (edit == null) {
      return text;
    }
    final Document document = new Document(text);
    try {
      edit.apply(document);
    } catch (BadLocationException e) {
      throw new IllegalStateException(e);
    }
    return document.get();
  }

  /** Options that indent new code with two spaces. */
  private static Map<String, String> formatterOptions() {
    final Map<String, String> options = JavaCore.getDefaultOptions();
    options.put(DefaultCodeFormatterConstants.FORMATTER_TAB_CHAR, JavaCore.SPACE);
    options.put(DefaultCodeFormatterConstants.FORMATTER_TAB_SIZE, "2");
    options.put(DefaultCodeFormatterConstants.FORMATTER_BLANK_LINES_BEFORE_METHOD, "1");
    return options;
  }
}
