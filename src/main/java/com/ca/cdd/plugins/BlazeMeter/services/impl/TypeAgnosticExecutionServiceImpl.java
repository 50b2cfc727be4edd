package com.ca.cdd.plugins.BlazeMeter.services.impl;

import com.ca.cdd.plugins.BlazeMeter.TestSuiteType;
import com.ca.cdd.plugins.BlazeMeter.utils.BlazeMeterUtil;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.test_source_execution.PluginTestSuitesExecutionInputs;
import com.ca.rp.plugins.dto.model.test_source_execution.PluginTestSuitesExecutionResult;

/**
 * The steps of a test-suite task that do not depend on whether the suite is a test or a
 * multi-test.
 */
public class TypeAgnosticExecutionServiceImpl {

    public ExternalTaskResult continueExecution(ExternalTaskInputs taskInputs, String jobId) throws Exception {
        return BlazeMeterUtil.checkExistingJobStatus(taskInputs, jobId);
    }

    /**
     * The project's id, then the id of the test or multi-test named in the task properties, by
     * their suite type.
     */
    public String getTestEntityId(ExternalTaskInputs taskInputs) throws Exception {
        String projectId = BlazeMeterUtil.getProjectId(taskInputs);
        return BlazeMeterUtil.getTestSuiteType(taskInputs.getTaskProperties()) == TestSuiteType.MULTITEST
                ? BlazeMeterUtil.getCollectionId(taskInputs, projectId)
                : BlazeMeterUtil.getTestId(taskInputs, projectId);
    }

    public ExternalTaskResult stop(ExternalTaskInputs taskInputs) {
        return BlazeMeterUtil.stop(taskInputs);
    }

    public PluginTestSuitesExecutionResult stopTar(PluginTestSuitesExecutionInputs testSuitesExecutionInputs) {
        return BlazeMeterUtil.stopTar(testSuitesExecutionInputs);
    }
}
