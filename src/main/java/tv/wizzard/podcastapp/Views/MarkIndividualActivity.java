package tv.wizzard.podcastapp.Views;

import androidx.fragment.app.Fragment;

/**
 * Hosts MarkIndividualFragment for the show in DEST_ID; its Save menu needs the action bar.
 */
public class MarkIndividualActivity extends SingleFragmentActivity {
    public static final String DEST_ID = "tv.wizzard.podcastapp.mark_individual_destId";

    @Override
    protected Fragment createFragment() {
        return MarkIndividualFragment.newInstance(getIntent().getLongExtra(DEST_ID, 0));
    }
}
