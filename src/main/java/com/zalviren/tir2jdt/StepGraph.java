package com.zalviren.tir2jdt;

import com.zalviren.tir.TestCase;
import com.zalviren.tir.steps.arrays.ArrayStoreStep;
import com.zalviren.tir.steps.arrays.NewArrayStep;
import com.zalviren.tir.steps.core.InvokeStep;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.steps.fields.InstanceFieldWriteStep;
import com.zalviren.tir.steps.fields.StaticFieldWriteStep;
import com.zalviren.tir.steps.mocking.StubbingStep;

import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Who uses the value of each step, and in which phase of the test. */
public final class StepGraph {
  /** Arrange: before the act step; Act: the act step; Assert: after it. */
  public enum Phase {
    Arrange,
    Act,
    Assert
  }

  /** A step that something uses, with its uses. */
  public static final class StepGroup {
    /** One use of the step's value by a consumer step. */
    public static final class Usage {
      private final Step step;
      private final Phase phase;
      private final boolean resolved;

      Usage(final Step step, final Phase phase, final boolean resolved) {
        this.step = step;
        this.phase = phase;
        this.resolved = resolved;
      }

      /** The consumer. */
      public Step step() {
        return step;
      }

      public Phase phase() {
        return phase;
      }

      /** Whether the value may be computed at the consumer: no step between could change it. */
      public boolean isResolved() {
        return resolved;
      }
    }

    private final Phase phase;
    private final List<Usage> usages = new ArrayList<>();
    private String paramName;
    private boolean inlined;

    StepGroup(final Phase phase) {
      this.phase = phase;
    }

    /** The first consumer. */
    public Step getStep() {
      return usages.get(0).step();
    }

    /** The name of the first consumer's parameter that takes the value, when reflection has it. */
    public String getParamName() {
      return paramName;
    }

    /** The only consumer; null when there are several uses. */
    public Step parent() {
      return usages.size() == 1 ? getStep() : null;
    }

    public List<Usage> usages() {
      return Collections.unmodifiableList(usages);
    }

    public Phase phase() {
      return phase;
    }

    /** Whether this is an array passed as the trailing varargs array, so its elements are passed instead. */
    public boolean isInlined() {
      return inlined;
    }
  }

  private final Map<Step, StepGroup> groups = new IdentityHashMap<>();

  private StepGraph() {}

  public static StepGraph build(final TestCase testCase) {
    final StepGraph graph = new StepGraph();
    final List<Step> steps = testCase.steps();
    final Map<Step, Integer> index = new IdentityHashMap<>();
    for (int i = 0; i < steps.size(); i++) {
      index.put(steps.get(i), i);
    }
    final int act = index.getOrDefault(testCase.actStep(), steps.size());
    for (int j = 0; j < steps.size(); j++) {
      final Step consumer = steps.get(j);
      final List<Step> inputs = consumer.getInputs();
      for (int k = 0; k < inputs.size(); k++) {
        final Step used = inputs.get(k);
        final int i = index.getOrDefault(used, -1);
        final StepGroup group = graph.groups.computeIfAbsent(used, s -> new StepGroup(phase(i, act)));
        if (group.usages.isEmpty()) {
          describeFirstUse(group, used, consumer);
        }
        group.usages.add(new StepGroup.Usage(consumer, phase(j, act), isResolved(steps, i, j)));
      }
    }
    return graph;
  }

  /** Null for a step whose value nothing uses. */
  public StepGroup groupOf(final Step step) {
    return groups.get(step);
  }

  private static Phase phase(final int index, final int act) {
    return index < act ? Phase.Arrange : index == act ? Phase.Act : Phase.Assert;
  }

  private static void describeFirstUse(final StepGroup group, final Step used, final Step consumer) {
    if (!(consumer instanceof InvokeStep)) {
      return;
    }
    final InvokeStep call = (InvokeStep) consumer;
    final int position = call.getArguments().indexOf(used);
    final Parameter[] parameters = call.getMethod().reflect().getParameters();
    if (position >= 0 && position < parameters.length && parameters[position].isNamePresent()) {
      group.paramName = parameters[position].getName();
    }
    group.inlined = used instanceof NewArrayStep
        && call.getMethod().reflect().isVarArgs()
        && position == call.getArguments().size() - 1;
  }

  /**
   * Moving the step at {@code from} to its use at {@code to} keeps its value when no step between
   * changes state, nor, for a step that changes state itself, reads it.
   */
  private static boolean isResolved(final List<Step> steps, final int from, final int to) {
    if (from < 0) {
      return false;
    }
    final boolean movedChanges = changesState(steps.get(from));
    for (int k = from + 1; k < to; k++) {
      if (changesState(steps.get(k)) || (movedChanges && steps.get(k).hasDependencies())) {
        return false;
      }
    }
    return true;
  }

  private static boolean changesState(final Step step) {
    return step instanceof InvokeStep
        || step instanceof InstanceFieldWriteStep
        || step instanceof StaticFieldWriteStep
        || step instanceof ArrayStoreStep
        || step instanceof StubbingStep;
  }
}
