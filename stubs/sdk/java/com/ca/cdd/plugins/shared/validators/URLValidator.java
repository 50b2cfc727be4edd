/*
 * Stand-in for the shared plug-in library (not served by any registry): a small working
 * replacement holding only the members the plug-in calls.
 */
package com.ca.cdd.plugins.shared.validators;

import com.ca.cdd.plugins.shared.exceptions.PluginInvalidInputException;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Checks that a property holds an absolute URL with a scheme and a host.
 */
public class URLValidator {
    public static void validateURL(String name, String url) {
        try {
            URI uri = new URI(url);
            if (uri.getScheme() != null && uri.getHost() != null) {
                return;
            }
        } catch (URISyntaxException e) {
            // reported below
        }
        throw new PluginInvalidInputException(name, url, PluginInvalidInputException.InvalidationReason.MALFORMED_URL);
    }
}
