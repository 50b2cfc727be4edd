/*
 * Stand-in for the shared plug-in library (not served by any registry): a small working
 * replacement holding only the members the plug-in calls.
 */
package com.ca.cdd.plugins.shared.validators;

import com.ca.cdd.plugins.shared.exceptions.PluginMissingInputException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks that required properties are present and not blank.
 */
public class PropertiesValidator {
    public static void validateMissingProperty(Map<String, String> properties, String name) {
        if (properties == null || StringUtils.isBlank(properties.get(name))) {
            throw new PluginMissingInputException(name);
        }
    }

    public static void validateMissingProperties(Map<String, String> properties, String[] names) {
        for (String name : names) {
            validateMissingProperty(properties, name);
        }
    }
}
