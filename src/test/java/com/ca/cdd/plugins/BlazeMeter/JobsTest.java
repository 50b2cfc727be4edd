/*
 * Drives each plug-in job end to end through its controller, against the service at url that the
 * support class prepares. The jobs covered are connectivity, the four lookups, running and
 * stopping tests and multi-tests, importing a project's tests, single-suite tasks and multi-suite
 * runs. Running jobs are polled to their end: poll is handed setExecutionContext so each answer's
 * context feeds the next call, and last takes the final answer. Stop checks read the service's
 * record of the job back and require an ended value there.
 */
package com.ca.cdd.plugins.BlazeMeter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.cdd.plugins.BlazeMeter.controllers.CollectionController;
import com.ca.cdd.plugins.BlazeMeter.controllers.ConnectivityController;
import com.ca.cdd.plugins.BlazeMeter.controllers.DynamicValueController;
import com.ca.cdd.plugins.BlazeMeter.controllers.TestController;
import com.ca.cdd.plugins.BlazeMeter.controllers.TestSuitesController;
import com.ca.rp.plugins.dto.model.ConnectivityInput;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.ExternalTestSourceInput;
import com.ca.rp.plugins.dto.model.TestCaseResult;
import com.ca.rp.plugins.dto.model.TestSuite;
import com.ca.rp.plugins.dto.model.test_source_execution.PluginTestSuitesExecutionInputs;
import com.ca.rp.plugins.dto.model.test_source_execution.PluginTestSuitesExecutionResult;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * One test a job of the plug-in, through its controllers against the service stand-in.
 */
class JobsTest extends StandInSupport {
    /**
     * Each test gets fresh controller instances, so no controller state is shared between tests.
     */
    private final TestController tests = new TestController();
    private final CollectionController collections = new CollectionController();
    private final TestSuitesController suites = new TestSuitesController();
    private final DynamicValueController lookups = new DynamicValueController();

    /** Runs the task to its end and checks its result, the run's name and its report link. */
    void runToEnd(ExternalTaskInputs inputs, Function<ExternalTaskInputs, ExternalTaskResult> call, String expected, String name) {
        // Only the first test case of the final answer is checked.
        ExternalTaskResult result = last(poll(inputs, call, ExternalTaskInputs::setExecutionContext));
        TestCaseResult testCase = result.getTestSuiteResult().getTestCaseResults().get(0);
        // Joining result and case name into one string, e.g. "Passed Checkout load", shows both
        // values when the assertion fails.
        assertEquals(expected + " " + name, result.getResult() + " " + testCase.getName());
        // The report link must point at the master summary whose id is the test case's external
        // id.
        assertTrue(result.getDetailedInfo().asText().contains(url + "/app/#/masters/" + testCase.getExternalId() + "/summary"));
    }

    /** Starts the task, stops it, and checks that the service ended the run. */
    void startThenStop(ExternalTaskInputs inputs, Function<String, ExternalTaskResult> call) throws Exception {
        // The first call must leave the run going. Its job id is then read from the inputs' own
        // context, which the execute call has filled.
        assertEquals(ExternalTaskResult.RUNNING, call.apply("execute").getStatus());
        String jobId = inputs.getExecutionContext().get(Constants.JOB_ID);
        assertEquals(ExternalTaskResult.STOPPED, call.apply("stop").getStatus());
        // item fetches the service's record of that master, and a non-null ended value shows the
        // stop reached the service.
        assertNotNull(item("masters/" + jobId).get("ended"));
    }

    @Test
    void connectsWithTheApiKey() throws Exception {
        // endpoint() supplies the endpoint fields shared by these tests, which are read into a
        // ConnectivityInput.
        assertTrue(new ConnectivityController().connect(read("{" + endpoint() + "}", ConnectivityInput.class)).isSuccess());
    }

    @Test
    void looksUpEnabledWorkspacesOfAllAccounts() throws Exception {
        // With an empty filter and cap 10, every enabled workspace of every account is listed, in
        // the service's order.
        assertEquals(Arrays.asList("Web Shop", "Mobile", "Partner Shop", "Partner Mobile"), names(lookups.getWorkspaces(lookup(""), "", 10)));
    }

    @Test
    void looksUpProjectsOfTheWorkspace() throws Exception {
        // The lookup context carries the chosen workspace under a key field, here workspace 11.
        assertEquals(Arrays.asList("Checkout", "Search"), names(lookups.getProjects(lookup("'workspace':{'key':'11'}"), "", 10)));
    }

    @Test
    void looksUpTestsOfTheProject() throws Exception {
        // Project 101 lists four tests, in the service's order.
        assertEquals(Arrays.asList("Checkout load", "Checkout spike", "Checkout smoke", "Checkout soak"),
                names(lookups.getTests(lookup("'project':{'key':'101'}"), "", 10)));
    }

    @Test
    void looksUpMultiTestsOfTheProject() throws Exception {
        // Project 102 holds the single multi-test Search suite.
        assertEquals(Arrays.asList("Search suite"), names(lookups.getCollections(lookup("'project':{'key':'102'}"), "", 10)));
    }

    @Test
    void runsATestToPassed() throws Exception {
        // The test job goes through the test controller, with the test chosen by name.
        runToEnd(task("'test':'Checkout load'"), inputs -> tests.execute("execute", inputs), "Passed", "Checkout load");
    }

    @Test
    void stopsATest() throws Exception {
        ExternalTaskInputs inputs = task("'test':'Checkout load'");
        startThenStop(inputs, action -> tests.execute(action, inputs));
    }

    @Test
    void runsAMultiTestToFailed() throws Exception {
        // Checkout nightly ends Failed, so the task result follows the run's outcome rather than
        // just its completion.
        runToEnd(task("'collection':'Checkout nightly'"), inputs -> collections.execute("execute", inputs), "Failed", "Checkout nightly");
    }

    @Test
    void stopsAMultiTest() throws Exception {
        // The multi-test stop goes through the collection controller.
        ExternalTaskInputs inputs = task("'collection':'Checkout suite'");
        startThenStop(inputs, action -> collections.execute(action, inputs));
    }

    @Test
    void importsTheTestsOfAProject() throws Exception {
        // Type TEST for project Search of Web Shop imports tests only.
        ExternalTestSourceInput input = read("{" + endpoint() + ",'testSourceProperties':{'workspace':'Web Shop','project':'Search','type':'TEST'}}",
                ExternalTestSourceInput.class);
        List<TestSuite> imported = suites.importTestSuites(input, 10).getTestSuites();
        // Each suite's external id is the test id, here 1021.
        assertEquals(Arrays.asList("1021 Search load"),
                imported.stream().map(suite -> suite.getExternalId() + " " + suite.getName()).collect(Collectors.toList()));
    }

    @Test
    void runsAMultiTestSuiteTask() throws Exception {
        // A single-suite task names its type with the display text "Multi Test", which the type
        // parser accepts.
        runToEnd(task("'type':'Multi Test','collection':'Checkout suite'"), inputs -> suites.executeTestSuite("execute", inputs), "Passed", "Checkout suite");
    }

    @Test
    void stopsASuiteTask() throws Exception {
        // The suite controller's stop ends a plain test run as well.
        ExternalTaskInputs inputs = task("'type':'Test','test':'Checkout soak'");
        startThenStop(inputs, action -> suites.executeTestSuite(action, inputs));
    }

    @Test
    void runsTestSuitesInSequenceWithOneResultEach() throws Exception {
        // suiteRun builds a run of suites 1001 and 1002 of type TEST, and runSuites collects every
        // answer of that run.
        List<PluginTestSuitesExecutionResult> answers = runSuites(suites, suiteRun("'type':'TEST'", "1001", "1002"));
        // Answers without suite results are skipped. Each suite result becomes its id, its status,
        // and whether its link is a master report link.
        List<String> results = answers.stream().filter(answer -> answer.getTestSuiteResults() != null)
                .map(answer -> answer.getTestSuiteResults().stream()
                        .map(result -> result.getTestSuiteId() + " " + result.getTestSuiteExecutionStatus() + " " + result.getResultURL().startsWith(url + "/app/#/masters/"))
                        .collect(Collectors.joining(",")))
                .collect(Collectors.toList());
        // There is one result per suite, in order: 1001 passed and 1002 failed.
        assertEquals(Arrays.asList("1001 PASSED true", "1002 FAILED true"), results);
        // The last answer is FINISHED even though 1002 failed, so a suite failure shows in the
        // results, not in the task status.
        assertEquals(ExternalTaskResult.FINISHED, last(answers).getStatus());
    }

    @Test
    void stopsATestSuitesRun() throws Exception {
        PluginTestSuitesExecutionInputs inputs = suiteRun("'type':'TEST'", "1001", "1002");
        // The first call starts the first suite and leaves its job id in the returned context.
        String jobId = suites.executeTARTestSuite("execute", inputs).getExecutionContext().get(Constants.JOB_ID);
        assertEquals(ExternalTaskResult.STOPPED, suites.executeTARTestSuite("stop", inputs).getStatus());
        // A non-null ended value in the service's record shows the stop reached the running job.
        assertNotNull(item("masters/" + jobId).get("ended"));
    }
}
