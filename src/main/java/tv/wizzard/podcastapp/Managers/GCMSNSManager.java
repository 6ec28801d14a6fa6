/*
 * SNS manager for GCM: the platform ARN prefix is assembled from the region and account-number
 * string resources, and doInit does nothing.
 */
package tv.wizzard.podcastapp.Managers;

import android.content.Context;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;

public class GCMSNSManager extends SNSManager {

    public GCMSNSManager() {
    }

    @Override
    public String getPlatformArn() {
        return "arn:aws:sns:" + LibsynApp.getContext().getResources().getString(R.string.amazon_sns_region) + ":" +
                LibsynApp.getContext().getResources().getString(R.string.amazon_account_num) + ":app/GCM/";
    }

    @Override
    public void doInit(final Context context) {
    }
}
