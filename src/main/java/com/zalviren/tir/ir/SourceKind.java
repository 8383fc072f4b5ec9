package com.zalviren.tir.ir;

/** What a step does; test case files name each step's kind by these names. */
public enum SourceKind {
  immediate,
  thisReference,
  cast,
  constructor,
  instanceMethod,
  staticMethod,
  assertingMethod,
  fieldGet,
  fieldSet,
  staticFieldGet,
  staticFieldSet,
  reflectiveFieldGet,
  arrayLoad,
  arrayStore,
  arrayGetLength,
  arrayConstructor,
  arrayLiteral,
  reflectiveConstructor,
  reflectiveMock,
  mockInstance,
  spyInstance,
  mockStatic,
  stubbing,
  assertEquals,
  assertSame,
  assertArrayEquals,
  assertInstanceOf,
  assertException
}
