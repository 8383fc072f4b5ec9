/*
 * A base visitor with one visit overload per concrete step type, each defaulting to
 * visitUnhandled. A subclass overrides only the steps it handles and gets a single fallback for
 * the rest. R is whatever result the subclass computes. There is no visit(Step) overload, and
 * overloads are chosen at compile time. So a call compiles only when the argument's static type is
 * one of the concrete step types listed here.
 */
package com.zalviren.tir;

import com.zalviren.tir.steps.CastStep;
import com.zalviren.tir.steps.ConstructorInvokeStep;
import com.zalviren.tir.steps.InstanceInvokeStep;
import com.zalviren.tir.steps.LoadImmediateStep;
import com.zalviren.tir.steps.StaticInvokeStep;
import com.zalviren.tir.steps.ThisStep;
import com.zalviren.tir.steps.arrays.ArrayLengthStep;
import com.zalviren.tir.steps.arrays.ArrayLoadStep;
import com.zalviren.tir.steps.arrays.ArrayStoreStep;
import com.zalviren.tir.steps.arrays.NewArrayOfSizeStep;
import com.zalviren.tir.steps.arrays.NewArrayStep;
import com.zalviren.tir.steps.assertions.AssertArrayEqualsStep;
import com.zalviren.tir.steps.assertions.AssertEqualsStep;
import com.zalviren.tir.steps.assertions.AssertExceptionStep;
import com.zalviren.tir.steps.assertions.AssertInstanceOfStep;
import com.zalviren.tir.steps.assertions.AssertSameStep;
import com.zalviren.tir.steps.assertions.AssertingInvokeStep;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.steps.fields.InstanceFieldReadStep;
import com.zalviren.tir.steps.fields.InstanceFieldWriteStep;
import com.zalviren.tir.steps.fields.StaticFieldReadStep;
import com.zalviren.tir.steps.fields.StaticFieldWriteStep;
import com.zalviren.tir.steps.mocking.MockStaticStep;
import com.zalviren.tir.steps.mocking.MockStep;
import com.zalviren.tir.steps.mocking.StubbingStep;
import com.zalviren.tir.steps.reflection.WhiteboxNewInstanceStep;

/** Visits steps; every visit not overridden goes to visitUnhandled. */
public abstract class StepVisitor<R> {
  /**
   * Its return value becomes the result of every visit that is not overridden, so it decides what
   * an unhandled step yields.
   */
  protected abstract R visitUnhandled(Step step);

  /**
   * Every overload below just forwards to visitUnhandled. Overriding one affects only calls whose
   * argument has that exact static step type.
   */
  public R visit(CastStep step) { return visitUnhandled(step); }

  public R visit(ConstructorInvokeStep step) { return visitUnhandled(step); }

  /**
   * TestCaseReader builds this type for the instanceMethod kind only; the assertingMethod kind
   * produces AssertingInvokeStep, which has its own overload at visit(AssertingInvokeStep).
   */
  public R visit(InstanceInvokeStep step) { return visitUnhandled(step); }

  /**
   * As TestCaseReader builds them, the step's value is null, a Boolean, Character, Byte, Short,
   * Integer, Long, Float, Double, String or EnumConstant.
   */
  public R visit(LoadImmediateStep step) { return visitUnhandled(step); }

  public R visit(StaticInvokeStep step) { return visitUnhandled(step); }

  public R visit(ThisStep step) { return visitUnhandled(step); }

  public R visit(ArrayLengthStep step) { return visitUnhandled(step); }

  public R visit(ArrayLoadStep step) { return visitUnhandled(step); }

  public R visit(ArrayStoreStep step) { return visitUnhandled(step); }

  public R visit(NewArrayOfSizeStep step) { return visitUnhandled(step); }

  public R visit(NewArrayStep step) { return visitUnhandled(step); }

  public R visit(AssertArrayEqualsStep step) { return visitUnhandled(step); }

  public R visit(AssertEqualsStep step) { return visitUnhandled(step); }

  public R visit(AssertExceptionStep step) { return visitUnhandled(step); }

  public R visit(AssertInstanceOfStep step) { return visitUnhandled(step); }

  public R visit(AssertSameStep step) { return visitUnhandled(step); }

  /**
   * Separate from visit(InstanceInvokeStep): a visitor that must handle both instanceMethod and
   * assertingMethod calls from a test case file needs to override both overloads.
   */
  public R visit(AssertingInvokeStep step) { return visitUnhandled(step); }

  public R visit(InstanceFieldReadStep step) { return visitUnhandled(step); }

  public R visit(InstanceFieldWriteStep step) { return visitUnhandled(step); }

  public R visit(StaticFieldReadStep step) { return visitUnhandled(step); }

  public R visit(StaticFieldWriteStep step) { return visitUnhandled(step); }

  public R visit(MockStaticStep step) { return visitUnhandled(step); }

  public R visit(MockStep step) { return visitUnhandled(step); }

  public R visit(StubbingStep step) { return visitUnhandled(step); }

  /**
   * TestCaseReader builds this type for the reflectiveConstructor kind; without an override it
   * also goes to visitUnhandled.
   */
  public R visit(WhiteboxNewInstanceStep step) { return visitUnhandled(step); }
}
