package tv.wizzard.podcastapp.MainViews;

import android.os.Bundle;

/**
 * The settings page of an app with premium content: the ACCOUNTS section with the premium sign
 * in or out row is shown from the first build of the list.
 */
public class PremiumSettingsFragment extends SettingsFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        includePremium = true;
    }
}
