/*
 * Twitter sharing through the web tweet-intent URL. The text is the simple message and the link
 * goes in a separate url parameter. When an installed app from a com.twitter package can handle
 * that URL, the intent is pinned to that package before it starts.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import tv.wizzard.podcastapp.Utils.Utils;

public class LibsynShareTwitterManager extends LibsynShareManager {

    private Intent mTweetIntent;

    public LibsynShareTwitterManager() {
    }

    /**
     * Used only to check that something can open a tweet, before the link is known.
     */
    Intent getShareIntentObject() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet")); //  For deep-linking
    }

    Intent getShareIntent() {
        // https://twitter.com/intent/tweet?text=tweet+text&url=http%3A%2F%2Ftwitter.com
        if (mTweetIntent == null) {
            String uri = "";
            if( hasLink() ) {
                // Both parts are URL-encoded; the url parameter is added only when a link was
                // obtained, otherwise only text is sent.
                uri = String.format("https://twitter.com/intent/tweet?text=%s&url=%s", Utils.urlEncode(generateSimpleMessage()), Utils.urlEncode(generateLink()));
            } else {
                uri = String.format("https://twitter.com/intent/tweet?text=%s", Utils.urlEncode(generateSimpleMessage()));
            }

            mTweetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        return mTweetIntent;
    }

    void startActivity(Activity act) {
        Intent intent = getShareIntent();

        // See if there is an installed Twitter application to handle this
        PackageManager pm = act.getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
        // If several matching activities come from com.twitter packages, the last one in the list
        // is the package set.
        for (ResolveInfo app : activityList) {
            if (app.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                intent.setPackage(app.activityInfo.packageName);
            }
        }

        act.startActivity(intent);
    }
}
