/*
 * Stand-in for the host's plug-in SDK (not served by any registry): a small working replacement
 * holding only the members the plug-in calls, bound to JSON by their bean names.
 */
package com.ca.rp.plugins.dto.model;

import java.util.List;

/**
 * The test suites an import found.
 */
public class ExternalTestSourceResponse {
    private final List<TestSuite> testSuites;

    public ExternalTestSourceResponse(List<TestSuite> testSuites) {
        this.testSuites = testSuites;
    }

    public List<TestSuite> getTestSuites() {
        return testSuites;
    }
}
