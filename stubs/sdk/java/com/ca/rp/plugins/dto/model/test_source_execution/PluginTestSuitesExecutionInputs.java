/*
 * Stand-in for the host's plug-in SDK (not served by any registry): a small working replacement
 * holding only the members the plug-in calls, bound to JSON by their bean names.
 */
package com.ca.rp.plugins.dto.model.test_source_execution;

import com.ca.rp.plugins.dto.model.TestSuite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the host posts to run several imported test suites in sequence.
 */
public class PluginTestSuitesExecutionInputs {
    private Map<String, String> testSourceProperties = new HashMap<>();
    private Map<String, String> endPointProperties = new HashMap<>();
    private Map<String, String> executionContext = new HashMap<>();
    private List<TestSuite> testSuites = new ArrayList<>();

    public Map<String, String> getTestSourceProperties() {
        return testSourceProperties;
    }

    public void setTestSourceProperties(Map<String, String> testSourceProperties) {
        this.testSourceProperties = testSourceProperties;
    }

    public Map<String, String> getEndPointProperties() {
        return endPointProperties;
    }

    public void setEndPointProperties(Map<String, String> endPointProperties) {
        this.endPointProperties = endPointProperties;
    }

    public Map<String, String> getExecutionContext() {
        return executionContext;
    }

    public void setExecutionContext(Map<String, String> executionContext) {
        this.executionContext = executionContext;
    }

    public List<TestSuite> getTestSuites() {
        return testSuites;
    }

    public void setTestSuites(List<TestSuite> testSuites) {
        this.testSuites = testSuites;
    }
}
