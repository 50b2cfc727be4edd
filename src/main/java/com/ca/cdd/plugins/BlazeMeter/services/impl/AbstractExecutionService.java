package com.ca.cdd.plugins.BlazeMeter.services.impl;

import com.ca.cdd.plugins.BlazeMeter.Constants;
import com.ca.cdd.plugins.BlazeMeter.services.ExecutionService;
import com.ca.cdd.plugins.BlazeMeter.utils.BlazeMeterUtil;
import com.ca.cdd.plugins.BlazeMeter.utils.BlazeMeterValidator;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start-or-continue logic shared by tests and multi-tests: a jobId in the execution context
 * continues that job, otherwise the entity is looked up in its project and started.
 */
public abstract class AbstractExecutionService implements ExecutionService {
    private static final Logger logger = LoggerFactory.getLogger(AbstractExecutionService.class);

    /**
     * Id of the test or multi-test named by the task properties, within the given project.
     */
    protected abstract String getTestEntityId(ExternalTaskInputs taskInputs, String projectId) throws Exception;

    public ExternalTaskResult execute(ExternalTaskInputs taskInputs) {
        try {
            BlazeMeterValidator.validateEndpointProperties(taskInputs.getEndPointProperties());
            String jobId = taskInputs.getExecutionContext().get(Constants.JOB_ID);
            if (StringUtils.isNotBlank(jobId)) {
                return BlazeMeterUtil.checkExistingJobStatus(taskInputs, jobId);
            }
            return startExecution(taskInputs, getTestEntityId(taskInputs, BlazeMeterUtil.getProjectId(taskInputs)));
        } catch (Exception err) {
            logger.error("BlazeMeter execution failed", err);
            return ExternalTaskResult.createResponseForFailure("Failed to start", "BlazeMeter Plug-in Error: " + err.getMessage(), taskInputs.getExecutionContext());
        }
    }

    /**
     * Posts the start request (a path format of Constants taking the entity id) and reads the job
     * id from the answer.
     */
    protected ExternalTaskResult start(ExternalTaskInputs taskInputs, String startPath, String testEntityId) throws Exception {
        JSONObject outcome = BlazeMeterUtil.executePostRequest(taskInputs.getEndPointProperties(), Constants.API_LATEST, String.format(startPath, testEntityId));
        return BlazeMeterUtil.analyzeStartExecutionResult(outcome, taskInputs);
    }

    public ExternalTaskResult stop(ExternalTaskInputs taskInputs) {
        return BlazeMeterUtil.stop(taskInputs);
    }
}
