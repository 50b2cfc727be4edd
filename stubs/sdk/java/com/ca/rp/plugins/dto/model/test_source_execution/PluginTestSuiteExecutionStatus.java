/*
 * Stand-in for the host's plug-in SDK (not served by any registry): a small working replacement
 * holding only the members the plug-in calls, bound to JSON by their bean names.
 */
package com.ca.rp.plugins.dto.model.test_source_execution;

/**
 * Whether a test suite of a multi-suite run passed.
 */
public enum PluginTestSuiteExecutionStatus {
    PASSED,
    FAILED
}
