/*
 * Detail page of an audio or video episode: the item detail plus the player settings (speed, repeat
 * and sleep timer). A video episode plays in the fullscreen video screen, which its play button
 * opens.
 */
package tv.wizzard.podcastapp.Views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import tv.wizzard.podcastapp.Player.MediaPlayerService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Widgets.LibsynSmallButton;

public class AudioItemDetailFragment extends ItemDetailFragment {
    private static final String TAG = "AudioItemDetailFragment";
    private static final int REQUEST_SLEEP = 1;

    private Button mSpeedButton;
    private LibsynSmallButton mRepeatButton;
    private Button mSleepButton;
    private boolean mRepeatShownOn;

    public AudioItemDetailFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views of an earlier onCreateView are dropped before the base updates the widgets.
        mSpeedButton = null;
        mRepeatButton = null;
        mSleepButton = null;
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mRepeatShownOn = false;
        mSpeedButton = (Button) v.findViewById(R.id.detailSpeed);
        mRepeatButton = (LibsynSmallButton) v.findViewById(R.id.detailRepeat);
        mSleepButton = (Button) v.findViewById(R.id.detailSleep);

        if (mSpeedButton != null)
            mSpeedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MediaPlayerService.MediaSpeed speed = MediaPlayerService.getSpeed();
                    speed.toggle();
                    MediaPlayerService.setSpeed(speed);
                    // Setting a rate starts a paused player, so only a running player is updated;
                    // any other picks the speed up when it starts.
                    if (mMediaPlayerService != null && mMediaPlayerService.isPlaying())
                        mMediaPlayerService.updateSpeed();
                    updatePlayerSettings();
                }
            });
        if (mRepeatButton != null)
            mRepeatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MediaPlayerService.setRepeat(!MediaPlayerService.getRepeatOn());
                    updatePlayerSettings();
                }
            });
        if (mSleepButton != null)
            mSleepButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mMediaPlayerService == null)
                        return;
                    SleepTimerDialogFragment dialog = SleepTimerDialogFragment.newInstance(mMediaPlayerService.getSleepSetting());
                    dialog.setTargetFragment(AudioItemDetailFragment.this, REQUEST_SLEEP);
                    dialog.show(getFragmentManager(), "SleepTimer");
                }
            });

        updatePlayerSettings();
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SLEEP && resultCode == Activity.RESULT_OK && data != null) {
            if (mMediaPlayerService != null)
                mMediaPlayerService.setSleepSetting(data.getIntExtra(SleepTimerDialogFragment.EXTRA_SLEEP_TIME, 0));
            updatePlayerSettings();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getFragmentTitleText() {
        if (mItem == null)
            return null;
        return "video".equals(mItem.getFileClass()) ? "Video" : "Audio";
    }

    @Override
    protected void updateDynamicWidgets() {
        super.updateDynamicWidgets();
        updatePlayerSettings();
    }

    /**
     * Speed and sleep labels and the repeat look, which belong to the player, not the item.
     */
    private void updatePlayerSettings() {
        if (mSpeedButton != null)
            mSpeedButton.setText(MediaPlayerService.getSpeed().getSpeedText());

        // invert() keeps the shown bitmap as the original, so it only runs on a change.
        if (mRepeatButton != null && MediaPlayerService.getRepeatOn() != mRepeatShownOn) {
            mRepeatShownOn = MediaPlayerService.getRepeatOn();
            if (mRepeatShownOn)
                mRepeatButton.invert();
            else
                mRepeatButton.restoreBitmap();
        }

        if (mSleepButton != null) {
            int remaining = (mMediaPlayerService == null) ? -1 : mMediaPlayerService.getSleepSecondsRemaining();
            if (remaining < 0)
                mSleepButton.setText(R.string.sleep_title);
            else if (mMediaPlayerService.getSleepSetting() == 7)
                mSleepButton.setText(getString(R.string.sleep_title) + ": " + getResources().getStringArray(R.array.sleep_timer_options)[7]);
            else
                mSleepButton.setText(getString(R.string.sleep_title) + " " + DateUtils.formatElapsedTime(remaining));
        }
    }

    /**
     * A video episode plays in the fullscreen screen, which also owns its pause and resume.
     */
    @Override
    protected void togglePlayback() {
        if (mItem != null && mPlaybackItem != null && !mPlaybackItem.isAudio() && !mItem.locked()) {
            Intent i = new Intent(getActivity(), VideoFullscreenActivity.class);
            i.putExtra(LIST_ELEMENT_ID, mItem.getItemId());
            if (getArguments() != null && getArguments().getParcelable(LIST_DESCRIPTOR) != null)
                i.putExtra(LIST_DESCRIPTOR, (Parcelable) getArguments().getParcelable(LIST_DESCRIPTOR));
            startActivity(i);
            return;
        }
        super.togglePlayback();
    }
}
