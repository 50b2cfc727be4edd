/*
 * Stand-in for the host's plug-in SDK (not served by any registry): a small working replacement
 * holding only the members the plug-in calls, bound to JSON by their bean names.
 */
package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

/**
 * What a task endpoint answers: the task's status, a result and details for the user, its
 * progress, when to poll again and the execution context to send back on the next call.
 */
public class ExternalTaskResult {
    public static final String RUNNING = "RUNNING";
    public static final String FINISHED = "FINISHED";
    public static final String FAILED = "FAILED";
    public static final String STOPPED = "STOPPED";

    private String status;
    private String result;
    private String details;
    private float progress;
    private long pollingInterval;
    private Map<String, String> executionContext;
    private TestSuiteResult testSuiteResult;
    private JsonNode detailedInfo;

    protected void fill(String status, String result, String details, float progress, long pollingInterval, Map<String, String> executionContext) {
        this.status = status;
        this.result = result;
        this.details = details;
        this.progress = progress;
        this.pollingInterval = pollingInterval;
        this.executionContext = executionContext;
    }

    private static ExternalTaskResult create(String status, String result, String details, float progress, long pollingInterval, Map<String, String> executionContext) {
        ExternalTaskResult taskResult = new ExternalTaskResult();
        taskResult.fill(status, result, details, progress, pollingInterval, executionContext);
        return taskResult;
    }

    public static ExternalTaskResult createResponseForRunning(String result, String details, float progress, long pollingInterval, Map<String, String> executionContext) {
        return create(RUNNING, result, details, progress, pollingInterval, executionContext);
    }

    public static ExternalTaskResult createResponseForFinished(String result, String details) {
        return create(FINISHED, result, details, 100.0F, 0L, null);
    }

    public static ExternalTaskResult createResponseForFailure(String result, String details) {
        return createResponseForFailure(result, details, null);
    }

    public static ExternalTaskResult createResponseForFailure(String result, String details, Map<String, String> executionContext) {
        return create(FAILED, result, details, 0.0F, 0L, executionContext);
    }

    public static ExternalTaskResult createResponseForStopped(float progress, String result, String details, Map<String, String> executionContext) {
        return create(STOPPED, result, details, progress, 0L, executionContext);
    }

    public String getStatus() {
        return status;
    }

    public String getResult() {
        return result;
    }

    public String getDetails() {
        return details;
    }

    public float getProgress() {
        return progress;
    }

    public long getPollingInterval() {
        return pollingInterval;
    }

    public Map<String, String> getExecutionContext() {
        return executionContext;
    }

    public TestSuiteResult getTestSuiteResult() {
        return testSuiteResult;
    }

    public void setTestSuiteResult(TestSuiteResult testSuiteResult) {
        this.testSuiteResult = testSuiteResult;
    }

    public JsonNode getDetailedInfo() {
        return detailedInfo;
    }

    public void setDetailedInfo(JsonNode detailedInfo) {
        this.detailedInfo = detailedInfo;
    }
}
