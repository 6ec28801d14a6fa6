package tv.wizzard.podcastapp.CatalogViews;

import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.Managers.PlaylistManager;
import tv.wizzard.podcastapp.Views.SingleFragmentActivity;

/**
 * Edits one playlist. The playlist id arrives as the tv.wizzard.android.playlist_id extra and is
 * handed to the fragment as its argument.
 */
public class PlaylistEditActivity extends SingleFragmentActivity {
    public static final String PLAYLIST_ID = "tv.wizzard.android.playlist_id";

    @Override
    protected Fragment createFragment() {
        return PlaylistEditFragment.newInstance(getIntent().getLongExtra(PLAYLIST_ID, 0));
    }

    /**
     * The editor saves only the playlist row, so its episodes are worked out again on leaving. The
     * recalculation broadcasts DB_PLAYLIST_UPDATED, and the playlist lists reload.
     */
    @Override
    protected void onPause() {
        super.onPause();
        PlaylistManager.get().determineAllPlaylists();
    }
}
