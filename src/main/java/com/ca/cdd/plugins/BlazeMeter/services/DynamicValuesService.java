/*
 * Lookups behind the task fields. Each method returns the id-name choices of one level
 * (workspaces, projects, tests or multi-tests), given the lookup input, a filter text and a result
 * cap. A failure may surface as a checked exception.
 */
package com.ca.cdd.plugins.BlazeMeter.services;

import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.DynamicValuesOutput;

public interface DynamicValuesService {
    DynamicValuesOutput getWorkspaces(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws Exception;

    DynamicValuesOutput getProjects(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws Exception;

    DynamicValuesOutput getTests(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws Exception;

    DynamicValuesOutput getCollections(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws Exception;
}
