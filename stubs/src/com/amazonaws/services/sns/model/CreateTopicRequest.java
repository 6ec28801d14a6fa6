/*
 * Stand-in for CreateTopicRequest (com.amazonaws:aws-android-sdk-sns), which no package registry serves: the name of the topic to create.
 */
package com.amazonaws.services.sns.model;

public class CreateTopicRequest {
    private final String mName;

    public CreateTopicRequest(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
