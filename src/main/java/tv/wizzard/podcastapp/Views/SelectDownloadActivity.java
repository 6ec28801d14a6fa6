package tv.wizzard.podcastapp.Views;

import androidx.fragment.app.Fragment;

/**
 * Hosts SelectDownloadFragment, where the download location is chosen.
 */
public class SelectDownloadActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return SelectDownloadFragment.newInstance();
    }
}
