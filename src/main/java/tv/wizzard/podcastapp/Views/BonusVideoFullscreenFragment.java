/*
 * Plays a bonus media file in the inherited fullscreen video screen. onCreate builds a bonus-type
 * PlaybackItem from the item and show that the parent has already loaded, and onCreateView removes
 * the previous and next buttons. Between onStart and onStop a PeriodicHandler calls
 * updateDynamicWidgets every 500 ms. The duration and progress overrides read from the media
 * player service only while it is playing and the user is not scrubbing; at other times they read
 * the play button's stored values.
 */
package tv.wizzard.podcastapp.Views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import tv.wizzard.podcastapp.Player.PlaybackItem;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;

public class BonusVideoFullscreenFragment extends VideoFullscreenFragment {

    /**
     * Created in onStart and cleared in onStop, so it is non-null only between those calls.
     */
    private PeriodicHandler mPeriodicHandler;

    /**
     * Returns null for an id of 0, so callers must check the result.
     */
    public static BonusVideoFullscreenFragment newInstance(long item_id) {
        Bundle args = new Bundle();
        args.putSerializable("tv.wizzard.podcastapp.list_element_id", item_id);
        if (item_id == 0)
            return null;
        BonusVideoFullscreenFragment fragment = new BonusVideoFullscreenFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the parent left mItem or mShow null, no bonus PlaybackItem is built here. The boolean
        // argument is true only when the bonus file class equals "audio", and the episode title
        // gets a "Bonus: " prefix.
        if (mItem != null && mShow != null)
            mPlaybackItem = new PlaybackItem(PlaybackItem.TYPE_BONUS, mItem.getBonusPlaybackUri(), mItem.getItemId(), mItem.getBonusFileClass().equals("audio"), mShow.getTitle(), "Bonus: " + mItem.getTitle(), null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        final ImageButton prev = (ImageButton)v.findViewById(R.id.mediaPrev);
        final ImageButton next = (ImageButton)v.findViewById(R.id.mediaNext);
        // GONE also frees the space the buttons took, so this view offers no previous or next
        // track control.
        prev.setVisibility(View.GONE);
        next.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart makes a fresh handler each time and onStop stops it and drops it, so one handler
        // runs per visible period.
        mPeriodicHandler = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() {
            public void onPeriodicUpdate() {
                updateDynamicWidgets();
            }
        });
        mPeriodicHandler.startUpdates(500);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mPeriodicHandler != null) {
            mPeriodicHandler.stopUpdates();
            mPeriodicHandler = null;
        }
    }

    @Override
    protected int getCurrentDuration() {
        // While the service is playing and no scrub is in progress, the service duration is used.
        // Otherwise the play button's max progress is used, or 0 if there is no button; for
        // example, paused with a max of 3600 gives 3600.
        if (!mScrubbing && isPlaying())
            return mMediaPlayerService.getDuration();
        else {
            if (mPlayButton != null)
                return mPlayButton.getMaxProgress();
        }
        return 0;
    }

    @Override
    protected int getCurrentProgress() {
        // Uses the same rule as getCurrentDuration: while scrubbing or paused it returns the
        // button's current progress, so the value being dragged is not overwritten by the service.
        if (!mScrubbing && isPlaying())
            return mMediaPlayerService.getProgress();
        else {
            if (mPlayButton != null)
                return mPlayButton.getProgress();
        }
        return 0;
    }
}
