package com.zalviren.tir.utils;

import com.zalviren.tir.steps.core.Step;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Which steps each step uses, and which steps use each step. */
public final class DefinitionUses {
  private DefinitionUses() {}

  /** Fills {@code usesOf} (user to the steps it uses) and {@code usersOf} (step to its users). */
  public static void collect(
      final List<Step> steps, final Map<Step, Set<Step>> usesOf, final Map<Step, Set<Step>> usersOf) {
    for (final Step user : steps) {
      for (final Step used : user.getInputs()) {
        usesOf.computeIfAbsent(user, k -> new LinkedHashSet<>()).add(used);
        usersOf.computeIfAbsent(used, k -> new LinkedHashSet<>()).add(user);
      }
    }
  }
}
