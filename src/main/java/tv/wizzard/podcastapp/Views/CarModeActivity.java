/*
 * Hosts CarModeFragment for the item id in the launching intent. It closes on any configuration
 * change unless the fragment's lock toggle is on, and turning the lock off while in portrait also
 * closes it.
 */
package tv.wizzard.podcastapp.Views;

import android.content.res.Configuration;

import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.R;

public class CarModeActivity extends SingleFragmentActivity implements CarModeFragment.CarModeToggleCallback {
    private final static String TAG = "CarModeActivity";

    private boolean mCarModeLocked = false;

    @Override
    protected Fragment createFragment() {
        // The extra is read as a serializable Long. Without it the id is 0, and
        // CarModeFragment.newInstance then returns null.
        long item_id = (getIntent().hasExtra("tv.wizzard.podcastapp.list_element_id")) ? ((Long)getIntent().getSerializableExtra("tv.wizzard.podcastapp.list_element_id")).longValue() : 0;
        return CarModeFragment.newInstance(item_id);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!mCarModeLocked)
            finish();
    }

    @Override
    public void CarModeToggled(boolean value) {
        mCarModeLocked = value;
        // Finishing here matches what onConfigurationChanged does once the lock is off.
        if (!value && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            finish();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_no_now_playing_fragment;
    }
}
