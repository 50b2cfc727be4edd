/*
 * Checks the rules the jobs depend on: endpoint validation and its messages, both credential
 * schemes and proxy routing, the retry on a gateway timeout, and the service's error text reaching
 * the failure. It also covers lookup filtering and caps, import type filters, the JMeter parameter
 * patch, the default Passed result, the public report link, and the controllers' handling of
 * unknown actions and types. Most checks go through the controllers as the platform would. The
 * retry check instead runs its own one-route HTTP server.
 */
package com.ca.cdd.plugins.BlazeMeter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.cdd.plugins.BlazeMeter.controllers.CollectionController;
import com.ca.cdd.plugins.BlazeMeter.controllers.ConnectivityController;
import com.ca.cdd.plugins.BlazeMeter.controllers.DynamicValueController;
import com.ca.cdd.plugins.BlazeMeter.controllers.TestController;
import com.ca.cdd.plugins.BlazeMeter.controllers.TestSuitesController;
import com.ca.cdd.plugins.BlazeMeter.utils.BlazeMeterUtil;
import com.ca.rp.plugins.dto.model.ConnectivityInput;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.DynamicValuesOutput;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.ExternalTestSourceInput;
import com.ca.rp.plugins.dto.model.ResourceIdNameResponse;
import com.ca.rp.plugins.dto.model.TestSuite;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
class RulesTest extends StandInSupport {
    private final TestController tests = new TestController();
    private final TestSuitesController suites = new TestSuitesController();
    private final DynamicValueController lookups = new DynamicValueController();

    static String connect(String endpointFields) throws IOException {
        String message = new ConnectivityController().connect(read("{" + endpoint(endpointFields) + "}", ConnectivityInput.class)).getErrorMessage();
        // A null error message means success. It is mapped to "connected" so each case compares
        // one string.
        return message == null ? "connected" : message;
    }

    @Test
    void endpointPropertiesAreValidatedBeforeAnyCall() throws Exception {
        String target = "'url':'" + url + "'";
        // A blank authType is treated as the key scheme and asks for apiKey, while Advanced needs
        // a secret besides the key id.
        assertEquals("Missing input: [apiKey]", connect(target + ",'authType':' '"));
        assertEquals("Missing input: [apiKeySecret]", connect(target + ",'authType':'Advanced','apiKeyId':'stub-key-id'"));
        // Unknown auth types and malformed URLs are rejected by message prefix before any request
        // is made.
        assertTrue(connect(target + ",'authType':'oauth'").startsWith("Invalid input [authType]: [oauth]"));
        assertTrue(connect("'url':'no url','apiKey':'stub-api-key'").startsWith("Invalid input [url]"));
        String key = target + ",'apiKey':'stub-api-key'";
        // The bad proxy URL is rejected when useProxy is "true", yet "TRUE" connects despite it,
        // so the flag is matched case-sensitively.
        assertTrue(connect(key + ",'useProxy':'true','proxyUrl':'::'").startsWith("Invalid input [proxyUrl]"));
        assertEquals("connected", connect(key + ",'useProxy':'TRUE','proxyUrl':'::'"));
    }

    @Test
    void credentialsAreSentAsKeyOrBasicPairAndThroughTheProxy() throws Exception {
        String target = "'url':'" + url + "'";
        // A wrong key passes validation and is refused by the service, with the refusal at the end
        // of the message.
        assertTrue(connect(target + ",'apiKey':'wrong'").endsWith("the credentials were refused"));
        // The key id and secret are sent as a pair. "ADVANCED" is accepted like "Advanced" above,
        // so the auth type is matched ignoring case.
        String advanced = target + ",'authType':'ADVANCED','apiKeyId':'stub-key-id','apiKeySecret':";
        assertEquals("connected", connect(advanced + "'stub-key-secret'"));
        assertTrue(connect(advanced + "'wrong'").endsWith("the credentials were refused"));
        // The reserved .invalid domain cannot resolve, so the direct call fails with an unknown
        // host. The same call connects through a proxy at url, which shows the request went via
        // the proxy.
        String unresolved = "'url':'http://service.invalid','apiKey':'stub-api-key'";
        assertTrue(connect(unresolved).endsWith("the host is unknown"));
        assertEquals("connected", connect(unresolved + ",'useProxy':'true','proxyUrl':'" + url + "'"));
    }

    @Test
    void aGatewayTimeoutIsRetried() throws Exception {
        // The first request gets 504 and every later one 200. Success with exactly two calls
        // therefore shows a single retry.
        AtomicInteger calls = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer busy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        busy.createContext("/", exchange -> {
            int status = calls.incrementAndGet() == 1 ? 504 : 200;
            // The 200 body wraps an empty result, which is enough because the connectivity check
            // discards the body.
            byte[] body = (status == 200 ? "{\"result\":{}}" : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        busy.start();
        try {
            assertEquals("connected", connect("'url':'http://localhost:" + busy.getAddress().getPort() + "','apiKey':'k'"));
            assertEquals(2, calls.get());
        } finally {
            // stop(0) closes the server at once so it does not outlive the test.
            busy.stop(0);
        }
    }

    @Test
    void theServiceErrorMessageReachesTheFailure() throws Exception {
        // With ids 101 and 999 in the execution context, the start is posted for test 999, which
        // the service does not know.
        ExternalTaskInputs inputs = read("{" + endpoint() + ",'executionContext':{'project':'101','test':'999'}}", ExternalTaskInputs.class);
        ExternalTaskResult result = tests.execute("execute", inputs);
        assertEquals(ExternalTaskResult.FAILED, result.getStatus());
        // The details keep the HTTP status and the service's own message. The second argument
        // prints the actual details if the assertion fails.
        assertTrue(result.getDetails().endsWith("http status 404 Not Found] [Not found: /api/v4/tests/999/start]"), result.getDetails());
    }

    @Test
    void lookupsFilterNamesIgnoringCaseAndCapTheList() throws Exception {
        // Filters match anywhere in the name, ignoring case. Caps keep the first entries in
        // service order, so cap 3 drops Partner Mobile.
        assertEquals(Arrays.asList("Web Shop", "Partner Shop"), names(lookups.getWorkspaces(lookup(""), "SHOP", 10)));
        assertEquals(Arrays.asList("Web Shop", "Mobile", "Partner Shop"), names(lookups.getWorkspaces(lookup(""), "", 3)));
        DynamicValuesInput project = lookup("'project':{'key':'101'}");
        assertEquals(Arrays.asList("Checkout spike"), names(lookups.getTests(project, "SPIKE", 10)));
        assertEquals(Arrays.asList("Checkout load", "Checkout spike"), names(lookups.getTests(project, "", 2)));
        // Filter and cap combine: "checkout" matches both multi-tests of project 101, and cap 1
        // keeps Checkout suite.
        assertEquals(Arrays.asList("Checkout suite"), names(lookups.getCollections(project, "checkout", 1)));
        // Projects need a workspace in the lookup context; otherwise the call throws with this
        // message.
        assertEquals("workspace must be provided within context",
                assertThrows(Exception.class, () -> lookups.getProjects(lookup(""), "", 10)).getMessage());
    }

    List<String> importNames(String testSourceProperties) throws Exception {
        return importNames(testSourceProperties, 10);
    }

    /**
     * Every import uses project Checkout of Web Shop, and only the type properties and the cap
     * vary.
     */
    List<String> importNames(String testSourceProperties, int maxResult) throws Exception {
        ExternalTestSourceInput input = read("{" + endpoint() + ",'testSourceProperties':{'workspace':'Web Shop','project':'Checkout',"
                + testSourceProperties + "}}", ExternalTestSourceInput.class);
        return suites.importTestSuites(input, maxResult).getTestSuites().stream().map(TestSuite::getName).collect(Collectors.toList());
    }

    @Test
    void importMatchesTheTypeAndNarrowsByTestTypes() throws Exception {
        // The type text is trimmed and matched ignoring case, so " multi TEST " selects
        // multi-tests, while "suite" is rejected during validation.
        assertEquals(Arrays.asList("Checkout suite", "Checkout nightly"), importNames("'type':' multi TEST '"));
        assertTrue(assertThrows(RuntimeException.class, () -> importNames("'type':'suite'")).getMessage().startsWith("Invalid input [type]: [suite]"));
        // Each filter narrows the project's four tests by one property. Filters combine: execution
        // type "functional,none" together with jmx leaves only Checkout smoke.
        assertEquals(Arrays.asList("Checkout smoke"), importNames("'type':'test','testConfigurationType':'http'"));
        assertEquals(Arrays.asList("Checkout load", "Checkout smoke", "Checkout soak"), importNames("'type':'test','testScriptType':'jmx'"));
        assertEquals(Arrays.asList("Checkout smoke"), importNames("'type':'test','testExecutionType':'functional,none','testScriptType':'jmx'"));
        assertEquals(Arrays.asList("Checkout soak"), importNames("'type':'test','testExecutorType':'locust'"));
        assertEquals(Arrays.asList("Checkout spike"), importNames("'type':'test','testExecutorType':'gatling'"));
        // Checkout load is first unfiltered but is jmx, not yaml, so getting Checkout spike with
        // cap 1 shows type filtering happens before the cap takes entries.
        assertEquals(Arrays.asList("Checkout spike"), importNames("'type':'test','testScriptType':'yaml'", 1));
        // Calling the util directly shows the name filter and the type filters applying together.
        assertEquals(Arrays.asList("Checkout smoke"), names(new DynamicValuesOutput(BlazeMeterUtil.getTests(endpointProperties(), "101",
                Collections.singletonMap("testScriptType", "jmx"), "SMOKE", 10, ResourceIdNameResponse.class))));
    }

    List<String> remoteControl(String testId) throws Exception {
        // Reads the test's stored remoteControl entries as key=value, or returns null when its
        // configuration has no plugins section.
        JSONObject plugins = (JSONObject) ((JSONObject) item("tests/" + testId).get("configuration")).get("plugins");
        return plugins == null ? null : ((List<?>) plugins.get("remoteControl")).stream()
                .map(entry -> ((JSONObject) entry).get("key") + "=" + ((JSONObject) entry).get("value")).collect(Collectors.toList());
    }

    /**
     * Starts a test with two JMeter parameters, users=50 and loops=2, and the given enable flag;
     * the start must succeed either way.
     */
    void start(String testName, String enabled) throws Exception {
        assertEquals(ExternalTaskResult.RUNNING, tests.execute("execute", task("'test':'" + testName + "','enableJmeterParameters':'" + enabled
                + "','jmeterParameters':'[{\"key\":\"users\",\"value\":\"50\"},{\"key\":\"loops\",\"value\":\"2\"}]'")).getStatus());
    }

    @Test
    void jmeterParametersArePatchedOnlyWhenEnabledAndOnlyIntoJMeterTaurusTests() throws Exception {
        // "yes" is not "true", so test 1001 keeps its stored users=10 and rampUp=60.
        start("Checkout load", "yes");
        assertEquals(Arrays.asList("users=10", "rampUp=60"), remoteControl("1001"));
        // Smoke and soak gain no plugins section even with the flag on.
        start("Checkout smoke", "true");
        start("Checkout soak", "true");
        assertNull(remoteControl("1003"));
        assertNull(remoteControl("1004"));
        // A second start of the same test with the flag on applies the patch to the entries left
        // in place above.
        start("Checkout load", "true");
        // Entries are matched by key: users=10 is dropped, rampUp stays, and the new users and
        // loops are appended in the given order.
        assertEquals(Arrays.asList("rampUp=60", "users=50", "loops=2"), remoteControl("1001"));
    }

    @Test
    void aRunWithoutPassedAttributeCountsAsPassed() throws Exception {
        // Checkout smoke's run carries no passed attribute, yet its result still reads Passed.
        ExternalTaskInputs inputs = task("'test':'Checkout smoke'");
        assertEquals("Passed", last(poll(inputs, i -> tests.execute("execute", i), ExternalTaskInputs::setExecutionContext)).getResult());
    }

    @Test
    void aMultiTestSuiteRunGivesAPublicReportLinkWithAToken() throws Exception {
        // The first answer with suite results carries the link, and isPublicReport asks for a
        // tokened public URL.
        String link = runSuites(suites, suiteRun("'type':'Multi Test','isPublicReport':'true'", "3021")).stream().filter(answer -> answer.getTestSuiteResults() != null)
                .findFirst().get().getTestSuiteResults().get(0).getResultURL();
        // The link carries a public-token query and -1 in place of the account, workspace and
        // project ids. Dots in url are escaped for the regular expression.
        assertTrue(link.matches(url.replace(".", "\\.") + "/app/\\?public-token=\\w+#/accounts/-1/workspaces/-1/projects/-1/masters/\\d+/summary"), link);
    }

    @Test
    void unknownActionsAndSuiteTypesAndTheStopExecutorShortcut() throws Exception {
        // Type "suite" is invalid, but the test and collection controllers ignore it, and the
        // suite controller only reports it on execute.
        ExternalTaskInputs inputs = task("'type':'suite','test':'Checkout load'");
        // Each controller answers an unknown or null action with an "Unknown Action" result
        // instead of throwing.
        assertEquals("Unknown Action", tests.execute("pause", inputs).getResult());
        assertEquals("Unknown Action", new CollectionController().execute(null, inputs).getResult());
        assertEquals("Unknown Action", suites.executeTestSuite("run", inputs).getResult());
        assertEquals("Unknown Action", suites.executeTARTestSuite("pause", suiteRun("'type':'TEST'")).getResult());
        // With a valid action, the bad type surfaces in the details.
        assertEquals("[suite] is not recognised as test suite type", suites.executeTestSuite("execute", inputs).getDetails());

        // With an executor id set, stop answers "ok" even though this task never started a job.
        // Once an execution index is set as well, that answer no longer applies and the stop
        // fails.
        inputs.setExecutorId("executor-1");
        assertEquals("ok", suites.executeTestSuite("stop", inputs).getResult());
        inputs.setExecutionIndex(0);
        assertEquals("Failed to stop", suites.executeTestSuite("stop", inputs).getResult());
    }
}
