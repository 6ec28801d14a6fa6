/*
 * Stand-in for SubscribeResult (com.amazonaws:aws-android-sdk-sns), which no package registry serves: the ARN of the subscription made.
 */
package com.amazonaws.services.sns.model;

public class SubscribeResult {
    private final String mSubscriptionArn;

    public SubscribeResult(String subscriptionArn) {
        mSubscriptionArn = subscriptionArn;
    }

    public String getSubscriptionArn() {
        return mSubscriptionArn;
    }
}
