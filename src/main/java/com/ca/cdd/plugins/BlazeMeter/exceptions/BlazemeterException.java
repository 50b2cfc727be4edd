package com.ca.cdd.plugins.BlazeMeter.exceptions;

/**
 * Unchecked error of the plug-in's own logic, such as a run that the service refused to start.
 */
public class BlazemeterException extends RuntimeException {
    public BlazemeterException(String message) {
        super(message);
    }
}
