package com.zalviren.tir.node.core.mock;

/** Calls the real method. */
public final class CallRealMethodAction extends MockAction {}
