package com.ca.cdd.plugins.BlazeMeter.controllers;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.ca.cdd.plugins.BlazeMeter.Constants;
import com.ca.cdd.plugins.BlazeMeter.TestSuiteType;
import com.ca.cdd.plugins.BlazeMeter.services.ExecutionService;
import com.ca.cdd.plugins.BlazeMeter.services.ImportTestsService;
import com.ca.cdd.plugins.BlazeMeter.services.impl.CollectionServiceImpl;
import com.ca.cdd.plugins.BlazeMeter.services.impl.ImportTestsServiceImpl;
import com.ca.cdd.plugins.BlazeMeter.services.impl.TarServiceImpl;
import com.ca.cdd.plugins.BlazeMeter.services.impl.TestsServiceImpl;
import com.ca.cdd.plugins.BlazeMeter.services.impl.TypeAgnosticExecutionServiceImpl;
import com.ca.cdd.plugins.BlazeMeter.utils.BlazeMeterUtil;
import com.ca.cdd.plugins.BlazeMeter.utils.BlazeMeterValidator;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.ExternalTestSourceInput;
import com.ca.rp.plugins.dto.model.ExternalTestSourceResponse;
import com.ca.rp.plugins.dto.model.test_source_execution.PluginTestSuitesExecutionInputs;
import com.ca.rp.plugins.dto.model.test_source_execution.PluginTestSuitesExecutionResult;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test Suite Plug-in controller is an entry point to collect the plug-in information,
 * instantiate the plug-in and run a test suite on the endpoint.
 */
@Path("test-source/test-suites")
public class TestSuitesController {

  /**
   * Each is built per controller instance. The tests and collection services are picked by test
   * suite type when a new run starts.
   */
  private ImportTestsService importTestsService = new ImportTestsServiceImpl();
  private TestsServiceImpl testsService = new TestsServiceImpl();
  private CollectionServiceImpl collectionsService = new CollectionServiceImpl();

  private TarServiceImpl tarServiceImpl = new TarServiceImpl();
  private TypeAgnosticExecutionServiceImpl genericService = new TypeAgnosticExecutionServiceImpl();

  private static final Logger logger = LoggerFactory.getLogger(TestSuitesController.class);

  /**
   * The importTestSuites action imports all available test suites.
   * @param testSourceInput 1) contain properties for the project and endpoint settings.
   *                        2) Endpoint defining the location of the test suites.
   * @param maxResult limit of test suites to import
   * @return ExternalTestSourceResponse
   */
  @POST
  @Consumes(APPLICATION_JSON)
  @Produces(APPLICATION_JSON)
  public ExternalTestSourceResponse importTestSuites(ExternalTestSourceInput testSourceInput, @QueryParam(Constants.MAX_RESULTS) int maxResult) throws Exception {

    // Only logging depends on these properties. The import runs even when they are null.
    if (null != testSourceInput.getTestSourceProperties()) {
      logger.debug(
          "Workspace: [{}]. Project: [{}]. Test Type [{}]. Test Configuration Type [{}]. Test Execution Type [{}]. Test Script Type [{}]. Test Executor Type [{}]. Is Public Report [{}]",
          testSourceInput.getTestSourceProperties().get(Constants.WORKSPACE),
          testSourceInput.getTestSourceProperties().get(Constants.PROJECT),
        testSourceInput.getTestSourceProperties().get(Constants.TEST_TYPE_KEY),
        testSourceInput.getTestSourceProperties().get(Constants.TEST_CONFIGURATION_TYPE),
        testSourceInput.getTestSourceProperties().get(Constants.TEST_EXECUTION_TYPE),
        testSourceInput.getTestSourceProperties().get(Constants.TEST_SCRIPT_TYPE),
        testSourceInput.getTestSourceProperties().get(Constants.TEST_EXECUTOR_TYPE),
        testSourceInput.getTestSourceProperties().get(Constants.IS_PUBLIC_REPORT));
    }

    // A missing max_results arrives here as 0.
    return importTestsService.importTests(testSourceInput, maxResult);
  }

  /**
   * Execute Plugin API
   * @param action can be execute or stop
   * @param taskInputs contains task properties, end point properties, context and execution context
   * @return ExternalTaskResult
   */
  @POST
  @Path("/task")
  @Consumes(APPLICATION_JSON)
  @Produces(APPLICATION_JSON)
  public ExternalTaskResult executeTestSuite(@QueryParam("action") String action, ExternalTaskInputs taskInputs) {

    // Execute either starts a new run or continues one, depending on whether the execution context
    // already holds a jobId.
    if ("execute".equalsIgnoreCase(action)) {
      return startOrContinueExecution(taskInputs);
    } else if ("stop".equalsIgnoreCase(action)) {
      // A stop with an executor id but no execution index is answered as stopped at once, without
      // calling genericService.stop.
      if (isStopExecutor(taskInputs)) {
        return ExternalTaskResult.createResponseForStopped(0.0F, "ok", "ok", null);
      }
      return genericService.stop(taskInputs);
    }

    String detailedMessage = String.format("[%s] is not supported for this API as %s parameter", action, "action");
    return ExternalTaskResult.createResponseForFailure("Unknown Action", detailedMessage, taskInputs.getExecutionContext());
  }

  /**
   * This operation does the same thing as executeTestSuite but is used for TAR test suite execution.
   * @param action can be execute or stop
   * @param testSuitesExecInputs input for plugin
   * @return PluginTestSuitesExecutionResult
   */
  @POST
  @Path("/test")
  @Consumes(APPLICATION_JSON)
  @Produces(APPLICATION_JSON)
  public PluginTestSuitesExecutionResult executeTARTestSuite(@QueryParam("action") String action, PluginTestSuitesExecutionInputs testSuitesExecInputs) {

    if (null != testSuitesExecInputs.getTestSourceProperties()) {
      logger.debug(
              "Workspace: [{}]. Project: [{}]. Test Type [{}]. Test Configuration Type [{}]. Test Execution Type [{}]. Test Script Type [{}]. Test Executor Type [{}]. Is Public Report [{}]",
              testSuitesExecInputs.getTestSourceProperties().get(Constants.WORKSPACE),
              testSuitesExecInputs.getTestSourceProperties().get(Constants.PROJECT),
              testSuitesExecInputs.getTestSourceProperties().get(Constants.TEST_TYPE_KEY),
              testSuitesExecInputs.getTestSourceProperties().get(Constants.TEST_CONFIGURATION_TYPE),
              testSuitesExecInputs.getTestSourceProperties().get(Constants.TEST_EXECUTION_TYPE),
            testSuitesExecInputs.getTestSourceProperties().get(Constants.TEST_SCRIPT_TYPE),
            testSuitesExecInputs.getTestSourceProperties().get(Constants.TEST_EXECUTOR_TYPE),
              testSuitesExecInputs.getTestSourceProperties().get(Constants.IS_PUBLIC_REPORT));
    }

    // Unlike the /task path, TAR stop has no stop-executor shortcut and always goes to stopTar.
    if ("execute".equalsIgnoreCase(action)) {
      return tarServiceImpl.startOrContinueExecution(testSuitesExecInputs);
    } else if ("stop".equalsIgnoreCase(action)) {
      return genericService.stopTar(testSuitesExecInputs);
    }

    String detailedMessage = String.format("[%s] is not supported for this API as %s parameter", action, "action");
    // The trailing argument is always null on this failure path.
    return PluginTestSuitesExecutionResult.createResponseForFailure("Unknown Action", detailedMessage, testSuitesExecInputs.getExecutionContext(), null);
  }

  /**
   * Return true if task inputs are for stop executor, false otherwise.
   */
  private boolean isStopExecutor(ExternalTaskInputs taskInputs) {
    // Both conditions are needed. A blank executor id, or any non-null execution index, makes this
    // a normal stop.
    return StringUtils.isNotBlank(taskInputs.getExecutorId()) && taskInputs.getExecutionIndex() == null;
  }

  /**
   * Endpoint validation runs first, so bad endpoint properties fail before any job lookup. Every
   * exception here becomes a "Failed to start" result, including one from a null execution
   * context. A null exception message yields "BlazeMeter
   * Plug-in Error: null".
   */
  private ExternalTaskResult startOrContinueExecution(ExternalTaskInputs taskInputs) {

    try {
      BlazeMeterValidator.validateEndpointProperties(taskInputs.getEndPointProperties());
      String jobId = taskInputs.getExecutionContext().get(Constants.JOB_ID);

      // A non-blank jobId means the job already exists, so this call continues it instead of
      // starting another.
      if (StringUtils.isNotBlank(jobId)) {
        return genericService.continueExecution(taskInputs, jobId);
      } else {
        ExecutionService executionService = getExecutionService(taskInputs.getTaskProperties());
        if (executionService == null) {
          // Shows the raw type property, e.g. [foo] is not recognised as test suite type.
          String detailedMessage = String.format("[%s] is not recognised as test suite type", taskInputs.getTaskProperties().get(Constants.TEST_TYPE_KEY));
          return ExternalTaskResult.createResponseForFailure("Failed to start", detailedMessage, taskInputs.getExecutionContext());
        } else {
          // The test entity id is resolved by genericService whatever the suite type.
          return executionService.startExecution(taskInputs, genericService.getTestEntityId(taskInputs));
        }
      }
    } catch (Exception err) {
      return ExternalTaskResult.createResponseForFailure("Failed to start", "BlazeMeter Plug-in Error: " + err.getMessage(), taskInputs.getExecutionContext());
    }
  }

  /**
   * Returns null for a null type. Callers must check for null before use.
   */
  private ExecutionService getExecutionService(Map<String, String> properties) {
    TestSuiteType type = BlazeMeterUtil.getTestSuiteType(properties);
    if (type != null) {
      switch (type) {
        case TEST:
          return testsService;
        case MULTITEST:
          return collectionsService;
        // Unreachable for the current constants. A value added to TestSuiteType lands here and
        // yields null until it is mapped.
        default:
          break;
      }
    }
    return null;
  }
}
