package com.zalviren.tir2jdt;

import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CastExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ClassInstanceCreation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldAccess;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodInvocation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NullLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NumberLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ParenthesizedExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.StringLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ThisExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.tir.types.MethodSignature;

import java.util.Arrays;
import java.util.List;

/**
 * Various utility functions for building and modifying AST nodes.
 * Most notably includes opinionated building of various invocation forms.
 */
public class AstBuilder {
  /**
   * Every node this builder creates belongs to this AST. Nodes from another AST must go through
   * copyNode before they are attached.
   */
  private AST ast;

  public AstBuilder(AST ast) {
    this.ast = ast;
  }

  /**
   * Copy an AST node into this builder's AST.
   */
  public final <T extends ASTNode> T copyNode(final T node) {
    // copySubtree returns a node of the same class as its input, so this unchecked cast holds.
    return (T) ASTNode.copySubtree(ast, node);
  }

  /** Check if node is a cast expression */
  public static boolean isCast(final Expression e) {
    return e instanceof CastExpression;
  }

  /** Check if expression is literal null. */
  public static boolean isNullLiteral(final Expression e) { return e instanceof NullLiteral; }

  /** Check if node is a literal expression that cannot be chained. */
  private static boolean isConstantLiteral(final Expression e) {
    return (e instanceof NumberLiteral)
        || (e instanceof TypeLiteral)
        || (e instanceof NullLiteral)
        || (e instanceof StringLiteral)
        || (e instanceof ThisExpression);
  }

  /** Get cast expression inner expression. */
  public static Expression unwrapCast(final Expression e) {
    // Precondition: e must be a CastExpression, otherwise this throws ClassCastException.
    return ((CastExpression) e).getExpression();
  }

  /** Strip a cast expression, if it is present. */
  public static Expression stripCast(final Expression e) {
    if (e instanceof CastExpression) {
      return ((CastExpression) e).getExpression();
    } else {
      return e;
    }
  }

  /** Get the chain depth of an expression. */
  public static int chainDepth(final Expression e) {
    // Example: a.b.c is 1 + (1 + 0) = 2, and foo(bar(x)) is 1 + max(1 + 0) = 2. A method
    // invocation's receiver does not count, only its arguments do.
    if (e instanceof QualifiedName) {
      // Qualified names can be chained, and the depth is important
      return 1 + chainDepth(((QualifiedName) e).getQualifier());
    } else if (e instanceof ClassInstanceCreation) {
      // Only chained naming can make the argument depth deeper
      return 1 + maxChainDepth(((ClassInstanceCreation) e).arguments());
    } else if (e instanceof MethodInvocation) {
      // Only chained naming can make the argument depth deeper
      return 1 + maxChainDepth(((MethodInvocation) e).arguments());
    } else if (e instanceof CastExpression) {
      // Casts do not change actual depth of anything, pass right through
      return chainDepth(((CastExpression) e).getExpression());
    } else if (e instanceof ParenthesizedExpression) {
      // ditto for parentheses
      return chainDepth(((ParenthesizedExpression) e).getExpression());
    } else {
      // all the other forms are "depth zero"
      return 0;
    }
  }

  private static int maxChainDepth(final List<Expression> exprs) {
    // An empty argument list has depth 0.
    return exprs.stream().map(AstBuilder::chainDepth).max(Integer::compare).orElse(0);
  }

  /** Create a string literal with the specified value. */
  final public StringLiteral createStringLiteral(final String str) {
    final StringLiteral literal;
    (literal = ast.newStringLiteral()).setLiteralValue(str);
    return literal;
  }

  /** Build a method invocation, given a name to invoke and arguments. */
  final public MethodInvocation createNamedInvocation(
      final Name receiver, final String method, final boolean okCastsInChain,
      final Expression... args) {
    final MethodInvocation invocation;
    (invocation = ast.newMethodInvocation()).setExpression(receiver);
    invocation.setName(ast.newSimpleName(method));
    for (int i = 0; i < args.length; ++i) {
      final Expression arg;
      // Strip casts unless they apply to a number literal
      if (isCast(arg = args[i]) && !(unwrapCast(arg) instanceof NumberLiteral)) {
        // The inner expression still has the cast as its parent. JDT rejects attaching a node that
        // already has a parent, hence the copy. This also rewrites the caller's args array.
        args[i] = copyNode(unwrapCast(args[i]));
      }
    }
    // The arguments must belong to this AST and have no parent yet.
    invocation.arguments().addAll(Arrays.asList(args));

    return invocation;
  }

  /** Build a local invocation for the method signature, given the arguments. */
  final public MethodInvocation createInvocationFor(
      final MethodSignature sig, final List<Expression> args) {
    // This check only runs when assertions are enabled.
    assert sig.isLocal();
    final MethodInvocation invocation;
    (invocation = ast.newMethodInvocation()).setName(ast.newSimpleName(sig.getName()));
    invocation.arguments().addAll(args);

    return invocation;
  }

  /** Build a field access expression, given the receiver and field name. */
  final public FieldAccess createFieldAccess(final Expression base, final String name) {
    final FieldAccess fieldAccess;
    (fieldAccess = ast.newFieldAccess()).setExpression(parenthesizeIfNeeded(base));
    fieldAccess.setName(ast.newSimpleName(name));

    return fieldAccess;
  }

  /** Surround expression with parentheses when needed. */
  final public Expression parenthesizeIfNeeded(final Expression x) {
    // These forms can take a member selector directly. Any other form, such as a cast, an operator
    // or an instance creation, is wrapped in parentheses.
    if ((x instanceof Name) || (x instanceof MethodInvocation) || (x instanceof FieldAccess) || isConstantLiteral(x)) {
      return x;
    }

    final ParenthesizedExpression result;
    (result = ast.newParenthesizedExpression()).setExpression(x);
    return result;
  }

  /** Create an explicit cast of an expression to the given type. */
  final public CastExpression createCast(final Expression e, final Type t) {
    final CastExpression result;
    (result = ast.newCastExpression()).setExpression(e);
    result.setType(t);
    return result;
  }
}
