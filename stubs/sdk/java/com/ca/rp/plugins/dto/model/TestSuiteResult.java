/*
 * Stand-in for the host's plug-in SDK (not served by any registry): a small working replacement
 * holding only the members the plug-in calls, bound to JSON by their bean names.
 */
package com.ca.rp.plugins.dto.model;

import com.ca.rp.plugins.dto.model.test_source_execution.PluginTestSuiteExecutionStatus;

import java.util.List;

/**
 * The outcome of one test suite run: when it ran, where its report is, and its test cases.
 */
public class TestSuiteResult {
    private String testSuiteId;
    private PluginTestSuiteExecutionStatus testSuiteExecutionStatus;
    private long executionStartDate;
    private long executionEndDate;
    private String resultURL;
    private List<TestCaseResult> testCaseResults;

    public String getTestSuiteId() {
        return testSuiteId;
    }

    public void setTestSuiteId(String testSuiteId) {
        this.testSuiteId = testSuiteId;
    }

    public PluginTestSuiteExecutionStatus getTestSuiteExecutionStatus() {
        return testSuiteExecutionStatus;
    }

    public void setTestSuiteExecutionStatus(PluginTestSuiteExecutionStatus testSuiteExecutionStatus) {
        this.testSuiteExecutionStatus = testSuiteExecutionStatus;
    }

    public long getExecutionStartDate() {
        return executionStartDate;
    }

    public void setExecutionStartDate(long executionStartDate) {
        this.executionStartDate = executionStartDate;
    }

    public long getExecutionEndDate() {
        return executionEndDate;
    }

    public void setExecutionEndDate(long executionEndDate) {
        this.executionEndDate = executionEndDate;
    }

    public String getResultURL() {
        return resultURL;
    }

    public void setResultURL(String resultURL) {
        this.resultURL = resultURL;
    }

    public List<TestCaseResult> getTestCaseResults() {
        return testCaseResults;
    }

    public void setTestCaseResults(List<TestCaseResult> testCaseResults) {
        this.testCaseResults = testCaseResults;
    }
}
