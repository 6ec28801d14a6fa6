/*
 * Reads the show id from the intent's DEST_ID extra and passes it to the fragment; a missing extra
 * gives id 0.
 */
package tv.wizzard.podcastapp.Views;

import androidx.fragment.app.Fragment;

/**
 * Hosts ShowSettingsFragment for the show in DEST_ID.
 */
public class ShowSettingsActivity extends SingleFragmentActivity {
    public static final String DEST_ID = "tv.wizzard.podcastapp.show_settings_destId";

    @Override
    protected Fragment createFragment() {
        return ShowSettingsFragment.newInstance(getIntent().getLongExtra(DEST_ID, 0));
    }
}
