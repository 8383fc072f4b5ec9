/*
 * Pairs a reflected method or constructor with the type it is seen on and the explicit type
 * arguments of a call. From the reflection it derives the name, parameter types and return type.
 * otherOverloads lists the visible, non-synthetic methods or constructors with the same name and
 * parameter count but different parameter types.
 */
package com.zalviren.tir.types;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/** A method or constructor, with the type arguments a call passes to it. */
public final class MethodSignature {
  private final JavaType declaringType;
  private final Executable executable;
  /**
   * Held as passed, not copied; getTypeArguments returns this same array.
   */
  private final JavaType[] typeArguments;

  private MethodSignature(
      final JavaType declaringType, final Executable executable, final JavaType[] typeArguments) {
    this.declaringType = declaringType;
    this.executable = executable;
    this.typeArguments = typeArguments;
  }

  public static MethodSignature create(
      final JavaType declaringType, final Executable executable, final JavaType[] typeArguments) {
    return new MethodSignature(declaringType, executable, typeArguments);
  }

  public static MethodSignature create(
      final Class<?> declaringClass, final Executable executable, final JavaType[] typeArguments) {
    return create(JavaType.forClass(declaringClass), executable, typeArguments);
  }

  /** The method name; a constructor is named after its class. */
  public String getName() {
    // A constructor's reflected name is the binary class name, so the simple name is used instead;
    // for a nested class Outer.Inner this gives Inner.
    return executable instanceof Constructor
        ? executable.getDeclaringClass().getSimpleName()
        : executable.getName();
  }

  public Executable reflect() {
    return executable;
  }

  public JavaType getDeclaringType() {
    return declaringType;
  }

  public JavaType[] parameterTypes() {
    return Arrays.stream(executable.getParameterTypes()).map(JavaType::forClass).toArray(JavaType[]::new);
  }

  public JavaType getReturnType() {
    // A constructor has no return type of its own, so the type it is seen on stands for the value
    // it makes.
    return executable instanceof Method
        ? JavaType.forClass(((Method) executable).getReturnType())
        : declaringType;
  }

  public JavaType[] getTypeArguments() {
    return typeArguments;
  }

  /** A static method, which can be called unqualified once imported. */
  public boolean isLocal() {
    return Modifier.isStatic(executable.getModifiers());
  }

  /**
   * The other overloads of the same name and arity, as seen from {@code type}; with null, the
   * other constructors of the declaring class.
   */
  public Stream<MethodSignature> otherOverloads(final JavaType type) {
    final List<Executable> candidates = new ArrayList<>();
    if (type == null) {
      // Constructors are not inherited, so only the declaring class's own constructors are
      // candidates.
      candidates.addAll(Arrays.asList(executable.getDeclaringClass().getDeclaredConstructors()));
    } else {
      // Public methods, including inherited ones, then the declared methods of each class up the
      // superclass chain, which adds protected and package-private ones; the same method may be
      // found twice here.
      candidates.addAll(Arrays.asList(type.toClass().getMethods()));
      for (Class<?> c = type.toClass(); c != null; c = c.getSuperclass()) {
        candidates.addAll(Arrays.asList(c.getDeclaredMethods()));
      }
    }
    // Seeded with this executable's own parameter types, so it is never reported as its own
    // overload. Any candidate whose parameter list was already taken, such as a method found by
    // both lookups, is skipped.
    final List<List<Class<?>>> seen = new ArrayList<>();
    seen.add(Arrays.asList(executable.getParameterTypes()));
    final List<MethodSignature> result = new ArrayList<>();
    for (final Executable candidate : candidates) {
      final List<Class<?>> parameters = Arrays.asList(candidate.getParameterTypes());
      // Private and synthetic candidates, such as bridge methods, are left out.
      if (candidate.getName().equals(executable.getName())
          && candidate.getParameterCount() == executable.getParameterCount()
          && !Modifier.isPrivate(candidate.getModifiers())
          && !candidate.isSynthetic()
          && !seen.contains(parameters)) {
        seen.add(parameters);
        // Each overload keeps this signature's declaring type and gets no type arguments.
        result.add(new MethodSignature(declaringType, candidate, new JavaType[0]));
      }
    }
    return result.stream();
  }

  @Override
  public String toString() {
    // For example, java.util.List.add[int, java.lang.Object].
    return declaringType + "." + getName() + Arrays.toString(parameterTypes());
  }
}
