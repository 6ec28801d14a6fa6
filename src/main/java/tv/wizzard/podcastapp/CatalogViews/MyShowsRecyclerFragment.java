/*
 * Lists the user's own shows in the recycler view it inherits, and fetches them again whenever a
 * show-updated broadcast arrives. The receiver is registered in onCreate and unregistered in
 * onDestroy. Each fetch shows the loading view and sets mLoading, and categoriesUpdated clears
 * both after refreshing the adapter.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import tv.wizzard.podcastapp.CatalogData.CatalogCategory;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;

public class MyShowsRecyclerFragment extends ShowsRecyclerFragment {

    /**
     * Called when a broadcast is received of an ACTION_DB_SHOW_UPDATED.
     * Re-fetch the shows so the list is up to date.
     */
    private BroadcastReceiver mOnDbShowUpdatedNotification = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent i) {
            requestShowsForCategory();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with a broadcast permission, so only senders holding that permission reach
        // this receiver.
        IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.DB_SHOW_UPDATED");
        LibsynApp.getContext()
                .registerReceiver(mOnDbShowUpdatedNotification, filter,
                        LibsynBroadcast.PRIVATE_PERMISSION, null);
    }

    /**
     * Fetch the shows in the MyShows database.
     */
    @Override
    protected void requestShowsForCategory() {

        // A fresh category replaces the previous one on every request, so earlier results are
        // dropped rather than added to.
        mCatalogCategory = new CatalogCategory(0, "My Shows", this);

        // Display loading bar.
        mLoadingView.setVisibility(View.VISIBLE);
        mLoading = true;

        // Fetch the shows.
        mCatalogCategory.getMyShows(mSearchTerm);
    }

    @Override
    public void categoriesUpdated() {
        determineDisplayColumns();

        // The whole data set is refreshed rather than an inserted range, because each fetch
        // rebuilds the list instead of appending a page.
        mRecyclerView.getAdapter().notifyDataSetChanged();
        mLoadingView.setVisibility(View.GONE);
        mLoading = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the application context stops delivering to
        // this fragment once it is destroyed.
        LibsynApp.getContext().unregisterReceiver(mOnDbShowUpdatedNotification);
    }
}
