package tv.wizzard.podcastapp.CatalogViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import tv.wizzard.podcastapp.CatalogData.CatalogCategory;
import tv.wizzard.podcastapp.DB.Category;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.CategoryManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Shows the shows of a single category as a paged list, fetching ADDITIONAL_LOAD_ITEMS more each
 * time the user scrolls to the end.
 */
public class CatalogShowRecyclerFragment extends ShowsRecyclerFragment
    implements CatalogMainActivity.screenShot {

    private static final int ADDITIONAL_LOAD_ITEMS = 60;

    // Argument key for the id of the category whose shows are listed.
    public static final String CATEGORY_ID = "tv.wizzard.podcastapp.category_id";

    private LinearLayout mOfflineView;

    // Scroll state used to detect the end of the list.
    private int mTotalItemCount;
    private int mPastVisibleItems;
    private int mVisibleItemCount;

    private int mItemsDisplayed;
    private int mItemsRequested;

    @Override
    public void doScreenshot() {
        // Assumes the item at position 0 is already bound. If it is not,
        // findViewHolderForAdapterPosition returns null and this call throws.
        mRecyclerView.findViewHolderForAdapterPosition(0)
                .itemView.performClick();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Log.i("SCREENSHOT", "TAKE_SCREENSHOT3");
                Log.i("SCREENSHOT", "SCREENSHOTS_COMPLETE");
            }
        }, 4000);
    }

    public static CatalogShowRecyclerFragment newInstance(long category_id) {

        Bundle args = new Bundle();
        args.putLong(CATEGORY_ID, category_id);

        CatalogShowRecyclerFragment fragment = new CatalogShowRecyclerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private BroadcastReceiver mOnActionOfflineNotification = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent i) {
            // If we went offline, make sure the loading bar is not shown.
            mLoadingView.setVisibility(View.GONE);
            mOfflineView.setVisibility(View.VISIBLE);
            // Clearing mLoading lets a later scroll to the end trigger a fetch again.
            mLoading = false;
        }
    };

    private BroadcastReceiver mOnActionOnlineNotification = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent i) {
            mOfflineView.setVisibility(View.GONE);
            requestShowsForCategory();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LibsynApp.getContext().unregisterReceiver(mOnActionOfflineNotification);
        LibsynApp.getContext().unregisterReceiver(mOnActionOnlineNotification);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                                     Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, parent, savedInstanceState);
        mOfflineView = (LinearLayout) view.findViewById(R.id.offlineView);

        // If the device is not online, don't start the loading animation.
        if(!Utils.isNetworkAvailable(getActivity())) {
            mOfflineView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
        }

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Keep track of the item counts and request more items when the
                // end of the list is reached.

                mVisibleItemCount = mLayoutManager.getChildCount();
                mTotalItemCount = mLayoutManager.getItemCount();
                mPastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

                // mLoading blocks duplicate page requests while a fetch is in flight. Each page
                // advances the offset by 60, for example 0, then 60, then 120.
                if (!mLoading) {
                    // The end of the list has been reached when the first visible position plus
                    // the number of visible children covers every item. For example, 50 + 10 >=
                    // 60.
                    if ((mVisibleItemCount + mPastVisibleItems) >= mTotalItemCount) {
                        //End of list
                        // Display loading bar.
                        mLoadingView.setVisibility(View.VISIBLE);
                        mLoading = true;
                        // Ask for next items
                        mCatalogCategory.fetchShows(mSearchTerm, mItemsRequested,ADDITIONAL_LOAD_ITEMS);
                        mItemsRequested += ADDITIONAL_LOAD_ITEMS;
                    }
                }
            }
        });
        return view;
    }

    /**
     * Determine what shows we are attempting to view and create a Catalog Category
     * to handle the retrieval of the desired shows.
     */
    @Override
    protected void requestShowsForCategory() {
        // Both counters restart at zero, so a new request begins again from offset 0.
        mItemsDisplayed = 0;
        mItemsRequested = 0;

        long category_id = getArguments().getLong(CATEGORY_ID);
        // An id of 0 or less, including a missing argument, falls back to an unnamed "Shows"
        // category with id 0.
        if(category_id > 0) {
            Category category = CategoryManager.get().getCategory(category_id);

            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            // With a custom action bar view, the title goes into its text view. Otherwise the
            // standard title is used.
            View v = ab.getCustomView();
            if(v != null) {
                TextView title = (TextView) v.findViewById(R.id.actionbar_title);
                title.setText(category.getName());
            }
            else {
                ab.setTitle(category.getName());
            }
            mCatalogCategory = new CatalogCategory(category.getCatId(), category.getName(), this);
        }
        else {
            mCatalogCategory = new CatalogCategory(0, "Shows", this);
        }

        // Display loading bar.
        mLoadingView.setVisibility(View.VISIBLE);
        mLoading = true;

        // Fetch the shows.
        mCatalogCategory.fetchShows(mSearchTerm, mItemsRequested,ADDITIONAL_LOAD_ITEMS);
        mItemsRequested += ADDITIONAL_LOAD_ITEMS;
    }

    /**
     * Called by the CatalogCategory when a batch of shows has been fetched.
     */
    @Override
    public void categoriesUpdated() {

        // Set the display size.
        determineDisplayColumns();

        // Add the newly fetched items to the list.
        int showCount = mCatalogCategory.getShowCount();
        // When the number of attached children differs from the number of items last shown, a full
        // refresh is done. Otherwise only the new tail is inserted. For example, going from 60 to
        // 120 shows inserts 60 items starting at position 60.
        if (mRecyclerView.getChildCount() != mItemsDisplayed) {
            // Do the full update if not all the children are currently
            // visible.
            mRecyclerView.getAdapter().notifyDataSetChanged();
        } else {
            // Only the newly fetched items are added. This allows smooth
            // scrolling.
            mRecyclerView.getAdapter()
                    .notifyItemRangeInserted(mItemsDisplayed,showCount - mItemsDisplayed);
        }
        // Save the number of displayed items.
        mItemsDisplayed = showCount;

        // Make sure we aren't spinning.
        mLoadingView.setVisibility(View.GONE);
        mLoading = false;
    }
}
