/*
 * Shows one catalog show and keeps it current. onCreate reads the destination id that newInstance
 * wrote into the arguments and registers mOnShowChangedNotification on the application context.
 * onDestroy unregisters it, so the receiver lives as long as the fragment and not just as long as
 * its view. onCreateView finds the views, wires the install button and the three list rows, then
 * fills the views once. updateViews rereads the show from ShowManager on every call instead of
 * holding a copy, so each refresh sees the stored state.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;

/**
 * One catalog show: its image, title, description and new-episode count, a button that adds it
 * to or removes it from My Shows, and its Episodes, Favorites and Downloads lists, each opened in
 * a list screen of its own.
 */
public class CatalogShowDetailFragment extends LibsynFragment {
    /**
     * Argument key for the destination id. onCreate reads it back through getArguments, so the
     * fragment must be made through newInstance or that call returns null.
     */
    public static final String SHOW_DEST_ID = "tv.wizzard.podcastapp.show_destid";

    // The show's lists, in the order of the rows, by list descriptor type.
    private static final int[] LIST_TYPES = { LibsynListDescriptor.TYPE_EPISODES,
            LibsynListDescriptor.TYPE_FAVORITES, LibsynListDescriptor.TYPE_DOWNLOADS };
    /**
     * Parallel to LIST_TYPES: row i shows LIST_TITLES[i] and opens LIST_TYPES[i], so both arrays
     * must keep the same length and order.
     */
    private static final int[] LIST_TITLES = { R.string.title_episodes_view,
            R.string.title_favorites_view, R.string.title_downloads_view };

    private long mDestId;

    private LibsynImageView mImageView;
    private TextView mTitleView;
    private TextView mNewItemsView;
    private TextView mDescriptionView;
    private Button mInstallButton;

    public static CatalogShowDetailFragment newInstance(long destId) {
        Bundle args = new Bundle();
        args.putLong(SHOW_DEST_ID, destId);

        CatalogShowDetailFragment fragment = new CatalogShowDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The show's record changes when its episodes arrive and when it is added or removed.
     */
    private BroadcastReceiver mOnShowChangedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts naming this show refresh the views. A broadcast without a destId
            // extra reads as -1, which matches only when mDestId is -1.
            if (intent.getLongExtra("destId", -1) == mDestId)
                updateViews();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDestId = getArguments().getLong(SHOW_DEST_ID);

        IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.DB_SHOW_UPDATED");
        filter.addAction("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        // Registered with the private permission, so only senders holding that permission reach
        // the receiver.
        LibsynApp.getContext().registerReceiver(mOnShowChangedNotification, filter, LibsynBroadcast.PRIVATE_PERMISSION, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LibsynApp.getContext().unregisterReceiver(mOnShowChangedNotification);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.catalog_show_detail, container, false);

        mImageView = (LibsynImageView) view.findViewById(R.id.show_detail_image);
        mTitleView = (TextView) view.findViewById(R.id.show_detail_title);
        mNewItemsView = (TextView) view.findViewById(R.id.show_detail_new_items);
        mDescriptionView = (TextView) view.findViewById(R.id.show_detail_description);
        mInstallButton = (Button) view.findViewById(R.id.show_detail_install);

        mInstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Show show = ShowManager.get().getShow(mDestId);
                if (show == null)
                    return;

                // An install position of 0 or more means the show is in My Shows, so the click
                // removes it; -1 means the click adds it.
                if (show.getInstallPosition() >= 0)
                    show.uninstallShow(getActivity());
                else
                    show.installShow(getActivity());
                // Refreshes the button text at once rather than waiting on the DB_SHOW_UPDATED
                // broadcast that installShow and uninstallShow send.
                updateViews();
            }
        });

        String[] titles = new String[LIST_TITLES.length];
        for (int i = 0; i < LIST_TITLES.length; i++)
            titles[i] = getString(LIST_TITLES[i]);

        ListView lists = (ListView) view.findViewById(R.id.show_detail_lists);
        lists.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
        lists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
                // The row position picks the list type; for example, the second row (i = 1) opens
                // TYPE_FAVORITES.
                openList(LIST_TYPES[i]);
            }
        });

        updateViews();
        return view;
    }

    /**
     * The show's list in CatalogMainActivity. The drawer position goes with it, so a restored
     * screen comes back through the page this show was opened from.
     */
    private void openList(int type) {
        ListDescriptor descriptor = new ListDescriptor(type, mDestId);
        descriptor.setDrawerSelectedIdx(Utils.readIntPreference("selected_navigation_drawer_position"));

        Intent intent = new Intent(getActivity(), CatalogMainActivity.class);
        intent.putExtra(CatalogMainActivity.EXTRA_LIST_DESCRIPTOR, descriptor);
        startActivity(intent);
    }

    private void updateViews() {
        // mTitleView is set only in onCreateView, so a broadcast that arrives before the view
        // exists does nothing; the call at the end of onCreateView fills the views instead.
        if (mTitleView == null)
            return;

        Show show = ShowManager.get().getShow(mDestId);
        // A show that is not stored yet leaves the views as they were.
        if (show == null)
            return;

        mTitleView.setText(show.getTitle());
        mDescriptionView.setText(show.getDescription());
        mImageView.imageLoadUrl(LibsynApp.getContext(), show.getUrl(), 0, 0, R.drawable.ic_launcher, R.drawable.ic_launcher);

        int newItemCount = ItemManager.get().getNewItemCount(mDestId);
        // A count of 3 shows "3 new"; a count of 0 hides the label with GONE, so it takes no
        // space.
        if (newItemCount > 0) {
            mNewItemsView.setText(newItemCount + " new");
            mNewItemsView.setVisibility(View.VISIBLE);
        } else {
            mNewItemsView.setVisibility(View.GONE);
        }

        // Uses the same test as the click handler, so the label names the action the next click
        // will take.
        mInstallButton.setText(show.getInstallPosition() >= 0 ? R.string.catalog_remove_my_shows : R.string.catalog_add_my_shows);
    }
}
