package com.ca.cdd.plugins.BlazeMeter.services;

import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

/**
 * Starts a run of one test entity (a test or a multi-test) whose id is already known.
 */
public interface ExecutionService {
    ExternalTaskResult startExecution(ExternalTaskInputs taskInputs, String testEntityId) throws Exception;
}
