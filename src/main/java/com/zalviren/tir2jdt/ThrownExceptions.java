package com.zalviren.tir2jdt;

import com.zalviren.cover.util.NameAllocator;
import com.zalviren.tir.ir.StaticInvocation;
import com.zalviren.tir.ir.node.Expr;
import com.zalviren.tir.ir.node.Invocation;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * We need to inspect the TIR to work out which checked exceptions can be thrown by the method under
 * test.
 */
public final class ThrownExceptions {
  // Invocations whose exception types are left out of the result.
  private static boolean isExcluded(Invocation invocation) {
    // Reflective static invocations contribute no exception types.
    return NameAllocator.cast(invocation, StaticInvocation.class).filter(StaticInvocation::isReflective).isPresent();
  }

  private static Stream<Class<?>> exceptionTypesOf(Invocation invocation) {
    // These are the exception types declared by the invoked method.
    return Stream.of(invocation.method().reflect().getExceptionTypes());
  }

  /** Work out the list of exception classes that can be thrown from a list of statements. */
  public static List<Class> thrownExceptionTypes(List<Expr> statements) {
    List<Class<?>> exceptionTypes =
        statements.stream()
            .map(NameAllocator.caster(Invocation.class))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .filter(((Predicate<Invocation>) ThrownExceptions::isExcluded).negate())
            .flatMap(ThrownExceptions::exceptionTypesOf)
            .distinct()
            .collect(Collectors.toList());
    // Only throw the most general checked exception in each inheritance chain.
    // So we would throw just IOException and not FileNotFoundException.
    return exceptionTypes.stream()
        .filter(cls -> exceptionTypes.stream().noneMatch(other -> other != cls && other.isAssignableFrom(cls)))
        .sorted(Comparator.comparing(Class::getCanonicalName))
        .collect(Collectors.toList());
  }
}
