/*
 * Stand-in for GetEndpointAttributesResult (com.amazonaws:aws-android-sdk-sns), which no package registry serves: a copy of an endpoint's attributes (Token, Enabled).
 */
package com.amazonaws.services.sns.model;

import java.util.Map;

public class GetEndpointAttributesResult {
    private final Map<String, String> mAttributes;

    public GetEndpointAttributesResult(Map<String, String> attributes) {
        mAttributes = attributes;
    }

    public Map<String, String> getAttributes() {
        return mAttributes;
    }
}
