package com.zalviren.tir.types;

import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ClassUtils;

/** A Java type: a class with its type arguments, an array, a primitive or a wildcard. */
public final class JavaType {
  /** The bound of a wildcard type argument; None for a plain type. */
  public enum BoundKind {
    None,
    UpperBound,
    LowerBound
  }

  private final Class<?> clazz;
  private final JavaType component;
  private final List<JavaType> typeArguments;
  private final BoundKind boundKind;

  private JavaType(
      final Class<?> clazz, final JavaType component, final List<JavaType> typeArguments, final BoundKind boundKind) {
    this.clazz = clazz;
    this.component = component;
    this.typeArguments = typeArguments;
    this.boundKind = boundKind;
  }

  public static JavaType forClass(final Class<?> clazz) {
    return clazz.isArray()
        ? arrayOf(forClass(clazz.getComponentType()))
        : new JavaType(clazz, null, List.of(), BoundKind.None);
  }

  public static JavaType parameterized(final Class<?> clazz, final JavaType[] typeArguments) {
    return new JavaType(clazz, null, List.of(typeArguments), BoundKind.None);
  }

  public static JavaType arrayOf(final JavaType component) {
    return new JavaType(
        java.lang.reflect.Array.newInstance(component.clazz, 0).getClass(), component, List.of(), BoundKind.None);
  }

  /** A wildcard: {@code ?} is an upper bound of Object. */
  public static JavaType wildcard(final JavaType bound, final BoundKind kind) {
    return new JavaType(bound.clazz, bound.component, bound.typeArguments, kind);
  }

  /** The erasure as a class. */
  public Class<?> toClass() {
    return clazz;
  }

  public boolean isPrimitive() {
    return clazz.isPrimitive();
  }

  public boolean isArray() {
    return component != null;
  }

  public JavaType componentType() {
    return component;
  }

  /** The innermost component of an array type. */
  public JavaType elementType() {
    return isArray() ? component.elementType() : this;
  }

  public int dimensions() {
    return isArray() ? 1 + component.dimensions() : 0;
  }

  /** A member class, written qualified by its outer type. */
  public boolean isNested() {
    return clazz.isMemberClass();
  }

  public boolean isStatic() {
    return Modifier.isStatic(clazz.getModifiers());
  }

  public JavaType outerType() {
    return forClass(clazz.getDeclaringClass());
  }

  public boolean hasTypeArguments() {
    return !typeArguments.isEmpty();
  }

  public List<JavaType> typeArguments() {
    return typeArguments;
  }

  public BoundKind boundKind() {
    return boundKind;
  }

  public boolean isVoid() {
    return clazz == void.class;
  }

  public boolean isBoolean() {
    return clazz == boolean.class;
  }

  public boolean isChar() {
    return clazz == char.class;
  }

  public boolean isByte() {
    return clazz == byte.class;
  }

  public boolean isShort() {
    return clazz == short.class;
  }

  public boolean isLong() {
    return clazz == long.class;
  }

  public boolean isFloat() {
    return clazz == float.class;
  }

  public boolean isDouble() {
    return clazz == double.class;
  }

  public boolean isBoxed() {
    return ClassUtils.isPrimitiveWrapper(clazz);
  }

  public boolean isEnum() {
    return clazz.isEnum();
  }

  public boolean isString() {
    return clazz == String.class;
  }

  /** The canonical name of the erasure, such as java.util.Map.Entry. */
  public String getQualifiedName() {
    return clazz.getCanonicalName();
  }

  public String getSimpleName() {
    return clazz.getSimpleName();
  }

  /** Whether a value of type {@code other} may be passed where this type is expected; null is any. */
  public boolean isCompatibleWith(final JavaType other) {
    return other == null || ClassUtils.isAssignable(other.clazz, clazz, true);
  }

  public boolean isSupertypeOf(final JavaType other) {
    return clazz.isAssignableFrom(other.clazz);
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof JavaType)) {
      return false;
    }
    final JavaType other = (JavaType) o;
    return clazz == other.clazz
        && Objects.equals(component, other.component)
        && typeArguments.equals(other.typeArguments)
        && boundKind == other.boundKind;
  }

  @Override
  public int hashCode() {
    return Objects.hash(clazz, component, typeArguments, boundKind);
  }

  /** The type as Java source writes it, such as int, java.util.List<java.lang.String> or int[]. */
  @Override
  public String toString() {
    final String base;
    if (isArray()) {
      base = component + "[]";
    } else if (hasTypeArguments()) {
      base = getQualifiedName()
          + typeArguments.stream().map(JavaType::toString).collect(Collectors.joining(", ", "<", ">"));
    } else {
      base = getQualifiedName();
    }
    switch (boundKind) {
      case UpperBound:
        return clazz == Object.class ? "?" : "? extends " + base;
      case LowerBound:
        return "? super " + base;
      default:
        return base;
    }
  }
}
