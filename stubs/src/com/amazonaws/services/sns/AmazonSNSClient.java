/*
 * Stand-in for AmazonSNSClient (com.amazonaws:aws-android-sdk-sns), which no package registry serves, with just the
 * calls the app's SNSManager makes. No AWS service is reached: the platform endpoints, topics and subscriptions the
 * app creates are kept in memory for the life of the process (shared by every client, as they would be on the
 * service), and each call answers from them. An endpoint asked for again with a token that an endpoint already holds
 * is refused with an InvalidParameterException naming that endpoint, unless the endpoint is enabled, in which case
 * its ARN is returned. Subscribing needs an existing topic and endpoint; unknown ARNs give a NotFoundException.
 */
package com.amazonaws.services.sns;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.amazonaws.services.sns.model.UnsubscribeRequest;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AmazonSNSClient {
    /** Endpoint ARN to its attributes (Token, Enabled). */
    private static final Map<String, Map<String, String>> sEndpoints = new LinkedHashMap<>();
    /** Topic names, per region, as "region:name". */
    private static final Map<String, String> sTopics = new LinkedHashMap<>();
    /** Subscription ARN to the endpoint ARN it delivers to. */
    private static final Map<String, String> sSubscriptions = new LinkedHashMap<>();

    private String mRegion = "us-east-1";

    public AmazonSNSClient(CognitoCachingCredentialsProvider credentialsProvider) {
    }

    public void setRegion(Region region) {
        mRegion = region.getName();
    }

    public CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest request) {
        String appArn = request.getPlatformApplicationArn();
        String token = request.getToken();
        if (appArn == null || !appArn.startsWith("arn:aws:sns:") || !appArn.contains(":app/"))
            throw new InvalidParameterException("Invalid parameter: PlatformApplicationArn");
        if (token == null || token.isEmpty())
            throw new InvalidParameterException("Invalid parameter: Token");
        synchronized (sEndpoints) {
            for (Map.Entry<String, Map<String, String>> endpoint : sEndpoints.entrySet()) {
                if (endpoint.getKey().startsWith(endpointPrefix(appArn)) && token.equals(endpoint.getValue().get("Token"))) {
                    if ("true".equals(endpoint.getValue().get("Enabled")))
                        return new CreatePlatformEndpointResult(endpoint.getKey());
                    throw new InvalidParameterException("Invalid parameter: Token Reason: Endpoint " + endpoint.getKey()
                            + " already exists with the same token, but different attributes.");
                }
            }
            String endpointArn = endpointPrefix(appArn) + UUID.randomUUID();
            Map<String, String> attributes = new HashMap<>();
            attributes.put("Token", token);
            attributes.put("Enabled", "true");
            sEndpoints.put(endpointArn, attributes);
            return new CreatePlatformEndpointResult(endpointArn);
        }
    }

    public GetEndpointAttributesResult getEndpointAttributes(GetEndpointAttributesRequest request) {
        synchronized (sEndpoints) {
            Map<String, String> attributes = sEndpoints.get(request.getEndpointArn());
            if (attributes == null)
                throw new NotFoundException("Endpoint does not exist");
            return new GetEndpointAttributesResult(new HashMap<>(attributes));
        }
    }

    public void setEndpointAttributes(SetEndpointAttributesRequest request) {
        synchronized (sEndpoints) {
            Map<String, String> attributes = sEndpoints.get(request.getEndpointArn());
            if (attributes == null)
                throw new NotFoundException("Endpoint does not exist");
            attributes.putAll(request.getAttributes());
        }
    }

    public void createTopic(CreateTopicRequest request) {
        synchronized (sEndpoints) {
            sTopics.put(mRegion + ":" + request.getName(), request.getName());
        }
    }

    /**
     * The topic ARN is "arn:aws:sns:<region>:<account>:<name>"; the topic must have been created in that region.
     */
    public SubscribeResult subscribe(SubscribeRequest request) {
        String[] parts = request.getTopicArn() == null ? new String[0] : request.getTopicArn().split(":");
        if (parts.length != 6 || !"arn".equals(parts[0]) || !"sns".equals(parts[2]))
            throw new InvalidParameterException("Invalid parameter: TopicArn");
        if (!"application".equals(request.getProtocol()))
            throw new InvalidParameterException("Invalid parameter: Protocol");
        synchronized (sEndpoints) {
            if (!sTopics.containsKey(parts[3] + ":" + parts[5]))
                throw new NotFoundException("Topic does not exist");
            if (!sEndpoints.containsKey(request.getEndpoint()))
                throw new NotFoundException("Endpoint does not exist");
            for (Map.Entry<String, String> subscription : sSubscriptions.entrySet()) {
                if (subscription.getKey().startsWith(request.getTopicArn() + ":") && subscription.getValue().equals(request.getEndpoint()))
                    return new SubscribeResult(subscription.getKey());
            }
            String subscriptionArn = request.getTopicArn() + ":" + UUID.randomUUID();
            sSubscriptions.put(subscriptionArn, request.getEndpoint());
            return new SubscribeResult(subscriptionArn);
        }
    }

    public void unsubscribe(UnsubscribeRequest request) {
        synchronized (sEndpoints) {
            if (sSubscriptions.remove(request.getSubscriptionArn()) == null)
                throw new NotFoundException("Subscription does not exist");
        }
    }

    /** "arn:aws:sns:r:1:app/GCM/name" gives "arn:aws:sns:r:1:endpoint/GCM/name/". */
    private static String endpointPrefix(String platformApplicationArn) {
        return platformApplicationArn.replace(":app/", ":endpoint/") + "/";
    }
}
