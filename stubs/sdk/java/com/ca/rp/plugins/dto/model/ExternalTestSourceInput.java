/*
 * Stand-in for the host's plug-in SDK (not served by any registry): a small working replacement
 * holding only the members the plug-in calls, bound to JSON by their bean names.
 */
package com.ca.rp.plugins.dto.model;

import java.util.Map;

/**
 * What the host posts to import test suites.
 */
public class ExternalTestSourceInput {
    private Map<String, String> testSourceProperties;
    private Map<String, String> endPointProperties;

    public Map<String, String> getTestSourceProperties() {
        return testSourceProperties;
    }

    public void setTestSourceProperties(Map<String, String> testSourceProperties) {
        this.testSourceProperties = testSourceProperties;
    }

    public Map<String, String> getEndPointProperties() {
        return endPointProperties;
    }

    public void setEndPointProperties(Map<String, String> endPointProperties) {
        this.endPointProperties = endPointProperties;
    }
}
