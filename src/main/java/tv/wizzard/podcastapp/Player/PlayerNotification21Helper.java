/*
 * Builds the media-style playback notification and owns the MediaSessionCompat that backs it.
 * Notification buttons send action intents to MediaPlayerService. handleAction turns those actions
 * into transport-control calls on mController, which reach the session callback and then
 * mCallback, the same path media buttons take. buildNotification records title and text, attaches
 * session metadata, and keeps its builder when a thumbnail URL exists. A later
 * updateNotificationBitmap uses that builder to rebuild with artwork. cleanup detaches the
 * callback and releases the session.
 */
package tv.wizzard.podcastapp.Player;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Managers.SkipManager;
import tv.wizzard.podcastapp.Utils.Utils;

public class PlayerNotification21Helper extends PlayerNotificationHelper
{
    private MediaSessionCompat  mSession;
    private MediaControllerCompat mController;
    private static final String TAG = "PlayerNotification21Helper";
    @SuppressWarnings("deprecation")
    private Notification.Builder mNotificationBuilder;
    /**
     * Last artwork received; reused by later builds until notificationCancelled clears it, and the
     * launcher icon is used while it is null.
     */
    private Bitmap mBitmap;
    private String mTitle;
    private String mText;

    public PlayerNotification21Helper(MediaPlayerService service, PlayerNotificationCallbacks callback)
    {
        super(service, callback);
        
        // initialize the MediaSession 
        mSession = new MediaSessionCompat(mService.getApplicationContext(), "simple player session");
        try 
        {
            // The controller is bound to this session's token, so its transport controls call back
            // into the callback below. If a RemoteException is thrown, mController stays null.
            mController = new MediaControllerCompat(mService.getApplicationContext(), mSession.getSessionToken());
        }
        catch (RemoteException e) 
        {
            e.printStackTrace();
        }

        mSession.setCallback(new MediaSessionCompat.Callback()
        {           
            @Override
            public void onPause()
            {
                super.onPause();
                Log.i(TAG, "onPause");
                // Pause is passed to the player as a stop.
                mCallback.stop();
            }
 
            @Override
            public void onPlay() 
            {
                super.onPlay();
                Log.e("MediaPlayerService", "onPlay");  
                mCallback.play();
            }
 
            @Override
            public void onSkipToNext() 
            {
                super.onSkipToNext();
                Log.e("MediaPlayerService", "onSkipToNext");
                mCallback.skipToNext();
            }
 
            @Override
            public void onSkipToPrevious() 
            {
                super.onSkipToPrevious();
                mCallback.skipToPrevious();
            }
 
            @Override
            public void onSeekTo(long pos) 
            {
                super.onSeekTo(pos);
                mCallback.seekTo(pos);
            }
        });

        // These flags let the session receive hardware media buttons and transport-control calls.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
        .setActions(PlaybackStateCompat.ACTION_PLAY |
                    PlaybackStateCompat.ACTION_PAUSE |
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
        .build());
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Notification buildNotification(PendingIntent pendingIntent, String action, long itemId, String title, String text, String thumb, boolean useSnooze)
    {
        mText = text;
        mTitle = title;
        // Linking the style to the session token lets the system show the notification as media
        // controls; the cast unwraps the framework token from the compat wrapper.
        Notification.MediaStyle mediaStyle = new Notification.MediaStyle().setMediaSession((MediaSession.Token) mSession.getSessionToken().getToken());
        Notification.Builder notificationBuilder = null;

        // From Android O onward a notification builder needs a channel id.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            notificationBuilder = new Notification.Builder(mService, "tv.wizzard.android.podcastapp.service3");
        }
        else
        {
            notificationBuilder = new Notification.Builder(mService);
        }

        notificationBuilder.setContentIntent(pendingIntent)
        .setSmallIcon(R.drawable.ic_icon_audio)
        .setContentTitle(title)
        .setStyle(mediaStyle)
        .setContentText(text);
        
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        
        // The action passed in is the one the main button will send. STOP means audio is playing,
        // so the notification cannot be swiped away; PLAY means paused, so it can be dismissed.
        if(action.equalsIgnoreCase("tv.wizzard.podcastapp.STOP"))
        {
            //deny dismiss
            notificationBuilder.setOngoing(true);
            
        }
        else if(action.equalsIgnoreCase("tv.wizzard.podcastapp.PLAY"))
        {
            notificationBuilder.setOngoing(false);
        }
        
        
        
        // Both are non-null only when action is STOP, so while playing there are three buttons
        // (back, play/pause, ahead) at compact-view indices 0 to 1 to 2. When paused, only the
        // main button shows.
        Notification.Action next = generateNextAction(action);
        Notification.Action prev = generatePrevAction(action);
        if (next != null && prev != null)
        {
            notificationBuilder.addAction(prev);
            notificationBuilder.addAction(generateAction(action));
            notificationBuilder.addAction(next);
            mediaStyle.setShowActionsInCompactView(0,1,2);
        } 
        else 
        {
            notificationBuilder.addAction(generateAction(action)); // play/pause
            mediaStyle.setShowActionsInCompactView(0);
        }
        
        // Added after the others, so snooze never appears in the compact view.
        if (useSnooze)
            notificationBuilder.addAction(generateSnoozeAction());

        // The builder is kept only when a thumbnail URL exists, giving updateNotificationBitmap
        // something to rebuild; otherwise that call returns null.
        mNotificationBuilder = null;
        if (!Utils.empty(thumb)) // Check to see if an image url exists
        {
            mNotificationBuilder = notificationBuilder;
            loadBitmap(thumb);  // if so try and load
        }

        // Metadata is published only when text is present.
        if (mText != null)
        {
            // Fall back to the default icon when no bitmap has been loaded
            Bitmap bitmap = mBitmap;
            if (bitmap == null)
                bitmap = BitmapFactory.decodeResource(LibsynApp.getContext().getResources(), R.drawable.ic_launcher);
            
            notificationBuilder.setLargeIcon(bitmap);
            
            MediaMetadataCompat mediaMetadataCompat =
                    new MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mText)
                            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, mText)
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, mTitle)
                            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, mTitle)
                            .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap)
                            .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap)
                            .build();
            mSession.setMetadata(mediaMetadataCompat);
        }
        
        return notificationBuilder.build();
    }

    @Override
    protected void notificationCancelled()
    {
        // Dropping the cached artwork makes the next notification start from the default icon
        // until new artwork arrives.
        mBitmap = null;
    }
    
    @Override
    protected void notificationShown()
    {

    }

    @Override
    protected void handleAction(String action)
    {
        // These strings must match the intents built below exactly.
        if(action.equalsIgnoreCase("tv.wizzard.podcastapp.STOP"))
        {
            // Routing through transport controls sends each action through the session callback,
            // the same path as hardware media buttons.
            mController.getTransportControls().pause();
            
        }
        else if(action.equalsIgnoreCase("tv.wizzard.podcastapp.PLAY"))
            mController.getTransportControls().play();
        else if(action.equalsIgnoreCase("tv.wizzard.podcastapp.NEXT"))
            mController.getTransportControls().skipToNext();
        else if(action.equalsIgnoreCase("tv.wizzard.podcastapp.PREV"))
            mController.getTransportControls().skipToPrevious();
        else if(action.equalsIgnoreCase("tv.wizzard.podcastapp.SEEKAHEAD"))
            mController.getTransportControls().seekTo(mService.getProgress() + SkipManager.get().getAheadInterval());
        else if(action.equalsIgnoreCase("tv.wizzard.podcastapp.SEEKBACK"))
            mController.getTransportControls().seekTo(mService.getProgress() - SkipManager.get().getBackInterval());
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Notification updateNotificationBitmap(Bitmap bitmap)
    {
        Notification notification = null;
        
        // The builder is present only after a build that had a thumbnail.
        if (!Utils.empty(mNotificationBuilder))
        {
            if (bitmap != null)
            {
                mBitmap = bitmap;
                mNotificationBuilder.setLargeIcon(bitmap);
                
                notification = mNotificationBuilder.build();
                
                if (mText != null)
                {
                    MediaMetadataCompat mediaMetadataCompat =
                            new MediaMetadataCompat.Builder()
                                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mText)
                                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, mText)
                                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, mTitle)
                                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, mTitle)
                                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap)
                                    .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap)
                                    .build();
                    mSession.setMetadata(mediaMetadataCompat);
                }
            }
        }

        // Cleared whatever happens, so each build accepts at most one artwork update.
        mNotificationBuilder = null;
        
        return notification;
    }    

    @Override
    protected void cleanup()
    {
        // The callback is detached before release so no transport call reaches the player
        // afterwards.
        mSession.setCallback(null);
        mSession.release();        
    }
    
    @SuppressWarnings("deprecation")
    private Notification.Action generateSnoozeAction()
    {
        Notification.Action.Builder snoozeAction = null;
        Intent snoozeIntent = new Intent(LibsynApp.getContext(), MediaPlayerService.class);
        snoozeIntent.setAction("tv.wizzard.podcastapp.STOP");
        snoozeIntent.putExtra("libsyn_snooze_invoked", true);
        // This intent has the same STOP action as the pause button. Extras do not make
        // PendingIntents distinct, so request code 2 keeps snooze separate from the pause button's
        // request code 1.
        PendingIntent snoozePendingIntent = PendingIntent.getService(LibsynApp.getContext(), 2, snoozeIntent, 0);
        snoozeAction = new Notification.Action.Builder(R.drawable.ic_alarm_snooze, "Snooze", snoozePendingIntent);

        return snoozeAction.build();
    }

    @SuppressWarnings("deprecation")
    private Notification.Action generateAction(String action) {
        Notification.Action.Builder playPauseAction = null;
        Intent playPauseIntent = new Intent(LibsynApp.getContext(), MediaPlayerService.class);
        playPauseIntent.setAction(action);
        PendingIntent playPausePendingIntent = PendingIntent.getService(LibsynApp.getContext(), 1, playPauseIntent, 0);
        
        // For actions other than PLAY or STOP, null is returned.
        if(action.equalsIgnoreCase("tv.wizzard.podcastapp.PLAY"))
        {
            playPauseAction = new Notification.Action.Builder(R.drawable.ic_media_play, "Play", playPausePendingIntent);
        }
        else if(action.equalsIgnoreCase("tv.wizzard.podcastapp.STOP"))
        {
            playPauseAction = new Notification.Action.Builder(R.drawable.ic_media_pause, "Pause", playPausePendingIntent);
            
        }
        else
            return null;

        return playPauseAction.build();
    }
    
    @SuppressWarnings("deprecation")
    private Notification.Action generateNextAction(String action)
    {
        Notification.Action.Builder nextAction = null;
        Intent nextIntent = new Intent(LibsynApp.getContext(), MediaPlayerService.class);
        // The "Next" button actually sends SEEKAHEAD, which handleAction turns into a forward
        // seek.
        nextIntent.setAction("tv.wizzard.podcastapp.SEEKAHEAD");
        PendingIntent nextPendingIntent = PendingIntent.getService(LibsynApp.getContext(), 1, nextIntent, 0);
        
        if(action.equalsIgnoreCase("tv.wizzard.podcastapp.STOP"))
        {
            // The icon comes from SkipManager, so it can match the configured skip interval.
            nextAction = new Notification.Action.Builder(SkipManager.get().getAheadImageResource(), "Next", nextPendingIntent);
        }
        else
            return null;
        
        return nextAction.build();
    }
    
    @SuppressWarnings("deprecation")
    private Notification.Action generatePrevAction(String action)
    {
        Notification.Action.Builder prevAction = null;
        Intent prevIntent = new Intent(LibsynApp.getContext(), MediaPlayerService.class);
        // Likewise the "Previous" button sends SEEKBACK, which handleAction turns into a backward
        // seek.
        prevIntent.setAction("tv.wizzard.podcastapp.SEEKBACK");
        PendingIntent prevPendingIntent = PendingIntent.getService(LibsynApp.getContext(), 1, prevIntent, 0);
        
        if(action.equalsIgnoreCase("tv.wizzard.podcastapp.STOP"))
        {
            prevAction = new Notification.Action.Builder(SkipManager.get().getBackImageResource(), "Previous", prevPendingIntent);
        }
        else
            return null;
        
        return prevAction.build();
    }
}
