/*
 * Base of the pages the drawer shows. newInstance builds a page from its class and drawer
 * position, which MainMenuManager finds by reflection. Each time the page is shown (resumed while
 * not hidden, or unhidden while resumed) it tells a host that implements Callbacks its position,
 * so the action bar title follows it, and the secondary view classes it pairs with, so the right
 * pane of a two-pane screen is laid out and filled from extrasBundle.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class MainFragment extends LibsynFragment {
    private static final String ARG_SECTION_NUMBER = "tv.wizzard.podcastapp.section_number";

    public interface Callbacks {
        void onSectionAttached(int position);
        void onLayoutSecondaryView(Class<?> viewType, Class<?> secondaryActivity);
        void onSecondaryView(Class<?> viewType, Class<?> secondaryActivity, Bundle extras, boolean openActivity, View sharedView);
    }

    /**
     * The detail fragment shown beside the page on a two-pane screen, and the activity started
     * for it otherwise; null when the page has none.
     */
    protected Class<?> secondaryFragmentClass;
    protected Class<?> secondaryActivityClass;
    /**
     * Extras for the secondary view when the page is shown; null shows none.
     */
    protected Bundle extrasBundle;
    /**
     * True while the page is resumed and not hidden.
     */
    protected boolean mVisible;

    Callbacks mCallbacks;
    /**
     * The right pane is filled when the page is first shown or shown again after being hidden,
     * not on every resume, so a detail chosen there survives a trip to another screen.
     */
    private boolean mSecondaryShown = false;

    /**
     * The arguments always hold the position, so callers may add to them.
     */
    public static Fragment newInstance(Class<?> cls, int position) {
        Fragment fragment;
        try {
            fragment = (Fragment) cls.getConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Unable to create " + cls.getName(), e);
        }

        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, position);
        fragment.setArguments(args);
        return fragment;
    }

    protected abstract void setSecondaryViews();

    protected abstract int getLayoutResId();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Pages are also hosted by single-fragment activities, which have no callbacks.
        if (context instanceof Callbacks)
            mCallbacks = (Callbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSecondaryViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden())
            pageShown();
    }

    @Override
    public void onPause() {
        super.onPause();
        mVisible = false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            mVisible = false;
            mSecondaryShown = false;
        }
        else if (isResumed())
            pageShown();
    }

    private void pageShown() {
        mVisible = true;

        if (mCallbacks != null) {
            int position = getArguments() != null ? getArguments().getInt(ARG_SECTION_NUMBER, 0) : 0;
            mCallbacks.onSectionAttached(position);
            mCallbacks.onLayoutSecondaryView(secondaryFragmentClass, secondaryActivityClass);
            if (!mSecondaryShown) {
                mSecondaryShown = true;
                // A copy, since the host merges the detail fragment's arguments into the extras.
                mCallbacks.onSecondaryView(secondaryFragmentClass, secondaryActivityClass, extrasBundle != null ? new Bundle(extrasBundle) : null, false, null);
            }
        }

        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }
}
