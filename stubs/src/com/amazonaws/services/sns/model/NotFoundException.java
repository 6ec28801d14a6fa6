/*
 * Stand-in for NotFoundException (com.amazonaws:aws-android-sdk-sns), which no package registry serves: thrown when an endpoint, topic or subscription named in a request does not exist.
 */
package com.amazonaws.services.sns.model;

public class NotFoundException extends RuntimeException {
    public NotFoundException(String message) {
        super(message);
    }
}
