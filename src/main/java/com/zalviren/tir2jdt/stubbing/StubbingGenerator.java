/*
 * Turns a StubbingStep into a Mockito statement of the form
 * Mockito.when(mock.method(matchers...)).thenReturn(value) or .thenThrow(exception), which is then
 * added to the TestBodyBuilder. Each parameter gets one matcher: any() for arrays and for a
 * varargs parameter, anyInt() and its siblings for primitives, and or(isA(T.class), isNull()) for
 * other references. Matcher and stubbing methods are looked up by reflection on Mockito,
 * AdditionalMatchers and OngoingStubbing, and the AstTypeFactory decides how each call is
 * qualified. Void methods and stubbings with more than one action are rejected before anything is
 * emitted.
 */
package com.zalviren.tir2jdt.stubbing;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodInvocation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.tir.steps.mocking.StubbingStep;
import com.zalviren.tir.node.core.mock.ArgumentWrapper;
import com.zalviren.tir.node.core.mock.CallRealMethodAction;
import com.zalviren.tir.node.core.mock.DoNothingAction;
import com.zalviren.tir.node.core.mock.MockAction;
import com.zalviren.tir.node.core.mock.ReturnAction;
import com.zalviren.tir.node.core.mock.ThrowAction;
import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.MethodSignature;
import com.zalviren.tir2jdt.AstBuilder;
import com.zalviren.tir2jdt.AstTypeFactory;
import com.zalviren.tir2jdt.TestBodyBuilder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.mockito.AdditionalMatchers;
import org.mockito.Mockito;
import org.mockito.stubbing.OngoingStubbing;

/** Builds the Mockito {@code when(...)} statements for a stubbing. */
public class StubbingGenerator {

  /**
   * The AST creates nodes, the builder creates and parenthesizes invocations, and the converter
   * turns TIR steps into expressions and collects the finished statements. The reflector looks up
   * methods and supplies class qualifiers.
   */
  private final AST ast;
  private final AstBuilder builder;
  private final TestBodyBuilder converter;
  private final AstTypeFactory reflector;

  public StubbingGenerator(
      AST ast,
      AstBuilder builder,
      TestBodyBuilder converter,
      AstTypeFactory reflector) {

    this.ast = ast;
    this.builder = builder;
    this.converter = converter;
    this.reflector = reflector;
  }

  public void addStubbing(StubbingStep stub) {

    // Both checks run before any node is built, so a rejected stubbing adds no statement.
    if (stub.getSignature().getReturnType().isVoid()) {
      throw new IllegalArgumentException("Mocking of void methods unimplemented");
    }

    if (stub.getActions().size() > 1) {
      throw new IllegalArgumentException(
          "Mocking with more than one action is not implemented.");
    }

    // Get the any() args.
    List<Expression> jdtArgs = buildArgMatchers(stub);

    MethodInvocation stubbedCall = ast.newMethodInvocation();
    stubbedCall.setName(ast.newSimpleName(stub.getSignature().getName()));
    // Parenthesizing keeps receivers such as casts correct when used as the target of the stubbed
    // call.
    stubbedCall.setExpression(
        builder.parenthesizeIfNeeded(converter.getExpression(stub.getMock())));
    stubbedCall.arguments().addAll(jdtArgs);

    MethodInvocation when = ast.newMethodInvocation();
    // whenMethod() is called for its name and also registers "when" with the reflector as a side
    // effect.
    when.setName(ast.newSimpleName(whenMethod().getName()));
    when.setExpression(reflector.qualifierOf(JavaType.forClass(Mockito.class)));
    when.arguments().add(stubbedCall);

    // The size check allows at most one pass through this loop; an empty action list emits no
    // statement at all.
    for (MockAction action : stub.getActions()) {
      if (action instanceof DoNothingAction) {
        throw new IllegalArgumentException(
            "This action is not yet implemented " + action);
      } else if (action instanceof CallRealMethodAction) {
        throw new IllegalArgumentException(
            "This action is not yet implemented " + action);
      } else if (action instanceof ReturnAction) {
        // The returned value's step is passed along with the built expression.
        converter.addExpressionStatement(
            buildThenReturn(when, (ReturnAction) action),
            ((ReturnAction) action).value);
      } else if (action instanceof ThrowAction) {
        converter.addExpressionStatement(
            buildThenThrow(when, (ThrowAction) action),
            ((ThrowAction) action).exception);
      } else {
        throw new IllegalArgumentException(
            "This mock action does not exist " + action);
      }
    }
  }

  public static void mockStatic() {
    throw new UnsupportedOperationException(
        "TIRtoJava for MockStaticMethodStmt is not implemented.");
  }

  /**
   * Builds one matcher per parameter, in parameter order. Example: foo(int, String, long[]) gives
   * anyInt(), or(isA(String.class), isNull()) and any().
   */
  private List<Expression> buildArgMatchers(StubbingStep stub) {

    // Get the any() args.
    List<ArgumentWrapper> allArgs = new ArrayList<>();
    List<Expression> allAnyCalls = new ArrayList<>();
    for (JavaType argument : stub.getSignature().parameterTypes()) {
      ArgumentWrapper argWrapper = new ArgumentWrapper(argument);
      allArgs.add(argWrapper);

      Expression arg;
      if (argWrapper.type.isArray()) {
        arg = anyCall(argWrapper.type);
      } else if (argWrapper.type.isPrimitive()) {
        // Handle primitives.
        final Class clazz = argWrapper.type.toClass();
        assert clazz.isPrimitive();
        Method anyPrimitive;
        // Covers all eight primitive classes; anything else throws.
        if (clazz.equals(int.class)) {
          anyPrimitive = reflector.lookupMethod(JavaType.forClass(Mockito.class), "anyInt");
        } else if (clazz.equals(long.class)) {
          anyPrimitive = reflector.lookupMethod(JavaType.forClass(Mockito.class), "anyLong");
        } else if (clazz.equals(short.class)) {
          anyPrimitive = reflector.lookupMethod(JavaType.forClass(Mockito.class), "anyShort");
        } else if (clazz.equals(float.class)) {
          anyPrimitive = reflector.lookupMethod(JavaType.forClass(Mockito.class), "anyFloat");
        } else if (clazz.equals(double.class)) {
          anyPrimitive = reflector.lookupMethod(JavaType.forClass(Mockito.class), "anyDouble");
        } else if (clazz.equals(boolean.class)) {
          anyPrimitive = reflector.lookupMethod(JavaType.forClass(Mockito.class), "anyBoolean");
        } else if (clazz.equals(byte.class)) {
          anyPrimitive = reflector.lookupMethod(JavaType.forClass(Mockito.class), "anyByte");
        } else if (clazz.equals(char.class)) {
          anyPrimitive = reflector.lookupMethod(JavaType.forClass(Mockito.class), "anyChar");
        } else {
          throw new IllegalArgumentException("Invalid primitive type " + clazz);
        }

        // anyX() methods take no type arguments, hence the empty array.
        MethodSignature anyPrimitiveSignature =
            MethodSignature.create(
                JavaType.forClass(Mockito.class), anyPrimitive, new JavaType[] {});
        arg =
            invocationFor(
                anyPrimitiveSignature, Collections.<Expression>emptyList());
      } else {
        assert !argWrapper.type.isPrimitive();
        // For nullable objects we have to use isA(...) or isNull().

        // A is an isA(...)
        final Method isA =
            reflector.lookupMethod(JavaType.forClass(Mockito.class), "isA", Class.class);
        TypeLiteral typeLiteral = reflector.typeLiteral(argWrapper.type);
        // The argument type is the type argument, so isA's result has the parameter's type.
        MethodSignature isASignature =
            MethodSignature.create(
                JavaType.forClass(Mockito.class), isA, new JavaType[] {argWrapper.type});
        MethodInvocation A =
            invocationFor(isASignature, Collections.singletonList(typeLiteral));

        // B is an isNull() with the argument's type
        final Method isNull = reflector.lookupMethod(JavaType.forClass(Mockito.class), "isNull");
        // isNull is given the argument's type as well, so the null matcher fits the parameter.
        MethodSignature isNullSignature =
            MethodSignature.create(
                JavaType.forClass(Mockito.class), isNull, new JavaType[] {argWrapper.type});
        MethodInvocation B =
            invocationFor(
                isNullSignature, Collections.<Expression>emptyList());

        // Use or(A, B) to merge isA and isNull.
        final Method or =
            reflector.lookupMethod(JavaType.forClass(AdditionalMatchers.class), "or",
                Object.class, Object.class);
        // or(A, B) makes the matcher accept either an instance of the type or null, which isA
        // alone does not match.
        MethodSignature orSignature =
            MethodSignature.create(
                JavaType.forClass(AdditionalMatchers.class),
                or,
                new JavaType[] {JavaType.forClass(Object.class)});
        arg = invocationFor(orSignature, Arrays.asList(A, B));
      }

      allAnyCalls.add(arg);
    }

    // For a varargs method the last matcher, which the loop built for the array type, is replaced
    // by any() of that array type. The asserts only take effect when assertions are enabled.
    if (stub.getSignature().reflect().isVarArgs()) {
      // Last arg is varargs: its matcher is replaced by any().
      assert !allArgs.isEmpty() && !allAnyCalls.isEmpty();
      ArgumentWrapper lastArg = allArgs.get(allArgs.size() - 1);

      assert lastArg.type.isArray();
      MethodInvocation replacement = anyCall(lastArg.type);
      allAnyCalls.set(allAnyCalls.size() - 1, replacement);
    }

    return allAnyCalls;
  }

  private MethodInvocation buildThenReturn(
      Expression when, ReturnAction action) {
    // The OngoingStubbing<Object> signature is used only for the method name below.
    JavaType ongoingStubbing =
        JavaType.parameterized(OngoingStubbing.class,
            new JavaType[]{ JavaType.forClass(Object.class) });

    Method thenReturnMethod;
    try {
      // Any reflection failure becomes an IllegalStateException without the original cause.
      thenReturnMethod =
        OngoingStubbing.class.getMethod("thenReturn", Object.class);
    } catch (Exception e) {
      throw new IllegalStateException("Can't find thenReturn()");
    }

    MethodSignature thenReturnSignature =
        MethodSignature.create(ongoingStubbing, thenReturnMethod, new JavaType[]{});

    final MethodInvocation thenReturn = ast.newMethodInvocation();
    thenReturn.setExpression(builder.parenthesizeIfNeeded(when));
    thenReturn.setName(ast.newSimpleName(thenReturnSignature.getName()));
    // The value's step is converted to the single argument of thenReturn.
    Expression expression = converter.getExpression(action.value);
    thenReturn.arguments().add(expression);

    return thenReturn;
  }

  private MethodInvocation buildThenThrow(
      Expression when, ThrowAction action) {
    JavaType ongoingStubbing =
        JavaType.parameterized(OngoingStubbing.class,
            new JavaType[] { JavaType.forClass(Object.class) });

    Method thenThrowMethod;
    try {
      // thenThrow is picked by its Throwable[] parameter, and one exception expression fills that
      // varargs slot.
      thenThrowMethod =
        OngoingStubbing.class.getMethod("thenThrow", Throwable[].class);
    } catch (Exception e) {
      throw new IllegalStateException("Can't find thenThrow()");
    }

    MethodSignature thenThrowSignature =
        MethodSignature.create(ongoingStubbing, thenThrowMethod, new JavaType[]{});

    final MethodInvocation thenThrow = ast.newMethodInvocation();
    thenThrow.setExpression(builder.parenthesizeIfNeeded(when));
    thenThrow.setName(ast.newSimpleName(thenThrowSignature.getName()));

    Expression expression = converter.getExpression(action.exception);
    thenThrow.arguments().add(expression);

    return thenThrow;
  }

  public MethodSignature mockMethod() {
    MethodSignature mockSignature;
    try {
      // Looks up mock(Class) on Mockito, wraps it with an Object type argument, and registers the
      // name "mock" with the reflector before returning.
      Method mockMethod = Mockito.class.getDeclaredMethod("mock", Class.class);

      mockSignature =
          MethodSignature.create(
              Mockito.class, mockMethod, new JavaType[] { JavaType.forClass(Object.class) });
    } catch (NoSuchMethodException | SecurityException e) {
      throw new IllegalStateException("Can't find Mockito.mock()");
    }

    reflector.registerName(Mockito.class.getName(), "mock");
    return mockSignature;
  }

  private MethodSignature whenMethod() {
    MethodSignature whenSignature;
    try {
      // Looks up when(Object) on Mockito in the same way, registering the name "when" with the
      // reflector.
      Method whenMethod = Mockito.class.getDeclaredMethod("when", Object.class);

      whenSignature =
          MethodSignature.create(
              Mockito.class, whenMethod, new JavaType[] { JavaType.forClass(Object.class) });
    } catch (NoSuchMethodException | SecurityException e) {
      throw new IllegalStateException("Can't find Mockito.when()");
    }

    reflector.registerName(Mockito.class.getName(), "when");

    return whenSignature;
  }

  private MethodInvocation anyCall(JavaType type) {
    // The given type becomes any()'s type argument, so the matcher has the array type it stands in
    // for.
    final Method any = reflector.lookupMethod(JavaType.forClass(Mockito.class), "any");
    MethodSignature anySignature =
        MethodSignature.create(
            JavaType.forClass(Mockito.class), any, new JavaType[] {type});

    return invocationFor(anySignature, Collections.<Expression>emptyList());
  }

  /** Builds a call of the matcher's signature, qualified by its class when nothing is imported. */
  private MethodInvocation invocationFor(MethodSignature signature, List<Expression> args) {
    final MethodInvocation invocation = builder.createInvocationFor(signature, args);
    // The receiver is set from qualifierOf after the builder creates the call.
    invocation.setExpression(reflector.qualifierOf(signature.getDeclaringType()));
    return invocation;
  }
}
