package com.zalviren.tir;

/** An enum constant given by name as an immediate value. */
public final class EnumConstant {
  private final String name;

  public EnumConstant(final String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof EnumConstant && ((EnumConstant) o).name.equals(name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }
}
