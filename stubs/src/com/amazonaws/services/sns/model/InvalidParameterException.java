/*
 * Stand-in for InvalidParameterException (com.amazonaws:aws-android-sdk-sns), which no package registry serves: thrown for a request the stand-in refuses, with the reason as its error message.
 */
package com.amazonaws.services.sns.model;

public class InvalidParameterException extends RuntimeException {
    private final String mErrorMessage;

    public InvalidParameterException(String errorMessage) {
        super(errorMessage);
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
