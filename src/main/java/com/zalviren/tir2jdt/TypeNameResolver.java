package com.zalviren.tir2jdt;

import com.zalviren.cover.model.ClassReference;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.tir.types.JavaType;
import com.zalviren.util.ClassNames;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes type names: the simple name, importing it where needed, when the import collector
 * registered that simple name for that package alone; the qualified name otherwise. Without a
 * collector every name is qualified.
 */
public final class TypeNameResolver {
  private final AST ast;
  private final ImportCollector collector;
  private final String packageName;
  private final Map<String, ImportDeclaration> imports = new HashMap<>();

  public TypeNameResolver(final AST ast, final ImportCollector collector, final String packageName) {
    this.ast = ast;
    this.collector = collector;
    this.packageName = packageName;
  }

  /** Whether names may be imported; false when imports are disabled. */
  public boolean hasUsedTypeNames() {
    return collector != null;
  }

  /** The imports of the names handed out, keyed by qualified name. */
  public Map<String, ImportDeclaration> getImports() {
    return imports;
  }

  public Name qualifiedTypeName(final String typePackage, final String simpleName) {
    final ImportCollector.TypeEntry entry = collector == null ? null : collector.getType(simpleName);
    if (entry == null || entry.ambiguous || !typePackage.equals(entry.packageName)) {
      return ast.newName(ClassNames.qualify(typePackage, simpleName));
    }
    final String qualified = ClassNames.qualify(typePackage, simpleName);
    if (!typePackage.equals("java.lang") && !typePackage.equals(packageName) && !imports.containsKey(qualified)) {
      final ImportDeclaration declaration = ast.newImportDeclaration();
      declaration.setName(ast.newName(qualified));
      imports.put(qualified, declaration);
    }
    return ast.newSimpleName(simpleName);
  }

  public Name classTypeName(final ClassReference reference) {
    return qualifiedTypeName(reference.getPackageName(), reference.getSimpleName());
  }

  public Name classTypeName(final Class<?> clazz) {
    return typeNameOfVariable(JavaType.forClass(clazz));
  }

  /** The name of a class type; a nested class is named through its outermost class. */
  public Name typeNameOfVariable(final JavaType type) {
    final Class<?> clazz = type.toClass();
    if (clazz.getDeclaringClass() == null) {
      return qualifiedTypeName(ClassNames.packageName(clazz), clazz.getSimpleName());
    }
    return ast.newQualifiedName(
        typeNameOfVariable(JavaType.forClass(clazz.getDeclaringClass())), ast.newSimpleName(clazz.getSimpleName()));
  }
}
