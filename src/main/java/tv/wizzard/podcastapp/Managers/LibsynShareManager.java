/*
 * Shares an episode or contact through one channel. Callers set the item, contact element and
 * options, then call sendIntent, which checks that some app handles the channel's intent,
 * remembers the activity and picks a URL to shorten or use as is. Completion arrives in bitlyDone,
 * which on the UI thread calls the subclass's startActivity and shows a progress dialog for five
 * seconds. The generate* helpers build the subject, message, link and image text that subclasses
 * use.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Utils.BitlyShorten;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;

public abstract class LibsynShareManager implements BitlyShorten.BitlyCallback {
    private static final String TAG = "LibsynShareManager";

    private ProgressDialog mProgress;
    private Activity mAct;
    private Item mItem;
    private BaseContactElem mContactElem;
    private String mWebUrl;
    /**
     * When true the link in generateMessage is an HTML anchor; when false it is the bare URL.
     */
    private boolean mUseHtml = true;
    private BitlyShorten mBitly;
    /**
     * Off by default, so the URL is used unshortened unless setUseBitly(true) is called.
     */
    private boolean mUseBitly = false;

    public LibsynShareManager() {

    }

    public void setItem(Item item) {
        mItem = item;
    }

    public void setContactElem(BaseContactElem cElem) {
        mContactElem = cElem;
    }

    public void setUseHtml(boolean useHtml) {
        mUseHtml = useHtml;
    }

    public void setUseBitly(boolean useBitly) {
        mUseBitly = useBitly;
    }

    abstract Intent getShareIntentObject();

    abstract Intent getShareIntent();

    abstract void startActivity(Activity act);

    /**
     * type only fills the error text. A null intent object skips the app check, and without a
     * contact element nothing further happens, so no share starts.
     */
    public void sendIntent(Activity act, String type ) {

        Intent intent = getShareIntentObject();

        if (intent != null) {
            if( intent.resolveActivity(act.getPackageManager()) == null ) {
                Bundle bundle = new Bundle();
                bundle.putString("title", "Unable to open");
                bundle.putString("message", "No app found to handle " + type);
                LibsynBroadcast broadcaster = new LibsynBroadcast(LibsynApp.getContext());
                broadcaster.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", bundle);
                return;
            }
        }

        mAct = act;

        if( mContactElem != null ) {
            bitlyFetch();
        }
    }

    /**
     * Uses the contact title when it is non-empty, else "Share"; a null contact element also gives
     * "Share".
     */
    protected String generateSubject() {
        String data;
        if( mContactElem != null && !Utils.empty(mContactElem.getTitle()) ) {
            data = mContactElem.getTitle();
        } else {
            data = "Share";
        }
        return data;
    }

    private String makeLink(String url) {
        return "<a href=\"" + url + "\">" + url + "</a>";
    }

    /**
     * The item permalink wins over the contact website; if neither is set, bitlyDone never runs
     * and no share starts.
     */
    private void bitlyFetch() {
        ArrayList<String> urls = new ArrayList<>();
        if( mItem != null && !Utils.empty(mItem.getPermalink())) {
            urls.add(mItem.getPermalink());
        } else {
            if( Utils.empty(mContactElem.getWebsite())) {
                return;
            }
            urls.add(mContactElem.getWebsite());
        }

        if( mUseBitly ) {
            mBitly = new BitlyShorten();
            mBitly.fetchShortenedUrl(urls, this);
        } else {
            // Without shortening, the original URL goes through the same two callbacks, so the
            // rest of the flow is unchanged.
            shortenedUrl(urls.get(0));
            bitlyDone();
        }
    }

    // Called upon a shortened URL (potentially multiple times)
    public void shortenedUrl(String url) {
        Log.i("LibsynShareManager", "Shortened URL is " + url);
        mWebUrl = url;
    }

    // Called upon completion of ALL shortened URLs (potentially an empty list)
    public void bitlyDone() {

        // Dialogs and activity starts belong on the UI thread, and this callback may arrive from
        // the shortener's thread.
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(mAct);

                mProgress = new ProgressDialog(mAct); // UI Notification
                mProgress.setTitle("Working");
                mProgress.setMessage("Please Wait...");
                mProgress.setCancelable(false);
                mProgress.show();

                // Dismiss the progress dialog after a fixed delay
                final Handler handler = new Handler();
                // After 5000 ms the dialog is dismissed through activityStopping; its null check
                // makes a second dismiss do nothing.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activityStopping();
                    }
                }, 5000);
            }
        });
    }

    public void activityStopping() {
        if( mProgress != null ) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * Appends the contact's Twitter handle and a " via web: " link, then adds " #pdcst" only if
     * something was appended and the total stays under 100 characters. Example: 90 characters plus
     * the 7-character tag is 97, so it is added; at 93 the sum is 100 and it is not.
     */
    protected String generateMessage() {
        String data;
        data = generateSimpleMessage();

        boolean taggedTwitter = false;
        boolean taggedLink = false;

        if( !Utils.empty(mContactElem.getTwitter())) {
            data = data + " " + mContactElem.getTwitter();
            taggedTwitter = true;
        }

        if( hasLink() ) {
            data = data + " via web: " + ((mUseHtml) ? makeLink(mWebUrl) : mWebUrl);
            taggedLink = true;
        }

        if( taggedLink || taggedTwitter ) {
            final String PDCST_TAG = " #pdcst";
            if (data.length() + PDCST_TAG.length() < 100) {
                data = data + PDCST_TAG;
            }
        }

        return data;
    }

    protected boolean hasLink() {
        return !Utils.empty(mWebUrl);
    }

    protected String generateSimpleMessage() {
        String data = "Check out ";

        if( mItem != null ) {
            data = data + mItem.getTitle();
        } else if( mContactElem != null ) {
            data = data + mContactElem.getTitle();
        }

        return data;
    }

    protected String generateLink() {
        return mWebUrl;
    }

    /**
     * True when the item has a thumbnail or the contact has a URL; generateImage picks in that
     * same order.
     */
    protected boolean hasImage() {
        return (mItem != null && !Utils.empty(mItem.getThumb())) ||
                !Utils.empty(mContactElem.getUrl());
    }

    protected String generateImage() {
        String data = "";
        if( mItem != null && !Utils.empty(mItem.getThumb())) {
            data = mItem.getThumb();
        } else if( !Utils.empty(mContactElem.getUrl()) ) {
            data = mContactElem.getUrl();
        }
        return data;
    }
}
