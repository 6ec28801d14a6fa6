/*
 * SMS sharing: an ACTION_SENDTO intent on an smsto: URI carries generateMessage's plain text in
 * the sms_body extra.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import tv.wizzard.podcastapp.Utils.BitlyShorten;

public class LibsynShareMessageManager extends LibsynShareManager implements  BitlyShorten.BitlyCallback {

    private Intent mSmsIntent;

    public LibsynShareMessageManager() {
    }

    Intent getShareIntentObject() {
        Uri smsUri = Uri.parse("smsto:");
        return new Intent(Intent.ACTION_SENDTO, smsUri);
    }

    /**
     * Cached after the first build, so later calls reuse the same message.
     */
    Intent getShareIntent() {
        if (mSmsIntent == null) {
            mSmsIntent = getShareIntentObject();
            mSmsIntent.putExtra("sms_body", generateMessage());
        }
        return mSmsIntent;
    }

    void startActivity(Activity act) {
        act.startActivity((getShareIntent()));
    }
}
