package com.zalviren.tir2jdt;

import com.zalviren.cover.util.NameAllocator;
import com.zalviren.tir.steps.StaticInvokeStep;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.steps.core.InvokeStep;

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
  private static boolean isExcluded(InvokeStep invocation) {
    // Reflective static invocations contribute no exception types.
    return NameAllocator.cast(invocation, StaticInvokeStep.class).filter(StaticInvokeStep::isClassLookup).isPresent();
  }

  private static Stream<Class<?>> exceptionTypesOf(InvokeStep invocation) {
    // These are the exception types declared by the invoked method.
    return Stream.of(invocation.getMethod().reflect().getExceptionTypes());
  }

  /** Work out the list of exception classes that can be thrown from a list of statements. */
  public static List<Class> thrownExceptionTypes(List<Step> statements) {
    List<Class<?>> exceptionTypes =
        statements.stream()
            .map(NameAllocator.caster(InvokeStep.class))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .filter(((Predicate<InvokeStep>) ThrownExceptions::isExcluded).negate())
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
