/*
 * Stand-in for the host's plug-in SDK (not served by any registry): a small working replacement
 * holding only the members the plug-in calls, bound to JSON by their bean names.
 */
package com.ca.rp.plugins.dto.model.test_source_execution;

import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.TestSuiteResult;

import java.util.List;
import java.util.Map;

/**
 * A task result of a multi-suite run, carrying the results of the suites that ended on this call.
 */
public class PluginTestSuitesExecutionResult extends ExternalTaskResult {
    private List<TestSuiteResult> testSuiteResults;

    private static PluginTestSuitesExecutionResult create(String status, String result, String details, float progress, long pollingInterval,
                                                          Map<String, String> executionContext, List<TestSuiteResult> testSuiteResults) {
        PluginTestSuitesExecutionResult taskResult = new PluginTestSuitesExecutionResult();
        taskResult.fill(status, result, details, progress, pollingInterval, executionContext);
        taskResult.setTestSuiteResults(testSuiteResults);
        return taskResult;
    }

    public static PluginTestSuitesExecutionResult createResponseForRunning(String result, String details, int progress, long pollingInterval, Map<String, String> executionContext) {
        return create(RUNNING, result, details, progress, pollingInterval, executionContext, null);
    }

    public static PluginTestSuitesExecutionResult createResponseForFinished(String result, String details, Map<String, String> executionContext, List<TestSuiteResult> testSuiteResults) {
        return create(FINISHED, result, details, 100.0F, 0L, executionContext, testSuiteResults);
    }

    public static PluginTestSuitesExecutionResult createResponseForFailure(String result, String details, Map<String, String> executionContext, List<TestSuiteResult> testSuiteResults) {
        return create(FAILED, result, details, 0.0F, 0L, executionContext, testSuiteResults);
    }

    public static PluginTestSuitesExecutionResult createResponseForStopped(float progress, String result, String details, Map<String, String> executionContext, List<TestSuiteResult> testSuiteResults) {
        return create(STOPPED, result, details, progress, 0L, executionContext, testSuiteResults);
    }

    public List<TestSuiteResult> getTestSuiteResults() {
        return testSuiteResults;
    }

    public void setTestSuiteResults(List<TestSuiteResult> testSuiteResults) {
        this.testSuiteResults = testSuiteResults;
    }
}
