/*
 * Checks whether a set of endpoint properties can reach the service, returning a connectivity
 * result.
 */
package com.ca.cdd.plugins.BlazeMeter.services;

import com.ca.rp.plugins.dto.model.ConnectivityResult;

import java.util.Map;

public interface ConnectivityService {
    ConnectivityResult testConnectivity(Map<String, String> endpointProperties);
}
