/*
 * Mini player inside the sliding NowPlayingPanel. The collapsed bar shows the playing show and
 * episode with play/pause and close; the expanded panel adds the progress ring (drag to seek) and
 * the skip buttons. Close stops playback and asks the host to shut the panel.
 */
package tv.wizzard.podcastapp.Player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.SkipManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;
import tv.wizzard.podcastapp.Widgets.LibsynPlayButton;

public class NowPlayingFragment extends Fragment
{
    /**
     * The host activity implements this to shut the panel. Close checks with instanceof, so in a
     * host without it, close only stops playback.
     */
    public interface OnNowPlayingCancelledListener
    {
        void onNowPlayingCancelled();
    }

    private static final String TAG = "NowPlayingFragment";

    /**
     * Null before the bind completes, after a disconnect and after onStop; every use checks for
     * null first.
     */
    private MediaPlayerService mMediaPlayerService;
    /**
     * Holds the result of bindService, so unbindService runs only after a bind that succeeded.
     */
    private boolean mBound;
    /**
     * Compared by reference, so the artwork reloads only when the service hands over a different
     * PlaybackItem object.
     */
    private PlaybackItem mShownItem;
    /**
     * True between the start and end of a drag on the ring. While it is set, updateWidgets leaves
     * the ring's position alone so that broadcasts do not snap it back under the finger.
     */
    private boolean mScrubbing;

    private LibsynImageView mImage;
    private TextView mTitle;
    private TextView mText;
    private ImageButton mPlay;
    private View mExpandedView;
    private LibsynPlayButton mProgress;

    private final ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Assumes the binder is MediaPlayerService's MediaBinder. The widgets refresh at once
            // because the service's values are now readable.
            mMediaPlayerService = ((MediaPlayerService.MediaBinder) service).getService();
            updateWidgets();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The widgets keep their last values until the service comes back.
            mMediaPlayerService = null;
        }
    };

    private final BroadcastReceiver mOnPlayerChanged = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both NOW_PLAYING and DB_ITEM_UPDATED broadcasts redraw from the service's current
            // state.
            updateWidgets();
        }
    };

    public NowPlayingFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.now_playing, container, false);

        mImage = v.findViewById(R.id.nowPlayingImage);
        mTitle = v.findViewById(R.id.nowPlayingTitle);
        mText = v.findViewById(R.id.nowPlayingText);
        mPlay = v.findViewById(R.id.nowPlayingPlay);
        mExpandedView = v.findViewById(R.id.nowPlayingExpanded);
        mProgress = v.findViewById(R.id.nowPlayingProgress);
        // A new view starts with no artwork, so clearing this forces the image to load into it.
        mShownItem = null;

        mPlay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                togglePlayback();
            }
        });
        mProgress.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                togglePlayback();
            }
        });

        v.findViewById(R.id.nowPlayingClose).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Playback stops before the host is told to close the panel.
                if (mMediaPlayerService != null)
                    mMediaPlayerService.stop();
                if (getActivity() instanceof OnNowPlayingCancelledListener)
                    ((OnNowPlayingCancelledListener) getActivity()).onNowPlayingCancelled();
            }
        });

        v.findViewById(R.id.nowPlayingBack).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mMediaPlayerService != null)
                    mMediaPlayerService.seekTo(Math.max(0, mMediaPlayerService.getProgress() - SkipManager.get().getBackInterval()), false);
                updateWidgets();
            }
        });
        v.findViewById(R.id.nowPlayingAhead).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mMediaPlayerService != null)
                    mMediaPlayerService.seekTo(mMediaPlayerService.getProgress() + SkipManager.get().getAheadInterval(), false);
                updateWidgets();
            }
        });

        ((ImageButton) v.findViewById(R.id.nowPlayingBack)).setImageResource(SkipManager.get().getBackImageResource());
        ((ImageButton) v.findViewById(R.id.nowPlayingAhead)).setImageResource(SkipManager.get().getAheadImageResource());

        mProgress.setScrubEnabled(true);
        mProgress.setOnPlayButtonChangeListener(new LibsynPlayButton.OnPlayButtonChangeListener()
        {
            @Override
            public void onStartTrackingTouch(LibsynPlayButton playButton)
            {
                mScrubbing = true;
            }

            @Override
            public void onStopTrackingTouch(LibsynPlayButton playButton)
            {
                if (mMediaPlayerService != null)
                    mMediaPlayerService.seekTo(playButton.getProgress(), false);
                mScrubbing = false;
                updateWidgets();
            }

            @Override
            public void onTouchDown(LibsynPlayButton playButton)
            {
            }

            @Override
            public void onTouchUp(LibsynPlayButton playButton)
            {
            }

            @Override
            public void onProgressChanged(LibsynPlayButton playButton, int progress, boolean fromUser)
            {
            }
        });

        updateWidgets();
        return v;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.NOW_PLAYING");
        filter.addAction("tv.wizzard.podcastapp.DB_ITEM_UPDATED");
        // Paired with the unregister in onStop, so updates arrive only while the fragment is
        // started.
        LibsynApp.getContext().registerReceiver(mOnPlayerChanged, filter);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        mBound = getActivity().bindService(new Intent(getActivity(), MediaPlayerService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        LibsynApp.getContext().unregisterReceiver(mOnPlayerChanged);
        // Unbinds only a bind that succeeded, then clears both fields.
        if (mBound)
            getActivity().unbindService(mConnection);
        mBound = false;
        // Cleared so that taps after onStop do nothing until the next bind.
        mMediaPlayerService = null;
    }

    /**
     * The panel was pulled open: the full controls show.
     */
    public void expanded()
    {
        // The expanded view is null until onCreateView has run.
        if (mExpandedView != null)
            mExpandedView.setVisibility(View.VISIBLE);
        updateWidgets();
    }

    /**
     * The panel was closed down to the bar.
     */
    public void collapsed()
    {
        if (mExpandedView != null)
            mExpandedView.setVisibility(View.GONE);
    }

    /**
     * Hands the service its own item, which it resumes when paused and starts again otherwise.
     */
    private void togglePlayback()
    {
        if (mMediaPlayerService == null || mMediaPlayerService.getPlaybackItem() == null)
            return;

        // A playing item pauses and a preparing one stops; an item that is neither is played again
        // from the service.
        if (mMediaPlayerService.isPlaying())
            mMediaPlayerService.pause();
        else if (mMediaPlayerService.isPreparing())
            mMediaPlayerService.stop();
        else
            mMediaPlayerService.play(mMediaPlayerService.getPlaybackItem());
        updateWidgets();
    }

    private void updateWidgets()
    {
        // The views are not inflated yet.
        if (mTitle == null)
            return;

        PlaybackItem item = (mMediaPlayerService == null) ? null : mMediaPlayerService.getPlaybackItem();
        // With no item, the widgets keep whatever they last showed.
        if (item == null)
            return;

        mTitle.setText(item.getTitle());
        mText.setText(item.getText());
        if (item != mShownItem)
        {
            mShownItem = item;
            mImage.imageLoadUrl(getActivity(), item.getStringImageUrl(), 0, 0, R.drawable.ic_launcher, R.drawable.ic_launcher);
        }

        // Preparing counts as playing, so the button shows pause while togglePlayback would stop
        // the load.
        boolean playing = mMediaPlayerService.isPlaying() || mMediaPlayerService.isPreparing();
        mPlay.setImageResource(playing ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
        mProgress.setImageResource(playing ? R.drawable.ic_media_pause : R.drawable.ic_media_play);

        // The player's values while it holds the item; the saved ones of the episode otherwise.
        int duration = 0;
        int progress = 0;
        if (mMediaPlayerService.isPlaying() || mMediaPlayerService.isPaused())
        {
            duration = mMediaPlayerService.getDuration();
            progress = mMediaPlayerService.getProgress();
        }
        else if (item.getAssociatedItemId() != 0 && item.getAssociatedItemId() != -1)
        {
            // Reached only when the linked id is neither 0 nor -1, the two values this code treats
            // as no episode. The episode's stored duration and last position are used instead.
            Item dbItem = ItemManager.get().getItem(item.getAssociatedItemId());
            if (dbItem != null)
            {
                duration = dbItem.getDuration();
                progress = dbItem.getLastPlayed();
            }
        }
        // The maximum is set before the position so the ring can hold the new value.
        mProgress.setMaxProgress(duration);
        if (!mScrubbing)
            mProgress.setProgress(progress);
    }
}
