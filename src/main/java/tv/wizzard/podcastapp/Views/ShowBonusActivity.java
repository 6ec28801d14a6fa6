/*
 * Shows a bonus: the show's wallpaper (with Save to Gallery, which ImageBonusFragment adds inside this activity), or
 * a bonus audio or video, the episode's when an episode id comes with it, else the show's.
 */
package tv.wizzard.podcastapp.Views;

import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.MainViews.Extra;
import tv.wizzard.podcastapp.MainViews.ExtraBonus;
import tv.wizzard.podcastapp.Player.PlaybackItem;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class ShowBonusActivity extends SingleFragmentActivity {
    public static final String BONUS_TYPE = "tv.wizzard.podcastapp.bonus_type";
    public static final String BONUS_SUBTYPE = "tv.wizzard.podcastapp.bonus_subtype";

    @Override
    protected Fragment createFragment() {
        long showId = getIntent().getLongExtra(ItemDetailFragment.LIST_SHOW_ID, 0);
        Object itemId = getIntent().getSerializableExtra(ItemDetailFragment.LIST_ELEMENT_ID);

        if (getIntent().getIntExtra(BONUS_TYPE, Extra.TYPE_BONUS) == Extra.TYPE_WALLPAPER)
            return ImageBonusFragment.newInstance(showId);

        if (itemId instanceof Number && ((Number) itemId).longValue() > 0)
            return BonusVideoFullscreenFragment.newInstance(((Number) itemId).longValue());

        Bundle args = new Bundle();
        args.putSerializable(ItemDetailFragment.LIST_ELEMENT_ID, 0L);
        args.putSerializable(ItemDetailFragment.LIST_SHOW_ID, showId);
        args.putInt(BONUS_SUBTYPE, getIntent().getIntExtra(BONUS_SUBTYPE, ExtraBonus.SUBTYPE_VIDEO));
        ShowBonusFragment fragment = new ShowBonusFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResId() {
        // A bonus plays full screen, as the episode bonuses do; the wallpaper keeps the now-playing panel.
        if (getIntent().getIntExtra(BONUS_TYPE, Extra.TYPE_BONUS) == Extra.TYPE_WALLPAPER)
            return super.getLayoutResId();
        return R.layout.activity_no_now_playing_fragment;
    }

    /**
     * Plays the show's own bonus, which belongs to no episode: the playback item is made from the show's bonus url,
     * and playback starts on the first open.
     */
    public static class ShowBonusFragment extends BonusVideoFullscreenFragment {
        private boolean mStartPlayback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mStartPlayback = (savedInstanceState == null);
            if (mShow != null && !Utils.empty(mShow.getBonusUrl()))
                mPlaybackItem = new PlaybackItem(PlaybackItem.TYPE_BONUS, Uri.parse(mShow.getBonusUrl()), 0,
                        getArguments().getInt(BONUS_SUBTYPE) == ExtraBonus.SUBTYPE_AUDIO, mShow.getTitle(),
                        "Bonus: " + mShow.getBonusTitle(), null, null);
        }

        @Override
        protected void updateStaticWidgets() {
            super.updateStaticWidgets();
            if (mTitle != null && mShow != null)
                mTitle.setText(mShow.getBonusTitle());
        }

        @Override
        protected void onPlayerServiceConnected() {
            if (mStartPlayback && mPlaybackItem != null && !isPlayingOrPaused())
                mMediaPlayerService.play(mPlaybackItem);
            mStartPlayback = false;
            super.onPlayerServiceConnected();
        }

        /**
         * The episode page's rules need an episode, so the play button's state is set here.
         */
        @Override
        protected void updateDynamicWidgets() {
            super.updateDynamicWidgets();
            if (mPlayButton == null || mPlaybackItem == null)
                return;
            if (isPlaying() || (mMediaPlayerService != null && mMediaPlayerService.isPreparing(mPlaybackItem)))
                mPlayButton.setImageResource(R.drawable.ic_media_pause);
            else
                mPlayButton.setImageResource(R.drawable.ic_media_play);
            mPlayButton.setMaxProgress(getCurrentDuration());
            if (!mScrubbing)
                mPlayButton.setProgress(getCurrentProgress());
        }

        @Override
        protected void togglePlayback() {
            if (mMediaPlayerService != null && mPlaybackItem != null) {
                if (mMediaPlayerService.isPlaying(mPlaybackItem))
                    mMediaPlayerService.pause();
                else if (mMediaPlayerService.isPlayingOrPaused(mPlaybackItem))
                    mMediaPlayerService.play(mMediaPlayerService.getPlaybackItem());
                else
                    mMediaPlayerService.play(mPlaybackItem);
            }
            // Gives a resumed video its display again.
            super.togglePlayback();
            updateDynamicWidgets();
        }
    }
}
