/*
 * Runs podcast audio and video playback as a bound Android service that also starts itself so it
 * can keep running after clients unbind. Playback moves through STOPPED, PREPARING, PLAYING and
 * PAUSED in mState. play() requests audio focus, builds a MediaPlayer and prepares it
 * asynchronously, and onPrepared seeks or starts it. stopOrPause(), the focus, noisy-audio and
 * completion callbacks, and the sleep timer all lead back to stop or pause. A notification helper
 * mirrors the state and sends its controls back into play, pause, seek and playthrough. Broadcasts
 * and shared preferences carry now-playing, playthrough, speed, repeat and sleep settings to the
 * rest of the app.
 */
package tv.wizzard.podcastapp.Player;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;

import tv.wizzard.podcastapp.Alarm.AlarmDetails;
import tv.wizzard.podcastapp.Alarm.LibsynAlarmManager;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;
import tv.wizzard.podcastapp.Utils.Utils;

public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener
{
    /**
     * Intent actions the service recognises; onStartCommand passes them to the notification
     * helper, and updatePlaybackNotification receives ACTION_PLAY or ACTION_STOP to pick the
     * button it shows.
     */
    public static final String ACTION_PLAY      = "tv.wizzard.podcastapp.PLAY";
    public static final String ACTION_STOP      = "tv.wizzard.podcastapp.STOP";
    public static final String ACTION_NEXT      = "tv.wizzard.podcastapp.NEXT";
    public static final String ACTION_PREV      = "tv.wizzard.podcastapp.PREV";
    public static final String ACTION_SEEKBACK  = "tv.wizzard.podcastapp.SEEKBACK";
    public static final String ACTION_SEEKAHEAD = "tv.wizzard.podcastapp.SEEKAHEAD";
    public static final String ACTION_TOGGLE    = "tv.wizzard.podcastapp.TOGGLE";
    /**
     * Values of mState: PREPARING covers both the async prepare and a seek that was started while
     * playing.
     */
    public static final int STOPPED = 0;
    public static final int PREPARING = 1;
    public static final int PLAYING = 2;
    public static final int PAUSED = 3;

    /**
     * Only stopOrPause, play, onPrepared and seekTo change this; the isPlaying, isPaused and
     * isPreparing checks read it and never ask the MediaPlayer.
     */
    private int mState = STOPPED;

    private static final String TAG = "MediaPlayerService";
    private final IBinder mBinder = new MediaBinder();
    private MediaPlayer mPlayer;
    /**
     * Set when focus loss pauses playback, so that a later AUDIOFOCUS_GAIN calls play() again;
     * cleared when focus loss leads to a full stop or to ducking.
     */
    private boolean mResumeOnFocusGain; 
	private WifiManager.WifiLock mWifiLock;
    
	/**
	 * A start position in seconds passed to the item's getStartPos; play(item) stores -1, and
	 * onPrepared resets it to -1 after using it.
	 */
	private int mStartPositionOverride;
    private PlaybackItem mPlaybackItem;
    /**
     * True once startSelf has run; stopOrPause then schedules a delayed check that stops the
     * service if nothing is playing.
     */
    private boolean mStartedSelf;
    private SurfaceView mSurfaceView;
    private PlayerNotificationHelper mNotificationHelper;
    /**
     * Sleep choice: 0 off, 1 to 6 fixed countdowns from 5 to 60 minutes, 7 runs until the current
     * episode ends.
     */
    private int mSleepSetting;
    /**
     * Seconds left on the sleep countdown, lowered once per tick of mSleepTimer.
     */
    private int mSleepTimeLeft;
    private PeriodicHandler mSleepTimer;
    
    public int getState()
    {
    	return mState;
    }
    
    /**
     * Matches with equals, so any other item, or no current item, reports STOPPED even while
     * something else is playing.
     */
    public int getStateForPlaybackItem(PlaybackItem item)
    {
    	if(mPlaybackItem != null && mPlaybackItem.equals(item))
    		return getState();
    	return STOPPED;
    }
    
    /**
     * Refreshes the notification when skip settings change: a playing item gets the stop button
     * (with snooze if flagged), anything else gets the play button.
     */
    private BroadcastReceiver mOnSkipChanged = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if(mNotificationHelper != null)
			{
				if(isPlaying())
					mNotificationHelper.updatePlaybackNotification(ACTION_STOP, mPlaybackItem, mAddSnooze);
				else
					mNotificationHelper.updatePlaybackNotification(ACTION_PLAY, mPlaybackItem, false);
			}
		}    	
    };
    
    /**
     * Removes the notification when the app's task is swiped away; playback itself is not stopped
     * here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
    	super.onTaskRemoved(rootIntent);
    	if(mNotificationHelper != null)
    		mNotificationHelper.removeNotification();
    }
    
    /**
     * Builds the helper only once; onCreate calls this, and onDestroy sets it back to null.
     */
    private void initNotificationHelper()
    {
    	if(mNotificationHelper == null)
    	{
    		// Maps notification controls onto the service: stop pauses, play toggles, skips use
    		// playthrough in single-file mode, and a seek position is treated as seconds without
    		// starting playback.
    		PlayerNotificationHelper.PlayerNotificationCallbacks callbacks = new PlayerNotificationHelper.PlayerNotificationCallbacks()
			{
				@Override
				public void stop()
				{
					pause();
				}
				
				@Override
				public void play()
				{
					if(isPlaying())
						pause();
					else
						MediaPlayerService.this.play(mPlaybackItem);
				}
				
				@Override
				public void skipToNext() 
				{
					doPlaythrough(true, true);
				}
				
				@Override
				public void skipToPrevious() 
				{
					doPlaythrough(false, true);
				}
				
				@Override
				public void seekTo(long position) 
				{
					MediaPlayerService.this.seekTo((int)position, false);
				}
			};

    		mNotificationHelper = new PlayerNotification21Helper(this, callbacks);
    	}
    }
    
    /**
     * Acts only when the intent has an action and the notification helper exists; every such
     * action ends in handleAction, which works on whatever mPlaybackItem holds by then.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	Log.i(TAG, "Intent is " + intent);
    	
    	if(intent != null)
    	{
	       String action = intent.getAction();
	       if (!Utils.empty(action) && (mNotificationHelper != null))
	       {
	    	   // An item uri in the extras replaces the current item with a type-1 item made from
	    	   // the other extras; missing ids default to 0.
	    	   Uri uri = intent.getParcelableExtra("libsyn_playbackitem_uri");
	    	   if(!Utils.empty(uri))
	    	   {
	    		   mPlaybackItem = new PlaybackItem(PlaybackItem.TYPE_PRIMARY, 
				    	   uri, 
				    	   intent.getLongExtra("libsyn_playbackitem_itemid", 0),
				    	   true, 
				    	   intent.getStringExtra("libsyn_playbackitem_show_title"), 
				    	   intent.getStringExtra("libsyn_playbackitem_item_title"), 
				    	   intent.getStringExtra("libsyn_playbackitem_item_imageurl"),
				    	   new ListDescriptor(LibsynListDescriptor.TYPE_EPISODES, intent.getLongExtra("libsyn_playbackitem_destid", 0)));
	    		   
	    		   mAddSnooze = intent.getBooleanExtra("libsyn_playback_snooze", false);
	    		   // Clears the uri extra so the same Intent object no longer carries an item if
	    		   // it is seen again.
	    		   intent.putExtra("libsyn_playbackitem_uri", (Parcelable)null);
	    	   }
	    	   else if(intent.getBooleanExtra("libsyn_snooze_invoked", false))
	    	   {
	    		   // The snooze flag is cleared on the intent before the alarm is rescheduled.
	    		   intent.putExtra("libsyn_snooze_invoked", false);
	    		   
	    		   //snooze invoked
	    		   AlarmDetails alarmDetails = new AlarmDetails();
				    // Reloads the saved alarm, marks it active and, if a time of day is stored (-1
				    // means none), sets it to nine minutes from now, reschedules it and broadcasts
				    // the alarm action under the app's permission.
				    alarmDetails.readFromPrefs();
				    alarmDetails.setAlarmActive(true);
				    if (alarmDetails.getTimeOfDay() != -1L)
				    {
				        alarmDetails.setTimeOfDay(System.currentTimeMillis() / (1000 * 60) + 9L);
				        LibsynAlarmManager lam = new LibsynAlarmManager();
				        lam.setAlarm(MediaPlayerService.this, alarmDetails);
				        Intent triggeredIntent = new Intent("tv.wizzard.android.podcastapp.ALARM");
				        sendBroadcast(triggeredIntent, LibsynBroadcast.PRIVATE_PERMISSION);
				    }
	    	   }
	    	   
	    	   mNotificationHelper.handleAction(action);
	       }
    	}

       return super.onStartCommand(intent, flags, startId);
    }
    
    public PlaybackItem getPlaybackItem()
    {
    	return mPlaybackItem;
    }

    /**
     * Both getters turn the player's milliseconds into whole seconds and give 0 when no player
     * exists; for example 125400 ms becomes 125.
     */
    public int getProgress()
    {
    	if(mPlayer != null)
    		return mPlayer.getCurrentPosition() / 1000;
    	return 0;
    }

    public int getDuration()
    {
    	if(mPlayer != null)
    		return mPlayer.getDuration() / 1000;
    	return 0;
    }

    /**
     * Takes seconds and does nothing unless playing or paused. For example seekTo(90, true) seeks
     * to 90000 ms; if it was playing, the state stays PREPARING until the seek completes and then
     * returns to PLAYING.
     */
    public void seekTo(int progress, final boolean startPlayback)
    {
    	if(isPlaying() || isPaused())
    	{
    		if(isPlaying())
    			mState = PREPARING;
    		mPlayer.seekTo(progress * 1000);
	        // The listener is set after seekTo is issued and replaces any earlier one, so only the
	        // latest seek's startPlayback choice applies.
	        mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() 
	        {
				
				@Override
				public void onSeekComplete(MediaPlayer mp) 
				{
					// A seek started while paused leaves the state PAUSED, but startPlayback can
					// still start the player.
					if(mState == PREPARING)
						mState = PLAYING;
					if(startPlayback)
					{
						playerStart();
					}
				}
			});
    	}
    }
    
    /**
     * Repeat and speed are stored only in preferences; updateSpeed reads the speed again each time
     * playback starts.
     */
    public static boolean getRepeatOn()
    {
    	return Utils.readBooleanPreference("LibsynPlaybackRepeat");
    }
    
    public static void setRepeat(boolean isChecked)
    {
    	Utils.saveBooleanPreference(isChecked, "LibsynPlaybackRepeat");
    }
    
    public static void setSpeed(MediaSpeed speed)
    {
    	Utils.saveIntPreference(speed.getValue(), "LibsynPlaybackSpeed");
    }
    /**
     * Defaults to setting 1, which is 1x in MediaSpeed.
     */
    public static MediaSpeed getSpeed()
    {
    	int setting = Utils.readIntPreference("LibsynPlaybackSpeed", 1);
    	return new MediaSpeed(setting);
    }
    
    /**
     * Moves to the next or previous item the current item reports. With no such item, next seeks
     * to the end and previous seeks to 0; the playthrough broadcast goes out only when a new item
     * starts.
     */
    public void doPlaythrough(boolean next, boolean singleFilePlay) 
    {
		if(mPlaybackItem != null)
		{
			PlaybackItem item = mPlaybackItem.getNextPlaybackItem(next, singleFilePlay);
			if(item != null)
			{
				play(item);
				sendPlaythoughBroadcast(item.getAssociatedItemId());
			}
			else if(next)
			{
				seekTo(getDuration(), false);
			}
			else
			{
				seekTo(0, false);
			}
		}
	}
    
    public int getSleepSetting()
    {
    	return Utils.readIntPreference("LibsynSleepSetting");
    }

    /**
     * Gives -1 when no sleep timer is running, otherwise the seconds counted down so far.
     */
    public int getSleepSecondsRemaining() 
	{
		if(mSleepTimer == null)
			return -1;
		return mSleepTimeLeft;
	}
    
    /**
     * Does nothing when the value is unchanged. Otherwise it saves the choice, sets the countdown
     * (setting 3 gives 15 * 60 = 900 seconds) and replaces any running timer with a new one-second
     * timer.
     */
    public void setSleepSetting(int sleepSetting) 
    {
    	if(mSleepSetting != sleepSetting)
    	{
    		mSleepSetting = sleepSetting;
            Utils.saveIntPreference(sleepSetting, "LibsynSleepSetting");
            //create timer

        	switch (sleepSetting)
        	{
        		case 0:
        			stopSleepTimer();
        			return;
        		case 1:
        			mSleepTimeLeft = 300;
        			break;
        		case 2:
        			mSleepTimeLeft = 600;
        			break;
        		case 3:
        			mSleepTimeLeft = 15 * 60;
        			break;
        		case 4:
        			mSleepTimeLeft = 30 * 60;
        			break;
        		case 5:
        			mSleepTimeLeft = 45 * 60;
        			break;
        		case 6:
        			mSleepTimeLeft = 60 * 60;
        			break;
        		// End-of-episode mode sets no countdown here; each tick takes it from the player's
        		// remaining time.
        		case 7:
        			break;
        		default:
        			stopSleepTimer();
        			return;
        	}
        	
        	// Stops the earlier timer before a new one is assigned, so only one timer ticks.
        	if(mSleepTimer != null)
        		stopSleepTimer();

        	mSleepTimer = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() 
			{
				@Override
				public void onPeriodicUpdate() 
				{
					// In mode 7 the countdown follows duration minus progress. When that is 0 or
					// less the old value stays, so the stop check depends on what was last stored.
					if(mSleepSetting == 7)
					{
						//end of episode
						int timeLeft = getDuration() - getProgress();
					    if(timeLeft > 0)
					    	mSleepTimeLeft = timeLeft;
					}
					else if(mSleepTimeLeft > 0)
						mSleepTimeLeft--;
					
					// Reads the saved setting rather than mSleepSetting, so a timer whose saved
					// preference is already 0 never stops playback.
					if(mSleepTimeLeft <= 0 && getSleepSetting() != 0)
					{
						//turn off player
						MediaPlayerService.this.stop();
						Utils.saveIntPreference(0, "LibsynSleepSetting");
						mSleepSetting = 0;
						stopSleepTimer();
					}
				}
			});
        	
        	mSleepTimer.startUpdates(1000);
    	}
	}
    
    /**
     * Safe to call with no timer; it stops the ticks and clears the field so
     * getSleepSecondsRemaining reports -1.
     */
    private void stopSleepTimer()
    {
    	if(mSleepTimer != null)
    	{
    		mSleepTimer.stopUpdates();
    		mSleepTimer = null;
    	}
    }
    
	/**
	 * Detaches only when the caller's surface is the one in use, so a view going away cannot take
	 * the display from a newer view.
	 */
	public void clearSurfaceView(SurfaceView surface)
    {
    	if(mSurfaceView == surface)
    		setSurfaceView(null);
    }
    
    /**
     * A surface whose holder reports an invalid Surface is treated as null. The display is
     * attached only while playing or preparing, but the view is always stored for later calls.
     */
    public void setSurfaceView(SurfaceView surface)
    {
    	if(surface != null && surface.getHolder() != null && surface.getHolder().getSurface() != null && !surface.getHolder().getSurface().isValid())
    	{
    		surface = null;
    	}
    	
    	mSurfaceView = surface;
    	
    	if(mPlayer == null)
    		return;
    	
    	if(surface == null)
    	{
    		mPlayer.setDisplay(null);
    	}
    	else if(isPlaying() || isPreparing())
    	{
    		mPlayer.setDisplay(mSurfaceView.getHolder());

    		setVideoSize();
    	}
    }
    
    /**
     * Fits the surface inside its parent while keeping the video's aspect ratio, and returns
     * quietly when the view, its parent or the player is missing.
     */
    private void setVideoSize()
    {
    	if(mSurfaceView == null)
    		return;
    	
    	if(mPlayer == null)
    		return;
    	
    	View parent = (View) mSurfaceView.getParent();
    	if(parent == null)
    		return;
    	
		float width = mPlayer.getVideoWidth();
		float height = mPlayer.getVideoHeight();
		
		// Example: a 1920x1080 video (about 1.78) in a 1080x1920 parent (0.5625) is wider than the
		// parent, so the first branch gives width 1080 and height 1080/1.78, about 607.
		float aspectToBe = width/height;
		
		width = parent.getWidth();
		height = parent.getHeight();
		float aspectCurrent = width/height;
		
		ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
		int oldHeight = lp.height;
		int oldWidth = lp.width;
		if(aspectToBe > aspectCurrent) //short and wide
		{
            lp.width = (int)width;
            lp.height = (int)(width/aspectToBe);
		}
		else //tall and skinny
		{
            lp.width = (int)(aspectToBe * height);
            lp.height = (int)height;
		}	
		
		// Layout params are set again only when a size changed, so no relayout happens when the
		// size is the same.
		if(oldHeight != lp.height || oldWidth != lp.width)
		{
			mSurfaceView.setLayoutParams(lp);
		}
    }
    
    /**
     * Clients get the MediaBinder and call the service's methods directly on its instance.
     */
    @Override
    public IBinder onBind(Intent intent) 
    {
        return mBinder;
    }
    
    @Override
    public void onRebind(Intent intent) 
    {
    	super.onRebind(intent);
    	onBind(intent);
    }
    
    ///////////////////////////////////////////////////////////////////
    //           Actual media stuff
    ///////////////////////////////////////////////////////////////////
    
    private void stopOrPause(boolean pause)
    {
    	// A pause needs a player and keeps it. Otherwise, or with no player, a full stop releases
    	// the player, drops the wifi lock, the noisy-audio receiver and audio focus.
    	if(pause && mPlayer != null)
    	{
    		//do a regular pause
        	mState = PAUSED;
            mPlayer.pause();
    	}
    	else
    	{
    		//do a full stop
        	mState = STOPPED;
	    	// Release also ends the partial wake lock set through setWakeMode in setPlayerLocks.
	    	if(mPlayer != null)
	    	{
	    		mPlayer.release();
	    		mPlayer = null;
	    	}
	    	
			clearPlayerLocks();
			unregisterAudioNoisy();
			
			// Uses the focusRequest built by requestAudioFocus; any exception from abandoning it
			// is ignored. Older releases abandon the focus this service requested as listener.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				try 
				{
					audioManager.abandonAudioFocusRequest(focusRequest);
				} 
				catch (Exception e) 
				{
				}
			}
			else if(audioManager != null)
			{
				audioManager.abandonAudioFocus(this);
			}
	        
    	}
    	
        // Both pause and stop switch the notification to its play button and tell the item
        // playback stopped.
        if(mNotificationHelper != null)
       		mNotificationHelper.updatePlaybackNotification(ACTION_PLAY, mPlaybackItem, false);
        if(mPlaybackItem != null)
        	mPlaybackItem.playbackStopped();
        
    	// Each stop or pause while self-started queues another 15-minute check; a check stops the
    	// service only if nothing is playing when it runs.
    	if(mStartedSelf)
    	{
    		//set a 15 minute alarm to shut yourself off if something isn't playing
			final int kShutoffDelayMillis = 15 * 60 * 1000;
			new Handler().postDelayed(new Runnable() 
    		{
    			
				@Override
				public void run() 
				{
					if(mStartedSelf && !isPlaying())
					{
						mStartedSelf = false;
						if(mNotificationHelper != null)
							mNotificationHelper.removeNotification();
						stopSelf();
					}
				}
			}, kShutoffDelayMillis);
    	}
    }
    
    public void pause()
    {
    	stopOrPause(true);
    }
    
    public void stop()
    {
    	stopOrPause(false);
    }
    
    /**
     * The state is checked first, so mPlaybackItem is dereferenced only when the state check
     * passes.
     */
    public boolean isPlaying(PlaybackItem item)
    {
    	return isPlaying() && mPlaybackItem.equals(item);
    }
    
    public boolean isPlayingOrPaused(PlaybackItem item)
    {
    	return (isPlaying() || isPaused()) && mPlaybackItem.equals(item);
    }
    
    public boolean isPreparing(PlaybackItem item)
    {
    	return isPreparing() && mPlaybackItem.equals(item);
    }
    
    public boolean isPlaying()
    {
    	return mState == PLAYING;
    }
    
    public boolean isPaused()
    {
    	return mState == PAUSED;
    }
    
    public boolean isPreparing()
    {
    	return mState == PREPARING;
    }
    
    /**
     * -1 means no start position override; onPrepared then lets the item choose where to start.
     */
    public void play(PlaybackItem item)
    {
    	play(item, -1);
    }
    
    /**
     * If the directory exists it is deleted with its contents; if not, it is created.
     */
    private void cleanupPlayableDir()
    {
    	File playableDir = LibsynApp.getContext().getExternalFilesDir("playable");
    	if(!playableDir.exists())
    		playableDir.mkdir();
    	else
    		deleteRecursive(playableDir);
    }
    
    /**
     * Depth-first: children are deleted before their directory, since File.delete cannot remove a
     * directory that still has entries.
     */
    private void deleteRecursive(File fileOrDirectory) 
    {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }
    
    /**
     * Copies the file into the playable directory under the same name and gives null if the copy
     * fails.
     */
    private File createPlayableFile(File file)
    {
    	File playableDir = LibsynApp.getContext().getExternalFilesDir("playable");
    	// Keeps the text after the last slash, for example "/a/b/ep.mp3" gives "ep.mp3".
    	String filename = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/") + 1);
    	File playable = new File(playableDir, filename);

    	if(!Utils.exportCopy(file, playable))
    	{
    		return null;
    	}

    	return playable;
    }
    
    /**
     * startPos is in seconds, or -1 for the item's own choice. Failures anywhere in setup land in
     * the catch and are reported through onError.
     */
    public void play(PlaybackItem item, int startPos)
    {
    	// Offline with a streamed item, the service posts a system message and returns without
    	// changing state; local files still play.
    	if(!Utils.isNetworkAvailable(this))
    	{
    		if(item != null && !item.isLocalFile())
    		{
		    	Bundle msgBundle = new Bundle();
		    	msgBundle.putString("title", "Offline");
		    	msgBundle.putString("message", "Unable to play.  Device is Offline");
		    	
		        LibsynBroadcast libsynBroadcast = new LibsynBroadcast(LibsynApp.getContext());
		        libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", msgBundle);
		        
				return;
    		}
    	}
    	
    	// These two checks compare items by reference, unlike the equals-based queries; the same
    	// item while playing is a no-op.
    	if(isPlaying() && mPlaybackItem == item)
    	{
    		return;
    	}
    	// Resuming a paused item skips prepare and keeps the player and its position; it also
    	// ignores startPos.
    	if(isPaused() && mPlaybackItem == item)
    	{
        	mState = PLAYING;
    		playerStart();
            mPlaybackItem.playbackStarted(this);
            mNotificationHelper.updatePlaybackNotification(ACTION_STOP, mPlaybackItem, mAddSnooze);
    		return;
    	}

    	mStartPositionOverride = startPos;
    	
    	// A running, preparing or paused player is released before the new one is built; the stop
    	// also gives up audio focus, which is requested again just below.
    	if(isPlaying() || isPreparing() || isPaused())
    		stop();

    	try
    	{
    	 	// Without focus, play returns before mPlaybackItem or the player change.
    	 	if(!requestAudioFocus())
        		return;
    	 	
	    	mPlaybackItem = item;

	        mPlayer = new MediaPlayer();
	
			setPlayerLocks();
			registerAudioNoisy();
	
	        // Gives the stored surface to the new player; setSurfaceView attaches it only when the
	        // state is already playing or preparing.
	        if(mSurfaceView != null)
	        {
	        	try 
	        	{
	        		setSurfaceView(mSurfaceView);
				}
	        	catch (Exception e) 
				{
				}
	        }
	        
	        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        mPlayer.setOnPreparedListener(this);
	        mPlayer.setOnErrorListener(this);
	
	        // Load the selected resource.
	        cleanupPlayableDir();
	        
	        Uri playableUri = mPlaybackItem.getUri();
	        
	        // Local files are first copied into the playable directory and played from that copy.
	        // A null copy makes the FileInputStream constructor throw, which the catch turns into
	        // onError.
	        if(mPlaybackItem.isLocalFile())
	        {
	        	File src = createPlayableFile(new File(playableUri.getPath()));
	        	
		        FileInputStream is = new FileInputStream(src);
	
		        try
		        {
		        	// Give our player the file descriptor of the read media resource.
		        	mPlayer.setDataSource(is.getFD());
		        }
		        finally
		        {
		        	// Close the read resource. Our player will maintain its own read file access to the file.
		        	is.close();
		        }
	        }
	        else
	        {
	        	mPlayer.setDataSource(MediaPlayerService.this, playableUri);
	        }
	
	        // Returns at once; onPrepared or onError runs later on this player.
	        mPlayer.prepareAsync();
	        
            // On completion the player is fully stopped first. End-of-episode sleep then clears
            // itself; otherwise repeat restarts the same item at 0, or continuous playback moves
            // on in the order the saved top-to-bottom preference gives.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
            {
				@Override
				public void onCompletion(MediaPlayer mp) 
				{
					//stop, then check for sleep, repeat or continuous playback
					MediaPlayerService.this.stop();
					if(MediaPlayerService.this.getSleepSetting() == 7)
					{
			            Utils.saveIntPreference(0, "LibsynSleepSetting");
			            mSleepSetting = 0;
	        			stopSleepTimer();
					}
					else if(MediaPlayerService.getRepeatOn())
					{
						MediaPlayerService.this.play(mPlaybackItem, 0);
					}
					else if(Utils.readBooleanPreference("libsynContinuousPlayback"))
					{
						MediaPlayerService.this.doPlaythrough(Utils.readBooleanPreference("libsynPlayTopToBottom", true), false);
					}
				}
			});

            // Starts the service on itself, as a foreground service on API 26+, so it outlives
            // unbinding and the 15-minute shutdown check applies.
            startSelf();
	
	        // The state is set after the listeners and prepareAsync, so it reads PREPARING until
	        // onPrepared or a seek moves it on.
	        mState = PREPARING;
	        // When the helper reports it did not update the notification, the service is started
	        // again; startService does this only on API 26+.
	        if(!mNotificationHelper.updatePlaybackNotification(ACTION_STOP, mPlaybackItem, mAddSnooze))
	        {
	        	startService();
	        }
	        // A snooze request applies to one notification only and is cleared after it is shown.
	        mAddSnooze = false;
	        
	        // Only audio items keep a notification; video, or no item, removes it.
	        if(mNotificationHelper != null)
	        {
	        	if(mPlaybackItem == null || !mPlaybackItem.isAudio())
	        		mNotificationHelper.removeNotification();
	        	else
	        		mNotificationHelper.showNotification();
	        }
    	}
        catch(Exception e)
        {
        	// An exception during setup is reported as error 0 0 with no player; onError also
        	// stops playback.
        	onError(null, 0, 0);
        }
    }

	/**
	 * Keeps the CPU awake through the player, and keeps wifi up only for streamed items.
	 */
	private void setPlayerLocks()
	{
		//
        // device locks
        //
		mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
	    if(mPlaybackItem != null && !mPlaybackItem.isLocalFile())
	    {
	        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	        
	        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifilock");
	        mWifiLock.acquire();
	    }
	}
    
    /**
     * Releases only the wifi lock; the wake lock belongs to the player and ends when it is
     * released.
     */
    private void clearPlayerLocks()
    {
    	if(mWifiLock != null)
    	{
    		mWifiLock.release();
    		mWifiLock = null;
    	}
    }

    /**
     * Broadcasts now-playing and lets the item pick a start position from the override and the
     * duration in seconds.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) 
    {
    	mState = PLAYING;		
        sendNowPlayingBroadcast();
    	
    	int duration = mediaPlayer.getDuration()/1000;
    	
    	// The item gets the duration because it picks the start position.
    	int startPos = mPlaybackItem.getStartPos(mStartPositionOverride, duration);
    	mStartPositionOverride = -1;
    	
    	mPlaybackItem.playbackStarted(this);
    	setVideoSize();
    	// A positive start seeks with startPlayback true, so playback begins once the seek
    	// completes; otherwise it starts right away.
    	if(startPos > 0)
    	{
    		seekTo(startPos, true);
    	}
    	else
    	{
    		playerStart();
    	}
    }
    
    /**
     * start() is called only when updateSpeed did not apply a rate; on API 23+ the non-zero speed
     * set there is what begins playback.
     */
    private void playerStart()
    {
    	if(!updateSpeed())
    	{
    		mPlayer.start();
    	}
    }
    
    /**
     * Returns true when it set the saved speed on the player, which needs API 23 and a player;
     * callers use false to know start() is still needed.
     */
    public boolean updateSpeed()
    {
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mPlayer != null)
    	{
    		mPlayer.setPlaybackParams(mPlayer.getPlaybackParams().setSpeed(getSpeed().getSpeedRate()));
    		return true;
    	}
    	return false;
    }

    ///////////////////////////////////////////////////////////////////
    //           Subclasses
    ///////////////////////////////////////////////////////////////////

    public class MediaBinder extends Binder 
    {
    	/**
    	 * Hands bound clients the service instance itself.
    	 */
    	public MediaPlayerService getService() 
        {
            return MediaPlayerService.this;
        }
    }

    /**
     * Wraps the saved speed index 0 to 4; the index is what is stored in preferences and toggled.
     */
    public static class MediaSpeed
    {
    	private int _value;

    	MediaSpeed(int Value)
    	{
    		_value = Value;
    	}

    	public int getValue()
    	{
    		return _value;
    	}

    	/**
    	 * Cycles 0, 1, 2, 3, 4 and back to 0; for example 4 becomes 0.
    	 */
    	public void toggle()
    	{
    		++_value;
    		if(_value > 4)
    			_value = 0;
    	}

    	/**
    	 * Labels match getSpeedRate for each index; an index outside 0 to 4 gives an empty label.
    	 */
    	public String getSpeedText()
    	{
    		switch(_value)
    		{
    			case 0:
    				return "Speed 0.5x";
    			case 1:
    				return "Speed 1x";
    			case 2:
    				return "Speed 1.25x";
    			case 3:
    				return "Speed 1.5x";
    			case 4:
    				return "Speed 2x";
    		}

    		return "";
    	}

    	/**
    	 * Index 0 gives 0.5, 2 gives 1.25, 3 gives 1.5 and 4 gives 2; 1 and any unknown index give
    	 * 1.
    	 */
    	public float getSpeedRate()
        {
            switch(_value)
            {
                case 0:
                    return (float).5;
                case 2:
                    return (float)1.25;
                case 3:
                    return (float)1.5;
                case 4:
                    return (float)2;
                case 1:
                default:
                    return (float)1;
            }
        }
    }
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
    	// Clears leftovers from earlier runs before anything is played.
    	cleanupPlayableDir();
    	
    	initNotificationHelper();

    	// Starts the timer of the saved sleep choice again, from its full time.
    	setSleepSetting(getSleepSetting());

    	IntentFilter myIntentFilter = new IntentFilter("tv.wizzard.podcastapp.SKIP_CHANGED");
		// Only senders holding the app's permission can reach the skip-changed receiver.
		registerReceiver(mOnSkipChanged, myIntentFilter, LibsynBroadcast.PRIVATE_PERMISSION, null);
    }

    @Override
    public void onDestroy() 
    {
        super.onDestroy();
    	
        unregisterReceiver(mOnSkipChanged);
        
        // Stops playback before the notification and the sleep timer go, then clears the item and
        // broadcasts that nothing is playing.
        stop();
        if(mNotificationHelper != null)
        {
        	mNotificationHelper.removeNotification();
        	mNotificationHelper.cleanup();
        	mNotificationHelper = null;
        }
        
        stopSleepTimer();
        removeNowPlaying();
        
        cleanupPlayableDir();
    }

    /**
     * Always stops fully and posts a system message with the item text and the error codes.
     * Returning true marks the error handled, so the completion listener does not run.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
    	stop();
    	
    	Bundle msgBundle = new Bundle();
    	msgBundle.putString("title", "Playback Error");
    	msgBundle.putString("message", "Error playing \"" + (mPlaybackItem == null ? "Unknown" : mPlaybackItem.getText()) + "\" [ERR" + what + " " + extra + "]");
    	
        LibsynBroadcast libsynBroadcast = new LibsynBroadcast(LibsynApp.getContext());
        libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", msgBundle);
		return true;
    }
    
    /**
     * The flag set here turns on the delayed self-shutdown in stopOrPause.
     */
    private void startSelf()
    {
    	Intent selfIntent = new Intent(this, MediaPlayerService.class);
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    		startForegroundService(selfIntent);
    	else
    		startService(selfIntent);
    	mStartedSelf = true;
    }
    
    /**
     * Below API 26 this does nothing.
     */
    private void startService()
    {
    	Intent selfIntent = new Intent(this, MediaPlayerService.class);
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    		startService(selfIntent);
    }

    /**
     * Kept so stopOrPause can abandon the same request on API 26+.
     */
    private AudioFocusRequest focusRequest;
    /**
     * Guards playbackNowAuthorized and mResumeOnFocusGain where those are written.
     */
    final Object focusLock = new Object();
    boolean playbackNowAuthorized = false;
    
    private AudioManager audioManager;
    
    /**
     * Gives true only when focus is granted right away. Delayed gain is turned off on API 26+, so
     * any other result returns false.
     */
    @TargetApi(Build.VERSION_CODES.O)
	private boolean requestAudioFocus()
    {
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    	
		// API 26+ builds a focus request for speech media with this service as the listener; older
		// releases use the stream-based call.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			int result;
			
			AudioAttributes playbackAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
					.build();

			focusRequest =
			    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
			        .setAudioAttributes(playbackAttributes)
			        .setAcceptsDelayedFocusGain(false)
			        .setOnAudioFocusChangeListener(this)
			        .build();
			
			result = audioManager.requestAudioFocus(focusRequest);
			synchronized(focusLock)
			{
				if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
	            {
				    playbackNowAuthorized = false;
				}
				else if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
	            {
				    playbackNowAuthorized = true;
				    return true;
				}
			}
		}
		else 
		{
			// Request audio focus for playback
			int result = audioManager.requestAudioFocus(this,
			                                               // Use the music stream.
			                                               AudioManager.STREAM_MUSIC,
			                                               // Request permanent focus.
			                                               AudioManager.AUDIOFOCUS_GAIN);

			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			{
			    return true;
			}
		}
    	
    	return false;
    }
    
	@Override
    public void onAudioFocusChange(int focusChange) 
    {
		try 
		{
	        switch (focusChange)
	        {
	            // Gain restores full volume after ducking. If a loss paused playback, play() is
	            // called, which resumes the paused item without preparing it again.
	            case AudioManager.AUDIOFOCUS_GAIN:
	            	if(mPlayer != null)
	            		mPlayer.setVolume(1.0f, 1.0f);
	            	if(mResumeOnFocusGain && mPlaybackItem != null)
	            		play(mPlaybackItem);
	    			Log.i(TAG, "Audio focus gained");
	                break;
	                
	            // Permanent loss while playing pauses and marks resume. After 30 seconds it stops
	            // fully if still paused; with no playing player it stops at once.
	            case AudioManager.AUDIOFOCUS_LOSS:
	            	if(!Utils.empty(mPlayer) && mPlayer.isPlaying()) 
	            	{
	            		pause();
	            		synchronized(focusLock)
	            		{
	            			mResumeOnFocusGain = true;
	            		}
	            		
	            		final int kStopDelayMillis = 30 * 1000;
	            		//stop fully if still paused after 30 seconds
	                	new Handler().postDelayed(new Runnable() 
	            		{
	            			
	        				@Override
	        				public void run() 
	        				{
	        					if(isPaused())
	        					{
		        					MediaPlayerService.this.stop();
		        					synchronized(focusLock)
		                    		{
		        						mResumeOnFocusGain = false;
		        					}
	        					}
	        				}
	        			}, kStopDelayMillis);
	            	}
	            	else
	            	{
	            		stop();
	            		synchronized(focusLock)
	            		{
	            			mResumeOnFocusGain = false;
	            		}
	            	}
	                break;
	                
	            // Transient loss pauses and marks resume when playing, otherwise it stops fully
	            // without resume.
	            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: 
	            	if(!Utils.empty(mPlayer) && mPlayer.isPlaying()) 
	            	{
	            		pause();
	            		synchronized(focusLock)
	            		{
	            			mResumeOnFocusGain = true;
	            		}
	            	}
	            	else
	            	{
	            		stop();
	            		synchronized(focusLock)
	            		{
	            			mResumeOnFocusGain = false;
	            		}
	            	}
	    			Log.i(TAG, "Audio focus lost");
	                break;
	                
	            // Ducking halves the volume and keeps playing, so a later gain only restores
	            // volume.
	            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
	            	mPlayer.setVolume(.5f, .5f);
            		synchronized(focusLock)
            		{
            			mResumeOnFocusGain = false;
            		}
	                break;
	        }
		}
		catch(Exception e)
		{
			
		}
    }

    /**
     * Called on every full stop; does nothing when no receiver is registered.
     */
    private void unregisterAudioNoisy()
    {
    	if(mAudioNoisyReceiver != null)
    	{
    		unregisterReceiver(mAudioNoisyReceiver);
    		mAudioNoisyReceiver = null;
    	}
    }
    
    /**
     * Registers only once per playback; becoming noisy, such as when headphones are unplugged,
     * causes a full stop rather than a pause.
     */
    private void registerAudioNoisy()
    {
		if(mAudioNoisyReceiver == null)
		{
			//turn this on
    		mAudioNoisyReceiver = new BroadcastReceiver()
    		{
    		    @Override
    		    public void onReceive(Context context, Intent intent)
    		    {
    		        if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
    		        {
    		            MediaPlayerService.this.stop();
    		        }
    		    }
    		};

    		IntentFilter audioFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    		registerReceiver(mAudioNoisyReceiver, audioFilter);
		}
    }

    /**
     * Non-null only while registered, which is what lets register and unregister skip repeat
     * calls.
     */
    private BroadcastReceiver mAudioNoisyReceiver = null;
    private boolean mAddSnooze;
	
    /**
     * Ids of 0 or less send nothing.
     */
    private void sendPlaythoughBroadcast(long playthroughItemId)
    {
    	if(playthroughItemId > 0)
    	{
    		Bundle msgBundle = new Bundle();
    		msgBundle.putLong("playthroughItemId", playthroughItemId);
    		
            LibsynBroadcast libsynBroadcast = new LibsynBroadcast(LibsynApp.getContext());
            libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.PLAYTHROUGH", msgBundle);
    	}
    }
    
    /**
     * Clears the item before the broadcast so listeners see "none".
     */
    private void removeNowPlaying()
	{
		mPlaybackItem = null;
    	sendNowPlayingBroadcast();
	}
    
    /**
     * Saves the file class to preferences and broadcasts it: only type-1 items count as audio or
     * video, anything else is "none".
     */
    private void sendNowPlayingBroadcast()
    {
    	Bundle msgBundle = new Bundle();
    	if(mPlaybackItem != null && mPlaybackItem.getType() == PlaybackItem.TYPE_PRIMARY)
    	{
    		if(mPlaybackItem.isAudio())
    		{
    			Utils.saveStringPreference("audio", "nowPlayingFileClass");
    			msgBundle.putString("fileClass", "audio");
    		}
    		else
    		{
                Utils.saveStringPreference("video", "nowPlayingFileClass");
                msgBundle.putString("fileClass", "video");
    		}
    	}
    	else
    	{
            Utils.saveStringPreference("none", "nowPlayingFileClass");
            msgBundle.putString("fileClass", "none");
    	}
    	
    	
        LibsynBroadcast libsynBroadcast = new LibsynBroadcast(LibsynApp.getContext());
        libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.NOW_PLAYING", msgBundle);
    }
    
	/**
	 * Returning true makes Android call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind(Intent intent) 
	{
		return true;
	}
}
