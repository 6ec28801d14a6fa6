/*
 * Stand-in for CognitoCachingCredentialsProvider (com.amazonaws:aws-android-sdk-core), which no package registry
 * serves. It only keeps the identity pool id and region it is made with; the SNS stand-in (AmazonSNSClient) asks it
 * for nothing, since no AWS service is reached from here.
 */
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    private final String mIdentityPoolId;
    private final Regions mRegion;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        mIdentityPoolId = identityPoolId;
        mRegion = region;
    }
}
