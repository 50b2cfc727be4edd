/*
 * Stand-in for the shared plug-in library (not served by any registry): a small working
 * replacement holding only the members the plug-in calls.
 */
package com.ca.cdd.plugins.shared.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;

/**
 * Builds request URIs from a base URL, path segments and query parameters.
 */
public class UrlUtils {
    public static URI buildUri(String base, String path) throws URISyntaxException {
        return buildUri(base, path, null, null);
    }

    public static URI buildUri(String base, String path, String extension) throws URISyntaxException {
        return buildUri(base, path, extension, null);
    }

    /**
     * Joins the base's path, path and extension with single slashes; a null part is skipped, and
     * so is a parameter whose value is null.
     */
    public static URI buildUri(String base, String path, String extension, Map<String, String> params) throws URISyntaxException {
        URIBuilder builder = new URIBuilder(base);
        StringBuilder fullPath = new StringBuilder(builder.getPath() == null ? "" : builder.getPath());
        for (String part : new String[] {path, extension}) {
            if (part != null) {
                fullPath.append('/').append(part);
            }
        }
        builder.setPath(fullPath.toString().replaceAll("/{2,}", "/"));
        if (params != null) {
            params.forEach((key, value) -> {
                if (value != null) {
                    builder.addParameter(key, value);
                }
            });
        }
        return builder.build();
    }
}
