/*
 * Lists the shows returned by ShowManager.queryMyPushShows. Each load copies every cursor row into
 * a Show, closes the cursor and gives the list to a new PushShowAdapter. The adapter inflates a
 * row with the show's title and artwork. loadShows runs on each resume and on each DB_SHOW_UPDATED
 * broadcast. The receiver is registered in onCreate and removed in onDestroy. Tapping a show opens
 * CatalogMainActivity with an AlertsDescriptor that carries only the show's dest id.
 */
package tv.wizzard.podcastapp.MainViews;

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
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.AlertsDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;

/**
 * The catalog build's Alerts page: the shows in My Shows that send alerts. A show opens its own
 * alerts list.
 */
public class PushShowListFragment extends MainFragment {

    /**
     * Stays null until onCreateView runs, which is why loadShows checks it.
     */
    private ListView mShowListView;

    @Override
    protected void setSecondaryViews() {
        secondaryFragmentClass = null;
        secondaryActivityClass = null;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.listview_main;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.DB_SHOW_UPDATED");
        // PRIVATE_PERMISSION is required of the broadcaster. A null handler means onReceive runs
        // on the main thread.
        LibsynApp.getContext().registerReceiver(mOnDbShowUpdatedNotification, filter, LibsynBroadcast.PRIVATE_PERMISSION, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with onCreate; the application context would otherwise keep the receiver and its
        // fragment alive.
        LibsynApp.getContext().unregisterReceiver(mOnDbShowUpdatedNotification);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mShowListView = (ListView) v.findViewById(R.id.mainListView);
        mShowListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item is the Show that PushShowAdapter holds for that row.
                openAlerts((Show) adapterView.getItemAtPosition(i));
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadShows();
    }

    private void loadShows() {
        // A broadcast can arrive before the view exists or while no activity is attached; either
        // way nothing loads.
        if (mShowListView == null || getActivity() == null)
            return;

        ArrayList<Show> shows = new ArrayList<>();
        ShowDatabase.ShowCursor cursor = ShowManager.get().queryMyPushShows();
        // Starting before row 0 lets the loop visit every row. Copying each row into a Show lets
        // the cursor close before the adapter uses the shows.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext())
            shows.add(cursor.getShow());
        cursor.close();

        // Each load replaces the adapter outright rather than updating the old one.
        mShowListView.setAdapter(new PushShowAdapter(getActivity(), shows));
    }

    /**
     * The show's alerts, in the list screen that shows a descriptor's list beside its detail.
     */
    private void openAlerts(Show show) {
        AlertsDescriptor descriptor = new AlertsDescriptor();
        // The alerts list is chosen by the show's dest id alone.
        descriptor.setDestId(show.getDestId());

        Intent intent = new Intent(getActivity(), CatalogMainActivity.class);
        intent.putExtra(CatalogMainActivity.EXTRA_LIST_DESCRIPTOR, descriptor);
        startActivity(intent);
    }

    private BroadcastReceiver mOnDbShowUpdatedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadShows();
        }
    };

    private static class PushShowAdapter extends ArrayAdapter<Show> {
        private LayoutInflater mLayoutInflater;

        public PushShowAdapter(Context context, ArrayList<Show> shows) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0, shows);
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and only its title and image are rebound.
            if (convertView == null)
                convertView = mLayoutInflater.inflate(R.layout.push_show_row_layout, parent, false);

            Show show = getItem(position);
            ((TextView) convertView.findViewById(R.id.pushShowTitle)).setText(show.getTitle());
            ((LibsynImageView) convertView.findViewById(R.id.pushShowImage))
                    .imageLoadUrl(getContext(), show.getUrl(), 100, 100, R.drawable.ic_launcher, R.drawable.ic_launcher);
            return convertView;
        }
    }
}
