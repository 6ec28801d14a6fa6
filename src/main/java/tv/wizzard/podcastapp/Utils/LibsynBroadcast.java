package tv.wizzard.podcastapp.Utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Sends the app's broadcasts. They carry the app's private permission, which every receiver in
 * the app registers with, so only this app sends and receives them.
 */
public class LibsynBroadcast {
    public static final String PRIVATE_PERMISSION = "tv.wizzard.podcastapp.PRIVATE";

    private Context mContext;

    /**
     * Only keeps the context: a service may make one before its own context is attached.
     */
    public LibsynBroadcast(Context context) {
        mContext = context;
    }

    public void sendBroadcast(String action) {
        sendBroadcast(action, null);
    }

    /**
     * The extras may be null.
     */
    public void sendBroadcast(String action, Bundle extras) {
        Intent intent = new Intent(action);
        if (extras != null)
            intent.putExtras(extras);
        mContext.sendBroadcast(intent, PRIVATE_PERMISSION);
    }
}
