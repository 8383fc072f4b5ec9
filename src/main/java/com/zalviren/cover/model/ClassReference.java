package com.zalviren.cover.model;

/** A class named by package and simple name, such as an annotation or runner class. */
public final class ClassReference {
  private final String packageName;
  private final String simpleName;

  public ClassReference(final String packageName, final String simpleName) {
    this.packageName = packageName;
    this.simpleName = simpleName;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getSimpleName() {
    return simpleName;
  }

  /** The qualified name. */
  public String type() {
    return packageName + "." + simpleName;
  }

  @Override
  public String toString() {
    return type();
  }
}
