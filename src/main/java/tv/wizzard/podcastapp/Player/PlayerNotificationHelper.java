/*
 * Keeps the playback notification of MediaPlayerService. A subclass builds the notification and
 * handles its actions; this class posts it, keeps the service in the foreground while playing
 * (ACTION_STOP shows the pause button), lets it be dismissed while paused, and loads the thumbnail
 * off the main thread.
 */
package tv.wizzard.podcastapp.Player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.TaskStackBuilder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Managers.RestoreViewManager;

public abstract class PlayerNotificationHelper
{
    /**
     * The service's answers to the notification and media session controls. Positions are in
     * seconds.
     */
    public interface PlayerNotificationCallbacks
    {
        void stop();
        void play();
        void skipToNext();
        void skipToPrevious();
        void seekTo(long position);
    }

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "tv.wizzard.android.podcastapp.service3";

    protected final MediaPlayerService mService;
    protected final PlayerNotificationCallbacks mCallback;

    private final NotificationManager mNotificationManager;
    private Notification mNotification;
    private boolean mShown;

    public PlayerNotificationHelper(MediaPlayerService service, PlayerNotificationCallbacks callback)
    {
        mService = service;
        mCallback = callback;
        mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    protected abstract Notification buildNotification(PendingIntent contentIntent, String action, long itemId, String title, String text, String thumbUrl, boolean useSnooze);

    protected abstract void notificationCancelled();

    protected abstract void notificationShown();

    protected abstract void handleAction(String action);

    protected abstract Notification updateNotificationBitmap(Bitmap bitmap);

    protected abstract void cleanup();

    /**
     * ACTION_STOP (playing) puts the service in the foreground with the notification, which a
     * service started with startForegroundService must do; ACTION_PLAY (paused or stopped) leaves
     * the foreground but keeps a shown notification, now dismissable. Returns false when there
     * was nothing to post.
     */
    public boolean updatePlaybackNotification(String action, PlaybackItem item, boolean useSnooze)
    {
        if (item == null)
            return false;

        mNotification = buildNotification(buildContentIntent(item), action, item.getAssociatedItemId(), item.getTitle(), item.getText(), item.getStringImageUrl(), useSnooze);
        if (mNotification == null)
            return false;

        if (MediaPlayerService.ACTION_STOP.equals(action))
        {
            mService.startForeground(NOTIFICATION_ID, mNotification);
            mShown = true;
        }
        else
        {
            mService.stopForeground(false);
            if (mShown)
                mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        }
        return true;
    }

    public void showNotification()
    {
        if (mNotification == null)
            return;

        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        mShown = true;
        notificationShown();
    }

    public void removeNotification()
    {
        mService.stopForeground(true);
        mNotificationManager.cancel(NOTIFICATION_ID);
        mShown = false;
        notificationCancelled();
    }

    /**
     * Glide loads the image off the main thread and answers on it; a notification rebuilt with
     * the image replaces the shown one.
     */
    protected void loadBitmap(String url)
    {
        Glide.with(mService.getApplicationContext())
                .asBitmap()
                .load(url)
                .into(new CustomTarget<Bitmap>()
                {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition)
                    {
                        Notification notification = updateNotificationBitmap(resource);
                        if (notification != null)
                        {
                            mNotification = notification;
                            if (mShown)
                                mNotificationManager.notify(NOTIFICATION_ID, notification);
                        }
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable)
                    {
                        updateNotificationBitmap(null);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder)
                    {
                    }
                });
    }

    /**
     * Opens the playing episode inside the list it was played from, or the main screen.
     */
    private PendingIntent buildContentIntent(PlaybackItem item)
    {
        TaskStackBuilder builder = null;
        if (item.getListDescriptor() != null && item.getAssociatedItemId() != 0 && item.getAssociatedItemId() != -1)
            builder = RestoreViewManager.get().buildBackStackFromList(item.getListDescriptor(), item.getAssociatedItemId());

        if (builder != null)
            return builder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intent = new Intent(mService, MainActivity.class);
        return PendingIntent.getActivity(mService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
