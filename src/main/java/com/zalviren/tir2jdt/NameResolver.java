/*
 * Two helpers for turning test steps into Java names. splitSharedNodes finds each
 * LoadImmediateStep used by more than one step and gives every user after the earliest its own
 * copy of the value, inserted directly before that user, so that each value has a single use.
 * typeName turns a JDT Type into a camel-case identifier. It drops type arguments, adds "Array"
 * for each array layer, keeps only the last segment of a qualified name, and prefixes "result"
 * when the candidate is a reserved word.
 */
package com.zalviren.tir2jdt;

import com.zalviren.combiner.util.StringCase;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NameQualifiedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ParameterizedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.tir.StatementFactory;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.steps.LoadImmediateStep;
import com.zalviren.tir.steps.core.Step;
import com.zalviren.tir.utils.DefinitionUses;
import com.zalviren.tir.utils.Identifiers;
import com.zalviren.tir.utils.StatementRewriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NameResolver {
  /**
   * Gives every user of a shared immediate value, except the earliest one, its own
   * copy of that value, inserted just before the user.
   */
  public final void splitSharedNodes(final TestCase testCaseIn) {
    // Positions in this list serve both to order users and as insertion points for the copies.
    final List<Step> flattenedStatements = testCaseIn.steps();
    final Map<Step, Set<Step>> usesOf = new HashMap<>();
    final Map<Step, Set<Step>> usersOf = new HashMap<>();
    // usersOf maps each step to the steps that consume its value; it is the only map read below.
    DefinitionUses.collect(testCaseIn.steps(), usesOf, usersOf);

    testCaseIn.refresh();

    // Identity keys give each step object its own position even when two steps compare equal.
    IdentityHashMap<Step, Integer> orderMap = new IdentityHashMap<>();
    for (int i = 0; i < flattenedStatements.size(); ++i) {
      orderMap.put(flattenedStatements.get(i), i);
    }

    final class PendingSplit {
      public LoadImmediateStep node;
      public int index;

      public PendingSplit(final LoadImmediateStep node, final int index) {
        this.node = node;
        this.index = index;
      }
    };

    List<PendingSplit> toInject = new ArrayList<>();
    // No insertion happens during the scan, so every recorded index refers to the list as it was
    // before any copies were added.
    for (int i = flattenedStatements.size() - 1; i >= 0; --i) {
      Step stmt;
      if ((stmt = flattenedStatements.get(i)) instanceof LoadImmediateStep) {
        final LoadImmediateStep entry = (LoadImmediateStep) stmt;
        final Set<Step> users;
        // A value with zero or one user keeps its single definition.
        if (((users = usersOf.get(stmt)) != null) && (users.size() > 1)) {
          // The user with the lowest position keeps the original. With users at positions 3, 7 and
          // 9, the user at 3 keeps it and copies are made for 7 and 9.
          final Step oldest =
              flattenedStatements.get(users.stream().map(orderMap::get).min(Integer::compare).get());
          for (final Step user : users) {
            if (user == oldest) {
              continue;
            }

            // Every later user gets a copy of its own
            final LoadImmediateStep copy =
                StatementFactory.createImmediate(stmt.getType(), entry.getValue());
            toInject.add(new PendingSplit(copy, orderMap.get(user)));

            // Points the user's reference at its own copy instead of the shared original.
            StatementRewriter.replaceReferences(user, entry, copy);
          }
        }
      }
    }
    // Reposition the new nodes
    toInject.sort(Comparator.comparing(el -> el.index));
    Collections.reverse(toInject);
    for (final PendingSplit item : toInject) {
      flattenedStatements.add(item.index, item.node);
    }
  }

  /**
   * The base and suffix are joined and decapitalised. If Identifiers.isReserved flags the result,
   * "result" plus the capitalised form is returned; for example, a reserved "int" would become
   * "resultInt".
   */
  private static String safeIdentifier(final String base, final String suffix) {
    String result;
    if (Identifiers.isReserved(result = StringCase.decapitalize(base + suffix))) {
      return "result" + StringCase.capitalize(result);
    } else {
      return result;
    }
  }

  /**
   * Walks down to the last segment, so java.util.List with suffix "Array" becomes "listArray". Any
   * non-simple, non-qualified name throws.
   */
  private static String nameToIdentifier(final Name name, final String suffix) {
    Name toHandle = name;
    while (!toHandle.isSimpleName()) {
      if (toHandle.isQualifiedName()) {
        toHandle = ((QualifiedName) toHandle).getName();
      } else {
        throw new RuntimeException("Unexpected type name " + toHandle.toString());
      }
    }
    return safeIdentifier(((SimpleName) toHandle).getIdentifier(), suffix);
  }

  /**
   * Peels array and parameterized layers in any order. Each ArrayType layer adds one "Array", and
   * type arguments are dropped, so List<String>[] gives "listArray". Types that are not simple,
   * qualified, name-qualified or primitive, such as wildcards, throw.
   */
  private static String typeToIdentifier(final Type type, final String arraySuffix) {
    Type toHandle = type;
    String arraySuffixHandled = arraySuffix;

    // Handle parameterized types as the non-parameterized
    while (true) {
      if (toHandle.isArrayType()) {
        final ArrayType array = (ArrayType) toHandle;
        arraySuffixHandled += "Array";
        toHandle = array.getElementType();
      } else if (toHandle.isParameterizedType()) {
        final ParameterizedType parameterized = (ParameterizedType) toHandle;
        toHandle = parameterized.getType();
      } else {
        break;
      }
    }

    if (toHandle.isQualifiedType()) {
      return nameToIdentifier(((QualifiedType) toHandle).getName(), arraySuffixHandled);
    } else if (toHandle.isNameQualifiedType()) {
      return nameToIdentifier(((NameQualifiedType) toHandle).getName(), arraySuffixHandled);
    } else if (toHandle.isSimpleType()) {
      return nameToIdentifier(((SimpleType) toHandle).getName(), arraySuffixHandled);
    } else if (toHandle.isPrimitiveType()) {
      return safeIdentifier(toHandle.toString(), arraySuffixHandled);
    } else {
      throw new RuntimeException("Unexpected type " + toHandle.toString());
    }
  }

  /** Get full type name as an identifier. */
  static String typeName(final Type type) {
    // Uses an empty suffix, so a plain Map<K, V> yields "map".
    return typeToIdentifier(type, "");
  }
}
