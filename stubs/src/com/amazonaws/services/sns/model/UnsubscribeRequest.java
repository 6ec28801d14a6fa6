/*
 * Stand-in for UnsubscribeRequest (com.amazonaws:aws-android-sdk-sns), which no package registry serves: the subscription to remove.
 */
package com.amazonaws.services.sns.model;

public class UnsubscribeRequest {
    private final String mSubscriptionArn;

    public UnsubscribeRequest(String subscriptionArn) {
        mSubscriptionArn = subscriptionArn;
    }

    public String getSubscriptionArn() {
        return mSubscriptionArn;
    }
}
