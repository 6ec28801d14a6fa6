package tv.wizzard.podcastapp.Views;

import androidx.fragment.app.Fragment;

/**
 * The in-app browser and PDF viewer; the page to show is the intent's data.
 */
public class WebViewActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return WebViewFragment.newInstance(getIntent().getData());
    }
}
