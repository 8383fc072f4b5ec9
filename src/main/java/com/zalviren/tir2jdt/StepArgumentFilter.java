/*
 * Decides, step by step, whether a step's expression may be inlined where it is used.
 * shouldInclude runs a fixed order of checks: the test-class forward declaration always passes,
 * then dependency resolution, phase boundaries, wrapped or receiver immediate arguments, and
 * finally either the ToggleOptions or the DefaultToggleOptions rules. True means inline, false
 * means the step gets its own variable, and empty means no rule forced either answer.
 * argumentTypes turns those answers into per-argument types for overload narrowing.
 */
package com.zalviren.tir2jdt;

import com.zalviren.intellij.plugin.ui.GenerationSettings;
import com.zalviren.tir.steps.CastStep;
import com.zalviren.tir.steps.core.InvokeStep;
import com.zalviren.tir.steps.LoadImmediateStep;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.steps.core.WrappingStep;
import com.zalviren.tir.steps.mocking.MockStep;
import com.zalviren.tir.steps.mocking.StubbingStep;
import com.zalviren.tir.steps.fields.InstanceFieldReadStep;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.utils.TestClassForwardDeclaration;

import java.util.List;
import java.util.Optional;

public final class StepArgumentFilter {
  private static boolean isMockStep(final Step node) {
    return node instanceof InvokeStep
        || node instanceof MockStep
        || node instanceof StubbingStep;
  }

  /**
   * Compares by reference, so only the exact step instance that a WrappingStep wraps counts.
   */
  private static boolean wrapsStep(
      final Step parent, final Step child) {
    if (parent instanceof WrappingStep) {
      return ((WrappingStep) parent).wrapped() == child;
    }

    return false;
  }

  /**
   * True only when parent is an InvokeStep of a nested non-static type whose first argument is
   * this exact child instance.
   */
  static boolean isFirstStepOf(
      final Step parent, final Step child) {
    if (parent instanceof InvokeStep) {
      final InvokeStep methodCall = (InvokeStep) parent;
      return parent.getType().isNested()
          && !parent.getType().isStatic()
          && methodCall.getArguments().get(0) == child;
    }

    return false;
  }

  private static StepGraph.StepGroup findStepInfo(final Step node, final StepGraph graph) {
    if (graph == null) {
      return null;
    }

    return graph.groupOf(node);
  }

  /**
   * With no graph or no group for the node this is false; otherwise it tells whether the node's
   * group has a parent.
   */
  private static boolean hasResult(final Step node, final StepGraph graph) {
    final StepGraph.StepGroup stepInfo = findStepInfo(node, graph);
    return (stepInfo == null ? null : stepInfo.parent()) != null;
  }

  /**
   * A step without dependencies passes even without a graph. Otherwise every usage in its group
   * must be resolved, so a group with no usages also passes.
   */
  private static boolean isSatisfied(final Step step, final StepGraph graph) {
    if (!step.hasDependencies()) {
      return true;
    }

    final StepGraph.StepGroup stepInfo = findStepInfo(step, graph);

    if (stepInfo == null) {
      return false;
    }

    return stepInfo.usages().stream().allMatch(StepGraph.StepGroup.Usage::isResolved);
  }

  /**
   * For arguments [immediate argument whose shouldInclude is empty, some invoke step] the result
   * is [null, type of the invoke step]. An immediate argument for which shouldInclude returns
   * false keeps its own type.
   */
  public static JavaType[] argumentTypes(
      final List<Step> callSiteArguments,
      final GenerationSettings settings,
      final StepGraph stepGraph) {
    // Each slot holds the step's own type, except included immediate arguments, whose slot is
    // null. An empty shouldInclude result counts as included.
    final JavaType[] result = new JavaType[callSiteArguments.size()];

    for (int i = 0; i < callSiteArguments.size(); ++i) {
      final Step step = callSiteArguments.get(i);
      final boolean isArgument = step instanceof LoadImmediateStep ? ((LoadImmediateStep) step).isArgument() : false;
      final boolean include = isArgument && shouldInclude(step, stepGraph, settings).orElse(true);

      if (!include) {
        result[i] = step.getType();
      } else {
        result[i] = null;
      }
    }

    return result;
  }

  public static Optional<Boolean> shouldInclude(
      final Step node,
      final StepGraph g,
      final GenerationSettings o) {
    // Forward-declared test-class references win over every setting below.
    if (node.getType().equals(TestClassForwardDeclaration.TYPE)) {
      return Optional.of(true);
    }
    if (node instanceof InstanceFieldReadStep
        && ((InstanceFieldReadStep) node).getInstance() != null
        && ((InstanceFieldReadStep) node).getInstance().getType() == TestClassForwardDeclaration.TYPE) {
      return Optional.of(true);
    }

    // Unresolved dependencies force a variable before any setting is consulted.
    if (!isSatisfied(node, g)) {
      return Optional.of(false);
    }

    final StepGraph.StepGroup stepInfo = findStepInfo(node, g);

    if (stepInfo == null) {
      return Optional.of(false);
    }

    final List<StepGraph.StepGroup.Usage> usages =
        stepInfo.usages();

    final StepGraph.Phase phase = stepInfo.phase();
    // With stopAtArrangeActBoundary set, an Arrange step used in any other phase cannot stay local to
    // Arrange.
    if (phase == StepGraph.Phase.Arrange
        && o.stopAtArrangeActBoundary
        && usages.stream().anyMatch(u -> u.phase() != StepGraph.Phase.Arrange)) {
      // Step is not independent, and it can't be evaluated locally
      return Optional.of(false);
    }

    // Arrange or Act steps that are consumed in Assert must not be inlined across that boundary.
    if ((phase == StepGraph.Phase.Arrange || phase == StepGraph.Phase.Act)
        && o.stopAtActAssertBoundary
        && usages.stream().anyMatch(c -> c.phase() == StepGraph.Phase.Assert)) {
      return Optional.of(false);
    }

    // An immediate argument that is wrapped by a consumer, or that is the first argument of a
    // nested non-static call, always gets a variable.
    if (node instanceof LoadImmediateStep && ((LoadImmediateStep) node).isArgument()) {
      for (final StepGraph.StepGroup.Usage consumer : usages) {
        if (wrapsStep(consumer.step(), node)) {
          return Optional.of(false);
        }

        if (isFirstStepOf(consumer.step(), node)) {
          return Optional.of(false);
        }
      }
    }

    if (o instanceof ToggleOptions) {
      final Step parent = stepInfo.parent();

      final ToggleOptions settings = (ToggleOptions) o;

      // neverChainMethodFromConstructor is checked first, so a wrapped mock step gets a variable even
      // when alwaysInlineChainedCallsAndFields is set.
      if (settings.neverChainMethodFromConstructor
          && isMockStep(node)
          && wrapsStep(parent, node)) {
        return Optional.of(false);
      }

      if (settings.alwaysInlineChainedCallsAndFields
          && wrapsStep(parent, node)) {
        return Optional.of(true);
      }

      if (settings.neverInlineImmediateValues) {
        if (node instanceof LoadImmediateStep) {
          return Optional.of(false);
        }
      }
    }

    // Any settings object that is not a ToggleOptions must be a DefaultToggleOptions, or this cast
    // throws.
    if (!(o instanceof ToggleOptions)) {
      final DefaultToggleOptions defaultSettings = (DefaultToggleOptions) o;

      // Unwrap casts to reach the underlying expression
      Step child = node;
      // The extraction settings apply to the underlying expression, not to the casts
      // around it.
      while (child instanceof CastStep) {
        child = ((CastStep) child).getSource();
      }

      final TestBodyBuilder.ExpressionKind kind = TestBodyBuilder.sourceKinds.get(child.getKind());

      if (kind == TestBodyBuilder.ExpressionKind.Immediate && !defaultSettings.inlineImmediates) {
        return Optional.of(false);
      }

      if (kind == TestBodyBuilder.ExpressionKind.MethodCall && !defaultSettings.inlineMethods) {
        return Optional.of(false);
      }

      if (kind == TestBodyBuilder.ExpressionKind.Constructor && !defaultSettings.inlineConstructors) {
        return Optional.of(false);
      }
    }

    // Reached only when no rule has decided; steps whose group has a parent give no preference,
    // and all others get a variable.
    return hasResult(node, g) ? Optional.empty() : Optional.of(false);
  }
}
