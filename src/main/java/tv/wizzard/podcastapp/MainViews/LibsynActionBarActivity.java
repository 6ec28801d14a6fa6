/*
 * Base of the app's activities. While started it is bound to MediaPlayerService, and the service
 * object is handed to subclasses through onServiceConnected and mMediaPlayerService. While in the
 * foreground it receives the SYSTEM_MESSAGE broadcasts that the app sends with a "title" and a
 * "message" and shows each in a dialog; a message with "autoDismiss" set closes by itself.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import tv.wizzard.podcastapp.Player.MediaPlayerService;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;

public class LibsynActionBarActivity extends AppCompatActivity implements ServiceConnection {
    /**
     * Milliseconds an auto-dismissing message stays up: 3000, three seconds.
     */
    private static final int AUTO_DISMISS_DELAY = 3000;

    protected MediaPlayerService mMediaPlayerService;
    /**
     * True only when bindService succeeded, so onStop unbinds only a connection that exists.
     */
    private boolean mServiceBound = false;
    /**
     * The one message dialog on screen; a new message replaces it and onDestroy closes it.
     */
    private AlertDialog mSystemMessageDialog;

    private BroadcastReceiver mOnSystemMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showSystemMessage(intent.getStringExtra("title"), intent.getStringExtra("message"), intent.getBooleanExtra("autoDismiss", false));
        }
    };

    private void showSystemMessage(String title, String message, boolean autoDismiss) {
        // Closing the previous dialog first keeps only the latest message on screen.
        if (mSystemMessageDialog != null && mSystemMessageDialog.isShowing())
            mSystemMessageDialog.dismiss();

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        mSystemMessageDialog = dialog;

        if (autoDismiss) {
            // The runnable closes the dialog it was made for, not the field, so a message that
            // replaced it keeps its own three seconds; a dialog already closed is left alone.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dialog.isShowing())
                        dialog.dismiss();
                }
            }, AUTO_DISMISS_DELAY);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running; the service object arrives
        // later in onServiceConnected, so mMediaPlayerService is null until then.
        mServiceBound = bindService(new Intent(this, MediaPlayerService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mServiceBound) {
            unbindService(this);
            mServiceBound = false;
        }
        // Cleared here because onServiceDisconnected is not called for a deliberate unbind.
        mMediaPlayerService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the app's own broadcasts carry the permission.
        registerReceiver(mOnSystemMessage, new IntentFilter("tv.wizzard.podcastapp.SYSTEM_MESSAGE"), LibsynBroadcast.PRIVATE_PERMISSION, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mOnSystemMessage);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSystemMessageDialog != null && mSystemMessageDialog.isShowing())
            mSystemMessageDialog.dismiss();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Casts the binder to the service's MediaBinder to reach the service object.
        mMediaPlayerService = ((MediaPlayerService.MediaBinder) service).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Called when the connection to the service is lost; the binding stays, and
        // onServiceConnected can come again.
        mMediaPlayerService = null;
    }
}
