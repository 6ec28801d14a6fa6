/*
 * The drawer of the main screen. Its rows are the entries MainMenuManager built; a tap asks the
 * host to show that entry's page, and the host answers -1 to accept or the position to keep
 * checked. setUp is called by the host once its layout is in place and again after each menu
 * rebuild: it refreshes the rows, ties the drawer to the action bar's home button and selects a
 * page, the one a page descriptor names, or the saved one when none is selected yet. The drawer
 * opens by itself until the user has opened it once.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.Managers.MainMenuManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class NavigationDrawerFragment extends Fragment {
    /**
     * Key for both the saved state and the preference that survives restarts;
     * ItemCategoryMainFragment reads the same preference for its drawer position.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Preference key for whether the user has opened the drawer, read in onCreate and written once
     * from onDrawerOpened.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    public interface NavigationDrawerCallbacks {
        /**
         * Returns -1 when the page was shown, or the position to keep checked.
         */
        int onNavigationDrawerItemSelected(int position, int oldSelection);

        /**
         * With override set, an existing page for the position is recreated.
         */
        int onNavigationDrawerItemSelected(int position, int oldSelection, boolean override);
    }

    /**
     * Set only when the host implements NavigationDrawerCallbacks; without it a tap still checks
     * and saves the position.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;
    private DrawerAdapter mAdapter;

    /**
     * The checked row: from the saved state on recreation, from the preference otherwise, and
     * rewritten on each selection.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * False until the first selectItem, so setUp selects the saved page only once.
     */
    private boolean mPageSelected = false;
    /**
     * Set on recreation from saved state, which stops setUp from opening the drawer by itself.
     */
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NavigationDrawerCallbacks)
            mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUserLearnedDrawer = Utils.readBooleanPreference(PREF_USER_LEARNED_DRAWER);

        if (savedInstanceState != null) {
            // On recreation the saved state takes precedence over the stored preference.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        } else {
            mCurrentSelectedPosition = Utils.readIntPreference(STATE_SELECTED_POSITION);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // For the drawer toggle's home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root is the ListView itself, so the fragment's view is the list.
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap never forces the page to be recreated; only a descriptor passed to setUp
                // does.
                selectItem(position, false);
            }
        });
        mAdapter = new DrawerAdapter();
        mDrawerListView.setAdapter(mAdapter);
        return mDrawerListView;
    }

    public boolean isDrawerOpen() {
        // Both are null until setUp, so the drawer counts as closed before then.
        return mDrawerLayout != null && mFragmentContainerView != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer() {
        if (mDrawerLayout != null && mFragmentContainerView != null)
            mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    /**
     * Safe to call again: the rows are refreshed, and a page is selected only for a descriptor
     * that names one, or when none is selected yet or the selected one is gone.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Parcelable pageDescriptor) {
        // The drawer container in the host layout, which openDrawer and closeDrawer act on.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // Menu entries may have changed since the last call, and the adapter reads the count and
        // titles live from MainMenuManager.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // The toggle and its listener are made once, so repeat calls don't stack listeners on the
        // DrawerLayout.
        boolean firstSetUp = mDrawerToggle == null;
        if (firstSetUp) {
            mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    // Drawer callbacks can come after the fragment is detached, when getActivity
                    // would return null.
                    if (!isAdded())
                        return;
                    getActivity().invalidateOptionsMenu();
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    if (!isAdded())
                        return;
                    if (!mUserLearnedDrawer) {
                        mUserLearnedDrawer = true;
                        Utils.saveBooleanPreference(true, PREF_USER_LEARNED_DRAWER);
                    }
                    getActivity().invalidateOptionsMenu();
                }
            };
            mDrawerLayout.addDrawerListener(mDrawerToggle);

            // Posted so the home indicator syncs after layout, once the drawer's open state is in
            // place.
            mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (mDrawerToggle != null)
                        mDrawerToggle.syncState();
                }
            });
        }

        int count = MainMenuManager.get().getNumberMenus();

        // No descriptor, or a negative page for it, falls through to the saved page.
        int position = pageDescriptor != null ? MainMenuManager.get().getPageForDescriptor(pageDescriptor) : -1;
        if (position >= 0) {
            // override makes the host rebuild the page for the descriptor even when that page is
            // already shown.
            selectItem(position, true);
        } else if (!mPageSelected || mCurrentSelectedPosition >= count) {
            // After a rebuild with fewer entries the saved position may be past the end: position
            // 5 with 4 entries falls back to 0, and an empty menu also selects 0.
            if (mCurrentSelectedPosition >= count || mCurrentSelectedPosition < 0)
                mCurrentSelectedPosition = 0;
            selectItem(mCurrentSelectedPosition, false);
        }

        // Opened after the first page is selected, since selecting a page closes the drawer.
        if (firstSetUp && !mUserLearnedDrawer && !mFromSavedInstanceState)
            mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    private void selectItem(int position, boolean override) {
        int oldSelection = mCurrentSelectedPosition;
        // With no host callbacks the result stays -1, so the tapped position is taken as shown.
        int result = -1;

        if (mCallbacks != null) {
            if (override)
                result = mCallbacks.onNavigationDrawerItemSelected(position, oldSelection, true);
            else
                result = mCallbacks.onNavigationDrawerItemSelected(position, oldSelection);
        }

        // A host that refuses returns the position to keep: tapping row 3 while row 1 is shown and
        // getting 1 back leaves row 1 checked.
        mCurrentSelectedPosition = (result == -1) ? position : result;
        mPageSelected = true;
        // Saved on each selection so the next launch starts on this page.
        Utils.saveIntPreference(mCurrentSelectedPosition, STATE_SELECTED_POSITION);

        if (mDrawerListView != null)
            mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);

        closeDrawer();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate ahead of the preference.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the toggle's indicator in step with the new configuration.
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the drawer; other items go to the
        // default handling.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item))
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * One row per menu entry: its icon and its title, with the entry's superscript raised after
     * it.
     */
    private class DrawerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Read from MainMenuManager on each call, so notifyDataSetChanged after a menu rebuild
            // picks up added or removed entries.
            return MainMenuManager.get().getNumberMenus();
        }

        @Override
        public Object getItem(int position) {
            return MainMenuManager.get().getMenuTitleForPosition(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and every field is set again below, so text and icons from
            // an earlier row don't carry over.
            if (convertView == null)
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_row, parent, false);

            MainMenuManager menuManager = MainMenuManager.get();
            CharSequence title = menuManager.getMenuTitleForPosition(position);
            CharSequence superscript = menuManager.getSuperscriptForPosition(position);

            TextView titleView = convertView.findViewById(R.id.drawer_row_title);
            // length() is read directly, so the manager must return a non-null superscript; an
            // empty one leaves the plain title.
            if (superscript.length() > 0) {
                SpannableStringBuilder text = new SpannableStringBuilder(title.toString() + superscript.toString());
                // The spans cover only the appended superscript: for title "News" and superscript
                // "3", len is 4 and the spans run from 4 to 5, drawing the 3 raised at half size.
                int len = title.length();
                text.setSpan(new SuperscriptSpan(), len, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new RelativeSizeSpan(0.5f), len, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleView.setText(text);
            } else {
                titleView.setText(title);
            }

            ImageView iconView = convertView.findViewById(R.id.drawer_row_icon);
            iconView.setImageResource(menuManager.getImageResourceForPosition(position));

            return convertView;
        }
    }
}
