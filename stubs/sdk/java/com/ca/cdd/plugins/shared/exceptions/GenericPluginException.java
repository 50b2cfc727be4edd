/*
 * Stand-in for the shared plug-in library (not served by any registry): a small working
 * replacement holding only the members the plug-in calls.
 */
package com.ca.cdd.plugins.shared.exceptions;

/**
 * Base of the plug-in's own unchecked errors; its message tells the user what went wrong.
 */
public class GenericPluginException extends RuntimeException {
    public GenericPluginException(String message) {
        super(message);
    }
}
