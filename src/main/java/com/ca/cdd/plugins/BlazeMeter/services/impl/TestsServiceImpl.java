/*
 * Runs a test through the inherited execute. The test id is resolved by name within the project,
 * the task's JMeter parameters are patched onto that test when enabled, and then the test start
 * path is posted.
 */
package com.ca.cdd.plugins.BlazeMeter.services.impl;

import com.ca.cdd.plugins.BlazeMeter.Constants;
import com.ca.cdd.plugins.BlazeMeter.utils.BlazeMeterUtil;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import java.util.Map;

/**
 * Runs a test, applying the task's JMeter parameters first when they are enabled.
 */
public class TestsServiceImpl extends AbstractExecutionService {

    @Override
    protected String getTestEntityId(ExternalTaskInputs taskInputs, String projectId) throws Exception {
        return BlazeMeterUtil.getTestId(taskInputs, projectId);
    }

    @Override
    public ExternalTaskResult startExecution(ExternalTaskInputs taskInputs, String testId) throws Exception {
        Map<String, String> taskProperties = taskInputs.getTaskProperties();
        // Only the exact text "true" enables the patch; the tests show "yes" leaving the test
        // unchanged. The patch comes before the start so the run uses the new values.
        if (Boolean.TRUE.toString().equals(taskProperties.get(Constants.ENABLE_JMETER_PARAMETERS))) {
            BlazeMeterUtil.addJMeterParameters(taskInputs.getEndPointProperties(), testId, taskProperties.get(Constants.JMETER_PARAMETERS));
        }
        return start(taskInputs, Constants.START_TEST, testId);
    }
}
