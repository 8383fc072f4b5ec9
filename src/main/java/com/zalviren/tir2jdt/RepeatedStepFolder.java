/*
 * Removes immediate-value steps that duplicate an earlier one by type and value, pointing every
 * use of the duplicate at the first such step.
 */
package com.zalviren.tir2jdt;

import com.zalviren.tir.TestCase;
import com.zalviren.tir.steps.LoadImmediateStep;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.utils.StatementRewriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/** Folds immediate values that repeat an earlier one of the same type into that earlier step. */
public final class RepeatedStepFolder {
  public void foldRepeatedSteps(final TestCase testCase) {
    final List<LoadImmediateStep> kept = new ArrayList<>();
    final List<Step> steps = testCase.steps();
    for (final Iterator<Step> it = steps.iterator(); it.hasNext(); ) {
      final Step step = it.next();
      if (!(step instanceof LoadImmediateStep)) {
        continue;
      }
      final LoadImmediateStep immediate = (LoadImmediateStep) step;
      // Linear search over the kept steps; the first match wins, so the earliest step survives,
      // and Objects.equals lets two null values match.
      final LoadImmediateStep earlier = kept.stream()
          .filter(k -> k.getType().equals(immediate.getType()) && Objects.equals(k.getValue(), immediate.getValue()))
          .findFirst()
          .orElse(null);
      if (earlier == null) {
        kept.add(immediate);
        continue;
      }
      for (final Step user : steps) {
        StatementRewriter.replaceReferences(user, immediate, earlier);
      }
      // The kept step counts as an argument if either step was one, so folding does not drop that
      // flag.
      earlier.setArgument(earlier.isArgument() || immediate.isArgument());
      // Removing through the iterator keeps the outer loop valid; the inner loop over the same
      // list has already finished by now.
      it.remove();
    }
  }
}
