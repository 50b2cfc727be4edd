/*
 * Stand-in for the host's plug-in SDK (not served by any registry): a small working replacement
 * holding only the members the plug-in calls, bound to JSON by their bean names.
 */
package com.ca.rp.plugins.dto.model;

import java.util.List;

/**
 * A lookup's answer: the id/name items the user may choose from.
 */
public class DynamicValuesOutput {
    private final List<ResourceIdNameResponse> items;

    public DynamicValuesOutput(List<ResourceIdNameResponse> items) {
        this.items = items;
    }

    public List<ResourceIdNameResponse> getItems() {
        return items;
    }
}
