/*
 * Email sharing: an ACTION_SENDTO intent on a mailto: URI limits matches to mail apps, and it
 * carries the base class's subject and HTML message.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import tv.wizzard.podcastapp.Utils.BitlyShorten;

public class LibsynShareEmailManager extends LibsynShareManager implements  BitlyShorten.BitlyCallback {

    private Intent mEmailIntent;

    public LibsynShareEmailManager() {
    }

    Intent getShareIntentObject() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        return emailIntent;
    }

    /**
     * Built once and cached, so the subject and message reflect the state at the first call; later
     * link changes are not picked up.
     */
    Intent getShareIntent() {
        if (mEmailIntent == null) {
            mEmailIntent = getShareIntentObject();
            mEmailIntent.putExtra(Intent.EXTRA_SUBJECT, generateSubject());
            mEmailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(generateMessage()));
        }
        return mEmailIntent;
    }

    void startActivity(Activity act) {
        act.startActivity((getShareIntent()));
    }
}
