package com.ca.cdd.plugins.BlazeMeter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

import org.json.simple.JSONObject;

/**
 * One JMeter parameter of a test's remoteControl list. Two entries are equal when their keys are,
 * so a list holds one entry per parameter.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RemoteControl {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RemoteControl && Objects.equals(key, ((RemoteControl) other).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    /**
     * Renders the entry as a JSON object, as the PATCH body embeds it.
     */
    @Override
    @SuppressWarnings("unchecked")
    public String toString() {
        JSONObject json = new JSONObject();
        json.put("key", key);
        json.put("value", value);
        return json.toJSONString();
    }
}
