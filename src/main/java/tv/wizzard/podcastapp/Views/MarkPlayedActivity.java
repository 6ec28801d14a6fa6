package tv.wizzard.podcastapp.Views;

import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Hosts MarkPlayedFragment for the show in DEST_ID, or for the app's own show when none is given.
 */
public class MarkPlayedActivity extends SingleFragmentActivity {
    public static final String DEST_ID = "tv.wizzard.podcastapp.mark_played_destId";

    @Override
    protected Fragment createFragment() {
        long destId = getIntent().getLongExtra(DEST_ID, 0);
        String appDestId = getResources().getString(R.string.app_dest_id);
        if (destId == 0 && !Utils.empty(appDestId))
            destId = Long.valueOf(appDestId);

        return MarkPlayedFragment.newInstance(destId);
    }
}
