/*
 * An audio item detail view for driving, with a lock button and a day/night button. The lock
 * button reports its state to a parent that implements CarModeToggleCallback, and the day/night
 * button swaps the colours of the root view and the controls. A static flag is true for the
 * fragment's lifetime. updateDynamicWidgets follows whatever the media player service is playing:
 * it reloads the item and show when the playing item changes, and after the parent's update it
 * greys the previous, next and 30-second skip buttons.
 */
package tv.wizzard.podcastapp.Views;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.FragmentUtils;

public class CarModeFragment extends AudioItemDetailFragment {

    /**
     * Implemented by the hosting activity. After each tap on the lock button it receives the new
     * lock state.
     */
    public interface CarModeToggleCallback {
        void CarModeToggled(boolean locked);
    }

    private final static String TAG = "CarModeFragment";

    // We're active whenever this fragment exists.  Keep some flags in the class for the
    // sake of the other code.
    public static boolean CarModeActive = false;

    /**
     * Starts false, so the button first offers to lock.
     */
    private boolean mCarModeLocked = false;
    /**
     * False means the light colours that onCreateView applies.
     */
    private boolean mCarModeNight = false;

    private Button mCarModeToggle;
    private ImageButton mCarModeNightToggle;
    private View mRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static and shared by the whole process; it is true from onCreate until onDestroy.
        CarModeActive = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CarModeActive = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Kept so that setDarkColors and setLightColors can recolour the root background.
        mRootView = super.onCreateView(inflater, parent, savedInstanceState);
        mCarModeToggle = (Button)mRootView.findViewById(R.id.carmode_toggle);
        mCarModeToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCarModeLocked = !mCarModeLocked;
                // The label names the action the next tap will take: "unlock" while locked, "lock"
                // while unlocked.
                if (mCarModeLocked)
                    mCarModeToggle.setText(R.string.car_mode_unlock);
                else
                    mCarModeToggle.setText(R.string.car_mode_lock);
                // The parent is looked up on every tap. If none implements the callback, the lock
                // state changes only inside this fragment.
                CarModeToggleCallback parentCb = FragmentUtils.getParent(CarModeFragment.this, CarModeToggleCallback.class);
                if (parentCb != null)
                    parentCb.CarModeToggled(mCarModeLocked);
            }
        });
        mCarModeNightToggle = (ImageButton)mRootView.findViewById(R.id.carmode_daynight);
        mCarModeNightToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCarModeNight = !mCarModeNight;
                if (mCarModeNight)
                    setDarkColors();
                else
                    setLightColors();
            }
        });
        // Each new view starts in light colours, matching the initial mCarModeNight of false.
        setLightColors();
        return mRootView;
    }

    /**
     * Returns null for an id of 0. The return type is the ItemDetailFragment base class.
     */
    public static ItemDetailFragment newInstance(long item_id) {
        Bundle args = new Bundle();
        args.putSerializable("tv.wizzard.podcastapp.list_element_id", item_id);
        if (item_id == 0)
            return null;
        ItemDetailFragment fragment = new CarModeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void updateDynamicWidgets() {
        if (mMediaPlayerService == null)
            return;

        // Stops until the service is bound and has something queued; the check also copies the
        // service's item into mPlaybackItem.
        if ((mPlaybackItem = mMediaPlayerService.getPlaybackItem()) == null)
            return;

        // Check to see if this is really a different item than the one we're already displaying.
        long associatedItemId = mPlaybackItem.getAssociatedItemId();
        // An associated id of 0 or less leaves mItem as it is, and if mItem is still null the
        // update stops before the parent runs. Example: while item 17 is shown and item 42 is
        // playing, item 42 and its show are loaded and the static widgets are redrawn.
        if (mItem == null || associatedItemId != mItem.getItemId()) {
            // If the associated item ID isn't zero, then this is a new audio item.
            if (associatedItemId > 0) {
                mItem = ItemManager.get().getItem(associatedItemId);
                mShow = ShowManager.get().getShow(mItem.getDestId());
                updateStaticWidgets();
            }

            if (mItem == null)
                return;
        }

        // The grey filters are applied after the parent's update, so they are the last colour set
        // on those buttons.
        super.updateDynamicWidgets();

        if (mShow == null || mPlaybackItem == null)
            return;

        // Grey out the navigation widgets
        if (mMediaPrev != null)
            mMediaPrev.setColorFilter(LibsynApp.getContext().getResources().getColor(R.color.solid_gray));
        if (mMediaNext != null)
            mMediaNext.setColorFilter(LibsynApp.getContext().getResources().getColor(R.color.solid_gray));
        if (mBack30 != null)
            mBack30.setColorFilter(LibsynApp.getContext().getResources().getColor(R.color.solid_gray));
        if (mForward30 != null)
            mForward30.setColorFilter(LibsynApp.getContext().getResources().getColor(R.color.solid_gray));
    }

    /**
     * Black background with white controls. The toggle shows the day icon, the mode the next tap
     * switches to. Below API 16 it uses setBackgroundDrawable, because setBackground only exists
     * from API 16.
     */
    private void setDarkColors() {
        mCarModeNightToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_day));
        mRootView.setBackgroundColor(getResources().getColor(android.R.color.black));
        mCarModeToggle.setBackgroundColor(getResources().getColor(android.R.color.white));
        mCarModeToggle.setTextColor(getResources().getColor(R.color.text_secondary));
        if (Build.VERSION.SDK_INT < 16) {
            mBack30.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_circle_button));
            mForward30.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_circle_button));
        } else {
            mBack30.setBackground(getResources().getDrawable(R.drawable.white_circle_button));
            mForward30.setBackground(getResources().getDrawable(R.drawable.white_circle_button));
        }
        mMediaPrev.setBackgroundColor(getResources().getColor(android.R.color.white));
        mMediaNext.setBackgroundColor(getResources().getColor(android.R.color.white));
    }

    /**
     * The mirror of setDarkColors: white background, black controls and the night icon, with the
     * same API 16 split for the skip buttons.
     */
    private void setLightColors() {
        mCarModeNightToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_night));
        mRootView.setBackgroundColor(getResources().getColor(android.R.color.white));
        mCarModeToggle.setBackgroundColor(getResources().getColor(android.R.color.black));
        mCarModeToggle.setTextColor(getResources().getColor(R.color.text_primary));
        if (Build.VERSION.SDK_INT < 16) {
            mBack30.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_circle_button));
            mForward30.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_circle_button));
        } else {
            mBack30.setBackground(getResources().getDrawable(R.drawable.black_circle_button));
            mForward30.setBackground(getResources().getDrawable(R.drawable.black_circle_button));

        }
        mMediaPrev.setBackgroundColor(getResources().getColor(android.R.color.black));
        mMediaNext.setBackgroundColor(getResources().getColor(android.R.color.black));
    }

    @Override
    protected int getLayoutResId() {
        // Returns the layout that must contain the carmode_toggle and carmode_daynight views used
        // in onCreateView.
        return R.layout.carmode;
    }
}
