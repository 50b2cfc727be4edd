/*
 * Stand-in for the shared plug-in library (not served by any registry): a small working
 * replacement holding only the members the plug-in calls.
 */
package com.ca.cdd.plugins.shared.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.Filter;
import com.jayway.jsonpath.JsonPath;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Reads JSON answers with json-simple, selects parts of them with JsonPath and binds those to
 * classes with Jackson.
 */
public class JsonUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Whole numbers come back as Long.
     */
    public static JSONObject jsonObjectFromInputStream(InputStream inputStream) throws IOException {
        try {
            return (JSONObject) new JSONParser().parse(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        } catch (ParseException | ClassCastException e) {
            throw new IOException("The answer is not a JSON object: " + e.getMessage(), e);
        }
    }

    private static Object read(JSONObject json, String path, Filter filter) {
        return filter == null ? JsonPath.read(json, path) : JsonPath.read(json, path, filter);
    }

    public static <T> List<T> listFromJson(JSONObject json, String path, Filter filter, Class<T> resultClass) {
        List<?> items = (List<?>) read(json, path, filter);
        return items.stream().map(item -> MAPPER.convertValue(item, resultClass)).collect(Collectors.toList());
    }

    public static <T> T objectFromJson(JSONObject json, String path, Filter filter, Class<T> resultClass) {
        return MAPPER.convertValue(read(json, path, filter), resultClass);
    }

    /**
     * A case-insensitive "contains" match of the filter's text; a blank filter matches every name.
     */
    public static String toJsonFilterRegularExpression(String filter) {
        return StringUtils.isBlank(filter) ? ".*" : "(?i).*" + Pattern.quote(filter) + ".*";
    }
}
