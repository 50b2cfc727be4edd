/*
 * Registers the JAX-RS application under /api; getSingletons returns an empty set, so it supplies
 * no preset resource instances.
 */
package com.ca.cdd.plugins.BlazeMeter.controllers;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

/**
 * Entry point to resteasy.
 */
@ApplicationPath("/api")
public class RestEasyServices extends Application {

    public Set<Object> getSingletons() {
        return singletons;
    }

    private Set<Object> singletons = new HashSet<>();
}
