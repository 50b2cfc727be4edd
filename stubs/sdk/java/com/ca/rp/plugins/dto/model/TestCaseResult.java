/*
 * Stand-in for the host's plug-in SDK (not served by any registry): a small working replacement
 * holding only the members the plug-in calls, bound to JSON by their bean names.
 */
package com.ca.rp.plugins.dto.model;

/**
 * One test case of a test suite result.
 */
public class TestCaseResult {
    public enum TestCaseStatus {
        PASSED,
        FAILED
    }

    private String externalId;
    private String name;
    private long executionStartDate;
    private long executionEndDate;
    private TestCaseStatus executionStatus;

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public TestCaseStatus getExecutionStatus() {
        return executionStatus;
    }

    public void setExecutionStatus(TestCaseStatus executionStatus) {
        this.executionStatus = executionStatus;
    }
}
