/*
 * Builds and runs the settings screen. addMenuItems fills one list of section, switch, group and
 * text rows, which a SettingItemAdapter shows. A single click listener reads each row's setting
 * name and then changes grouped choices, logs in or out, deletes downloads, forces a refresh or
 * opens another screen. Three receivers, registered in onCreate and dropped in onDestroy, tie the
 * screen to background work: show-update broadcasts tick entries off mShowsToRefresh and close the
 * working dialog once it empties, and show-changed broadcasts, onResume and onHiddenChanged call
 * updateLoginMenu, which rebuilds the list when the account rows no longer match the state. Static
 * helpers expose the stored auto-download and wifi-only choices.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Date;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.DownloadsManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Managers.SkipManager;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.AboutActivity;
import tv.wizzard.podcastapp.Views.LoginActivity;
import tv.wizzard.podcastapp.Views.LoginFragment;
import tv.wizzard.podcastapp.Views.MarkPlayedActivity;
import tv.wizzard.podcastapp.Views.SelectDownloadActivity;
import tv.wizzard.podcastapp.Views.SettingItem;
import tv.wizzard.podcastapp.Views.SettingItemAdapter;
import tv.wizzard.podcastapp.Views.SettingItemGroupItem;
import tv.wizzard.podcastapp.Views.SettingItemSection;
import tv.wizzard.podcastapp.Views.SettingItemSwitch;
import tv.wizzard.podcastapp.Views.SettingItemText;
import tv.wizzard.podcastapp.Views.ShowSettingsActivity;
import tv.wizzard.podcastapp.Widgets.WorkingDialogFragment;

@SuppressWarnings("ConstantConditions")
public class SettingsFragment extends MainFragment{

    private static final String TAG = "SettingsFragment";

    /**
     * Whether addMenuItems starts the list with the ACCOUNTS section. It is false at first, so the
     * list built in onCreateView lacks that section until updateLoginMenu recomputes the flag and
     * rebuilds.
     */
    protected boolean includePremium = false;
    private ListView mSettingsListView;

    /**
     * Index values that the auto-download group rows store under libsynAutoDownload;
     * getAutoDownloadCount decodes the same values, so both places must change together.
     */
    private static final int AUTO_OFF = 0;
    private static final int AUTO_THREE = 1;
    private static final int AUTO_FIVE = 2;
    private static final int AUTO_SEVEN = 3;
    private static final int AUTO_ALL = 4;
    private static final int AUTO_PLAYED = 5;

    /**
     * Shows whose refresh is still outstanding after a login or logout; createUpdateList fills it
     * and updateShow removes one show per update broadcast.
     */
    private ArrayList<Show> mShowsToRefresh = new ArrayList<Show>();
    /**
     * Backing list of the adapter and the list the click listener scans for group rows;
     * updateLoginMenu clears and refills it in place, then attaches a new adapter.
     */
    private ArrayList<SettingItem> items = new ArrayList<SettingItem>();

    @Override
    protected void setSecondaryViews() {
        // Settings has no secondary activity or fragment to pair with.
        secondaryActivityClass = null;
        secondaryFragmentClass = null;
    }

    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both refresh receivers read destId with a default of -1, so a broadcast without it
            // matches no show, but it still lets an already empty list close the dialog.
            long destId = intent.getLongExtra("destId", -1);
            updateShow(destId);
        }
    };

    private BroadcastReceiver mOnPremiumUpdateCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            long destId = intent.getLongExtra("destId", -1);
            updateShow(destId);
        }
    };

    private BroadcastReceiver mOnDbShowUpdatedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any show change may alter the login or premium state, so the account rows are
            // checked again.
            updateLoginMenu();
        }
    };

    /**
     * Marks one show as refreshed and closes the working dialog once none are pending. Example:
     * with shows 10 and 20 pending, a broadcast for 20 leaves only 10; the later one for 10
     * empties the list and dismisses the dialog found under the tag Dialog.
     */
    private void updateShow(long destId){
        for(Show mShow : mShowsToRefresh){
            if(mShow.getDestId() == destId){
                // Only the first match is removed, and the break is required because continuing a
                // for-each over the ArrayList after remove would throw
                // ConcurrentModificationException.
                mShowsToRefresh.remove(mShow);
                break;
            }
        }

        // Also true when nothing was pending, so any update broadcast then dismisses an open
        // dialog tagged Dialog.
        if(mShowsToRefresh.isEmpty()){
            FragmentManager fragmentManager = getFragmentManager();
            WorkingDialogFragment working = (WorkingDialogFragment) fragmentManager.findFragmentByTag("Dialog");
            if(working != null)
                working.getDialog().dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers go on the application context with a broadcast permission, so only senders
        // holding that permission reach them; they stay registered for the fragment's whole
        // lifetime, not just while its view exists.
        IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        LibsynApp.getContext().registerReceiver(mOnDbUpdateCompleteNotification, filter, LibsynBroadcast.PRIVATE_PERMISSION, null);

        IntentFilter filter2 = new IntentFilter("tv.wizzard.podcastapp.DB_PREMIUM_UPDATED");
        LibsynApp.getContext().registerReceiver(mOnPremiumUpdateCompleteNotification, filter2, LibsynBroadcast.PRIVATE_PERMISSION, null);

        IntentFilter filter3 = new IntentFilter("tv.wizzard.podcastapp.DB_SHOW_UPDATED");
        LibsynApp.getContext().registerReceiver(mOnDbShowUpdatedNotification, filter3, LibsynBroadcast.PRIVATE_PERMISSION, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must mirror onCreate exactly, or the application context would keep the receivers, and
        // through them this fragment, alive after destruction.
        LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);
        LibsynApp.getContext().unregisterReceiver(mOnPremiumUpdateCompleteNotification);
        LibsynApp.getContext().unregisterReceiver(mOnDbShowUpdatedNotification);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The listener and updateLoginMenu rely on this field, and updateLoginMenu does nothing
        // while it is still null, before the first view is built.
        mSettingsListView = view.findViewById(R.id.mainListView);
        addMenuItems();

        SettingItemAdapter adapter = new SettingItemAdapter(getActivity(), items);
        mSettingsListView.setAdapter(adapter);

        mSettingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Dispatch goes by the row's setting name; section headers are skipped entirely.
                final SettingItem selectedItem = (SettingItem) parent.getItemAtPosition(position);
                if(!selectedItem.isSection()){
                    if(selectedItem instanceof SettingItemGroupItem){
                        // Every row of the clicked group, the clicked one included, is told the
                        // chosen value, so all rows of a group hold the same selection.
                        String groupName = selectedItem.getSettingName();
                        for(SettingItem settingItem : items){
                            if(settingItem instanceof SettingItemGroupItem) {
                                //noinspection ConstantConditions
                                if(settingItem.getSettingName().equals(groupName))
                                   ((SettingItemGroupItem)settingItem).groupSelectedWithValue(((SettingItemGroupItem)selectedItem).getValue());
                            }
                        }
                        // Both skip groups trigger the same SkipManager notification after their
                        // rows are updated.
                        if (groupName.equals(SkipManager.skipBackIncrementSetting)) {
                            SkipManager.get().skipSettingChanged();
                        }else if (groupName.equals(SkipManager.skipAheadIncrementSetting)) {
                            SkipManager.get().skipSettingChanged();
                        }
                    }else if(selectedItem.getSettingName() == "libsynMyLibsyn") {
                        // The pending list is built before logging in or out, so the refresh
                        // broadcasts that follow have shows to tick off.
                        createUpdateList();
                        // Opens the login screen only when logged out and not private. In private
                        // mode the row always takes the logout-and-refresh branch, whatever the
                        // login state.
                        if(!LoginFragment.isLoggedIn() && !LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1")){
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.putExtra(LoginActivity.DEST_ID, getResources().getString(R.string.app_dest_id));
                            getActivity().startActivity(intent);
                        }else{
                            LoginFragment.logout();
                            updateLoginMenu();

                            // The refresh extra is sent to BackendService; the working dialog
                            // shown next stays up until updateShow has seen an update broadcast
                            // for every pending show.
                            Intent intent = new Intent(getActivity(), BackendService.class);
                            intent.putExtra("tv.wizzard.podcastapp.refresh", true);
                            getActivity().startService(intent);

                            FragmentManager fragmentManager = getFragmentManager();
                            WorkingDialogFragment working = new WorkingDialogFragment();
                            working.show(fragmentManager, "Dialog");

                            // The size can be 0 only when app_dest_id is empty and queryMyShows
                            // returned no rows; in private mode the activity is then finished and
                            // relaunched with the intent it was started with.
                            if(LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1") && mShowsToRefresh.size() == 0) {
                                getActivity().finish();
                                startActivity(getActivity().getIntent());
                            }
                        }
                    }else if(selectedItem.getSettingName() == "libsynDeleteDownloads"){
                        // Deletion runs only on Yes; No just closes the dialog.
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Delete Downloads")
                                .setMessage("Are you sure you want to delete all downloads?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        DownloadsManager.get().deleteAllDownloads(0);
                                    }})
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }}).show();
                    }else if(selectedItem.getSettingName() == "libsynDeletePlayedDownloads"){
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Delete Played Downloads")
                                .setMessage("Are you sure you want to delete all played downloads?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        DownloadsManager.get().deleteAllPlayedDownloads(0);
                                    }})
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }}).show();
                    }else if (selectedItem.getSettingName() == "libsynAbout") {
                        Intent intent = new Intent(getActivity(), AboutActivity.class);
                        getActivity().startActivity(intent);
                    }else if (selectedItem.getSettingName() == "libsynForceRefresh") {
                        // Announces the change through a SYSTEM_MESSAGE broadcast carrying a title
                        // and a message, then resets every show's cutoff date.
                        final Bundle data = new Bundle();
                        data.putString("title", "Refresh");
                        data.putString("message", "Full Refresh has been enabled");
                        LibsynBroadcast libsynBroadcast = new LibsynBroadcast(LibsynApp.getContext());
                        libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", data);

                        ShowDatabase.ShowCursor shows = ShowManager.get().getShows();
                        // Positions the cursor before the first row so that the loop visits row 0
                        // first; the cursor is closed after the loop.
                        shows.moveToPosition(-1);
                        while (shows.moveToNext()) {
                            Show show = shows.getShow();
                            // new Date(0) is the Unix epoch, the earliest possible cutoff, and
                            // each show is written back through ShowManager.
                            show.setCutoffDate(new Date(0));
                            ShowManager.get().updateShow(show);
                        }
                        shows.close();
                    }else if (selectedItem.getSettingName() == "libsynMarkEpisodes") {
                        Intent intent = new Intent(getActivity(), MarkPlayedActivity.class);
                        getActivity().startActivity(intent);
                    }else if (selectedItem.getSettingName() == "libsynDownload") {
                        Intent intent = new Intent(getActivity(), SelectDownloadActivity.class);
                        getActivity().startActivity(intent);
                    }else {
                        long destId;
                        try {
                            // Show rows carry their destId as the setting name; any other name
                            // fails to parse and becomes -1.
                            destId = Long.parseLong(selectedItem.getSettingName());
                        } catch (NumberFormatException e) {
                            destId = -1;
                        }
                        // 0 and -1 open nothing, so unknown names and a zero id are ignored.
                        if(destId != 0 && destId != -1) {
                            Intent intent = new Intent(getActivity(), ShowSettingsActivity.class);
                            intent.putExtra(ShowSettingsActivity.DEST_ID, destId);
                            getActivity().startActivity(intent);
                        }
                    }
                }
            }
        });
        return view;
    }

    /**
     * With app_dest_id set, only that one show is awaited; otherwise every show returned by
     * queryMyShows is awaited.
     */
    private void createUpdateList(){
        boolean isInit = !Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));
        mShowsToRefresh.clear();
        if(isInit)
            mShowsToRefresh.add(ShowManager.get().getShow(Long.valueOf(getResources().getString(R.string.app_dest_id))));
        else{
            ShowDatabase.ShowCursor shows = ShowManager.get().queryMyShows("");
            shows.moveToPosition(-1);
            while (shows.moveToNext()) {
                Show mShow = shows.getShow();
                mShowsToRefresh.add(mShow);
            }
            shows.close();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.listview_main;
    }

    /**
     * Appends rows to items in display order. It never clears the list, so callers must clear it
     * first to avoid duplicates. Rows that share a setting name, such as the six
     * libsynAutoDownload rows, form one group.
     */
    private void addMenuItems(){
        boolean isInit = !Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));

        if(includePremium) {
            items.add(new SettingItemSection("ACCOUNTS"));
            // The row's setting name is always libsynMyLibsyn and only its title changes;
            // updateLoginMenu reads that title to tell whether the row is stale.
            if (getResources().getString(R.string.is_private).equals("1"))
                items.add(new SettingItemText("Premium Login", "libsynMyLibsyn"));
            else if (LoginFragment.isLoggedIn())
                items.add(new SettingItemText("Premium Sign Out", "libsynMyLibsyn"));
            else
                items.add(new SettingItemText("Premium Sign In", "libsynMyLibsyn"));
        }
        items.add(new SettingItemSection("CONTINUOUS PLAYBACK"));
        items.add(new SettingItemSwitch("Continuous Playback", "libsynContinuousPlayback", false));
        items.add(new SettingItemSwitch("Play Top to Bottom", "libsynPlayTopToBottom", true));

        items.add(new SettingItemSection("NEW EPISODE AUTO DOWNLOAD"));
        items.add(new SettingItemGroupItem("Off", "libsynAutoDownload", AUTO_OFF));
        items.add(new SettingItemGroupItem("Keep 3 Episodes", "libsynAutoDownload", AUTO_THREE));
        items.add(new SettingItemGroupItem("Keep 5 Episodes", "libsynAutoDownload", AUTO_FIVE));
        items.add(new SettingItemGroupItem("Keep 7 Episodes", "libsynAutoDownload", AUTO_SEVEN));
        items.add(new SettingItemGroupItem("Keep All", "libsynAutoDownload", AUTO_ALL));
        items.add(new SettingItemGroupItem("Keep Until Played", "libsynAutoDownload", AUTO_PLAYED));
        items.add(new SettingItemSwitch("Auto Download Wifi Only", "libsynDownloadWifiOnly", true));

        items.add(new SettingItemSection("SKIP BACK TIME INCREMENT"));
        // Skip rows store the indices 0 to 2, not seconds.
        items.add(new SettingItemGroupItem("5 Seconds", SkipManager.skipBackIncrementSetting, 0));
        items.add(new SettingItemGroupItem("10 Seconds", SkipManager.skipBackIncrementSetting, 1));
        items.add(new SettingItemGroupItem("30 Seconds", SkipManager.skipBackIncrementSetting, 2));

        items.add(new SettingItemSection("SKIP AHEAD TIME INCREMENT"));
        items.add(new SettingItemGroupItem("5 Seconds", SkipManager.skipAheadIncrementSetting, 0));
        items.add(new SettingItemGroupItem("10 Seconds", SkipManager.skipAheadIncrementSetting, 1));
        items.add(new SettingItemGroupItem("30 Seconds", SkipManager.skipAheadIncrementSetting, 2));

        items.add(new SettingItemSection("OTHER SETTINGS"));
        items.add(new SettingItemSwitch("High Quality Playback", "libsynHighQuality", false));
        items.add(new SettingItemText("Delete All Downloads", "libsynDeleteDownloads"));
        items.add(new SettingItemText("Delete Played Downloads", "libsynDeletePlayedDownloads"));

        // With app_dest_id set, the refresh and mark rows appear; without it, a SHOWS section
        // lists each show instead.
        if(isInit) {
            items.add(new SettingItemText("Enable Full Refresh", "libsynForceRefresh"));
            items.add(new SettingItemText("Mark Episodes", "libsynMarkEpisodes"));
        }
        items.add(new SettingItemText("Set Download Location", "libsynDownload"));
        items.add(new SettingItemText("About", "libsynAbout"));

        if(!isInit) {
            boolean addHeader = false;

            ShowDatabase.ShowCursor shows = ShowManager.get().queryMyShows(null);
            shows.moveToPosition(-1);
            while (shows.moveToNext()) {
                // The SHOWS header is added only when the first row arrives, so no empty section
                // appears when the query returns nothing.
                if (!addHeader) {
                    addHeader = true;
                    items.add(new SettingItemSection("SHOWS"));
                }
                Show show = shows.getShow();
                // The destId string becomes the setting name that the click listener parses back.
                items.add(new SettingItemText(show.getTitle(), String.valueOf(show.getDestId())));
            }
            shows.close();
        }
    }

    // -1 keeps all episodes, -2 keeps them until played
    public static int getAutoDownloadCount(){
        // A missing preference reads as 0, which is AUTO_OFF. Example: a stored 2 is AUTO_FIVE and
        // returns 5.
        int type = Utils.readIntPreference("libsynAutoDownload", 0);
        switch (type) {
            case AUTO_THREE:
                return 3;
            case AUTO_FIVE:
                return 5;
            case AUTO_SEVEN:
                return 7;
            case AUTO_ALL:
                return -1;
            case AUTO_PLAYED:
                return -2;
            // Off and any unknown index both return 0.
            default:
                return 0;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checks again on every resume, for example after returning from the login screen that the
        // listener started.
        updateLoginMenu();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        updateLoginMenu();
    }

    private void updateLoginMenu(){
        if(mSettingsListView == null)
            return;

        // Premium rows are wanted only when init_token is empty and premium is installed or the
        // app is private; this test reads init_token, while addMenuItems reads app_dest_id.
        boolean isInit = !Utils.empty(LibsynApp.getContext().getResources().getString(R.string.init_token));

        if(!isInit && (ShowManager.get().premiumInstalled() || LibsynApp.getContext().getString(R.string.is_private).equals("1")))
            includePremium = true;
        else
            includePremium = false;


        boolean showsPremiumItem = false;
        boolean needLoginItem = false;
        // Item 0 is the ACCOUNTS header and item 1 is the login row only when addMenuItems ran
        // with includePremium set.
        if(items.size() > 0 && items.get(0).getTitle().equals("ACCOUNTS")){
            showsPremiumItem = true;
            needLoginItem = items.get(1).getTitle().equals("Premium Sign In");
        }

        // Rebuilds when premium rows are present or absent against includePremium, or when the
        // login row disagrees with the login state. Example: the row reads Premium Sign In, so
        // needLoginItem is true; while logged in, true == true and the list is rebuilt to show
        // Premium Sign Out. Whenever needLoginItem is false and the user is logged out, the test
        // also holds, so the list is rebuilt on every call.
        if((showsPremiumItem != includePremium) || ((needLoginItem) == LoginFragment.isLoggedIn())) {
            items.clear();
            addMenuItems();
            // A new adapter is set rather than notifying the old one.
            SettingItemAdapter adapter = new SettingItemAdapter(getActivity(), items);
            mSettingsListView.setAdapter(adapter);
        }
    }

    /**
     * Reads the key that the Auto Download Wifi Only switch row is created with, with the row's
     * default.
     */
    public static boolean AutoDownloadWifiOnly(){
        return Utils.readBooleanPreference("libsynDownloadWifiOnly", true);
    }
}
