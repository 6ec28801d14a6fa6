package tv.wizzard.podcastapp.CatalogViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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

import androidx.gridlayout.widget.GridLayout;

import java.util.ArrayList;

import tv.wizzard.podcastapp.CatalogData.CatalogCategory;
import tv.wizzard.podcastapp.DB.Category;
import tv.wizzard.podcastapp.DB.CategoryDatabase;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.MainFragment;
import tv.wizzard.podcastapp.Managers.CategoryManager;
import tv.wizzard.podcastapp.Managers.ExternalShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.CatalogShowWidget;

/**
 * Lists catalog categories, one row of shows per category. Rows are added one category per
 * periodic tick, and each category calls back into categoriesUpdated when its shows arrive.
 */
public class CatalogShowFragment extends MainFragment implements CatalogCategory.CatalogCategoryCallback,
        SearchView.OnQueryTextListener, CatalogMainActivity.screenShot {
    private final static String TAG = "CatalogShowFragment";
    private LinearLayout mLinearLayout;
    private LinearLayout mOfflineView;
    private ArrayList<CatalogCategory> mCategoryShows = new ArrayList<>();
    private LinearLayout mLoadingView;
    private SearchView mCategoriesSearchView;
    private TextView mCategoriesSearchText;
    private Button mCancelButton;
    private ImageButton mAddRssButton;

    private String mSearchTerm;
    private CategoryDatabase.CategoryCursor mCategoryCursor;
    private PeriodicHandler mPeriodicHandler;
    private boolean mReloadList;
    private int mVisibleShowCount;
    private CatalogShowWidget mFirstShow;

    @Override
    protected void setSecondaryViews() {
        secondaryFragmentClass = null;
        secondaryActivityClass = null;
    }

    public void doScreenshot() {
        if(mFirstShow != null) {
            mFirstShow.performClick();
        }
        // The delay gives the click time to open the show before the screenshot markers are
        // logged. If mFirstShow is null, only the markers are logged.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Log.i("SCREENSHOT", "TAKE_SCREENSHOT3");
                Log.i("SCREENSHOT", "SCREENSHOTS_COMPLETE");
            }
        }, 4000);
    }

    /**
     * Called when the category database has completed an update. Re-query the
     * categories so the category views pick up the newly queried shows.
     */
    private BroadcastReceiver mOnDbCategoriesCompleteNotification = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent i) {
            requestCategories();
        }
    };

    private BroadcastReceiver mOnActionOfflineNotification = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent i) {
            // If we went offline, make sure the loading bar is not shown.
            mLoadingView.setVisibility(View.GONE);
            mOfflineView.setVisibility(View.VISIBLE);
        }
    };

    private BroadcastReceiver mOnActionOnlineNotification = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent i) {
            mOfflineView.setVisibility(View.GONE);
            requestCategories();
        }
    };

    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent i) {
            // A missing "destId" extra gives -1, and that value is passed on unchanged.
            long destId = i.getLongExtra("destId", -1L);
            ExternalShowManager.checkLaunchCustomRssShow(CatalogShowFragment.this, destId);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Listen for ACTION_DB_CATEGORIES_COMPLETE notifications
        IntentFilter filter1 = new IntentFilter("tv.wizzard.podcastapp.DB_CATEGORIES_COMPLETE");
        // The permission argument means only senders that hold this permission can deliver these
        // broadcasts. The same pattern is used for all four receivers.
        LibsynApp.getContext()
                .registerReceiver(mOnDbCategoriesCompleteNotification, filter1,
                        LibsynBroadcast.PRIVATE_PERMISSION, null);

        // Also listen for ACTION_DEVICE_OFFLINE, so we can make sure we are not showing
        // the loading icon.
        IntentFilter filter2 = new IntentFilter("tv.wizzard.podcastapp.DEVICE_OFFLINE");
        LibsynApp.getContext()
                .registerReceiver(mOnActionOfflineNotification, filter2,
                        LibsynBroadcast.PRIVATE_PERMISSION, null);

        // Also listen for ACTION_DEVICE_ONLINE, so we can be sure to fetch categories
        // when we come back online.
        IntentFilter filter3 = new IntentFilter("tv.wizzard.podcastapp.DEVICE_ONLINE");
        LibsynApp.getContext()
                .registerReceiver(mOnActionOnlineNotification, filter3,
                        LibsynBroadcast.PRIVATE_PERMISSION, null);

        // Also listen for ACTION_DB_UPDATE_COMPLETE, so we can handle a custom RSS show.
        IntentFilter filter4 = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        LibsynApp.getContext()
                .registerReceiver(mOnDbUpdateCompleteNotification, filter4,
                        LibsynBroadcast.PRIVATE_PERMISSION, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every receiver registered in onCreate must be unregistered here, on the same application
        // context, or it outlives the fragment.
        LibsynApp.getContext().unregisterReceiver(mOnDbCategoriesCompleteNotification);
        LibsynApp.getContext().unregisterReceiver(mOnActionOfflineNotification);
        LibsynApp.getContext().unregisterReceiver(mOnActionOnlineNotification);
        LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);
        // The category walk ends with the fragment, and so does its cursor.
        if (mPeriodicHandler != null) {
            mPeriodicHandler.stopUpdates();
        }
        if (mCategoryCursor != null) {
            mCategoryCursor.close();
        }
    }

    /**
     * mIsGrid is the layout currently on screen and mRequestIsGrid is the layout wanted. The two
     * start out different so that the first categoriesUpdated call builds the views.
     */
    private boolean mIsGrid = false;
    private boolean mRequestIsGrid = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, parent, savedInstanceState);

        // Keep various views to deal with text searching.
        mLinearLayout = (LinearLayout) view.findViewById(R.id.catalog_shows_layout);
        mLoadingView = (LinearLayout) view.findViewById(R.id.loadingView);
        mCategoriesSearchView = (SearchView) view.findViewById(R.id.categories_search_bar);
        mCategoriesSearchView.setOnQueryTextListener(this);
        mCategoriesSearchText = (TextView) view.findViewById(R.id.categories_search_text);
        mCancelButton = (Button) view.findViewById(R.id.categories_search_cancel);
        mAddRssButton = (ImageButton) view.findViewById(R.id.rss_add);
        mOfflineView = (LinearLayout) view.findViewById(R.id.offlineView);

        // If the device is not online, don't start the loading animation.
        if(!Utils.isNetworkAvailable(getActivity())) {
            mOfflineView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
        }

        // When the user cancels, clear the search term, but only if there is a term to clear.
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSearchTerm != null && mSearchTerm.length() > 0) {
                    mCategoriesSearchView.setQuery("", false);
                    onQueryTextSubmit("");
                }
            }
        });

        // Only the main catalog (id == 1) lets users add their own RSS shows.
        if(LibsynApp.getContext().getResources().getString(R.string.app_catalog_id).equals("1")) {
            mAddRssButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExternalShowManager.promptAddCustomRssShow(CatalogShowFragment.this);
                }
            });
        }
        else {
            mAddRssButton.setVisibility(View.GONE);
        }

        setHasOptionsMenu(true);


        // Start by requesting categories.
        requestCategories();

        // Initialize the visibility of the cancel button by whether
        // or not there is a search term.
        updateSearchCancelVisibility();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.grid_list, menu);

        // Make toggled state of grid/list agree with boolean. Checked means list, as in the
        // listener below, and the layout asked for is the one on screen once the rows are built.
        final ToggleButton toggle = (ToggleButton) menu.findItem(R.id.grid_list).getActionView().findViewById(R.id.toggle_grid);
        toggle.setChecked(!mRequestIsGrid);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A checked toggle means list layout, so the grid flag is the inverse of the
                // toggle.
                mRequestIsGrid = !isChecked;
                categoriesUpdated();
            }
        });

    }

    /**
     * Show the loading view and fetch all the categories from the DB.
     */
    void requestCategories() {
        // Start the animated loading icon.
        mLoadingView.setVisibility(View.VISIBLE);

        // The next categoriesUpdated call must clear every existing row, because the category list
        // is about to be rebuilt from scratch; with no shows counted as visible it is not skipped.
        mReloadList = true;
        mVisibleShowCount = 0;

        // If the periodic handler has not been created, create it and fire it.
        if(mPeriodicHandler == null) {

            // Each tick takes the next category from the cursor and fetches its shows.
            mPeriodicHandler = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() {
                @Override
                public void onPeriodicUpdate() {
                    // A null cursor means every category has been handed out, so ticks do nothing
                    // until requestCategories sets a new cursor.
                    if (mCategoryCursor != null) {
                        if (mCategoryCursor.moveToNext()) {
                            Category category = mCategoryCursor.getCategory();
                            CatalogCategory catalogCategory =
                                    new CatalogCategory(category.getCatId(),
                                            category.getName(),
                                            CatalogShowFragment.this);
                            // Each category fetches its first 50 shows, starting at offset 0,
                            // filtered by the current search term.
                            catalogCategory.fetchShows(mSearchTerm, 0, 50);
                            mCategoryShows.add(catalogCategory);
                        } else {
                            // Once the cursor is exhausted it is closed and nulled, which ends the
                            // loading state for this pass.
                            mCategoryCursor.close();
                            mCategoryCursor = null;
                            mLoadingView.setVisibility(View.GONE);
                        }
                    }
                }
            });
            // Update category shows once per second.
            mPeriodicHandler.startUpdates(1000);
        }
        // The old cursor is closed before the new one replaces it, so a reload that starts
        // mid-walk does not leak it.
        if (mCategoryCursor != null) {
            mCategoryCursor.close();
        }
        mCategoryCursor = CategoryManager.get().queryCategories();
        // Move the cursor to before the first row.
        mCategoryCursor.moveToPosition(-1);
        // The list is cleared after the new cursor is in place, so the next tick starts filling an
        // empty list from the first category.
        mCategoryShows.clear();
    }

    /**
     * Called by a CatalogCategory when its shows have been fetched.
     */
    @Override
    public void categoriesUpdated() {

        // Count the fetched shows; nothing to do if the layout is unchanged
        // and all of them are already visible.
        int showCount = 0;
        // Only categories whose show list is non-null are counted.
        for (CatalogCategory category : mCategoryShows) {
            if (category.getCategoryShows() != null) {
                showCount += category.getCategoryShows().size();
            }
        }
        // The method returns early only when the layout is unchanged and no new shows have arrived
        // since the last render. A showCount of 0 never returns early, so an empty result still
        // clears the rows.
        if (mRequestIsGrid == mIsGrid &&
                showCount > 0 &&
                showCount <= mVisibleShowCount) {
            return;
        }

        if (mIsGrid != mRequestIsGrid) {
            mReloadList = true;
        }
        mIsGrid = mRequestIsGrid;

        // Protect ourselves on Configuration changes.
        if (getActivity() == null) {
            return;
        }
        if(mReloadList) {
            mLinearLayout.removeAllViews();
            mReloadList = false;
            mVisibleShowCount = 0;
        }

        // ix counts only categories that have shows, so it lines up with the child rows already in
        // mLinearLayout. A row is inflated only for a category beyond the existing rows, which
        // means earlier rows are never rebuilt unless mReloadList is set.
        int ix = 0;
        for (CatalogCategory category : mCategoryShows) {
            if(category.getShowCount() == 0) {
                continue;
            }
            if (mLinearLayout.getChildCount() <= ix) {
                int layout_res = R.layout.category_layout_list;
                if (mIsGrid) {
                    layout_res = R.layout.category_layout_grid;
                }
                LayoutInflater li = (LayoutInflater)
                        getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout catLayout = (LinearLayout) li.inflate(layout_res,
                        mLinearLayout, false);

                TextView title = (TextView) catLayout.findViewById(R.id.choice_title);
                title.setText(category.getCategoryName());

                Button seeAll = (Button) catLayout.findViewById(R.id.see_all);
                if (seeAll != null) {
                    // The category is stored in the button's tag, so the shared click handler can
                    // read the category id from the view it receives.
                    seeAll.setTag(category);
                    seeAll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent catIntent = new Intent(getActivity(),
                                    CatalogShowRecyclerFragmentActivity.class);
                            catIntent.putExtra(
                                    "tv.wizzard.podcastapp.elem_id",
                                    ((CatalogCategory) v.getTag()).getCategoryId());
                            getActivity().startActivity(catIntent);
                        }
                    });
                }
                GridLayout choiceGrid = (GridLayout) catLayout.findViewById(R.id.choice_grid);

                ArrayList<Show> categoryShows = category.getCategoryShows();
                if (categoryShows != null) {

                    // Set up all the shows for each of the views in the category,
                    // starting at the first view.
                    for (int viewix = 0; viewix < choiceGrid.getChildCount(); viewix++) {
                        CatalogShowWidget widget =
                                (CatalogShowWidget) choiceGrid.getChildAt(viewix);
                        // The first widget of the first non-empty category is kept as the click
                        // target for doScreenshot.
                        if(viewix == 0 && ix == 0) {
                            mFirstShow = widget;
                        }

                        // If there are still views to be set but we are outside the bounds of
                        // the show list, make sure we make the remaining views invisible
                        // and of low height.
                        if (viewix >= categoryShows.size()) {
                            // Spare widgets beyond the show count are hidden and given a 1px
                            // height, so the grid does not keep empty space for them.
                            for (int i = viewix; i < choiceGrid.getChildCount(); i++) {
                                widget = (CatalogShowWidget) choiceGrid.getChildAt(i);
                                widget.setVisibility(View.INVISIBLE);
                                ViewGroup.LayoutParams params = widget.getLayoutParams();
                                params.height = 1;
                                widget.setLayoutParams(params);
                            }
                            break; //out of view loop
                        }
                        // Grid layout shows compact widgets and list layout shows verbose ones.
                        if (mIsGrid) {
                            widget.setVerbose(false);
                        } else {
                            widget.setVerbose(true);
                        }
                        Show currentShow = categoryShows.get(viewix);
                        widget.setVisibility(View.VISIBLE);
                        // The running total is compared with the next showCount to skip redundant
                        // redraws.
                        mVisibleShowCount++;
                        widget.setShow(currentShow);
                    }
                }
                // A category with no shows gets no row. In that case ix still advances, so later
                // categories are matched by the child count check at the top of the loop.
                if(categoryShows != null && categoryShows.size() > 0) {
                    mLinearLayout.addView(catLayout);
                }
                Log.i(TAG, "Visible show count is " + mVisibleShowCount);
            }
            ix++;
        }
    }

    /*
     * On submit, remember the search text, and call a routine to update the category views.
     */
    public boolean onQueryTextSubmit(String text) {
        Log.i(TAG, "Submit text is " + text);
        mCategoriesSearchView.clearFocus();
        // An empty submission clears the search. mSearchTerm becomes "" rather than null.
        if (text.length() > 0) {
            mCategoriesSearchText.setText("Results for " + text + ":");
            mCategoriesSearchText.setVisibility(View.VISIBLE);
            mSearchTerm = text;
        } else {
            mCategoriesSearchText.setText("");
            mCategoriesSearchText.setVisibility(View.GONE);
            mSearchTerm = "";
        }

        // Resetting the count keeps the early return in categoriesUpdated from skipping the
        // rebuild for the new results.
        mVisibleShowCount = 0;
        requestCategories();
        updateSearchCancelVisibility();
        return true;
    }

    /*
     * We don't care about query text change, only submit.
     */
    @Override
    public boolean onQueryTextChange(String text) { return true; }

    private void updateSearchCancelVisibility() {
        if(mCancelButton == null) {
            return;
        }
        if(mSearchTerm != null && mSearchTerm.length() > 0) {
            mCancelButton.setVisibility(View.VISIBLE);
        } else {
            mCancelButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.catalog_show_main;
    }
}
