/*
 * Stand-in for the host's plug-in SDK (not served by any registry): a small working replacement
 * holding only the members the plug-in calls, bound to JSON by their bean names.
 */
package com.ca.rp.plugins.dto.model;

import java.util.Map;

/**
 * What the host posts to a lookup: the endpoint and the values chosen so far, by field name.
 */
public class DynamicValuesInput {
    private Map<String, String> endPointProperties;
    private Map<String, SerializablePair> pluginServiceContext;

    public Map<String, String> getEndPointProperties() {
        return endPointProperties;
    }

    public void setEndPointProperties(Map<String, String> endPointProperties) {
        this.endPointProperties = endPointProperties;
    }

    public Map<String, SerializablePair> getPluginServiceContext() {
        return pluginServiceContext;
    }

    public void setPluginServiceContext(Map<String, SerializablePair> pluginServiceContext) {
        this.pluginServiceContext = pluginServiceContext;
    }
}
