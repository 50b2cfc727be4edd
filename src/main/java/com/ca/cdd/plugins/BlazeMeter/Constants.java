/*
 * Shared keys and settings for the plug-in: names of entries in the incoming property and context
 * maps, BlazeMeter API path fragments under API_LATEST, run status strings, report URL templates,
 * polling intervals and timeouts. Each %s in a template is filled by String.format with an id or
 * token.
 */
package com.ca.cdd.plugins.BlazeMeter;

public class Constants {
  /*
   *Plug-in property constants
   */
  public static final String URL = "url";
  public static final String AUTH_TYPE = "authType";
  public static final String APIKEY = "apiKey";
  public static final String APIKEY_ID = "apiKeyId";
  public static final String APIKEY_SECRET = "apiKeySecret";
  /**
   * An HTTP header name, not a property-map key like the others in this group.
   */
  public static final String APIKEY_HEADER_NAME = "x-api-key";

  /*
  BlazeMeter endpoints
   */
  public static final String API_LATEST = "/api/v4";
  public static final String CURRENT_USER = "user";

  public static final String TESTS = "tests";
  public static final String TEST = "test";
  public static final String PROJECTS = "projects";
  public static final String PROJECT = "project";
  /**
   * UPDATE_TEST and GET_TEST give the same path; either one formatted with "42" becomes
   * "tests/42".
   */
  public static final String UPDATE_TEST = TESTS + "/%s";
  public static final String GET_TEST = TESTS + "/%s";

  public static final String JMETER_PARAMETERS = "jmeterParameters";
  public static final String ENABLE_JMETER_PARAMETERS = "enableJmeterParameters";
  public static final String JMETER = "jmeter";
  public static final String TAURUS = "taurus";

  /**
   * Private, so other classes reach masters paths only through the templates built from it below.
   */
  private static final String MASTERS = "masters";
  public static final String COLLECTIONS = "collections";
  public static final String COLLECTION = "collection";
  public static final String WORKSPACE = "workspace";
  /**
   * Each masters template takes one id; MASTERS_STATUS formatted with "7" gives
   * "masters/7/status".
   */
  public static final String MASTER_PATH = MASTERS + "/%s";
  public static final String MASTERS_STATUS = MASTERS + "/%s/status";
  public static final String MASTERS_PUBLIC_TOKEN = MASTERS + "/%s/public-token";
  public static final String MASTERS_TERMINATE = MASTERS + "/%s/terminate";
  public static final String START_TEST = TESTS + "/%s/start";
  /**
   * Written out as a literal, though equal to COLLECTIONS + "/%s/start", so a change to
   * COLLECTIONS does not carry over here.
   */
  public static final String START_COLLECTION = "collections/%s/start";


  public static final String JOB_ID = "jobId";
  public static final String CURRENT_INDEX = "currentIndex";

  /**
   * Casing differs across these statuses (Passed versus ENDED), so each value keeps its exact
   * spelling.
   */
  public static final String PASSED_STATUS = "Passed";
  public static final String ENDED_STATUS = "ENDED";
  public static final String RUNNING_STATUS = "Running";
  public static final String FAILED_STATUS = "Failed";
  public static final String FINALIZING_STATUS = "FINALIZING";

  /**
   * Private UI prefix; REPORT formatted with "7" gives "/app/#/masters/7".
   */
  private static final String UI = "/app/#/";
  public static final String REPORT = UI + MASTERS + "/%s";
  public static final String PUBLIC_UI = "/app/?public-token=%s#/accounts/-1/workspaces/-1/projects/-1/";
  /**
   * Has two placeholders, filled in order: the public token first, then the masters id.
   */
  public static final String PUBLIC_REPORT = PUBLIC_UI + MASTERS + "/%s";

  public static final String FILTER_KEY = "filter";
  public static final String MAX_RESULTS = "max_results";
  public static final int POLLING_INTERVAL = 5000;
  /**
   * Declared long, while POLLING_INTERVAL is an int.
   */
  public static final long POLLING_UNTIL_BLAZEMETER_FINALIZE = 10000L;
  public static final String TEST_TYPE_KEY = "type";

  public static final String ENDPOINT_PROPS_MAP_NAME = "endpointProperties";
  public static final String TASK_PROPS_MAP_NAME = "taskProperties";
  public static final String EXECUTION_CONTEXT_MAP_NAME = "executionContext";

  public static final String TEST_CONFIGURATION_TYPE = "testConfigurationType";
  public static final String TEST_EXECUTION_TYPE = "testExecutionType";
  public static final String TEST_SCRIPT_TYPE = "testScriptType";
  public static final String TEST_EXECUTOR_TYPE = "testExecutorType";
  public static final String IS_PUBLIC_REPORT = "isPublicReport";

  public static final String PROXY_URL = "proxyUrl";
  public static final String PROXY_USERNAME = "proxyUsername";
  public static final String PROXY_PASSWORD = "proxyPassword";
  public static final String USE_PROXY = "useProxy";

  public static final int CONNECTION_TIMEOUT = 25;
  public static final int READ_TIMEOUT = 25;
}
