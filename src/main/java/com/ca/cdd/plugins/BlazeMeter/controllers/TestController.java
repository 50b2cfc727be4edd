/*
 * Serves POST requests on run-test. The action query parameter "execute" goes to
 * TestsServiceImpl.execute and "stop" to TestsServiceImpl.stop, both matched case-insensitively,
 * and the service result is returned as is. Any other value, null included, yields an "Unknown
 * Action" failure carrying the request's execution context.
 */
package com.ca.cdd.plugins.BlazeMeter.controllers;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.ca.cdd.plugins.BlazeMeter.Constants;
import com.ca.cdd.plugins.BlazeMeter.services.impl.TestsServiceImpl;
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
 * Plugin controller class for test resource containing of execute and stop API
 */
@Path("run-test")
public class TestController {

    private TestsServiceImpl testsService = new TestsServiceImpl();
    private static final Logger logger = LoggerFactory.getLogger(TestController.class);


    /**
     * Execute Plugin API
     * @param action can be execute or stop
     * @param taskInputs contains task properties, end point properties, context and execution context
     * @return ExternalTaskResult
     */
    @POST
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public ExternalTaskResult execute(@QueryParam("action") String action, ExternalTaskInputs taskInputs) {

        // Workspace, project and test values are logged only when the task property map exists.
        if (null != taskInputs.getTaskProperties()) {
            logger.debug(
                    "Workspace: [{}]. Project: [{}]. Test [{}].",
                    taskInputs.getTaskProperties().get(Constants.WORKSPACE),
                    taskInputs.getTaskProperties().get(Constants.PROJECT),
                    taskInputs.getTaskProperties().get(Constants.TEST));
        }

        // Comparing from the literal keeps a null action from throwing and lets it reach the
        // failure branch.
        if ("execute".equalsIgnoreCase(action)) {

            return testsService.execute(taskInputs);
        } else if ("stop".equalsIgnoreCase(action)) {

            return testsService.stop(taskInputs);
        }

        // For action "run" the detail becomes "[run] is not supported for this API as action
        // parameter".
        String detailedMessage = String.format("[%s] is not supported for this API as %s parameter", action, "action");
        return ExternalTaskResult.createResponseForFailure("Unknown Action", detailedMessage, taskInputs.getExecutionContext());

    }
}
