/*
 * Stand-in for the shared plug-in library (not served by any registry): a small working
 * replacement holding only the members the plug-in calls.
 */
package com.ca.cdd.plugins.shared.exceptions;

/**
 * A required input is missing or blank.
 */
public class PluginMissingInputException extends GenericPluginException {
    public PluginMissingInputException(String name) {
        super(String.format("Missing input: [%s]", name));
    }
}
