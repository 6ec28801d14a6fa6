/*
 * SingleFragmentActivity hosts the fragment returned by createFragment. The nested fragment fills
 * the about layout with the app name and a version line.
 */
package tv.wizzard.podcastapp.Views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * The About screen of the settings page: the app's name and version.
 */
public class AboutActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new AboutFragment();
    }

    public static class AboutFragment extends LibsynFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.about, container, false);

            // The title is set on the hosting activity each time the view is created.
            getActivity().setTitle(R.string.about_title);
            ((TextView)v.findViewById(R.id.aboutAppName)).setText(R.string.app_name);
            ((TextView)v.findViewById(R.id.aboutVersion)).setText(getString(R.string.about_version, Utils.getPackageVersion()));

            return v;
        }
    }
}
