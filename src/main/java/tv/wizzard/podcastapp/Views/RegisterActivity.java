package tv.wizzard.podcastapp.Views;

import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Hosts RegisterFragment. Like LoginActivity, it gets the destination id as a string.
 */
public class RegisterActivity extends SingleFragmentActivity {
    public static String DEST_ID = "tv.wizzard.podcastapp.register_destId";

    @Override
    protected Fragment createFragment() {
        String destId = getIntent().getStringExtra(RegisterActivity.DEST_ID);

        // A missing or empty destination becomes 0, for which there is no fragment.
        return RegisterFragment.newInstance(!Utils.empty(destId) ? Long.valueOf(destId) : 0L);
    }
}
