/*
 * Stand-in for GetEndpointAttributesRequest (com.amazonaws:aws-android-sdk-sns), which no package registry serves: the endpoint whose attributes are asked for.
 */
package com.amazonaws.services.sns.model;

public class GetEndpointAttributesRequest {
    private String mEndpointArn;

    public GetEndpointAttributesRequest withEndpointArn(String endpointArn) {
        mEndpointArn = endpointArn;
        return this;
    }

    public String getEndpointArn() {
        return mEndpointArn;
    }
}
