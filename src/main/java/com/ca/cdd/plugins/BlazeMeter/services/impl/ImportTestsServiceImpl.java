/*
 * Import validates both property maps, resolves the workspace by name, and then resolves the
 * project by name inside that workspace. It then fetches either the project's multi-tests or its
 * tests, according to the suite type. Each item becomes a TestSuite whose external id and name are
 * the item's id and name, kept in the returned order. Test listings receive the test source
 * properties so their type filters narrow the list; multi-test listings get no filter.
 */
package com.ca.cdd.plugins.BlazeMeter.services.impl;

import com.ca.cdd.plugins.BlazeMeter.Constants;
import com.ca.cdd.plugins.BlazeMeter.TestSuiteType;
import com.ca.cdd.plugins.BlazeMeter.services.ImportTestsService;
import com.ca.cdd.plugins.BlazeMeter.utils.BlazeMeterUtil;
import com.ca.cdd.plugins.BlazeMeter.utils.BlazeMeterValidator;
import com.ca.rp.plugins.dto.model.ExternalTestSourceInput;
import com.ca.rp.plugins.dto.model.ExternalTestSourceResponse;
import com.ca.rp.plugins.dto.model.ResourceIdNameResponse;
import com.ca.rp.plugins.dto.model.TestSuite;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Imports the tests or multi-tests of a project as test suites. Tests are narrowed by the type
 * filters of the test source properties.
 */
public class ImportTestsServiceImpl implements ImportTestsService {

    @Override
    public ExternalTestSourceResponse importTests(ExternalTestSourceInput testSourceInput, int maxResult) throws Exception {
        Map<String, String> endpointProperties = testSourceInput.getEndPointProperties();
        Map<String, String> testSourceProperties = testSourceInput.getTestSourceProperties();
        // Both validations run before any request. An unknown type such as "suite" fails here with
        // an "Invalid input [type]" message.
        BlazeMeterValidator.validateEndpointProperties(endpointProperties);
        BlazeMeterValidator.validateTestSourceProperties(testSourceProperties);

        // The test source holds names, not ids, so two lookups are needed, and the project lookup
        // is scoped to the workspace just found.
        String workspaceId = BlazeMeterUtil.getWorkspaceIdByName(endpointProperties, testSourceProperties.get(Constants.WORKSPACE));
        String projectId = BlazeMeterUtil.getProjectIdByName(endpointProperties, testSourceProperties.get(Constants.PROJECT), workspaceId);
        // getTestSuiteType normalises the type text; the tests show " multi TEST " selecting
        // multi-tests.
        List<ResourceIdNameResponse> items = BlazeMeterUtil.getTestSuiteType(testSourceProperties) == TestSuiteType.MULTITEST
                ? BlazeMeterUtil.getCollections(endpointProperties, projectId, null, maxResult, ResourceIdNameResponse.class)
                : BlazeMeterUtil.getTests(endpointProperties, projectId, testSourceProperties, null, maxResult, ResourceIdNameResponse.class);

        return new ExternalTestSourceResponse(items.stream().map(item -> {
            TestSuite testSuite = new TestSuite();
            testSuite.setExternalId(item.getId());
            testSuite.setName(item.getName());
            return testSuite;
        }).collect(Collectors.toList()));
    }
}
