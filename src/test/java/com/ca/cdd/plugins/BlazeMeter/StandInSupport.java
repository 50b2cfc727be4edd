package com.ca.cdd.plugins.BlazeMeter;

import com.ca.cdd.plugins.BlazeMeter.utils.BlazeMeterUtil;
import com.ca.cdd.plugins.BlazeMeter.controllers.TestSuitesController;
import com.ca.rp.plugins.dto.model.ConnectivityInput;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.DynamicValuesOutput;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.ResourceIdNameResponse;
import com.ca.rp.plugins.dto.model.test_source_execution.PluginTestSuitesExecutionInputs;
import com.ca.rp.plugins.dto.model.test_source_execution.PluginTestSuitesExecutionResult;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import stubs.service.LoadTestService;

/**
 * Starts the service stand-in with its shipped data on a free port for each test, and builds the
 * host's inputs from JSON the way the container binds them (single quotes allowed).
 */
abstract class StandInSupport {
    private static final ObjectMapper JSON = new ObjectMapper().enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES);
    private LoadTestService service;
    /**
     * Set by startService and read by endpoint(), so every helper that builds endpoint properties
     * needs startService to have run first.
     */
    String url;

    @BeforeEach
    void startService() throws Exception {
        // A new service is started for each test and stopped after it, so changes one test's
        // requests make do not reach the next test.
        service = LoadTestService.start(0, "stubs/service/data.json");
        url = "http://localhost:" + service.port();
    }

    @AfterEach
    void stopService() {
        service.stop();
    }

    static <T> T read(String json, Class<T> type) throws IOException {
        return JSON.readValue(json, type);
    }

    String endpoint() {
        return endpoint("'url':'" + url + "','apiKey':'stub-api-key'");
    }

    static String endpoint(String fields) {
        return "'endPointProperties':{" + fields + "}";
    }

    ExternalTaskInputs task(String taskProperties) throws IOException {
        // The caller's fragment follows the fixed workspace and project after a comma, so it must
        // hold at least one field, such as "'testId':'1001'".
        return read("{" + endpoint() + ",'taskProperties':{'workspace':'Web Shop','project':'Checkout'," + taskProperties + "}}", ExternalTaskInputs.class);
    }

    /** Calls again with the answer's execution context while the task runs, as the host does. */
    static <I, R extends ExternalTaskResult> List<R> poll(I inputs, Function<I, R> call, BiConsumer<I, Map<String, String>> setContext) {
        // Holds every answer in call order, so tests can check the intermediate RUNNING answers as
        // well as the last one.
        List<R> answers = new ArrayList<>();
        R answer;
        do {
            answer = call.apply(inputs);
            answers.add(answer);
            // A null context leaves the inputs' earlier context in place; a non-null one goes in
            // as a new HashMap rather than the answer's own map.
            if (answer.getExecutionContext() != null) {
                setContext.accept(inputs, new HashMap<>(answer.getExecutionContext()));
            }
        } while (ExternalTaskResult.RUNNING.equals(answer.getStatus()) && answers.size() < 20);
        return answers;
    }

    static List<String> names(DynamicValuesOutput output) {
        return output.getItems().stream().map(ResourceIdNameResponse::getName).collect(Collectors.toList());
    }

    DynamicValuesInput lookup(String context) throws Exception {
        // The context fragment holds entries bound to SerializablePair, such as
        // 'workspace':{'key':'1','value':'Web Shop'}.
        return read("{" + endpoint() + ",'pluginServiceContext':{" + context + "}}", DynamicValuesInput.class);
    }

    /** A run of the suites with these external ids, under these test source properties. */
    PluginTestSuitesExecutionInputs suiteRun(String testSourceProperties, String... ids) throws Exception {
        // Ids "1001" and "1002" give {'externalId':'1001'},{'externalId':'1002'}; no ids give an
        // empty testSuites array.
        String testSuites = Arrays.stream(ids).map(id -> "{'externalId':'" + id + "'}").collect(Collectors.joining(","));
        return read("{" + endpoint() + ",'testSourceProperties':{" + testSourceProperties + "},'testSuites':[" + testSuites + "]}", PluginTestSuitesExecutionInputs.class);
    }

    static List<PluginTestSuitesExecutionResult> runSuites(TestSuitesController suites, PluginTestSuitesExecutionInputs inputs) {
        return poll(inputs, i -> suites.executeTARTestSuite("execute", i), PluginTestSuitesExecutionInputs::setExecutionContext);
    }

    static <R> R last(List<R> answers) {
        // Throws on an empty list; lists from poll always hold at least one answer, because its
        // loop body runs once before the test.
        return answers.get(answers.size() - 1);
    }

    Map<String, String> endpointProperties() throws IOException {
        // ConnectivityInput is used only to turn the endpoint fragment into a map with the url and
        // apiKey keys.
        return read("{" + endpoint() + "}", ConnectivityInput.class).getEndPointProperties();
    }

    /** The service's current state of an item, such as "masters/9001" or "tests/1001". */
    JSONObject item(String path) throws Exception {
        // Goes through the plug-in's own GET helper and returns the "result" member of the answer,
        // cast to JSONObject.
        return (JSONObject) BlazeMeterUtil.executeGetRequest(endpointProperties(), Constants.API_LATEST, path, null).get("result");
    }
}
