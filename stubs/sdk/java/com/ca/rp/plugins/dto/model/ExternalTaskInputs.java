/*
 * Stand-in for the host's plug-in SDK (not served by any registry): a small working replacement
 * holding only the members the plug-in calls, bound to JSON by their bean names.
 */
package com.ca.rp.plugins.dto.model;

import java.util.HashMap;
import java.util.Map;

/**
 * What the host posts to a task endpoint.
 */
public class ExternalTaskInputs {
    private Map<String, String> taskProperties = new HashMap<>();
    private Map<String, String> endPointProperties = new HashMap<>();
    private Map<String, String> executionContext = new HashMap<>();
    private String executorId;
    private Integer executionIndex;

    public Map<String, String> getTaskProperties() {
        return taskProperties;
    }

    public void setTaskProperties(Map<String, String> taskProperties) {
        this.taskProperties = taskProperties;
    }

    public Map<String, String> getEndPointProperties() {
        return endPointProperties;
    }

    public void setEndPointProperties(Map<String, String> endPointProperties) {
        this.endPointProperties = endPointProperties;
    }

    public Map<String, String> getExecutionContext() {
        return executionContext;
    }

    public void setExecutionContext(Map<String, String> executionContext) {
        this.executionContext = executionContext;
    }

    public String getExecutorId() {
        return executorId;
    }

    public void setExecutorId(String executorId) {
        this.executorId = executorId;
    }

    public Integer getExecutionIndex() {
        return executionIndex;
    }

    public void setExecutionIndex(Integer executionIndex) {
        this.executionIndex = executionIndex;
    }
}
