/*
 * Stand-in for SetEndpointAttributesRequest (com.amazonaws:aws-android-sdk-sns), which no package registry serves: the endpoint and the attributes to set on it.
 */
package com.amazonaws.services.sns.model;

import java.util.Map;

public class SetEndpointAttributesRequest {
    private String mEndpointArn;
    private Map<String, String> mAttributes;

    public SetEndpointAttributesRequest withEndpointArn(String endpointArn) {
        mEndpointArn = endpointArn;
        return this;
    }

    public SetEndpointAttributesRequest withAttributes(Map<String, String> attributes) {
        mAttributes = attributes;
        return this;
    }

    public String getEndpointArn() {
        return mEndpointArn;
    }

    public Map<String, String> getAttributes() {
        return mAttributes;
    }
}
