/*
 * Base for calls: the leading steps, such as a receiver, come first among the inputs and the
 * call's arguments follow them. firstArgument records where the arguments begin.
 */
package com.zalviren.tir.steps.core;

import com.zalviren.tir.ir.SourceKind;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.MethodSignature;

import java.util.List;

/** A call of a method or constructor; the arguments are the last inputs. */
public abstract class InvokeStep extends Step {
  private final MethodSignature method;
  private final int firstArgument;

  protected InvokeStep(
      final SourceKind kind,
      final JavaType type,
      final MethodSignature method,
      final Step[] leading,
      final List<Step> arguments) {
    super(kind, type, leading);
    this.method = method;
    // This is taken before the arguments are appended, so it counts only the leading steps; with
    // one receiver, the arguments start at index 1.
    this.firstArgument = leading.length;
    inputs.addAll(arguments);
  }

  public final MethodSignature getMethod() {
    return method;
  }

  public final List<Step> getArguments() {
    // A live view of the input list, so inputs replaced later show through it.
    return inputs.subList(firstArgument, inputs.size());
  }
}
