/*
 * Shows a settings list for one show with two actions: enabling a full refresh and opening the
 * screen for marking episodes played. The show id comes in the fragment arguments and is resolved
 * through ShowManager when the view is created. The list is built from SettingItemText rows, and a
 * tapped row is dispatched by its setting name.
 */
package tv.wizzard.podcastapp.Views;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Date;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;

public class ShowSettingsFragment extends LibsynFragment {
    public static final String SHOW_SETTINGS_FRAGMENT_DESTID = "tv.wizzard.podcastapp.show_settings_fragment_destid";
    private ListView mSettingsListView;
    private Show mShow;
    /**
     * Backs the adapter and is filled by addMenuItems before the adapter is created.
     */
    private ArrayList<SettingItem> items = new ArrayList<>();

    public static Fragment newInstance(long showId) {
        Bundle args = new Bundle();
        args.putLong(SHOW_SETTINGS_FRAGMENT_DESTID, showId);

        ShowSettingsFragment fragment = new ShowSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.listview_main, container, false);

        long showId = getArguments().getLong(SHOW_SETTINGS_FRAGMENT_DESTID);
        mShow = ShowManager.get().getShow(showId);
        // When no show is found for the id, the activity title stays unchanged and the refresh
        // action returns early.
        if(mShow != null)
            getActivity().setTitle(mShow.getTitle());

        mSettingsListView = (ListView)view.findViewById(R.id.mainListView);

        addMenuItems();

        SettingItemAdapter adapter = new SettingItemAdapter(getActivity(), items);
        mSettingsListView.setAdapter(adapter);

        mSettingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SettingItem item = (SettingItem) parent.getItemAtPosition(position);
                // Tapping a section row does nothing.
                if(!item.isSection()) {
                    // The names are compared by reference with the literals used in addMenuItems,
                    // and these match because Java interns identical string literals.
                    if(item.getSettingName() == "libsynForceRefresh") {
                        if(mShow == null)
                            return;
                        Bundle data = new Bundle();
                        data.putString("title", "Refresh");
                        data.putString("message", "Full Refresh has been enabled for " + mShow.getTitle());
                        new LibsynBroadcast(LibsynApp.getContext())
                                .sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", data);
                        // A Date of 0 ms is the Unix epoch. The show is saved with this cutoff
                        // through updateShow, and the system-message broadcast goes out before the
                        // save.
                        mShow.setCutoffDate(new Date(0L));
                        ShowManager.get().updateShow(mShow);
                    }
                    else if(item.getSettingName() == "libsynMarkEpisodes") {
                        Intent intent = new Intent(getActivity(), MarkPlayedActivity.class);
                        // Without a show the activity still opens, just without the DEST_ID extra.
                        if(mShow != null)
                            intent.putExtra(MarkPlayedActivity.DEST_ID, mShow.getDestId());
                        getActivity().startActivity(intent);

                    }
                }
            }
        });

        return view;
    }

    private void addMenuItems() {
        items.add(new SettingItemText("Enable Full Refresh", "libsynForceRefresh"));
        items.add(new SettingItemText("Mark Episodes", "libsynMarkEpisodes"));
    }
}
