/*
 * Facebook sharing through the SDK's ShareDialog instead of an intent: both intent methods return
 * null, which makes sendIntent skip its app check.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public class LibsynShareFacebookManager extends LibsynShareManager {

    private ShareDialog mShareDialog;

    public LibsynShareFacebookManager() {
    }

    Intent getShareIntentObject() {
        return null;
    }

    Intent getShareIntent() {
        return null;
    }

    void startActivity(Activity act) {
        // Nothing is shown when the dialog can't show link content or when no link was obtained.
        mShareDialog = new ShareDialog(act);

        if (ShareDialog.canShow(ShareLinkContent.class)) {
            if (hasLink()) {
                ShareLinkContent.Builder lbuilder = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(generateLink()));
                mShareDialog.show(lbuilder.build());
            }
        }
    }
}
