/*
 * Stand-in for the shared plug-in library (not served by any registry): a small working
 * replacement holding only the members the plug-in calls.
 */
package com.ca.cdd.plugins.shared.exceptions;

import java.net.URI;

/**
 * The endpoint could not be reached, or refused the credentials.
 */
public class PluginConnectionException extends GenericPluginException {
    public enum ConnectionErrorReason {
        UNKNOWN_HOST("the host is unknown"),
        UNAUTHORIZED("the credentials were refused");

        private final String description;

        ConnectionErrorReason(String description) {
            this.description = description;
        }
    }

    public PluginConnectionException(URI uri, ConnectionErrorReason reason) {
        super(String.format("Failed to connect to [%s]: %s", uri, reason.description));
    }
}
