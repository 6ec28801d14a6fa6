/*
 * Shows the episodes, favorites and downloads lists as three swipeable pages, each an
 * ItemListFragment that the inner adapter creates on demand. The page to open comes either from a
 * saved preference or from a ListPagerDescriptor passed in the fragment arguments. The descriptor
 * also carries the sort order, search, scope and selected item, which are handed only to the page
 * it names. Show updates, hidden-state changes, screenshot requests and page turns received here
 * are passed on to whichever child pages the adapter currently has registered. mListTitles is
 * filled by the adapter constructor, so the forwarding methods can reach the children only after
 * onCreateView has run.
 */
package tv.wizzard.podcastapp.MainViews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ListPagerDescriptor;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.SlidingTab.SlidingTabLayout;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.ItemDetailFragment;
import tv.wizzard.podcastapp.Views.ItemListFragment;
import tv.wizzard.podcastapp.Widgets.SmartFragmentStatePagerAdapter;

/**
 * Pager fragment holding the episodes, favorites and downloads lists.
 */
public class ListMainPagerFragment extends MainFragment implements CatalogMainActivity.showUpdatedCallback,
        CatalogMainActivity.screenShot {

    private static final String TAG = "ListMainPagerFragment";

    /**
     * Page titles in page order; it is null until the adapter is built in onCreateView, and its
     * size is the page count.
     */
    private ArrayList<String> mListTitles = null;
    private ViewPager mPager;
    private SampleListAdapter mAdapter = null;
    /**
     * Last show received, kept so pages created later can be given it in getItem.
     */
    private Show mShow = null;
    /**
     * Selection and list state to restore; it is cleared once the page it names has received a
     * page-change callback.
     */
    private ListPagerDescriptor mRestoreListPagerDescriptor;

    @Override
    public void doScreenshot() {

        // Only the first visible page that supports screenshots is asked to take one; the loop
        // stops after it.
        for (int i = 0; i < mListTitles.size(); i++)
        {
            Fragment fragment =  mAdapter.getRegisteredFragment(i);
            if (fragment instanceof CatalogMainActivity.screenShot)
            {
                if (fragment.isVisible())
                {
                    ((CatalogMainActivity.screenShot) fragment).doScreenshot();
                    break;
                }
            }
        }
    }

    protected void setSecondaryViews()
    {
        secondaryFragmentClass = ItemDetailFragment.class;
        secondaryActivityClass = null;
    }

    public interface pageTurned {
        void onPagerPageChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A missing arguments bundle or a value of another type throws here, and an empty
            // descriptor is used instead.
            mRestoreListPagerDescriptor = getArguments().getParcelable("tv.wizzard.podcastapp.fragment_user_object");
        }
        catch (Exception e) { // Will eat the ClassCast if we ever get a different object
            mRestoreListPagerDescriptor = new ListPagerDescriptor();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        mPager = view.findViewById(R.id.pager);
        mAdapter = new SampleListAdapter(getChildFragmentManager());
        mPager.setAdapter(mAdapter);

        // Only on a fresh start is the page read from the preference that onPause writes; on
        // recreation the pager restores its own position.
        if (savedInstanceState == null) {
            int pagerItem = Utils.readIntPreference("libsynLastItem");
            mPager.setCurrentItem(pagerItem);
        }

        SlidingTabLayout mSlidingTabLayout = view.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setViewPager(mPager);
        mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrollStateChanged(int state) { }
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int pos) {

                // Notify every list page that the pager moved
                for (int i = 0; i < mListTitles.size(); i++)
                {
                    Fragment fragment = mAdapter.getRegisteredFragment(i);
                    if (null != fragment  && fragment instanceof  pageTurned)
                    {
                        // When the page named by the restore descriptor is reached, the descriptor
                        // is dropped. Later onResume calls then no longer force that page, and
                        // newly built pages no longer receive its saved search and sort.
                        if ((mRestoreListPagerDescriptor != null) && (mRestoreListPagerDescriptor.getLastSelectedListType() == i))
                        {
                            ((pageTurned) fragment).onPagerPageChanged();
                            mRestoreListPagerDescriptor = null;
                        }
                        else
                        {
                            ((pageTurned) fragment).onPagerPageChanged();
                        }
                    }
                }
            }});

        // Extras for the secondary detail view start with list element id 0.
        extrasBundle = new Bundle();
        extrasBundle.putSerializable("tv.wizzard.podcastapp.list_element_id", 0L);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the current page so the next fresh creation reopens it.
        Utils.saveIntPreference(mPager.getCurrentItem(),"libsynLastItem");
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mRestoreListPagerDescriptor != null)
        {
            int item = mRestoreListPagerDescriptor.getLastSelectedListType();
            // -1 means the descriptor names no list, so the pager keeps its current page.
            // Otherwise this overrides the page restored from the preference.
            if (item != -1) {
                mPager.setCurrentItem(item);
            }
        }
    }

    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);

        // Before onCreateView there is no adapter and no registered page to notify.
        if (mListTitles == null) return;

        for (int i = 0; i < mListTitles.size(); i++)
        {
            Fragment fragment = mAdapter.getRegisteredFragment(i);
            if (null != fragment)
            {
                fragment.onHiddenChanged(hidden);
            }
        }
    }

    @Override
    public void onShowUpdated(Show show) {

        // Stored before the null check, so a show that arrives before the pages exist still
        // reaches them through getItem.
        mShow = show;

        if (mListTitles == null) return;

        for (int i = 0; i < mListTitles.size(); i++)
        {
            Fragment fragment = mAdapter.getRegisteredFragment(i);
            if (null != fragment && fragment instanceof CatalogMainActivity.showUpdatedCallback)
            {
                ((CatalogMainActivity.showUpdatedCallback) fragment).onShowUpdated(show);
            }
        }
    }

    protected int getLayoutResId()
    {
        return R.layout.fragment_pager_list;
    }

    public class SampleListAdapter extends SmartFragmentStatePagerAdapter {

        public SampleListAdapter(FragmentManager fm) {
            super(fm);
            // Fills the outer fragment's title list, so getResources needs the fragment to be
            // attached when the adapter is built.
            mListTitles = new ArrayList<String>();
            mListTitles.add(getResources().getString(R.string.title_episodes_view));
            mListTitles.add(getResources().getString(R.string.title_favorites_view));
            mListTitles.add(getResources().getString(R.string.title_downloads_view));
        }

        @Override
        public int getCount() {
            return mListTitles.size();
        }

        private ListDescriptor createRestoreListDescriptor(int type)
        {
            // Every page gets a fresh descriptor of its own type. Only the page matching the
            // restore descriptor's last selected type inherits its settings: with type 1 stored,
            // favorites gets the saved search and sort, while episodes and downloads start plain.
            ListDescriptor restoreList = new ListDescriptor(type);

            if ((mRestoreListPagerDescriptor != null) && (type == mRestoreListPagerDescriptor.getLastSelectedListType()))
            {
                ListDescriptor trueDescriptor = mRestoreListPagerDescriptor.getListDescriptor();
                restoreList.setAscending(trueDescriptor.isAscending());
                restoreList.setSearchText(trueDescriptor.getSearchText());
                restoreList.setScopeText(trueDescriptor.getScopeText());
                restoreList.setLastSelectedLibsynId(trueDescriptor.getLastSelectedLibsynId());
                restoreList.setRestoring(trueDescriptor.isRestoring());
            }

            return restoreList;
        }

        @Override
        public Fragment getItem(int position) {
            ItemListFragment fragment = null;

            switch (position)
            {
                case 0:
                    // Episodes passes false as the second argument while favorites and downloads
                    // pass true. Each new page is given the current show at once, because
                    // onShowUpdated only reaches pages that are already registered.
                    fragment = ItemListFragment.newInstance(createRestoreListDescriptor(LibsynListDescriptor.TYPE_EPISODES), false);
                    if (mShow != null)
                    {
                        fragment.onShowUpdated(mShow);
                    }
                    break;
                case 1:
                    fragment = ItemListFragment.newInstance(createRestoreListDescriptor(LibsynListDescriptor.TYPE_FAVORITES), true);
                    if (mShow != null)
                    {
                        fragment.onShowUpdated(mShow);
                    }
                    break;
                case 2:
                    fragment = ItemListFragment.newInstance(createRestoreListDescriptor(LibsynListDescriptor.TYPE_DOWNLOADS), true);
                    if (mShow != null)
                    {
                        fragment.onShowUpdated(mShow);
                    }
                    break;
                // Positions outside 0 to 2 produce null; getCount keeps the pager within the three
                // titles.
                default:
                    break;
            }
            return fragment;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return mListTitles.get(position);
        }
    }
}
