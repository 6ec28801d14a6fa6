/*
 * Stand-in for CreatePlatformEndpointRequest (com.amazonaws:aws-android-sdk-sns), which no package registry serves: the platform application and the device token of a new endpoint.
 */
package com.amazonaws.services.sns.model;

public class CreatePlatformEndpointRequest {
    private String mPlatformApplicationArn;
    private String mToken;

    public CreatePlatformEndpointRequest withPlatformApplicationArn(String platformApplicationArn) {
        mPlatformApplicationArn = platformApplicationArn;
        return this;
    }

    public CreatePlatformEndpointRequest withToken(String token) {
        mToken = token;
        return this;
    }

    public String getPlatformApplicationArn() {
        return mPlatformApplicationArn;
    }

    public String getToken() {
        return mToken;
    }
}
