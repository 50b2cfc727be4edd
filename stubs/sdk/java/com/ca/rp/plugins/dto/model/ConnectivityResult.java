/*
 * Stand-in for the host's plug-in SDK (not served by any registry): a small working replacement
 * holding only the members the plug-in calls, bound to JSON by their bean names.
 */
package com.ca.rp.plugins.dto.model;

/**
 * Whether the endpoint could be reached with its credentials and, when not, why.
 */
public class ConnectivityResult {
    private final boolean success;
    private final String errorMessage;

    public ConnectivityResult(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
