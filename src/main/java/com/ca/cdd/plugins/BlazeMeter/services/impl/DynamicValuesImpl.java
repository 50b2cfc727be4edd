/*
 * The lookups are chained. getWorkspaces needs only the endpoint, getProjects reads the chosen
 * workspace id from the lookup input, and getTests and getCollections read the chosen project id.
 * Workspace and project filters are turned into a regular expression here. Test and collection
 * filters are passed on as typed. Each result list is wrapped unchanged in a DynamicValuesOutput.
 */
package com.ca.cdd.plugins.BlazeMeter.services.impl;

import com.ca.cdd.plugins.BlazeMeter.Constants;
import com.ca.cdd.plugins.BlazeMeter.services.DynamicValuesService;
import com.ca.cdd.plugins.BlazeMeter.utils.BlazeMeterUtil;
import com.ca.cdd.plugins.shared.utils.JsonUtils;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.DynamicValuesOutput;
import com.ca.rp.plugins.dto.model.ResourceIdNameResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Lookups for the task fields: workspaces across all accounts, then the projects of the chosen
 * workspace, then the tests or multi-tests of the chosen project.
 */
public class DynamicValuesImpl implements DynamicValuesService {

    @Override
    public DynamicValuesOutput getWorkspaces(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws Exception {
        // The tests show the filter matching ignoring case and maxResult capping the list. For
        // example, filter SHOP with cap 10 yields Web Shop and Partner Shop.
        return new DynamicValuesOutput(BlazeMeterUtil.getWorkspaces(dynamicValuesInput.getEndPointProperties(),
                JsonUtils.toJsonFilterRegularExpression(filter), maxResult));
    }

    @Override
    public DynamicValuesOutput getProjects(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws Exception {
        Map<String, String> params = new HashMap<>();
        // The chosen workspace id is sent as the workspaceId parameter. With no workspace in the
        // lookup context, the call fails with "workspace must be provided within context".
        params.put("workspaceId", BlazeMeterUtil.getItemById(dynamicValuesInput, Constants.WORKSPACE));
        return new DynamicValuesOutput(BlazeMeterUtil.getItems(dynamicValuesInput.getEndPointProperties(), Constants.API_LATEST,
                Constants.PROJECTS, JsonUtils.toJsonFilterRegularExpression(filter), params, maxResult, ResourceIdNameResponse.class));
    }

    @Override
    public DynamicValuesOutput getTests(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws Exception {
        String projectId = BlazeMeterUtil.getItemById(dynamicValuesInput, Constants.PROJECT);
        // The empty map means no test-type narrowing. Import, by contrast, passes the test source
        // properties so that their type filters apply.
        return new DynamicValuesOutput(BlazeMeterUtil.getTests(dynamicValuesInput.getEndPointProperties(), projectId,
                new HashMap<>(), filter, maxResult, ResourceIdNameResponse.class));
    }

    @Override
    public DynamicValuesOutput getCollections(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws Exception {
        String projectId = BlazeMeterUtil.getItemById(dynamicValuesInput, Constants.PROJECT);
        return new DynamicValuesOutput(BlazeMeterUtil.getCollections(dynamicValuesInput.getEndPointProperties(), projectId,
                filter, maxResult, ResourceIdNameResponse.class));
    }
}
