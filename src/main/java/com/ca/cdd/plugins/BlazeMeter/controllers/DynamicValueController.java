package com.ca.cdd.plugins.BlazeMeter.controllers;

import static com.ca.cdd.plugins.BlazeMeter.Constants.FILTER_KEY;
import static com.ca.cdd.plugins.BlazeMeter.Constants.MAX_RESULTS;

import com.ca.cdd.plugins.BlazeMeter.services.DynamicValuesService;
import com.ca.cdd.plugins.BlazeMeter.services.impl.DynamicValuesImpl;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.DynamicValuesOutput;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Plugin controller class for dynamic-values endpoint
 */
@Path("dynamic-values")
public class DynamicValueController {

  /**
   * A single service instance serves all four lookups.
   */
  private DynamicValuesService blazeMeterValuesService = new DynamicValuesImpl();

  /**
   * Fetch all projects endpoint
   * @param dynamicValuesInput has endpoint Properties
   * @param filter string for querying the specific project name
   * @param maxResult limit of projects to fetch from endpoint
   * @return DynamicValuesOutput, contained all projects
   */
  @POST
  @Path("/project")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public DynamicValuesOutput getProjects(DynamicValuesInput dynamicValuesInput,
      @DefaultValue("") @QueryParam(FILTER_KEY) String filter,
      @QueryParam(MAX_RESULTS) int maxResult) throws Exception {
    // With no filter query parameter the service receives an empty string, never null. With no
    // max_results, the primitive int arrives as 0 under JAX-RS rules. Exceptions are not wrapped
    // into an output here, so they reach the JAX-RS runtime.
    return blazeMeterValuesService.getProjects(dynamicValuesInput, filter, maxResult);
  }

  /**
   * Fetch all Tests endpoint
   * @param dynamicValuesInput has endpoint Properties
   * @param filter string for querying the specific test name
   * @param maxResult limit of tests to fetch from endpoint
   * @return DynamicValuesOutput, contained all tests
   */
  @POST
  @Path("/test")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public DynamicValuesOutput getTests(DynamicValuesInput dynamicValuesInput,
      @DefaultValue("") @QueryParam(FILTER_KEY) String filter,
      @QueryParam(MAX_RESULTS) int maxResult) throws Exception {
    // Same defaults as the project lookup: an empty filter, and 0 when max_results is absent.
    return blazeMeterValuesService.getTests(dynamicValuesInput, filter, maxResult);
  }


  /**
   * Fetch all Collection endpoint
   * @param dynamicValuesInput has endpoint Properties
   * @param filter string for querying the specific collection name
   * @param maxResult limit of collections to fetch from endpoint
   * @return DynamicValuesOutput, contained all collections
   */
  @POST
  @Path("/collection")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public DynamicValuesOutput getCollections(DynamicValuesInput dynamicValuesInput,
      @DefaultValue("") @QueryParam(FILTER_KEY) String filter,
      @QueryParam(MAX_RESULTS) int maxResult) throws Exception {
    // Same defaults as the project lookup: an empty filter, and 0 when max_results is absent.
    return blazeMeterValuesService.getCollections(dynamicValuesInput, filter, maxResult);
  }

  /**
   * Fetch all workspaces endpoint
   * @param dynamicValuesInput has endpoint Properties
   * @param filter string for querying the specific workspace name
   * @param maxResult limit of workspaces to fetch from endpoint
   * @return DynamicValuesOutput, contained all workspaces
   */
  @POST
  @Path("/workspace")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public DynamicValuesOutput getWorkspaces(DynamicValuesInput dynamicValuesInput,
      @DefaultValue("") @QueryParam(FILTER_KEY) String filter, @QueryParam(MAX_RESULTS) int maxResult)
      throws Exception {
    // Same defaults as the project lookup. Exceptions propagate unchanged.
    return blazeMeterValuesService.getWorkspaces(dynamicValuesInput, filter, maxResult);
  }
}
