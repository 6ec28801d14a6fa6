/*
 * Stand-in for CreatePlatformEndpointResult (com.amazonaws:aws-android-sdk-sns), which no package registry serves: the ARN of the endpoint made or found.
 */
package com.amazonaws.services.sns.model;

public class CreatePlatformEndpointResult {
    private final String mEndpointArn;

    public CreatePlatformEndpointResult(String endpointArn) {
        mEndpointArn = endpointArn;
    }

    public String getEndpointArn() {
        return mEndpointArn;
    }
}
