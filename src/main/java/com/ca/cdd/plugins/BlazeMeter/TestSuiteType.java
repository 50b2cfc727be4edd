package com.ca.cdd.plugins.BlazeMeter;

/**
 * Enum to handle different test suite types.
 */
public enum TestSuiteType {
  /**
   * TestSuitesController maps TEST to the tests service and MULTITEST to the collection service.
   */
  TEST,
  MULTITEST
}
