/*
 * Abstract base for a fragment that shows a catalog category's shows in a RecyclerView, either as
 * a grid or as a verbose single-column list. Subclasses supply requestShowsForCategory, which runs
 * on creation, on each search submit and when a reload broadcast arrives, and the adapter reads
 * counts and items from mCatalogCategory. determineDisplayColumns picks the column count from the
 * show count and from the grid/list toggle in the options menu. Two broadcast receivers are
 * registered in onCreate and unregistered in onDestroy, and a reload that arrives while the
 * fragment is hidden waits until onHiddenChanged shows it again.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tv.wizzard.podcastapp.CatalogData.CatalogCategory;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.MainFragment;
import tv.wizzard.podcastapp.Managers.ExternalShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Widgets.CatalogShowWidget;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;

public abstract class ShowsRecyclerFragment extends MainFragment
        implements CatalogCategory.CatalogCategoryCallback, SearchView.OnQueryTextListener {
    private static final String TAG = "CatalogShowRecycler";
    private static final int ADDITIONAL_LOAD_ITEMS = 60;

    protected RecyclerView mRecyclerView;
    protected GridLayoutManager mLayoutManager;
    protected LinearLayout mLoadingView;
    private SearchView mCategoriesSearchView;
    private TextView mCategoriesSearchText;
    protected String mSearchTerm;
    private ImageButton mAddRssButton;
    private Button mCancelButton;
    /**
     * Set when a reload broadcast arrives while the fragment is not visible, and cleared once
     * onHiddenChanged has run the refresh.
     */
    private boolean mShowRefreshNeeded;
    protected boolean mLoading = false;
    private ItemOffsetDecoration mItemDecoration;
    /**
     * True for grid mode and false for the verbose list; the menu toggle's checked state is the
     * inverse of this flag.
     */
    private boolean mIsGrid = true;
    private boolean mLastIsGrid = true;
    /**
     * Starts at 0, which no real column count equals, so the first determineDisplayColumns call
     * always installs a layout manager.
     */
    private int mLastNumColumns = 0;

    protected CatalogCategory mCatalogCategory;

    /**
     * Refreshes at once when visible; otherwise it only sets mShowRefreshNeeded so the work runs
     * when the fragment is shown.
     */
    private BroadcastReceiver mOnReloadCatalogShows = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (mVisible) {
                checkRefreshShows();
            } else {
                mShowRefreshNeeded = true;
            }
        }
    };

    /**
     * Drops search focus, asks the subclass for fresh shows with the current mSearchTerm, and
     * syncs the cancel button.
     */
    private void checkRefreshShows() {
        mCategoriesSearchView.clearFocus();
        requestShowsForCategory();
        updateSearchCancelVisibility();
    }

    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Intent would have a destId to the feed updated
            long destId = intent.getLongExtra("destId", -1);
            // Check to see if it is our new custom show and jump into it
            ExternalShowManager.checkLaunchCustomRssShow(ShowsRecyclerFragment.this, destId);
        }
    };

    protected abstract void requestShowsForCategory();

    /**
     * Clears both secondary targets inherited from MainFragment.
     */
    @Override protected void setSecondaryViews() {
        secondaryFragmentClass = null;
        secondaryActivityClass = null;
    }

    // Either regrid or switch from grid to list/verbose mode
    public void determineDisplayColumns() {
        int showCount, numColumns;
        // Grid mode with at least 3 shows gets 2 columns for 3 to 6 shows and 3 columns for 7 or
        // more. For example, 5 shows give 2 columns, 10 shows give 3, and 2 shows, or any count in
        // list mode, give 1.
        if ((showCount=mCatalogCategory.getShowCount()) >= 3 && mIsGrid) {
            numColumns = showCount < 7 ? 2 : 3;
        } else {
            numColumns=1;
        }
        // A new layout manager is built only when the mode or the column count changed, so
        // repeated calls with the same state leave the list untouched.
        if (mIsGrid!=mLastIsGrid || numColumns!=mLastNumColumns) {
            mLastNumColumns = numColumns;
            mLastIsGrid = mIsGrid;
            mLayoutManager = new GridLayoutManager(getActivity(), numColumns);
            mRecyclerView.setLayoutManager(mLayoutManager);
            // Turn padding on or off depending on wether we're in grid mode. The decoration is
            // taken off first, so it is never added twice.
            mRecyclerView.removeItemDecoration(mItemDecoration);
            if (mIsGrid) {
                mRecyclerView.addItemDecoration(mItemDecoration);
            }
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                                   Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mRecyclerView = view.findViewById(R.id.shows_recycler);
        mLoadingView = view.findViewById(R.id.loadingView);

        mCategoriesSearchView = view.findViewById(R.id.categories_search_bar);
        mCategoriesSearchView.setOnQueryTextListener(this);
        mCategoriesSearchText = view.findViewById(R.id.categories_search_text);

        mCancelButton = view.findViewById(R.id.categories_search_cancel);
        mAddRssButton = view.findViewById(R.id.rss_add);

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Acts only when a search is active. It clears the query without submitting it,
                // then calls onQueryTextSubmit with an empty string to hide the header and reload
                // the unfiltered shows.
                if (mSearchTerm!=null && mSearchTerm.length()>0) {
                    mCategoriesSearchView.setQuery("", false);
                    onQueryTextSubmit("");
                }
            }
        });

        // The add-RSS button is wired only when the app_catalog_id string resource equals "1";
        // otherwise it is removed from the layout.
        if (LibsynApp.getContext().getResources().getString(R.string.app_catalog_id).equals("1")) {
            mAddRssButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    ExternalShowManager.promptAddCustomRssShow(ShowsRecyclerFragment.this);
                }
            });
        } else {
            mAddRssButton.setVisibility(View.GONE);
        }

        // Layout manager depends on how many results we are displaying, so don't
        // set one yet

        mItemDecoration = new ItemOffsetDecoration(getActivity(), R.dimen.item_offset);
        // Added here for the initial grid mode; determineDisplayColumns removes it before deciding
        // whether to add it again.
        mRecyclerView.addItemDecoration(mItemDecoration);
        mRecyclerView.setAdapter(new CatalogShowsAdapter());
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Starts the subclass's load right away, even though no layout manager has been set on the
        // list yet.
        requestShowsForCategory();

        setHasOptionsMenu(true);
        updateSearchCancelVisibility();
        return view;
    }

    @Override public void onHiddenChanged (boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs a deferred reload once the fragment becomes visible again, then clears the flag so
        // it runs only once.
        if (!hidden && mShowRefreshNeeded) {
            checkRefreshShows();
            mShowRefreshNeeded = false;
        }
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.recycler_grid_list, menu);

        ToggleButton mIsGridButton =
                (ToggleButton) menu.findItem(R.id.recycler_grid_list).getActionView()
                        .findViewById(R.id.recycler_toggle_grid);

        // A checked toggle means list mode, so it starts checked only when mIsGrid is false.
        mIsGridButton.setChecked(!mIsGrid);
        mIsGridButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                mIsGrid = !checked;
                determineDisplayColumns();
            }
        });
    }

    @Override public boolean onQueryTextSubmit(String s) {

        mCategoriesSearchView.clearFocus();
        // A non-empty query shows a Results for header and becomes the search term. An empty one
        // hides the header and stores an empty string rather than null; either way the subclass
        // reloads.
        if (s.length()>0) {
            mCategoriesSearchText.setText("Results for " + s + ":");
            mCategoriesSearchText.setVisibility(View.VISIBLE);
            mSearchTerm = s;
        } else {
            mCategoriesSearchText.setText("");
            mCategoriesSearchText.setVisibility(View.GONE);
            mSearchTerm = "";
        }
        requestShowsForCategory();
        updateSearchCancelVisibility();
        return true;
    }

    /**
     * Returns true without acting, so typing alone starts no search; only submit reloads.
     */
    @Override public boolean onQueryTextChange(String s) {
        return true;
    }

    private class CatalogShowsAdapter extends RecyclerView.Adapter<CatalogShowsAdapter.ViewHolder> {
        public CatalogShowsAdapter() {
        }

        @Override public CatalogShowsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                                                           int viewType) {
            CatalogShowWidget mCatalogShowsWidget = new CatalogShowWidget(viewGroup.getContext());
            mCatalogShowsWidget.doInflate();
            return new ViewHolder(mCatalogShowsWidget);
        }

        /**
         * Grid mode shows compact cells and list mode shows verbose ones, decided per bind from
         * mIsGrid.
         */
        @Override public void onBindViewHolder(CatalogShowsAdapter.ViewHolder viewHolder,
                                               final int i) {
            Show show = mCatalogCategory.getShowAtPosition(i);
            viewHolder.mItemLayoutView.setShow(show);
            if (mIsGrid) {
                viewHolder.mItemLayoutView.setVerbose(false);
            } else {
                viewHolder.mItemLayoutView.setVerbose(true);
            }
        }

        /**
         * The item count comes straight from mCatalogCategory, so the adapter has no list of its
         * own.
         */
        @Override public int getItemCount() {
            return mCatalogCategory.getShowCount();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public CatalogShowWidget mItemLayoutView;

            public ViewHolder(CatalogShowWidget v) {
                super(v);
                mItemLayoutView = v;
            }
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter iff = new IntentFilter("tv.wizzard.podcastapp.RELOAD_CATALOG_SHOWS");
        // Registered with LibsynBroadcast.PRIVATE_PERMISSION, so only senders holding that
        // permission reach these receivers; onDestroy unregisters both.
        LibsynApp.getContext().registerReceiver(mOnReloadCatalogShows, iff,
                LibsynBroadcast.PRIVATE_PERMISSION, null);

        IntentFilter iff2 = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        LibsynApp.getContext().registerReceiver(mOnDbUpdateCompleteNotification, iff2,
                LibsynBroadcast.PRIVATE_PERMISSION, null);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        LibsynApp.getContext().unregisterReceiver(mOnReloadCatalogShows);
        LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);
    }

    private void updateSearchCancelVisibility() {
        // Returns early when the view has not been built yet and the button is still unset.
        if (mCancelButton==null) return;
        if (mSearchTerm!=null && mSearchTerm.length()>0) {
            mCancelButton.setVisibility(View.VISIBLE);
        } else {
            mCancelButton.setVisibility(View.GONE);
        }
    }

    /**
     * Pads every item equally on all four sides, which spaces grid cells apart.
     */
    private static class ItemOffsetDecoration extends RecyclerView.ItemDecoration {
        private int mItemOffset;

        public ItemOffsetDecoration(int itemOffset) {
            mItemOffset = itemOffset;
        }

        public ItemOffsetDecoration(Context context, int itemOffsetId) {
            // Converts the dimension resource to whole pixels before passing it on.
            this(context.getResources().getDimensionPixelSize(itemOffsetId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
        }
    }

    /**
     * Names the layout for this fragment; onCreateView looks up the recycler, loading view and
     * search views in the view returned by super.onCreateView.
     */
    @Override protected int getLayoutResId() {
        return R.layout.catalog_show_recycler_fragment;
    }
}
