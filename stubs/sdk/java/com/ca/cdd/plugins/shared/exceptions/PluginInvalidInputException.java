/*
 * Stand-in for the shared plug-in library (not served by any registry): a small working
 * replacement holding only the members the plug-in calls.
 */
package com.ca.cdd.plugins.shared.exceptions;

/**
 * An input has a value that is not allowed.
 */
public class PluginInvalidInputException extends GenericPluginException {
    public enum InvalidationReason {
        VALUE_NOT_IN_ENUMERATION("is not one of the allowed values"),
        MALFORMED_URL("is not a valid URL");

        private final String description;

        InvalidationReason(String description) {
            this.description = description;
        }
    }

    public PluginInvalidInputException(String name, String value, InvalidationReason reason) {
        super(String.format("Invalid input [%s]: [%s] %s", name, value, reason.description));
    }
}
