/*
 * Wraps the BlazeMeter REST API for a plugin. It builds authenticated Apache HttpClient requests,
 * using an API key header or basic credentials, an optional proxy and a retry on gateway timeout.
 * It resolves workspace, project, test and collection names to ids, lists items through JSONPath
 * filters, and starts, polls and stops test runs. Every GET, POST and PATCH goes through
 * executeGenericRequest, which checks the status and returns the body as a JSONObject. Run state
 * lives in the caller's execution-context map: the master id, an ended flag and, for multi-suite
 * runs, the current suite index are written and removed across successive calls, so the start,
 * status and completion methods must run in that order.
 */
package com.ca.cdd.plugins.BlazeMeter.utils;

import com.ca.cdd.plugins.BlazeMeter.AuthenticationType;
import com.ca.cdd.plugins.BlazeMeter.Constants;
import com.ca.cdd.plugins.BlazeMeter.RemoteControl;
import com.ca.cdd.plugins.BlazeMeter.TestSuiteType;
import com.ca.cdd.plugins.BlazeMeter.exceptions.BlazemeterException;
import com.ca.cdd.plugins.shared.exceptions.GenericPluginException;
import com.ca.cdd.plugins.shared.exceptions.PluginConnectionException;
import com.ca.cdd.plugins.shared.exceptions.PluginMissingEndpointItemException;
import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;
import com.ca.cdd.plugins.shared.utils.JsonUtils;
import com.ca.cdd.plugins.shared.utils.UrlUtils;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.ca.rp.plugins.dto.model.ResourceIdNameResponse;
import com.ca.rp.plugins.dto.model.SerializablePair;
import com.ca.rp.plugins.dto.model.TestCaseResult;
import com.ca.rp.plugins.dto.model.TestSuite;
import com.ca.rp.plugins.dto.model.TestSuiteResult;
import com.ca.rp.plugins.dto.model.test_source_execution.PluginTestSuiteExecutionStatus;
import com.ca.rp.plugins.dto.model.test_source_execution.PluginTestSuitesExecutionInputs;
import com.ca.rp.plugins.dto.model.test_source_execution.PluginTestSuitesExecutionResult;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.Criteria;
import com.jayway.jsonpath.Filter;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.Predicate;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.naming.CommunicationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlazeMeterUtil {
    private static final Logger logger = LoggerFactory.getLogger(BlazeMeterUtil.class);
    /**
     * Format string for an HTML report link in a result's detailed info; the single %s takes a
     * report URL such as the one built by getReportUrl.
     */
    public static final String VIEW_TEST_REPORT_MSG = "<a href=%s target='_blank'>View Test Report</a><br/>";


    /**
     * Only 200, 201 and 202 count as success. Any other code, including other 2xx codes such as
     * 204, makes validateResponseCodeIsOk throw.
     */
    private static boolean isHttpStatusOK(int httpStatus) {
        return httpStatus == HttpStatus.SC_OK ||
                httpStatus == HttpStatus.SC_CREATED ||
                httpStatus == HttpStatus.SC_ACCEPTED;
    }

    /**
     * Adds authentication according to the endpoint's auth type. LEGACY puts the API key in a
     * request header and returns null. ADVANCED returns a provider holding the key id and secret
     * as basic credentials scoped to the target host, and createHttpClient installs that provider
     * on the client.
     */
    private static CredentialsProvider handleAuthentication(Map<String, String> endpointProperties, HttpUriRequest httpCall, HttpHost target) {
        // A blank or absent auth type property falls back to LEGACY.
        AuthenticationType authType = AuthenticationType.LEGACY;
        String authTypeString = endpointProperties.get(Constants.AUTH_TYPE);
        if (StringUtils.isNotBlank(authTypeString)) {
            // The value is upper-cased before the enum lookup, so 'advanced' and 'Advanced' both
            // select ADVANCED.
            authType = EnumUtils.getEnum(AuthenticationType.class, authTypeString.toUpperCase());
        }
        CredentialsProvider credProvider = null;
        switch (authType) {
            case LEGACY:
                httpCall.addHeader(Constants.APIKEY_HEADER_NAME, endpointProperties.get(Constants.APIKEY));
                break;
            case ADVANCED:
                credProvider = new BasicCredentialsProvider();
                credProvider.setCredentials(
                        new AuthScope(target, AuthScope.ANY_REALM, AuthScope.ANY_SCHEME),
                        new UsernamePasswordCredentials(endpointProperties.get(Constants.APIKEY_ID), endpointProperties.get(Constants.APIKEY_SECRET)));
                break;
            default:
                break;
        }
        return credProvider;
    }

    /**
     * Shared path for every request here. It derives the target host from the request URI, adds
     * authentication and a JSON content type, executes with a client that is closed when the try
     * block ends, rejects non-success statuses, and parses the body as a JSON object.
     */
    private static JSONObject executeGenericRequest(HttpUriRequest httpCall, Map<String, String> endpointProperties)
            throws IOException, CommunicationException, URISyntaxException {
        // When the URI has no explicit port, the port stays -1 and HttpHost falls back to the
        // scheme's default port.
        HttpHost target = new HttpHost(httpCall.getURI().getHost(), httpCall.getURI().getPort(), httpCall.getURI().getScheme());
        logger.debug("uri = [{}]", httpCall.getURI().toASCIIString());
        logger.debug("Using Authentication Type: [{}]. API Key Id: [{}]", endpointProperties.get(Constants.AUTH_TYPE), endpointProperties.get(Constants.APIKEY_ID));
        // Must run before execute because the LEGACY branch adds its header to the request object
        // itself.
        CredentialsProvider credProvider = handleAuthentication(endpointProperties, httpCall, target);
        httpCall.addHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
        // A new client is built and closed for each request, so no connection is reused between
        // calls.
        try (CloseableHttpClient client = createHttpClient(endpointProperties, credProvider, httpCall)) {
            // The context carries the auth cache that lets basic credentials go out with the first
            // request instead of after a 401 challenge.
            HttpClientContext localContext = enablePreemptiveAuth(target, endpointProperties);
            HttpResponse response = client.execute(target, httpCall, localContext);
            // The status is checked before the body is read, so an error response is never parsed
            // as a result.
            validateResponseCodeIsOk(response, httpCall.getURI());
            return JsonUtils.jsonObjectFromInputStream(response.getEntity().getContent());
        } catch (UnknownHostException | MalformedChallengeException e) {
            // An unknown host and a malformed proxy challenge both surface as a
            // PluginConnectionException with reason UNKNOWN_HOST. Other IO failures propagate
            // unchanged.
            throw new PluginConnectionException(httpCall.getURI(), PluginConnectionException.ConnectionErrorReason.UNKNOWN_HOST);
        }
    }

    /**
     * Builds a per-request context whose auth cache pre-registers a basic scheme for the target,
     * and for the proxy when one is used. HttpClient then sends basic credentials preemptively
     * whenever the credentials provider holds some for that host.
     */
    private static HttpClientContext enablePreemptiveAuth(HttpHost target, Map<String, String> endpointProperties) throws MalformedChallengeException, URISyntaxException {
        AuthCache authCache = new BasicAuthCache();
        BasicScheme basicAuth = new BasicScheme();
        authCache.put(target, basicAuth);
        setAuthCacheForProxyHostIfAvailable(authCache, endpointProperties);
        HttpClientContext localContext = HttpClientContext.create();
        localContext.setAuthCache(authCache);
        return localContext;
    }

    private static void setAuthCacheForProxyHostIfAvailable(AuthCache authCache, Map<String, String> endpointProperties) throws URISyntaxException, MalformedChallengeException {
        // The proxy is used only when the property is exactly the string 'true'. Any other value,
        // including 'TRUE', or no value at all, means no proxy.
        if (Boolean.TRUE.toString().equals(endpointProperties.get(Constants.USE_PROXY))) {
            final URI uri = UrlUtils.buildUri(getItem(endpointProperties, Constants.ENDPOINT_PROPS_MAP_NAME, Constants.PROXY_URL), null);
            BasicScheme proxyAuth = new BasicScheme();
            // Feeding the scheme a Proxy-Authenticate header marks it as a proxy scheme, so the
            // cached entry sends Proxy-Authorization rather than Authorization. The realm text
            // only makes the challenge parse.
            proxyAuth.processChallenge(new BasicHeader("Proxy-Authenticate", "BASIC realm=default"));
            authCache.put(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()), proxyAuth);
        }
    }

    /**
     * Chooses between a direct client and a proxied one with the same USE_PROXY test as
     * setAuthCacheForProxyHostIfAvailable, so the proxy route and the proxy auth cache entry are
     * set up together.
     */
    private static CloseableHttpClient createHttpClient(Map<String, String> endPointProperties, CredentialsProvider credProvider, HttpUriRequest httpRequestBase) throws URISyntaxException {
        if (!Boolean.TRUE.toString().equals(endPointProperties.get(Constants.USE_PROXY))) {
            logger.debug("Not using proxy");
            logger.debug("Connection timeout set to: [{}] second(s)", Constants.CONNECTION_TIMEOUT);
            logger.debug("Read timeout set to: [{}] second(s)", Constants.READ_TIMEOUT);
            // The timeout constants are in seconds and RequestConfig takes milliseconds, hence the
            // multiplication: a constant of 30 becomes 30000 ms.
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(Constants.CONNECTION_TIMEOUT * 1000)
                    .setConnectionRequestTimeout(Constants.READ_TIMEOUT * 1000)
                    .build();
            // The retry strategy re-sends a request that got 504 up to three times, waiting
            // POLLING_INTERVAL milliseconds between tries.
            return HttpClientBuilder.create().setDefaultCredentialsProvider(credProvider).setDefaultRequestConfig(config)
                .setServiceUnavailableRetryStrategy(new BlazeMeterRetryStrategy(3, Constants.POLLING_INTERVAL)).build();
        } else {
            return createHttpClientWithProxy(endPointProperties, credProvider);
        }
    }

    /**
     * Routes every request through PROXY_URL, and adds the proxy username and password as
     * credentials scoped to the proxy host when both are non-blank. A provider that already holds
     * ADVANCED credentials is reused, so target and proxy credentials sit side by side; with
     * LEGACY auth a new provider is created. A missing PROXY_URL makes getItem throw
     * PluginMissingInputException.
     */
    protected static CloseableHttpClient createHttpClientWithProxy(Map<String, String> endPointProperties, CredentialsProvider credProvider) throws URISyntaxException {
        final URI uri = UrlUtils.buildUri(getItem(endPointProperties, Constants.ENDPOINT_PROPS_MAP_NAME, Constants.PROXY_URL), null);
        final HttpHost proxyHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
        logger.debug("Setting Proxy: Url [{}]", endPointProperties.get(Constants.PROXY_URL));

        if (!StringUtils.isBlank(endPointProperties.get(Constants.PROXY_USERNAME)) &&
                !StringUtils.isBlank(endPointProperties.get(Constants.PROXY_PASSWORD))) {
            logger.debug("Setting Proxy credentials: Username [{}]. Password[****]", endPointProperties.get(Constants.PROXY_USERNAME));
            credProvider = credProvider != null ? credProvider : new BasicCredentialsProvider();
            credProvider.setCredentials(
                    new AuthScope(proxyHost),
                    new UsernamePasswordCredentials(endPointProperties.get(Constants.PROXY_USERNAME), endPointProperties.get(Constants.PROXY_PASSWORD)));
        } else {
            logger.debug("Proxy username/password are empty so not setting proxy credentials");
        }

        logger.debug("Connection timeout set to: [{}] second(s)", Constants.CONNECTION_TIMEOUT);
        logger.debug("Read timeout set to: [{}] second(s)", Constants.READ_TIMEOUT);
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(Constants.CONNECTION_TIMEOUT * 1000)
                .setConnectionRequestTimeout(Constants.READ_TIMEOUT * 1000)
                .setProxy(proxyHost)
                .build();
        return HttpClientBuilder.create().setDefaultCredentialsProvider(credProvider).setDefaultRequestConfig(config)
                .setServiceUnavailableRetryStrategy(new BlazeMeterRetryStrategy(3, Constants.POLLING_INTERVAL)).build();
    }

    /**
     * POSTs to the endpoint URL plus requestPath and extension. A null entity sends the POST with
     * no body. The endpoint URL must be present or getItem throws PluginMissingInputException.
     */
    public static JSONObject executePostRequest(Map<String, String> endPointProperties, String requestPath, String extension, final HttpEntity httpEntity)
            throws URISyntaxException, IOException, CommunicationException {
        URI uri = UrlUtils.buildUri(getItem(endPointProperties, Constants.ENDPOINT_PROPS_MAP_NAME, Constants.URL), requestPath, extension);
        HttpPost post = new HttpPost(uri);
        if (httpEntity != null) {
            post.setEntity(httpEntity);
        }
        return executeGenericRequest(post, endPointProperties);
    }

    /**
     * Body-less POST, used for actions such as terminate and public-token creation.
     */
    public static JSONObject executePostRequest(Map<String, String> endPointProperties, String requestPath, String extension)
            throws URISyntaxException, IOException, CommunicationException {
        return executePostRequest(endPointProperties, requestPath, extension, null);
    }

    /**
     * GETs the endpoint URL plus path and extension, and hands urlParams to UrlUtils.buildUri to
     * form the query.
     */
    public static JSONObject executeGetRequest(Map<String, String> endPointProperties,
                                               String requestPath,
                                               String extension,
                                               Map<String, String> urlParams
    ) throws URISyntaxException, IOException, CommunicationException {
        URI uri = UrlUtils.buildUri(getItem(endPointProperties, Constants.ENDPOINT_PROPS_MAP_NAME, Constants.URL), requestPath, extension, urlParams);
        return executeGenericRequest(new HttpGet(uri), endPointProperties);
    }

    /**
     * Unwraps the 'result' member of the response envelope. The cast fails if result is not a JSON
     * object, and a missing result yields null.
     */
    private static JSONObject getSingleResultFromRequest(Map<String, String> endpointProperties, String requestPath, String extension, Map<String, String> urlParams)
            throws URISyntaxException, IOException, CommunicationException {
        JSONObject json = executeGetRequest(endpointProperties, requestPath, extension, urlParams);
        return (JSONObject) json.get("result");
    }

    /**
     * A 401 is reported as an UNAUTHORIZED connection failure without reading the body. Any other
     * non-success status becomes a CommunicationException whose message includes the server's
     * error text when the body can be parsed.
     */
    public static void validateResponseCodeIsOk(HttpResponse response, URI uri) throws CommunicationException {
        int responseStatusCode = response.getStatusLine().getStatusCode();
        if (responseStatusCode == HttpStatus.SC_UNAUTHORIZED) {
            throw new PluginConnectionException(uri, PluginConnectionException.ConnectionErrorReason.UNAUTHORIZED);
        } else if (!isHttpStatusOK(responseStatusCode)) {
            String detailedErrorMessage = parseErrorResponse(response, uri);
            logger.error(detailedErrorMessage);
            throw new CommunicationException(detailedErrorMessage);
        }
    }

    /**
     * Builds the message from the URI and status line, then appends the server's error message
     * when the body maps to ErrorMessage. For example, a 404 with a parsed message 'Not found'
     * gives 'Failed to communicate with Blazemeter server [uri] [http status 404 Not Found] [Not
     * found]'. A body that fails to parse is logged, and the message is returned without the last
     * bracket.
     */
    private static String parseErrorResponse(HttpResponse response, URI uri) {
        ObjectMapper objectMapper = new ObjectMapper();
        StatusLine statusLine = response.getStatusLine();
        String detailedErrorMessage = String.format(
                "Failed to communicate with Blazemeter server [%s] [%s]",
                uri.toASCIIString(),
                "http status " + statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
        ErrorMessage errorMessage = null;
        try {
            errorMessage = objectMapper.readValue(
                    IOUtils.toString(response.getEntity().getContent()),
                    ErrorMessage.class);
        } catch (IOException ex) {
            logger.error("Error while parsing ErrorMessage. Reason: {} {}", ex.getMessage(), ex);
        }

        return errorMessage != null && errorMessage.getError() != null ? detailedErrorMessage + " [" + errorMessage.getError().getMessage() + "]" : detailedErrorMessage;
    }

    /**
     * Fetches a required value. A null map throws PluginMissingInputException naming the map, and
     * a missing or null value throws one naming the key. Empty strings are returned as they are.
     */
    private static String getItem(Map<String, String> map, String mapName, String name) {
        if (map == null) {
            throw new PluginMissingInputException(mapName);
        }
        String item = map.get(name);
        if (item == null) {
            throw new PluginMissingInputException(name);
        }
        return item;
    }

    /**
     * Resolves an entity name to its id. It fetches the whole list in one request, keeps result
     * entries whose name equals entityName exactly, and returns the first match's id. With
     * duplicate names the first one in server order wins. No match, or a blank first id, throws
     * PluginMissingEndpointItemException. The params map gains a limit entry when it has none, so
     * callers pass a fresh map.
     */
    public static String getItemIdByName(
            Map<String, String> endPointProperties,
            String requestPath,
            String extension,
            String entityType,
            String entityName,
            Map<String, String> params
    ) throws Exception {
        // Limit defaults to the upper limit of Integers so all items come back in one request
        params.computeIfAbsent("limit", k -> String.valueOf(Integer.MAX_VALUE));
        JSONObject json = executeGetRequest(endPointProperties, requestPath, extension, params);
        Filter filter = Filter.filter(Criteria.where("name").is(entityName));
        // The ? in the path is filled by the filter argument, and the read returns a list even
        // when only one entry matches.
        List<Long> item = JsonPath.read(json, "$.result[?].id", filter);
        if (!item.isEmpty() && item.get(0) != null && StringUtils.isNotBlank(item.get(0).toString())) {
            return item.get(0).toString();
        } else {
            throw new PluginMissingEndpointItemException(entityType, entityName);
        }
    }

    /**
     * Looks up a named entry in the dynamic-values plugin service context. A null context map, or
     * no entry for item, throws a plain Exception.
     */
    public static SerializablePair getContext(DynamicValuesInput dynamicValuesInput, String item) throws Exception {
        Map<String, SerializablePair> pluginServiceMap = dynamicValuesInput.getPluginServiceContext();
        if (pluginServiceMap == null) {
            throw new Exception("There is no context map.");
        }

        SerializablePair context = dynamicValuesInput.getPluginServiceContext().get(item);

        if (context == null) {
            throw new Exception(item + " must be provided within context");
        }
        return context;
    }

    /**
     * Returns the key of the context pair as a string, which callers treat as the item's id. A
     * null or blank key yields null rather than an error, while a missing entry still throws from
     * getContext.
     */
    public static String getItemById(DynamicValuesInput dynamicValuesInput, String item) throws Exception {
        SerializablePair context = getContext(dynamicValuesInput, item);

        String itemId = null;

        if (context.getKey() != null && StringUtils.isNotBlank(context.getKey().toString())) {
            itemId = context.getKey().toString();
        }

        return itemId;
    }

    /**
     * Terminates the master recorded under JOB_ID in the execution context. Errors never escape: a
     * connection failure keeps its own message, anything else is prefixed with 'BlazeMeter Plug-in
     * Error: ', and both become a failure result carrying the unchanged context.
     */
    public static ExternalTaskResult stop(ExternalTaskInputs externalTaskInputs) {

        try {
            // Endpoint properties are validated first, so a validation failure becomes a 'Failed
            // to stop' result before the terminate request is sent.
            BlazeMeterValidator.validateEndpointProperties(externalTaskInputs.getEndPointProperties());
            String masterId = getItem(externalTaskInputs.getExecutionContext(), Constants.EXECUTION_CONTEXT_MAP_NAME, Constants.JOB_ID);

            String extension = String.format(Constants.MASTERS_TERMINATE, masterId);
            executePostRequest(externalTaskInputs.getEndPointProperties(), Constants.API_LATEST, extension);

            return ExternalTaskResult.createResponseForStopped(100.0F, "Test terminated", "Stopping process", externalTaskInputs.getExecutionContext());
        } catch (PluginConnectionException e) {
            logger.error("BlazeMeter execution failed", e);
            return ExternalTaskResult.createResponseForFailure("Failed to stop", e.getMessage(), externalTaskInputs.getExecutionContext());
        } catch (Exception e) {
            logger.error("BlazeMeter execution failed", e);
            return ExternalTaskResult.createResponseForFailure("Failed to stop", "BlazeMeter Plug-in Error: " + e.getMessage(), externalTaskInputs.getExecutionContext());
        }
    }

    /**
     * Same termination as stop, for the test-suites execution flow. Every result it returns
     * carries null test-suite results.
     */
    public static PluginTestSuitesExecutionResult stopTar(PluginTestSuitesExecutionInputs testSuitesExecutionInputs) {

        try {
            BlazeMeterValidator.validateEndpointProperties(testSuitesExecutionInputs.getEndPointProperties());
            String masterId = getItem(testSuitesExecutionInputs.getExecutionContext(), Constants.EXECUTION_CONTEXT_MAP_NAME, Constants.JOB_ID);

            String extension = String.format(Constants.MASTERS_TERMINATE, masterId);
            executePostRequest(testSuitesExecutionInputs.getEndPointProperties(), Constants.API_LATEST, extension);

            return PluginTestSuitesExecutionResult.createResponseForStopped(100.0F, "Test terminated", "Stopping process", testSuitesExecutionInputs.getExecutionContext(), null);
        } catch (PluginConnectionException e) {
            logger.error("BlazeMeter execution failed", e);
            return PluginTestSuitesExecutionResult.createResponseForFailure("Failed to stop", e.getMessage(), testSuitesExecutionInputs.getExecutionContext(), null);
        } catch (Exception e) {
            logger.error("BlazeMeter execution failed", e);
            return PluginTestSuitesExecutionResult.createResponseForFailure("Failed to stop", "BlazeMeter Plug-in Error: " + e.getMessage(), testSuitesExecutionInputs.getExecutionContext(), null);
        }
    }

    /**
     * Project names are matched within one workspace, so the workspace id must already be
     * resolved.
     */
    public static String getProjectIdByName(Map<String, String> endpointProperties, String projectName, String workspaceId) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("workspaceId", workspaceId);
        return getItemIdByName(endpointProperties, Constants.API_LATEST, Constants.PROJECTS, Constants.PROJECT, projectName, params);
    }

    /**
     * Prefers a project id already stored in the execution context. Only when that is blank does
     * it read the project and workspace names from the task properties and resolve both through
     * the API, workspace first. In that case both names are required, or getItem throws.
     */
    public static String getProjectId(ExternalTaskInputs externalTaskInputs) throws Exception {
        String id = externalTaskInputs.getExecutionContext().get(Constants.PROJECT);

        if (StringUtils.isBlank(id)) {
            String projectName = getItem(externalTaskInputs.getTaskProperties(), Constants.TASK_PROPS_MAP_NAME, Constants.PROJECT);
            String workspaceName = getItem(externalTaskInputs.getTaskProperties(), Constants.TASK_PROPS_MAP_NAME, Constants.WORKSPACE);
            String workspaceId = getWorkspaceIdByName(externalTaskInputs.getEndPointProperties(), workspaceName);
            id = getProjectIdByName(externalTaskInputs.getEndPointProperties(), projectName, workspaceId);
        }
        return id;
    }

    // Limit defaults to the upper limit of Integers so all items come back in one request
    // This value should not be less than the actual total possible items, as otherwise filter results will be wrong
    public static <T> List<T> getItems(Map<String, String> endpointProperties,
                                       String url,
                                       String extension,
                                       String regexFilterString,
                                       Map<String, String> params,
                                       final Integer nonUrlLimit,
                                       Class<T> responseClass
    ) throws Exception {
        // Returns the items whose name matches regexFilterString, mapped to responseClass by
        // JsonUtils.listFromJson, then cut to nonUrlLimit when that is set and smaller than the
        // list. For instance, 25 matches with nonUrlLimit 10 return the first 10 in server order,
        // and a null nonUrlLimit keeps all of them. The caller's params map gains a limit entry if
        // it lacked one.
        logger.debug("Getting items: {}; {}; {}; {}", url, extension, regexFilterString, nonUrlLimit);
        params.computeIfAbsent("limit", k -> String.valueOf(Integer.MAX_VALUE));
        JSONObject json = executeGetRequest(endpointProperties, url, extension, params);

        logger.debug("Items output: {}", json.toJSONString());
        Filter filter = Filter.filter(Criteria.where("name").regex(Pattern.compile(regexFilterString)));
        List<T> list = JsonUtils.listFromJson(json, "$.result[?]", filter, responseClass);
        // subList returns a view backed by the filtered list, not a copy.
        if (list != null && nonUrlLimit != null && nonUrlLimit < list.size()) {
            list = list.subList(0, nonUrlLimit);
        }
        return list;
    }

    // Limit defaults to the upper limit of Integers so all items come back in one request
    // This value should not be less than the actual total possible items, as otherwise filter results will be wrong
    public static <T> List<T> getItemsFromTestSource(Map<String, String> endpointProperties,
                                                     Map<String, String> testSourceProperties,
                                                     String url,
                                                     String extension,
                                                     String regexFilterString,
                                                     Map<String, String> params,
                                                     final Integer nonUrlLimit,
                                                     Class<T> responseClass
    ) throws Exception {
        // Like getItems, but besides the name regex it can require configuration.executionType,
        // configuration.scriptType and the executor to match one of the comma-separated values
        // read from testSourceProperties. The executor group is built against the fetched JSON, so
        // the request must run before the path is assembled.
        logger.debug("Getting items: {}; {}; {}; {}", url, extension, regexFilterString, nonUrlLimit);
        // The regex is compiled before any request, so an invalid pattern fails with
        // PatternSyntaxException without contacting the server.
        Filter filter = Filter.filter(Criteria.where("name").regex(Pattern.compile(regexFilterString)));
        params.computeIfAbsent("limit", k -> String.valueOf(Integer.MAX_VALUE));
        JSONObject json = executeGetRequest(endpointProperties, url, extension, params);
        List<T> list;

        logger.debug("Items output: {}", json.toJSONString());
        // Each non-empty property adds a parenthesised OR group, and the groups are joined with
        // &&. For example, testExecutionType "functional,load" plus testScriptType "jmx" gives
        // [?((@.configuration.executionType=='functional'||@.configuration.executionType=='load')&&(@.configuration.scriptType=='jmx'))].
        final StringBuilder path = new StringBuilder("[?(");
        // Records whether a group has been written, so && appears only between groups.
        Boolean filterApplied = Boolean.FALSE;

        if (StringUtils.isNotEmpty(testSourceProperties.get(Constants.TEST_EXECUTION_TYPE))) {
            getExecutionTypeFilter(path, testSourceProperties.get(Constants.TEST_EXECUTION_TYPE));
            filterApplied = Boolean.TRUE;
        }

        if (StringUtils.isNotEmpty(testSourceProperties.get(Constants.TEST_SCRIPT_TYPE))) {
            if (filterApplied) {
                path.append("&&");
            }
            getScriptTypeFilter(path, testSourceProperties.get(Constants.TEST_SCRIPT_TYPE));
            filterApplied = Boolean.TRUE;
        }

        if (StringUtils.isNotEmpty(testSourceProperties.get(Constants.TEST_EXECUTOR_TYPE))) {
            if (filterApplied) {
                path.append("&&");
            }
            // Unlike the other two groups, the executor group needs the response text to decide
            // which executor field to test.
            getExecutorTypeFilter(json.toString(), path, testSourceProperties.get(Constants.TEST_EXECUTOR_TYPE));
            filterApplied = Boolean.TRUE;
        }

        // With no type property set, the path ends as '[?()]' and is discarded, because
        // filterApplied stays false.
        path.append(")]");
        // The type filter, when any type property is set, applies together with the name-regex
        // filter through the single ? placeholder.
        if (filterApplied) {
            filter = filter.and(Filter.parse(path.toString()));
        }
        logger.debug("json filter [{}]", filter);
        list = JsonUtils.listFromJson(json, "$.result[?]", filter, responseClass);
        if (list != null && nonUrlLimit != null && nonUrlLimit < list.size()) {
            list = list.subList(0, nonUrlLimit);
        }
        return list;
    }

    /**
     * Appends one parenthesised OR group for the comma-separated execution types. The first value
     * is written before the loop and the loop skips it, so 'functional,load' yields
     * (@.configuration.executionType=='functional'||@.configuration.executionType=='load'). Values
     * are inserted without trimming, so 'a, b' compares against ' b'.
     */
    private static StringBuilder getExecutionTypeFilter(final StringBuilder path, String testExecutionType) {
        Boolean firstElement = Boolean.TRUE;
        String[] executionTypes = testExecutionType.split(",");
        path.append("(");
        final String executionTypeFilter = "@.configuration.executionType==";

        path.append(executionTypeFilter + "'" + executionTypes[0] + "'");

        for (String executionType : executionTypes) {
            if (firstElement) {
                firstElement = Boolean.FALSE;
            } else {
                path.append("||").append(executionTypeFilter + "'" + executionType + "'");
            }
        }
        path.append(")");

        return path;
    }

    /**
     * Same construction as getExecutionTypeFilter over configuration.scriptType: 'jmx' alone
     * yields (@.configuration.scriptType=='jmx').
     */
    private static StringBuilder getScriptTypeFilter(final StringBuilder path, String testScriptType) {
        Boolean firstElement = Boolean.TRUE;
        String[] scriptTypes = testScriptType.split(",");
        path.append("(");
        final String scriptTypeFilter = "@.configuration.scriptType==";

        path.append(scriptTypeFilter + "'" + scriptTypes[0] + "'");

        for (String scriptType : scriptTypes) {
            if (firstElement) {
                firstElement = Boolean.FALSE;
            } else {
                path.append("||").append(scriptTypeFilter + "'" + scriptType + "'");
            }
        }
        path.append(")");

        return path;
    }

    /**
     * First check for the Over Ride Executions if present then check if the Executions is present
     */
    private static StringBuilder getExecutorTypeFilter(final String json, final StringBuilder path, String testExecutorType) {
        // Chooses the executor field once for all listed types. If any fetched result has
        // overrideExecutions[0].executor equal to the first listed type, every alternative tests
        // overrideExecutions[0].executor; otherwise all of them test executions[0].executor. For
        // 'jmeter,gatling' with one result overriding to jmeter, the group becomes
        // (@.overrideExecutions[0].executor=='jmeter'||@.overrideExecutions[0].executor=='gatling').
        Boolean firstElement = Boolean.TRUE;
        String[] executorTypes = testExecutorType.split(",");
        path.append("(");
        String executorTypeFilter = "@.overrideExecutions[0].executor==";

        // The probe runs over every result entry in the response, not only the entries that pass
        // the name filter.
        Boolean overrideExecutionPresent = isPathValid(json, "$.result[?(" + executorTypeFilter +
                "'" + executorTypes[0] + "')]");

        if (!overrideExecutionPresent) {
            executorTypeFilter = "@.executions[0].executor==";
        }

        path.append(executorTypeFilter + "'" + executorTypes[0] + "'");

        for (String executorType : executorTypes) {
            if (firstElement) {
                firstElement = Boolean.FALSE;
            } else {
                path.append("||").append(executorTypeFilter + "'" + executorType + "'");
            }
        }
        path.append(")");

        return path;
    }

    /**
     * We check the validity of the given Json Path. A filter that matches nothing reads as an
     * empty list, which counts as not found.
     */
    public static boolean isPathValid(final String jsonString, final String path) {
        try {
            Object found = JsonPath.read(jsonString, path);
            return !(found instanceof List) || !((List<?>) found).isEmpty();
        } catch (final PathNotFoundException e) {
            return false;
        }
    }

    /**
     * Query for the enabled workspaces of one account, starting at offset 0; accountId must be
     * non-null. The limit is left for getItems or getItemIdByName to fill in.
     */
    private static Map<String, String> generateWorkspacesQueryMap(Long accountId) {
        Map<String, String> params = new HashMap<>();
        params.put("enabled", Boolean.TRUE.toString());
        params.put("skip", String.valueOf(0));
        params.put("accountId", accountId.toString());

        return params;
    }

    /**
     * Merges JMeter properties into a test's remote-control plugin configuration and PATCHes them
     * back. This happens only for tests whose executor is jmeter and whose configuration type is
     * taurus, compared case-insensitively; other tests are left untouched without error.
     * jmeterParameters must be a JSON array that Jackson can bind to RemoteControl entries.
     */
    @SuppressWarnings("unchecked")
    public static void addJMeterParameters(Map<String, String> endpointProperties, String testId, String jmeterParameters) throws Exception {

        logger.debug("Test Id: [{}], JMeter Parameter:[{}].", testId, jmeterParameters);

        String ext = String.format(Constants.GET_TEST, testId);

        JSONObject json = executeGetRequest(endpointProperties, Constants.API_LATEST, ext, Collections.emptyMap());

        // SUPPRESS_EXCEPTIONS makes reads of missing paths return null instead of throwing, and
        // the blank and null checks below rely on that.
        Configuration conf = Configuration.defaultConfiguration().addOptions(Option.SUPPRESS_EXCEPTIONS);

        // based on null we justify the path
        String executor = JsonPath.using(conf).parse(json).read("$.result.overrideExecutions[0].executor");

        // Override executions take precedence; the plain executions list is read only when the
        // override executor is missing or blank.
        if (StringUtils.isBlank(executor)) {
            executor = JsonPath.using(conf).parse(json).read("$.result.executions[0].executor");

        }
        String type = JsonPath.using(conf).parse(json).read("$.result.configuration.type");
        logger.debug("Test Id: [{}], Configuration Type: [{}], Executor: [{}].", testId, type, executor);

        // Only in case of JMeter-Taurus JMeter Parameters will work
        if (StringUtils.equalsAnyIgnoreCase(executor, Constants.JMETER)
                && StringUtils.equalsAnyIgnoreCase(type, Constants.TAURUS)) {

            ObjectMapper objectMapper = new ObjectMapper();

            final JSONArray remoteJson = JsonPath.using(conf).parse(json).read("$.result.configuration.plugins.remoteControl", JSONArray.class);

            // A test with no remoteControl list starts from an empty list.
            List<RemoteControl> existingValues = remoteJson != null ? objectMapper
                    .readValue(remoteJson.toJSONString(), new TypeReference<List<RemoteControl>>() {
                    }) : new ArrayList<>();

            existingValues = existingValues != null ? existingValues : new ArrayList<>();

            // A parameters string holding JSON null binds to null and is treated as an empty list,
            // so the PATCH still goes out with the existing values.
            List<RemoteControl> newValues = objectMapper.readValue(jmeterParameters, new TypeReference<List<RemoteControl>>() {
            });

            // In case user has passed jMeter Parameter as empty
            newValues = newValues != null ? newValues : Collections.emptyList();

            // Remove-then-add relies on RemoteControl.equals: a new entry equal to an existing one
            // replaces it and moves to the end, while unmatched new entries are appended.
            for (RemoteControl rm : newValues) {
                existingValues.remove(rm);
                existingValues.add(rm);
            }

            logger.debug(existingValues.toString());
            String extension = String.format(Constants.UPDATE_TEST, testId);
            // The body is built by string concatenation, so existingValues.toString() must produce
            // a JSON array. The body also sets enableJMeterProperties to the string 'true'.
            String newValue = "{\"configuration\":{\"enableJMeterProperties\":\"true\",\"plugins\":{\"remoteControl\":"
                    + existingValues.toString() + "}}}";

            logger.debug("Adding JMeter Parameter: [{}] for Test Id: [{}].", newValue, testId);
            StringEntity stringEntity = new StringEntity(newValue, StandardCharsets.UTF_8);
            executePatchRequest(endpointProperties, Constants.API_LATEST, extension, stringEntity);
        }
    }

    /**
     * PATCH with the given entity as body, using the same URL building and response handling as
     * the POST and GET helpers.
     */
    public static JSONObject executePatchRequest(Map<String, String> endPointProperties, String requestPath, String extension, final HttpEntity entity)
            throws URISyntaxException, IOException, CommunicationException {
        URI uri = UrlUtils.buildUri(getItem(endPointProperties, Constants.ENDPOINT_PROPS_MAP_NAME, Constants.URL), requestPath, extension);
        HttpPatch patch = new HttpPatch(uri);
        patch.setEntity(entity);
        return executeGenericRequest(patch, endPointProperties);
    }

    // Gets workspaces matching the regex by name across all accounts, up to maxResult items in total.
    public static List<ResourceIdNameResponse> getWorkspaces(Map<String, String> endpointProperties, String regexFilterString, int maxResult) throws Exception {
        List<ResourceIdNameResponse> output = new ArrayList<>();

        List<Long> accountIds = getAccountsIds(endpointProperties);

        int idx = 0;
        // Budget left across accounts. With maxResult 10, an account returning 4 matches leaves 6
        // for the next one, and the loop stops once the budget reaches 0 or the accounts run out.
        // A maxResult of 0 or less returns an empty list after only the accounts request.
        int actualMaxResult = maxResult;

        while (idx < accountIds.size() && actualMaxResult > 0) {
            Long accountId = accountIds.get(idx);

            Map<String, String> params = generateWorkspacesQueryMap(accountId);

            // Passing the remaining budget as nonUrlLimit cuts this account's matches after the
            // name filter, while the server still returns the account's full workspace list.
            List<ResourceIdNameResponse> currentList =
                    getItems(
                            endpointProperties,
                            Constants.API_LATEST,
                            "workspaces",
                            regexFilterString,
                            params,
                            actualMaxResult,
                            ResourceIdNameResponse.class);
            // A null list from getItems counts as no matches and leaves the budget unchanged.
            currentList = currentList != null ? currentList : Collections.emptyList();

            actualMaxResult -= currentList.size();
            output.addAll(currentList);
            idx++;
        }

        return output;
    }

    /**
     * Searches the accounts in order and returns the id from the first account that holds a
     * workspace with exactly this name. A miss in one account is only logged; a miss in all of
     * them throws PluginMissingEndpointItemException. If listing accounts fails, plugin exceptions
     * are rethrown as they are and other exceptions are wrapped in a message naming the workspace.
     */
    public static String getWorkspaceIdByName(Map<String, String> endpointProperties, String workspaceName) throws Exception {
        String workspaceId = null;
        String errorMsg = String.format("Was not able to get account ids in order to get workspace id of: %s", workspaceName);
        List<Long> accountIds;
        try {
            accountIds = getAccountsIds(endpointProperties);
        } catch (GenericPluginException e) {
            logger.error(errorMsg, e);
            throw e;
        } catch (Exception e) {
            throw new Exception(errorMsg, e);
        }

        int idx = 0;
        while (idx < accountIds.size() && workspaceId == null) {
            Long accountId = accountIds.get(idx);

            Map<String, String> params = generateWorkspacesQueryMap(accountId);

            try {
                // Exceptions other than a missing item, such as connection failures, end the
                // search at once.
                workspaceId = getItemIdByName(endpointProperties, Constants.API_LATEST, "workspaces", Constants.WORKSPACE, workspaceName, params);
                logger.debug("Found workspace id -> {}", workspaceId);
            } catch (PluginMissingEndpointItemException e) {
                String msg = String.format("Was not able to get workspace id of: %s using account id: %d", workspaceName, accountId);
                logger.warn(msg);
            }

            idx++;
        }
        if (workspaceId == null) {
            throw new PluginMissingEndpointItemException(Constants.WORKSPACE, workspaceName);
        }
        return workspaceId;
    }

    /**
     * Returns an id cached in the execution context under itemType, or else resolves the name
     * stored under that same key in the task properties within the given project.
     */
    private static String getItemIdAtProject(ExternalTaskInputs externalTaskInputs, String projectId, String itemType, String itemExtension) throws Exception {
        String id = externalTaskInputs.getExecutionContext().get(itemType);

        if (StringUtils.isBlank(id)) {
            Map<String, String> params = new HashMap<>();
            params.put("projectId", projectId);
            String itemName = getItem(externalTaskInputs.getTaskProperties(), Constants.TASK_PROPS_MAP_NAME, itemType);
            id = getItemIdByName(externalTaskInputs.getEndPointProperties(), Constants.API_LATEST, itemExtension, itemType, itemName, params);
        }
        return id;
    }

    public static String getTestId(ExternalTaskInputs externalTaskInputs, String projectId) throws Exception {
        return getItemIdAtProject(externalTaskInputs, projectId, Constants.TEST, Constants.TESTS);
    }

    public static String getCollectionId(ExternalTaskInputs externalTaskInputs, String projectId) throws Exception {
        return getItemIdAtProject(externalTaskInputs, projectId, Constants.COLLECTION, Constants.COLLECTIONS);
    }

    /**
     * Lists a project's tests, narrowed by the name filter, the configuration type query
     * parameter, and the execution, script and executor type filters from testSourceProperties.
     * The filter text is turned into a regex by JsonUtils.toJsonFilterRegularExpression before
     * use.
     */
    private static <T> List<T> getItemsAtProject(Map<String, String> endpointProperties,
                                                 Map<String, String> testSourceProperties,
                                                 String projectId,
                                                 String urlExtension,
                                                 String filter,
                                                 int maxResults,
                                                 Class<T> responseClass
    ) throws Exception {
        String regexFilterString = JsonUtils.toJsonFilterRegularExpression(filter);
        Map<String, String> params = new HashMap<>();
        params.put("projectId", projectId);
        // The configuration type is sent to the server as a query parameter, unlike the other type
        // properties, which are applied to the fetched list.
        params.put("type", testSourceProperties.get(Constants.TEST_CONFIGURATION_TYPE));
        Integer nonUrlLimit = null;
        // With no name filter and no type filter applied here, the server applies maxResults as
        // its limit. Otherwise the server limit stays at Integer.MAX_VALUE and the list is cut
        // after the filters run. A server-side cut would drop matches before they are filtered.
        if (StringUtils.isBlank(filter) && StringUtils.isAllEmpty(testSourceProperties.get(Constants.TEST_EXECUTION_TYPE),
                testSourceProperties.get(Constants.TEST_SCRIPT_TYPE), testSourceProperties.get(Constants.TEST_EXECUTOR_TYPE))) {
            params.put("limit", String.valueOf(maxResults));
        } else {
            nonUrlLimit = maxResults;
        }
        return getItemsFromTestSource(endpointProperties, testSourceProperties, Constants.API_LATEST, urlExtension, regexFilterString, params, nonUrlLimit, responseClass);
    }

    /**
     * Collection listing with only a name filter. maxResults goes to the server as limit when the
     * filter is blank; otherwise it cuts the list after filtering, so matches beyond the first
     * server page are not lost.
     */
    private static <T> List<T> getItemsAtProject(Map<String, String> endpointProperties,
                                                 String projectId,
                                                 String urlExtension,
                                                 String filter,
                                                 int maxResults,
                                                 Class<T> responseClass
    ) throws Exception {
        String regexFilterString = JsonUtils.toJsonFilterRegularExpression(filter);
        Map<String, String> params = new HashMap<>();
        params.put("projectId", projectId);
        Integer nonUrlLimit = null;
        if (StringUtils.isBlank(filter)) {
            params.put("limit", String.valueOf(maxResults));
        } else {
            nonUrlLimit = maxResults;
        }
        return getItems(endpointProperties, Constants.API_LATEST, urlExtension, regexFilterString, params, nonUrlLimit, responseClass);
    }

    public static <T> List<T> getTests(Map<String, String> endpointProperties,
                                       String projectId,
                                       Map<String, String> testSourceProperties,
                                       String filter,
                                       int maxResults,
                                       Class<T> responseClass
    ) throws Exception {
        return getItemsAtProject(endpointProperties, testSourceProperties, projectId, Constants.TESTS, filter, maxResults, responseClass);
    }

    public static <T> List<T> getCollections(Map<String, String> endpointProperties,
                                             String projectId,
                                             String filter,
                                             int maxResults,
                                             Class<T> responseClass
    ) throws Exception {
        return getItemsAtProject(endpointProperties, projectId, Constants.COLLECTIONS, filter, maxResults, responseClass);
    }

    /**
     * Returns the ids of every account in the accounts response, in server order; getWorkspaces
     * and getWorkspaceIdByName walk this list.
     */
    private static List<Long> getAccountsIds(Map<String, String> endpointProperties) throws Exception {
        JSONObject json = executeGetRequest(endpointProperties, Constants.API_LATEST, "accounts", Collections.emptyMap());
        logger.debug("Accounts: {}", json.toJSONString());

        return JsonUtils.listFromJson(json, "$.result[*].id", null, Long.class);
    }

    /**
     * Builds the report link from the endpoint URL and Constants.REPORT filled with the job id.
     * The suffix is '/cross-browser-summary' only when isSelenium is true; false and null both
     * give '/summary'.
     */
    private static String getReportUrl(ExternalTaskInputs externalTaskInputs, Boolean isSelenium) {

        String jobId = getItem(externalTaskInputs.getExecutionContext(), Constants.EXECUTION_CONTEXT_MAP_NAME, Constants.JOB_ID);
        String url = getItem(externalTaskInputs.getEndPointProperties(), Constants.ENDPOINT_PROPS_MAP_NAME, Constants.URL);
        String finalUrl = url + String.format(Constants.REPORT, jobId);
        logger.debug("isSelenium - [{}]", isSelenium);
        if (isSelenium == null) {
            logger.debug("isSelenium is null so creating url ending with '/summary'");
            finalUrl += "/summary";
        } else {
            finalUrl = isSelenium ? finalUrl + "/cross-browser-summary" : finalUrl + "/summary";
        }
        logger.debug("Report url generated [{}]", finalUrl);

        return finalUrl;
    }

    /**
     * Report link for the test-suites flow. When IS_PUBLIC_REPORT is exactly 'true', a public
     * token is requested and Constants.PUBLIC_REPORT is filled with token and job id. A blank
     * token, or any other setting, falls back to the private Constants.REPORT form. The suffix
     * follows the same isSelenium rule as getReportUrl.
     */
    private static String getReportUrlTar(PluginTestSuitesExecutionInputs pluginTestSuitesExecutionInputs, Boolean isSelenium) throws CommunicationException, URISyntaxException, IOException {

        String finalUrl = "";
        String jobId = getItem(pluginTestSuitesExecutionInputs.getExecutionContext(), Constants.EXECUTION_CONTEXT_MAP_NAME, Constants.JOB_ID);
        String url = getItem(pluginTestSuitesExecutionInputs.getEndPointProperties(), Constants.ENDPOINT_PROPS_MAP_NAME, Constants.URL);
        String reportUrl = null;

        if (!Boolean.TRUE.toString().equals(pluginTestSuitesExecutionInputs.getTestSourceProperties().get(Constants.IS_PUBLIC_REPORT))) {
            logger.debug("isPublic report value [{}]. Generating Private report..", pluginTestSuitesExecutionInputs.getTestSourceProperties().get(Constants.IS_PUBLIC_REPORT));
            reportUrl = url + String.format(Constants.REPORT, jobId);
        } else {
            logger.debug("isPublic report value [{}]. Generating Public report..", pluginTestSuitesExecutionInputs.getTestSourceProperties().get(Constants.IS_PUBLIC_REPORT));
            String publicToken = getPublicToken(pluginTestSuitesExecutionInputs, jobId);

            if (StringUtils.isBlank(publicToken)) {
                logger.error("Not able to generate public token for master Id [{}]." +
                        "Generating Private report..", jobId);
                reportUrl = url + String.format(Constants.REPORT, jobId);
            } else {
                reportUrl = url + String.format(Constants.PUBLIC_REPORT, publicToken, jobId);
            }
        }
        logger.debug("isSelenium - [{}]", isSelenium);
        if (isSelenium == null) {
            logger.debug("isSelenium is null so creating url ending with '/summary'");
            finalUrl = reportUrl + "/summary";
        } else {
            finalUrl = isSelenium ? reportUrl + "/cross-browser-summary" : reportUrl + "/summary";
        }
        logger.debug("Report url generated [{}]", finalUrl);
        return finalUrl;
    }

    /**
     * POSTs to the master's public-token action and returns result.publicToken. A response without
     * that path makes JsonPath.read throw, and the exception propagates.
     */
    private static String getPublicToken(PluginTestSuitesExecutionInputs pluginTestSuitesExecutionInputs, String jobId) throws CommunicationException, URISyntaxException, IOException {

        String extension = String.format(Constants.MASTERS_PUBLIC_TOKEN, jobId);
        logger.debug("Getting public token of master Id [{}]", jobId);
        JSONObject jsonOutcome = executePostRequest(pluginTestSuitesExecutionInputs.getEndPointProperties(), Constants.API_LATEST, extension);
        logger.debug(jsonOutcome.toJSONString());

        return JsonPath.read(jsonOutcome, "$.result.publicToken");
    }

    /**
     * One polling step with two phases kept in the execution context. While ENDED_STATUS is empty,
     * it fetches the master status and reports progress. Once the run has finished,
     * createTestStatusResult sets that flag and asks for one more poll, and the next call builds
     * the completed result from the master details instead.
     */
    public static ExternalTaskResult checkExistingJobStatus(ExternalTaskInputs externalTaskInputs, String masterId) throws Exception {

        if (StringUtils.isEmpty(externalTaskInputs.getExecutionContext().get(Constants.ENDED_STATUS))) {
            String extension = String.format(Constants.MASTERS_STATUS, masterId);
            logger.debug("Checking status of master Id [{}]", masterId);
            JSONObject jsonStatus = getSingleResultFromRequest(externalTaskInputs.getEndPointProperties(), Constants.API_LATEST, extension, null);
            logger.debug(jsonStatus.toJSONString());
            return createTestStatusResult(masterId, jsonStatus, externalTaskInputs);
        } else {
            return createCompletedStatusResult(masterId, externalTaskInputs);
        }
    }

    /**
     * Same two-phase polling as checkExistingJobStatus, for the test-suites flow.
     */
    public static PluginTestSuitesExecutionResult checkExistingJobStatusTar(PluginTestSuitesExecutionInputs pluginTestSuitesExecutionInputs, String masterId) throws Exception {

        if (StringUtils.isEmpty(pluginTestSuitesExecutionInputs.getExecutionContext().get(Constants.ENDED_STATUS))) {
            String extension = String.format(Constants.MASTERS_STATUS, masterId);
            logger.debug("Checking status of master Id [{}]", masterId);
            JSONObject jsonStatus = getSingleResultFromRequest(pluginTestSuitesExecutionInputs.getEndPointProperties(), Constants.API_LATEST, extension, null);
            logger.debug(jsonStatus.toJSONString());
            return createTestStatusResultTar(masterId, jsonStatus, pluginTestSuitesExecutionInputs);
        } else {
            return createCompletedStatusResultTar(masterId, pluginTestSuitesExecutionInputs);
        }
    }

    /**
     * A finalizing status counts as completed, so the finalize wait in createTestStatusResult
     * starts as soon as the server begins finalizing.
     */
    private static boolean isTestCompleted(String status) {
        return Constants.FINALIZING_STATUS.equals(status) ||
                Constants.ENDED_STATUS.equals(status);
    }

    /**
     * Wraps the master as a suite result holding a single test case. created is in epoch seconds
     * stored as a string, so it is multiplied by 1000 for milliseconds: created '1000' becomes
     * 1000000. A missing or non-numeric created makes Long.parseLong throw NumberFormatException.
     */
    private static TestSuiteResult generateTestSuiteExecutionResult(String resultURL, MasterResult masterDescription) {
        TestSuiteResult result = new TestSuiteResult();

        result.setExecutionStartDate(Long.parseLong(masterDescription.getCreated()) * 1000);
        result.setExecutionEndDate(getExecutionEndDate(masterDescription));
        result.setResultURL(resultURL);
        logger.debug("Test Suite Result: Started at: [{}]; Ended at: [{}]; URL is: [{}]", result.getExecutionStartDate(), result.getExecutionEndDate(), result.getResultURL());

        TestCaseResult testCase = new TestCaseResult();
        testCase.setExternalId(masterDescription.getId());
        testCase.setName(masterDescription.getName());
        testCase.setExecutionStartDate(Long.parseLong(masterDescription.getCreated()) * 1000);
        testCase.setExecutionEndDate(getExecutionEndDate(masterDescription));
        testCase.setExecutionStatus(isTestPassed(masterDescription) ? TestCaseResult.TestCaseStatus.PASSED : TestCaseResult.TestCaseStatus.FAILED);

        result.setTestCaseResults(Arrays.asList(testCase));

        return result;
    }

    private static MasterResult getMasterExecutionDescription(Map<String, String> endpointProperties, String masterId) throws CommunicationException, IOException, URISyntaxException {
        String extension = String.format(Constants.MASTER_PATH, masterId);
        JSONObject master = getSingleResultFromRequest(endpointProperties, Constants.API_LATEST, extension, null);
        logger.debug("Master response - {}", master.toJSONString());

        return JsonUtils.objectFromJson(master, "$", null, MasterResult.class);
    }

    /**
     * End time in milliseconds, taken from the first available source: ended, else updated, else
     * the current time. Both string fields are in seconds, so ended '2000' gives 2000000.
     */
    private static long getExecutionEndDate(MasterResult masterDescription) {
        String ended = masterDescription.getEnded();
        if (StringUtils.isNotEmpty(ended)) {
            logger.debug("Set EndExecutionDate by ended attribute '{}'", ended);
            return Long.parseLong(ended) * 1000;
        } else {
            String updated = masterDescription.getUpdated();
            if (StringUtils.isNotEmpty(updated)) {
                logger.debug("Ended attribute is empty or null, Set EndExecutionDate by updated attribute '{}'", updated);
                return Long.parseLong(updated) * 1000;
            } else {
                logger.debug("Ended and Updated attributes are empty or null, Set EndExecutionDate by System.currentTimeMillis() '{}'", System.currentTimeMillis());
                return System.currentTimeMillis();
            }
        }
    }

    /**
     * A missing passed value counts as a pass.
     */
    private static boolean isTestPassed(MasterResult masterDescription) {
        Boolean isPassed = masterDescription.getPassed();
        if (isPassed == null) {
            isPassed = Boolean.TRUE;
            logger.debug("Passed attribute is null so marking Test as passed (Default behaviour)");
        } else {
            logger.debug("BlazeMeter Test status: {}", isPassed ? "Pass" : "Fail");
        }

        return isPassed;
    }

    /**
     * Final step of a single-test run. It fetches the master, builds the report link and suite
     * result, and returns a finished result when the master passed or a failure result otherwise,
     * with the HTML report link as detailed info.
     */
    private static ExternalTaskResult createCompletedStatusResult(String masterId, ExternalTaskInputs taskInputs) throws URISyntaxException, CommunicationException, IOException {
        ExternalTaskResult result = null;

        MasterResult masterDescription = getMasterExecutionDescription(taskInputs.getEndPointProperties(), masterId);
        String reportUrl = getReportUrl(taskInputs, masterDescription.getIsSelenium());
        TestSuiteResult testSuiteResult = generateTestSuiteExecutionResult(reportUrl, masterDescription);

        result = isTestPassed(masterDescription) ? ExternalTaskResult.createResponseForFinished(Constants.PASSED_STATUS, "") :
                ExternalTaskResult.createResponseForFailure(Constants.FAILED_STATUS, "");

        result.setTestSuiteResult(testSuiteResult);
        result.setDetailedInfo(new TextNode(String.format(VIEW_TEST_REPORT_MSG, reportUrl)));

        logger.debug("Completed successfully, Master Id[{}]", masterId);
        return result;
    }

    /**
     * Final step for one suite of a multi-suite run. The suite at CURRENT_INDEX gets its result
     * and the job keys are cleared from the context. Then either the whole run finishes at the
     * last index, or CURRENT_INDEX advances and a running result is returned. With 3 suites, index
     * 0 and index 1 advance to 1 and 2, and index 2 finishes. CURRENT_INDEX must hold an integer
     * within the suite list.
     */
    private static PluginTestSuitesExecutionResult createCompletedStatusResultTar(String masterId, PluginTestSuitesExecutionInputs pluginTestSuitesExecutionInputs) throws URISyntaxException, CommunicationException, IOException {

        PluginTestSuitesExecutionResult result = null;

        final Map<String, String> executionContext = pluginTestSuitesExecutionInputs.getExecutionContext();

        Integer currentIndex = Integer.parseInt(executionContext.get(Constants.CURRENT_INDEX));
        TestSuite testSuite = pluginTestSuitesExecutionInputs.getTestSuites().get(currentIndex);

        MasterResult masterDescription = getMasterExecutionDescription(pluginTestSuitesExecutionInputs.getEndPointProperties(), masterId);
        final String reportUrl = getReportUrlTar(pluginTestSuitesExecutionInputs, masterDescription.getIsSelenium());
        TestSuiteResult testSuiteResult = generateTestSuiteExecutionResult(reportUrl, masterDescription);
        testSuiteResult.setTestSuiteId(testSuite.getExternalId());
        testSuiteResult.setTestSuiteExecutionStatus(isTestPassed(masterDescription) ? PluginTestSuiteExecutionStatus.PASSED : PluginTestSuiteExecutionStatus.FAILED);

        // Clearing happens before either result is built, because both results carry this same
        // context map, which by then no longer holds JOB_ID or ENDED_STATUS.
        removePreviousJobFromExecutionContext(executionContext);

        // Checked before the index is advanced, because completedAllTestSuites compares the
        // current index with the last list position.
        if (completedAllTestSuites(pluginTestSuitesExecutionInputs)) {
            logger.debug("Completed all testsuite\\s, Returning.");
            result = PluginTestSuitesExecutionResult.createResponseForFinished(Constants.ENDED_STATUS, Constants.ENDED_STATUS, executionContext, Arrays.asList(testSuiteResult));
        } else {
            executionContext.put(Constants.CURRENT_INDEX, String.valueOf(currentIndex + 1));
            logger.debug("Compeleted Test suite no [{}] with Test Id [{}].Continuing to next..", (currentIndex + 1), testSuite.getExternalId());
            final int percentage = 10;
            // In this flow the percentage is a fixed 10, not a measure of progress.
            result = PluginTestSuitesExecutionResult.createResponseForRunning(Constants.RUNNING_STATUS, Constants.RUNNING_STATUS, percentage, Constants.POLLING_INTERVAL, pluginTestSuitesExecutionInputs.getExecutionContext());
            result.setTestSuiteResults(Arrays.asList(testSuiteResult));
        }

        return result;
    }

    private static void removePreviousJobFromExecutionContext(final Map<String, String> executionContext) {
        executionContext.remove(Constants.JOB_ID);
        executionContext.remove("executionStartTime");
        executionContext.remove("executionEndTime");
        executionContext.remove(Constants.ENDED_STATUS);
    }

    /**
     * True when CURRENT_INDEX equals the last list position, so with 3 suites only index 2
     * qualifies. A missing index makes parseInt throw NumberFormatException.
     */
    public static boolean completedAllTestSuites(PluginTestSuitesExecutionInputs pluginTestSuitesExecutionInputs) {
        final Map<String, String> executionContext = pluginTestSuitesExecutionInputs.getExecutionContext();
        Integer currentIndex = Integer.parseInt(executionContext.get(Constants.CURRENT_INDEX));
        return currentIndex == pluginTestSuitesExecutionInputs.getTestSuites().size() - 1;
    }

    /**
     * Turns a status response into a running result, capping progress at 100, so 120 reports
     * 100.0. A finished status still yields a running result, but it sets ENDED_STATUS to 'true'
     * and delays the next poll by POLLING_UNTIL_BLAZEMETER_FINALIZE before checkExistingJobStatus
     * fetches the final details.
     */
    private static ExternalTaskResult createTestStatusResult(String masterId, JSONObject statusResult, ExternalTaskInputs taskInputs) throws URISyntaxException, CommunicationException, IOException {
        ExternalTaskResult result;
        String status = JsonPath.read(statusResult, "$.status");
        Long progress = JsonPath.read(statusResult, "$.progress");

        logger.debug("BlazeMeter Status: {}, {}", status, progress);
        final Float percentage = Math.min(progress, 100.0F);

        if (!isTestCompleted(status)) {
            logger.debug("Test not completed.Continue to poll '{}'", status);

            result = ExternalTaskResult.createResponseForRunning(Constants.RUNNING_STATUS, status, percentage, Constants.POLLING_INTERVAL, taskInputs.getExecutionContext());
        } else {
            taskInputs.getExecutionContext().put(Constants.ENDED_STATUS, "true");
            logger.debug("polling after '{}' seconds for Blazemeter to finalise the result", Constants.POLLING_UNTIL_BLAZEMETER_FINALIZE);
            result = ExternalTaskResult.createResponseForRunning(Constants.RUNNING_STATUS, status, percentage, Constants.POLLING_UNTIL_BLAZEMETER_FINALIZE, taskInputs.getExecutionContext());
        }
        return result;
    }

    /**
     * Same as createTestStatusResult, but it always reports 10 percent, whatever progress the
     * server gives.
     */
    private static PluginTestSuitesExecutionResult createTestStatusResultTar(String masterId, JSONObject statusResult, PluginTestSuitesExecutionInputs pluginTestSuitesExecutionInputs) throws URISyntaxException, CommunicationException, IOException {
        PluginTestSuitesExecutionResult result;
        String status = JsonPath.read(statusResult, "$.status");
        Long progress = JsonPath.read(statusResult, "$.progress");

        logger.debug("BlazeMeter Status: {}, {}", status, progress);
        final int percentage = 10;

        if (!isTestCompleted(status)) {
            logger.debug("Test not completed.Continue to poll '{}'", status);
            result = PluginTestSuitesExecutionResult.createResponseForRunning(Constants.RUNNING_STATUS, status, percentage, Constants.POLLING_INTERVAL, pluginTestSuitesExecutionInputs.getExecutionContext());
        } else {
            pluginTestSuitesExecutionInputs.getExecutionContext().put(Constants.ENDED_STATUS, "true");
            logger.debug("Will poll after '{}' seconds for Blazemeter to finalise the result", Constants.POLLING_UNTIL_BLAZEMETER_FINALIZE);
            result = PluginTestSuitesExecutionResult.createResponseForRunning(Constants.RUNNING_STATUS, status, percentage, Constants.POLLING_UNTIL_BLAZEMETER_FINALIZE, pluginTestSuitesExecutionInputs.getExecutionContext());
        }
        return result;
    }

    /**
     * Reads the start response. A blank error field means the start succeeded: the master id and a
     * start timestamp are stored in the execution context for later polls, and a running result is
     * returned. A non-blank error becomes a failure result. The master id is read as a Long, so
     * result.id must be numeric.
     */
    public static ExternalTaskResult analyzeStartExecutionResult(JSONObject jsonOutcome, ExternalTaskInputs externalTaskInputs) {
        String state = (String) jsonOutcome.get("error");

        if (StringUtils.isBlank(state)) {
            Long masterId = JsonPath.read(jsonOutcome, "$.result.id");

            if (masterId != null) {
                externalTaskInputs.getExecutionContext().put(Constants.JOB_ID, String.valueOf(masterId));
                // The start time is stored as epoch milliseconds in string form.
                externalTaskInputs.getExecutionContext().put("executionStartTime", String.valueOf(Instant.now().toEpochMilli()));
            } else {
                logger.error("master id was not found in Json object returned from execution start operation. Will not be able to continue.");
            }

            return ExternalTaskResult.createResponseForRunning("Starting", "Starting", 0.0F, Constants.POLLING_INTERVAL, externalTaskInputs.getExecutionContext());
        } else {
            logger.error("Execution failed start new test [" + state + "]");
            return ExternalTaskResult.createResponseForFailure("Failed to Start", "State: " + state, externalTaskInputs.getExecutionContext());
        }
    }

    /**
     * Start handling for one suite of a multi-suite run. On success it stores the master id under
     * JOB_ID and returns a running result at 10 percent; on error it throws BlazemeterException
     * instead of returning a failure.
     */
    public static PluginTestSuitesExecutionResult analyzeStartExecutionResultTar(PluginTestSuitesExecutionInputs pluginTestSuitesExecutionInputs, TestSuite testSuite, JSONObject jsonOutcome) {
        final Map<String, String> executionContext = pluginTestSuitesExecutionInputs.getExecutionContext();

        String state = (String) jsonOutcome.get("error");

        final int percentage = 10;
        if (StringUtils.isBlank(state)) {
            Long masterId = JsonPath.read(jsonOutcome, "$.result.id");

            if (masterId != null) {
                executionContext.put(Constants.JOB_ID, String.valueOf(masterId));
            } else {
                logger.error("master id was not found in Json object returned from execution start operation. Will not be able to continue.");
            }

            return PluginTestSuitesExecutionResult.createResponseForRunning("Starting", Constants.RUNNING_STATUS, percentage, Constants.POLLING_INTERVAL, executionContext);
        } else {
            logger.error("Execution failed start new test [" + state + "]");

            throw new BlazemeterException("Failed to start");
        }
    }

    /**
     * Maps the test type property to TestSuiteType after upper-casing it and removing all
     * whitespace, so 'Functional Test' looks up FUNCTIONALTEST. A missing property, or a value
     * with no matching constant, returns null.
     */
    public static TestSuiteType getTestSuiteType(Map<String, String> properties) {
        if (properties != null && properties.get(Constants.TEST_TYPE_KEY) != null) {
            return EnumUtils.getEnum(TestSuiteType.class, properties.get(Constants.TEST_TYPE_KEY).toUpperCase().replaceAll("\\s", ""));
        } else {
            return null;
        }
    }

    /**
     * Retry policy applied to responses. A 504 Gateway Timeout is retried after retryInterval
     * milliseconds until executionCount passes maxRetries, so with maxRetries 3 a call can run
     * four times. Other statuses are never retried; unexpected ones are only logged.
     */
    private static class BlazeMeterRetryStrategy implements ServiceUnavailableRetryStrategy {
        private int maxRetries;
        private long retryInterval;
        /**
         * Statuses that are handled elsewhere and so not logged here. Any status outside this
         * list, other than 504, gets an error log line.
         */
        private static final List<Integer> EXPECTED_STATUS_CODES = Arrays.asList(HttpStatus.SC_OK, HttpStatus.SC_CREATED, HttpStatus.SC_ACCEPTED,
                HttpStatus.SC_UNAUTHORIZED, HttpStatus.SC_NOT_FOUND);

        private BlazeMeterRetryStrategy(int maxRetries, long retryInterval) {
            this.maxRetries = maxRetries;
            this.retryInterval = retryInterval;
        }

        @Override
        public boolean retryRequest(HttpResponse response, int executionCount, HttpContext httpContext) {
            if (executionCount > this.maxRetries) {
                logger.error("Retrying '{}' times which is too many times. We give up!", executionCount);
                return false;
            }

            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_GATEWAY_TIMEOUT) {
                logger.error("Got '{}' for the {} time. Retrying ...", response.getStatusLine().getReasonPhrase(), executionCount);
                return true;
            } else if (!EXPECTED_STATUS_CODES.contains(statusCode)) {
                logger.error("We do not retry if status code is: {}. Carry on", statusCode);
            }

            return false;
        }

        @Override
        public long getRetryInterval() {
            return retryInterval;
        }
    }

    /**
     * Master details bound from the master endpoint's result, ignoring properties not listed here.
     * Time fields are epoch seconds kept as strings and parsed when used. passed and isSelenium
     * may be null, which isTestPassed treats as a pass and the report-URL builders treat as a
     * '/summary' report.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class MasterResult {
        private String id;
        private String name;
        private String ended;
        private String created;
        private String updated;
        private Boolean passed;
        private String executionMode;
        private Boolean isSelenium;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getEnded() {
            return ended;
        }

        public void setEnded(String ended) {
            this.ended = ended;
        }

        public String getCreated() {
            return created;
        }

        public void setCreated(String created) {
            this.created = created;
        }

        public String getUpdated() {
            return updated;
        }

        public void setUpdated(String updated) {
            this.updated = updated;
        }

        public Boolean getPassed() {
            return passed;
        }

        public void setPassed(Boolean passed) {
            this.passed = passed;
        }

        public String getExecutionMode() {
            return executionMode;
        }

        public void setExecutionMode(String executionMode) {
            this.executionMode = executionMode;
        }

        public Boolean getIsSelenium() {
            return isSelenium;
        }

        public void setIsSelenium(Boolean isSelenium) {
            this.isSelenium = isSelenium;
        }
    }
}
