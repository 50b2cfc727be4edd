/*
 * Stand-in for the shared plug-in library (not served by any registry): a small working
 * replacement holding only the members the plug-in calls.
 */
package com.ca.cdd.plugins.shared.exceptions;

/**
 * An item named by the user does not exist on the endpoint.
 */
public class PluginMissingEndpointItemException extends GenericPluginException {
    public PluginMissingEndpointItemException(String type, String name) {
        super(String.format("The %s [%s] was not found on the endpoint", type, name));
    }
}
