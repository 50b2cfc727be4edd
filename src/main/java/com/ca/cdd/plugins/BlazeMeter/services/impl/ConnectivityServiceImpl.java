/*
 * Tests connectivity in two steps: it validates the endpoint properties locally, then makes one
 * authenticated GET for the current user. Any exception from either step becomes an unsuccessful
 * result that carries the exception's message.
 */
package com.ca.cdd.plugins.BlazeMeter.services.impl;

import com.ca.cdd.plugins.BlazeMeter.Constants;
import com.ca.cdd.plugins.BlazeMeter.services.ConnectivityService;
import com.ca.cdd.plugins.BlazeMeter.utils.BlazeMeterUtil;
import com.ca.cdd.plugins.BlazeMeter.utils.BlazeMeterValidator;
import com.ca.rp.plugins.dto.model.ConnectivityResult;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates the endpoint, then asks the service for the current user with its credentials.
 */
public class ConnectivityServiceImpl implements ConnectivityService {
    private static final Logger logger = LoggerFactory.getLogger(ConnectivityServiceImpl.class);

    @Override
    public ConnectivityResult testConnectivity(Map<String, String> endpointProperties) {
        try {
            // Validation runs first, so bad input is reported without any network call.
            BlazeMeterValidator.validateEndpointProperties(endpointProperties);
            // The response body is discarded. Success means only that this call returned, so a
            // refused key or an unknown host shows up as the exception message.
            BlazeMeterUtil.executeGetRequest(endpointProperties, Constants.API_LATEST, Constants.CURRENT_USER, null);
            return new ConnectivityResult(true, null);
        } catch (Exception e) {
            logger.error("Connectivity test failed", e);
            return new ConnectivityResult(false, e.getMessage());
        }
    }
}
