package com.zalviren.tir.node.core.mock;

/** Does nothing, for a void method. */
public final class DoNothingAction extends MockAction {}
