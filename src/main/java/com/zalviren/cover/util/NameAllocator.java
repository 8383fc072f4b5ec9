package com.zalviren.cover.util;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/** Hands out unique variable names, and small casting helpers. */
public final class NameAllocator {
  private final Set<String> used = new HashSet<>();

  /** Keeps the name from being handed out. */
  public void reserve(final String name) {
    used.add(name);
  }

  /** The name itself if free, else the name followed by the first free number from 2. */
  public String allocate(final String name) {
    String result = name;
    for (int i = 2; used.contains(result); i++) {
      result = name + i;
    }
    used.add(result);
    return result;
  }

  public static <T> Optional<T> cast(final Object value, final Class<T> type) {
    return type.isInstance(value) ? Optional.of(type.cast(value)) : Optional.empty();
  }

  public static <T> Function<Object, Optional<T>> caster(final Class<T> type) {
    return value -> cast(value, type);
  }
}
