/*
 * Runs a multi-test through the inherited execute. The collection id is resolved by name within
 * the project, and this class then posts the collection start path for that id. Continuing and
 * stopping a job come from the base class unchanged.
 */
package com.ca.cdd.plugins.BlazeMeter.services.impl;

import com.ca.cdd.plugins.BlazeMeter.Constants;
import com.ca.cdd.plugins.BlazeMeter.utils.BlazeMeterUtil;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

/**
 * Runs a multi-test (collection).
 */
public class CollectionServiceImpl extends AbstractExecutionService {

    @Override
    protected String getTestEntityId(ExternalTaskInputs taskInputs, String projectId) throws Exception {
        return BlazeMeterUtil.getCollectionId(taskInputs, projectId);
    }

    @Override
    public ExternalTaskResult startExecution(ExternalTaskInputs taskInputs, String collectionId) throws Exception {
        return start(taskInputs, Constants.START_COLLECTION, collectionId);
    }
}
