/*
 * Lists a project's tests or multi-tests as test suites, given the test source input and a result
 * cap.
 */
package com.ca.cdd.plugins.BlazeMeter.services;

import com.ca.rp.plugins.dto.model.ExternalTestSourceInput;
import com.ca.rp.plugins.dto.model.ExternalTestSourceResponse;

public interface ImportTestsService {
    ExternalTestSourceResponse importTests(ExternalTestSourceInput testSourceInput, int maxResult) throws Exception;
}
