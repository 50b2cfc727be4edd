/*
 * Each call is one poll from the platform. The execution context carries state between calls: an
 * index into the suite list and, while a suite runs, its job id. When a job id is present the call
 * only checks that job. Otherwise the suite at the index is started by the test or collection
 * path, and the answer is analysed for the new run. The context map must therefore be mutable and
 * passed back unchanged on the next call.
 */
package com.ca.cdd.plugins.BlazeMeter.services.impl;

import com.ca.cdd.plugins.BlazeMeter.Constants;
import com.ca.cdd.plugins.BlazeMeter.TestSuiteType;
import com.ca.cdd.plugins.BlazeMeter.utils.BlazeMeterUtil;
import com.ca.cdd.plugins.BlazeMeter.utils.BlazeMeterValidator;
import com.ca.rp.plugins.dto.model.TestSuite;
import com.ca.rp.plugins.dto.model.test_source_execution.PluginTestSuitesExecutionInputs;
import com.ca.rp.plugins.dto.model.test_source_execution.PluginTestSuitesExecutionResult;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the test suites of a test source one after another: each call starts the suite at
 * currentIndex or polls the job in progress.
 */
public class TarServiceImpl {
    private static final Logger logger = LoggerFactory.getLogger(TarServiceImpl.class);

    public PluginTestSuitesExecutionResult startOrContinueExecution(PluginTestSuitesExecutionInputs testSuitesExecInputs) {
        Map<String, String> executionContext = testSuitesExecInputs.getExecutionContext();
        try {
            BlazeMeterValidator.validateEndpointProperties(testSuitesExecInputs.getEndPointProperties());
            // This seeds the index on the first call only; putIfAbsent keeps any value stored by
            // an earlier poll.
            executionContext.putIfAbsent(Constants.CURRENT_INDEX, "0");
            String jobId = executionContext.get(Constants.JOB_ID);
            // A stored job id means a suite is still running, so no new start is posted.
            if (StringUtils.isNotBlank(jobId)) {
                return BlazeMeterUtil.checkExistingJobStatusTar(testSuitesExecInputs, jobId);
            }

            // An index past the end of the list throws IndexOutOfBoundsException, and a
            // non-numeric index throws NumberFormatException. Both land in the catch below as a
            // failed result.
            TestSuite testSuite = testSuitesExecInputs.getTestSuites().get(Integer.parseInt(executionContext.get(Constants.CURRENT_INDEX)));
            // The type comes from the test source properties, not from the suite, so every suite
            // of one run is started by the same path.
            String startPath = BlazeMeterUtil.getTestSuiteType(testSuitesExecInputs.getTestSourceProperties()) == TestSuiteType.MULTITEST
                    ? Constants.START_COLLECTION : Constants.START_TEST;
            JSONObject outcome = BlazeMeterUtil.executePostRequest(testSuitesExecInputs.getEndPointProperties(), Constants.API_LATEST,
                    String.format(startPath, testSuite.getExternalId()));
            return BlazeMeterUtil.analyzeStartExecutionResultTar(testSuitesExecInputs, testSuite, outcome);
        } catch (Exception err) {
            logger.error("BlazeMeter execution failed", err);
            // The context goes back in the failure as well, keeping whatever index and job id it
            // held.
            return PluginTestSuitesExecutionResult.createResponseForFailure("Failed to start", "BlazeMeter Plug-in Error: " + err.getMessage(), executionContext, null);
        }
    }
}
