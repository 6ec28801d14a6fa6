/*
 * Registers the device with Amazon SNS push notifications and keeps per-show topic subscriptions
 * in step with the local show database. A singleton, created on first use, picks a platform
 * subclass that supplies the platform application ARN; the base constructor builds one SNS client
 * from Cognito credentials using region and pool id string resources. Registration reads the
 * cached push token and the stored endpoint ARN from preferences, creates or repairs the endpoint,
 * and clears and re-creates every show's subscription when anything changed. Public entry points
 * push their network work onto an AsyncTask when called on the main thread and run it inline
 * otherwise.
 */
package tv.wizzard.podcastapp.Managers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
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
import com.facebook.FacebookSdk;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;

public abstract class SNSManager {
    private static final String TAG = "SNSManager";
    private AmazonSNSClient SNS;
    private static SNSManager sSNSManager;

    /**
     * The subclass is chosen once, on the first call: the ADM one when LibsynApp reports ADM
     * available, otherwise the GCM one, and that instance is reused afterwards.
     */
    public static SNSManager get() {
        if (sSNSManager == null) {
            if (LibsynApp.isADMAvailable())
                sSNSManager = new ADMSNSManager();
            else
                sSNSManager = new GCMSNSManager();
        }
        return sSNSManager;
    }

    abstract public String getPlatformArn();
    abstract public void doInit(Context context);

    /**
     * Reads resources through the application context held by FacebookSdk, so that SDK must be
     * initialised before the first get(); the identity pool id passed to Cognito is the region, a
     * colon, then the pool id resource.
     */
    SNSManager() {
        String sns_region = FacebookSdk.getApplicationContext().getResources().getString(R.string.amazon_sns_region);
        String poolId = FacebookSdk.getApplicationContext().getResources().getString(R.string.amazon_pool_id);
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                FacebookSdk.getApplicationContext(), /* get the context for the application */ // Identity Pool ID
                sns_region + ":" + poolId,
                Regions.fromName(sns_region) /* Region for the identity pool */
        );
        SNS = new AmazonSNSClient(credentialsProvider);
    }

    /**
     * A main-thread caller gets the work queued on a BGTask and returns at once, with no result or
     * error reported back; any other thread runs the registration synchronously.
     */
    public void registerWithSNS() {
        if (Looper.myLooper() == Looper.getMainLooper())
            new BGTask().execute(new Closure() { public void exec() { doRegisterWithSNS(); } });
        else
            doRegisterWithSNS();
    }

    /**
     * Returns quietly when no token is available. Three flags record what changed: createNeeded
     * when no ARN is stored, needNewEndpoint when the stored endpoint no longer exists on the
     * server, and updateNeeded when the server copy has another token or is disabled. Any of the
     * three triggers resubscription of all shows, and every exception is only logged.
     */
    void doRegisterWithSNS() {
        try {
            String token = getRegistrationToken();
            if (Utils.empty(token)) return;
            boolean needNewEndpoint = false;
            boolean updateNeeded = false;
            boolean createNeeded = false;
            String endpointArn = retrieveEndpointArn();

            if (null == endpointArn) {
                // first time only - create a new endpoint
                createNeeded = true;
            }

            // The region is set before any endpoint call, including the create just below.
            SNS.setRegion(Region.getRegion(Regions.fromName(LibsynApp.getContext().getResources().getString(R.string.amazon_sns_region))));

            if (createNeeded) {
                endpointArn = createEndpoint(token);
            }

            Log.i(TAG, "Retrieving platform endpoint data...");
            // look up the endpoint and make sure the data in it is current, even if
            // it was just created
            try {
                GetEndpointAttributesRequest geaReq =
                        new GetEndpointAttributesRequest()
                                .withEndpointArn(endpointArn);
                GetEndpointAttributesResult geaRes =
                        SNS.getEndpointAttributes(geaReq);

                // Example: local token "abc" with server Token "abc" and Enabled "false" gives
                // updateNeeded true, so the endpoint is re-enabled below; a matching token with
                // Enabled "true" gives false.
                updateNeeded = !(geaRes.getAttributes().get("Token").equals(token)
                        && geaRes.getAttributes().get("Enabled").equalsIgnoreCase("true"));

            } catch (NotFoundException nfe) {
                // we had a stored ARN, but the endpoint associated with it
                // disappeared. Recreate it.
                needNewEndpoint = true;
            }

            if (needNewEndpoint) {
                // the endpoint we stored doesn't exist anymore. We need to recreate
                // it.
                createEndpoint(token);
            }

            Log.i(TAG, "updateNeeded = " + updateNeeded);

            if (updateNeeded) {
                // endpoint is out of sync with the current data;
                // update the token and enable it.
                Log.i(TAG, "Updating platform endpoint " + endpointArn);
                Map<String, String> attribs = new HashMap<>();
                attribs.put("Token", token);
                attribs.put("Enabled", "true");
                SetEndpointAttributesRequest saeReq =
                        new SetEndpointAttributesRequest()
                                .withEndpointArn(endpointArn)
                                .withAttributes(attribs);
                SNS.setEndpointAttributes(saeReq);
            }
            // Resubscribing rebuilds each show's subscription against the endpoint ARN now stored
            // in preferences.
            if (needNewEndpoint || createNeeded || updateNeeded) {
                resubscribeExistingSubscriptions();
            }
        } catch (Exception e) {
            Log.i(TAG, "Exception " + e.getLocalizedMessage());
        }
    }

    /**
     * Prefers the token cached in preferences and asks Firebase only when that is empty, caching
     * the new value. If the Firebase call throws, the trace is printed and the empty cached value
     * is returned, which makes doRegisterWithSNS return early.
     */
    static public String getRegistrationToken() {
        String token = Utils.readStringPreference("LibsynSNSToken");
        if (Utils.empty(token)) {
            try {
                String newToken = FirebaseInstanceId.getInstance().getToken();
                Utils.saveStringPreference(newToken, "LibsynSNSToken");
                return newToken;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return token;
    }

    /**
     * Only replaces the cached token; the server endpoint picks it up on the next registerWithSNS.
     */
    public void setRegistrationToken(String token) {
        Utils.saveStringPreference(token, "LibsynSNSToken");
    }

    /**
     * On success, or when SNS rejects the request because an endpoint with the same token already
     * exists, the ARN is saved to preferences and returned. The regex extracts the existing ARN
     * from the error message; any other InvalidParameterException propagates to the caller's
     * catch.
     */
    private String createEndpoint(String token) {
        String endpointArn = null;
        try {
            Log.i(TAG, "Creating platform endpoint with token " + token);
            CreatePlatformEndpointRequest cpeReq =
                    new CreatePlatformEndpointRequest()
                            .withPlatformApplicationArn(getPlatformArn() + "com.example.mobile.showapp")
                            .withToken(token);
            CreatePlatformEndpointResult cpeRes = SNS.createPlatformEndpoint(cpeReq);
            endpointArn = cpeRes.getEndpointArn();
        } catch (InvalidParameterException ipe) {
            String message = ipe.getErrorMessage();
            Log.i(TAG, "Exception message: " + message);
            Pattern p = Pattern.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists " +
                    "with the same token.*");
            Matcher m = p.matcher(message);
            if (m.matches()) {
                endpointArn = m.group(1);
            } else {
                throw ipe;
            }
        }
        storeEndpointArn(endpointArn);
        return endpointArn;
    }

    /**
     * Each show's subscription ARN is nulled and saved before doSubscribeToShow, because that
     * method skips shows that already hold an ARN; shows without alerts are left with none.
     */
    private void resubscribeExistingSubscriptions() {
        ShowDatabase.ShowCursor shows = ShowManager.get().getShows();
        shows.moveToPosition(-1);
        while (shows.moveToNext()) {
            Show show = shows.getShow();
            show.setSNSSubscriptionArn(null);
            ShowManager.get().updateShow(show);
            doSubscribeToShow(show);
        }
        shows.close();
    }

    /**
     * Maps an empty stored value to null, so callers test a single case.
     */
    private String retrieveEndpointArn() {
        String endpointArn = Utils.readStringPreference("LibsynSNSEndpointArn");
        if (Utils.empty(endpointArn)) return null;
        return endpointArn;
    }

    private void storeEndpointArn(String endpointArn) {
        Utils.saveStringPreference(endpointArn, "LibsynSNSEndpointArn");
    }

    public void unsubscribeFromShow(final Show show) {
        if (Looper.myLooper() == Looper.getMainLooper())
            new BGTask().execute(new Closure() { public void exec() { doUnsubscribeToShow(show); } });
        else
            doUnsubscribeToShow(show);
    }

    /**
     * Does nothing unless the show has a subscription ARN and an endpoint ARN is stored. After SNS
     * removes the subscription, the show's ARN is cleared in the database and a DB_SHOW_UPDATED
     * broadcast carrying its destId lets listeners refresh. On failure the error is logged and the
     * stored ARN stays.
     */
    private void doUnsubscribeToShow(Show show) {
        try {
            String subscriptionArn = show.getSNSSubscriptionArn();
            if (Utils.empty(subscriptionArn)) return;
            String endpointArn = retrieveEndpointArn();
            if (Utils.empty(endpointArn)) return;
            UnsubscribeRequest unsubscribeRequest = new UnsubscribeRequest(subscriptionArn);
            SNS.unsubscribe(unsubscribeRequest);
            show.setSNSSubscriptionArn(null);
            ShowManager.get().updateShow(show); // saves subscription arn
            LibsynBroadcast broadcast = new LibsynBroadcast(LibsynApp.getContext());
            Bundle bundle = new Bundle();
            bundle.putLong("destId", show.getDestId());
            broadcast.sendBroadcast("tv.wizzard.podcastapp.DB_SHOW_UPDATED", bundle);
        } catch (Exception e) {
            Log.i(TAG, "Exception " + e.getLocalizedMessage());
        }
    }

    /**
     * Shows without alerts are dropped before any thread hop; doSubscribeToShow checks again
     * because resubscription calls it directly.
     */
    public void subscribeToShow(final Show show) {
        if (!show.hasAlerts()) return;
        if (Looper.myLooper() == Looper.getMainLooper())
            new BGTask().execute(new Closure() { public void exec() { doSubscribeToShow(show); } });
        else
            doSubscribeToShow(show);
    }

    /**
     * Skips shows already subscribed. The topic is created first, then the subscription targets an
     * ARN built from the region and account-number resources plus mobilepush_ and the show id,
     * using the "application" protocol and the stored endpoint. Only a non-empty returned ARN is
     * saved and broadcast.
     */
    private void doSubscribeToShow(Show show) {
        try {
            if(!show.hasAlerts()) return;
            String subscriptionArn = show.getSNSSubscriptionArn();
            if(!Utils.empty(subscriptionArn)) return;
            createSNSTopic(show);
            String endpointArn = retrieveEndpointArn();
            if (Utils.empty(endpointArn)) return;
            String region = LibsynApp.getContext().getResources().getString(R.string.amazon_sns_region);
            String account = LibsynApp.getContext().getResources().getString(R.string.amazon_account_num);
            SubscribeRequest subscribe = new SubscribeRequest("arn:aws:sns:" + region + ":" + account + ":mobilepush_" + show.getShowId(),
                    "application", endpointArn);
            SubscribeResult subscribeResult = SNS.subscribe(subscribe);
            subscriptionArn = subscribeResult.getSubscriptionArn();
            if (Utils.empty(subscriptionArn)) return;
            show.setSNSSubscriptionArn(subscriptionArn);
            ShowManager.get().updateShow(show); // saves subscription arn
            LibsynBroadcast broadcast = new LibsynBroadcast(LibsynApp.getContext());
            Bundle bundle = new Bundle();
            bundle.putLong("destId", show.getDestId());
            broadcast.sendBroadcast("tv.wizzard.podcastapp.DB_SHOW_UPDATED", bundle);
        } catch (Exception e) {
            Log.i(TAG, "Exception " + e.getLocalizedMessage());
        }
    }

    private void createSNSTopic(Show show) {
        // The topic name matches the one in the subscribe ARN built in doSubscribeToShow; the ARN
        // returned by createTopic is not read.
        CreateTopicRequest createTopic = new CreateTopicRequest("mobilepush_" + show.getShowId());
        SNS.createTopic(createTopic);
    }

    /**
     * Returns false when an app catalog id is set but the application is missing or has alerts
     * off. Otherwise returns true if any show in scope has alerts. Any exception counts as false.
     */
    public static boolean pushesEnabled() {
        ShowDatabase.ShowCursor shows = null;
        try {
            boolean appCatalog = !Utils.empty(LibsynApp.getContext().getString(R.string.app_catalog_id));
            if (appCatalog) {
                Application app = ApplicationManager.get().getApplication();
                if (null == app || !app.hasAlerts())
                    return false;
            }
            // With an app catalog id only the user's own shows, via an empty filter, are checked;
            // otherwise every show is.
            if (appCatalog)
                shows = ShowManager.get().queryMyShows("");
            else
                shows = ShowManager.get().getShows();
            shows.moveToPosition(-1);
            while (shows.moveToNext()) {
                Show show = shows.getShow();
                if (show.hasAlerts()) {
                    shows.close();
                    return true;
                }
            }
            shows.close();
        } catch (Exception e) {
            // shows is still null if the failure came before a query ran, hence the check.
            if (shows != null)
                shows.close();
            Log.i(TAG, "Exception " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Lets the public wrappers hand a no-argument action to BGTask.
     */
    interface Closure {
        void exec();
    }


    /**
     * Runs only the first closure given to execute; each wrapper in this class passes exactly one.
     */
    private class BGTask extends AsyncTask<Closure, Void, Void> {
        protected Void doInBackground(Closure... closure) {
            closure[0].exec();
            return null;
        }
    }
}
