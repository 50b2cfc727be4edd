/*
 * Serves POST requests on run-collection and chooses by the action query parameter whether to
 * start or stop a collection run through CollectionServiceImpl. The service's ExternalTaskResult
 * is returned unchanged. Any other action, including a missing one, gets a failure result built
 * from the request's execution context.
 */
package com.ca.cdd.plugins.BlazeMeter.controllers;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.ca.cdd.plugins.BlazeMeter.Constants;
import com.ca.cdd.plugins.BlazeMeter.services.impl.CollectionServiceImpl;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plugin controller class for collection endpoint
 */
@Path("run-collection")
public class CollectionController {

    /**
     * Each controller instance creates and keeps its own service.
     */
    private CollectionServiceImpl collectionService = new CollectionServiceImpl();
    private static final Logger logger = LoggerFactory.getLogger(CollectionController.class);

    /**
     * Execute Plugin API
     * @param action : It can be execute or stop
     * @param taskInputs contains task properties, end point properties, context and execution context
     * @return ExternalTaskResult
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public ExternalTaskResult execute(@QueryParam("action") String action, ExternalTaskInputs taskInputs) {

        // The guard skips logging when the task property map is null, so the debug call has no map
        // to read.
        if (null != taskInputs.getTaskProperties()) {
            logger.debug(
                    "Workspace: [{}]. Project: [{}]. Multi-Test [{}].",
                    taskInputs.getTaskProperties().get(Constants.WORKSPACE),
                    taskInputs.getTaskProperties().get(Constants.PROJECT),
                    taskInputs.getTaskProperties().get(Constants.COLLECTION));
        }

        // equalsIgnoreCase is called on the literal, so a null action reaches the failure result
        // instead of throwing, and "EXECUTE" also matches.
        if ("execute".equalsIgnoreCase(action)) {

            return collectionService.execute(taskInputs);
        } else if ("stop".equalsIgnoreCase(action)) {

            return collectionService.stop(taskInputs);
        }

        // For action "pause" the detail reads "[pause] is not supported for this API as action
        // parameter".
        String detailedMessage = String.format("[%s] is not supported for this API as %s parameter", action, "action");
        return ExternalTaskResult.createResponseForFailure("Unknown Action", detailedMessage, taskInputs.getExecutionContext());
    }
}
