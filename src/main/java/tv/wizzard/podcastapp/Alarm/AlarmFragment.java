/*
 * Builds the alarm settings screen as a list of row items: a time picker, an episode option, a
 * snooze switch, a volume control and a set/cancel button. Each row reports changes back through
 * onAlarmItemSelected. On submit, the current row values are copied into an AlarmDetails and
 * handed to LibsynAlarmManager to schedule or cancel. While the screen is resumed, a receiver for
 * the alarm broadcast reloads the rows from preferences when the alarm fires. Whether an alarm is
 * pending comes from the manager, not from preferences. That flag also locks the rows against
 * editing.
 */
package tv.wizzard.podcastapp.Alarm;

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
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.MainFragment;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;

public class AlarmFragment extends MainFragment implements OnAlarmItemSelectedListener {
    private ListView mAlarmListView;
    private AlarmItemAdapter mAdapter;
    /**
     * Row order matters: the adapter renders by position, and getAlarmDetails scans this list by
     * item type.
     */
    private ArrayList<AlarmItem> items = new ArrayList<>();
    private OptionAlarmItem mOptionItem;
    private LibsynAlarmManager mLibsynAlarmManager;
    private AlarmDetails mAlarmDetails;
    private BroadcastReceiver mReceiver;

    @Override
    protected void setSecondaryViews() {
        secondaryFragmentClass = null;
        secondaryActivityClass = null;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLibsynAlarmManager = new LibsynAlarmManager();

        mAlarmDetails = new AlarmDetails(); // interface to alarm details
        // Loads the saved alarm before onCreateView, because addAlarmItems reads these values to
        // prefill the rows.
        mAlarmDetails.readFromPrefs(); // read settings from persistent storage
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter(LibsynAlarmManager.ACTION_ALARM);

        // Registered only between onResume and onPause, so a fired alarm refreshes the rows only
        // while the screen is visible.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean has_episode = false;
                Bundle extras = intent.getExtras();

                if (extras != null) {
                    if (extras.containsKey("libsyn_alarm_episode"))
                        has_episode = true;
                }

                // An episode extra means the broadcast came from a scheduled alarm, so the pending
                // alarm and its notification are also cleared.
                reloadFromPrefs(has_episode);
            }
        };

        getActivity().registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregister alarm receiver
        getActivity().unregisterReceiver(mReceiver);
        // Nulled so the next onResume registers a fresh receiver.
        mReceiver = null;
    }

    /**
     * Rebuilds every row from preferences; it needs mAdapter to exist already. Passing true first
     * cancels the pending alarm, which makes the rows editable again.
     */
    private void reloadFromPrefs(boolean hide_notification) {
        // hide notification if necessary
        if (hide_notification)  {
            mLibsynAlarmManager.cancelAlarm(getActivity());
        }

        // update alarm items from prefs
        mAlarmDetails.readFromPrefs();
        items.clear();
        addAlarmItems();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mAlarmListView = v.findViewById(R.id.mainListView);

        // Rows are built before the adapter, which wraps this same list rather than a copy.
        addAlarmItems();

        mAdapter = new AlarmItemAdapter(getActivity(), items);
        mAlarmListView.setAdapter(mAdapter);

        return v;
    }

    private void addAlarmItems() {
        items.add(new SectionAlarmItem());

        TimeAlarmItem time_alarm = new TimeAlarmItem();

        // get saved settings if alarm is currently set
        if (mLibsynAlarmManager.isAlarmActive(getActivity())) {
            // A negative result means the saved stamp falls before today's midnight. In that case
            // the alarm is cancelled and the rows are built from the cleared settings instead of
            // being prefilled.
            long time_of_day = AlarmDetails.convertToDayMinutes(mAlarmDetails.getTimeOfDay());
            if (time_of_day < 0) {
                mLibsynAlarmManager.cancelAlarm(getActivity());
                mAlarmDetails.readFromPrefs();
            } else {
                time_alarm.setAlarmTime((int) time_of_day);
            }
        }

        time_alarm.mCallback = this;
        items.add(time_alarm);

        items.add(new SectionAlarmItem());

        // With no catalog id configured, the label defaults to the most recent episode. Otherwise
        // it is null, so the option row keeps its layout's own text.
        String title = "Most Recent Episode";
        if (!Utils.empty(getActivity().getResources().getString(R.string.app_catalog_id)))
            title = null;

        // A positive episode id selects a specific episode; 0 means most recent.
        if (mAlarmDetails.getEpisodeId() > 0) {
            title = ItemManager.get().getItem(mAlarmDetails.getEpisodeId()).getTitle();
        }
        mOptionItem = new OptionAlarmItem("Episode", title, getActivity());
        mOptionItem.mCallback = this;
        items.add(mOptionItem);

        SwitchAlarmItem switch_alarm = new SwitchAlarmItem("Snooze", mAlarmDetails.isSnooze());
        switch_alarm.mCallback = this;
        items.add(switch_alarm);

        VolumeAlarmItem volume_item = new VolumeAlarmItem(mAlarmDetails.getVolume());
        volume_item.mCallback = this;
        items.add(volume_item);

        items.add(new SectionAlarmItem());

        // A pending alarm makes the button start out as "Cancel Alarm".
        SubmitAlarmItem submit_alarm = new SubmitAlarmItem(mLibsynAlarmManager.isAlarmActive(getActivity()));
        submit_alarm.mCallback = this;
        items.add(submit_alarm);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.listview_main;
    }

    /**
     * Inflates a new view for every position and does not reuse convertView. Each row is locked
     * whenever an alarm is pending.
     */
    private class AlarmItemAdapter extends ArrayAdapter<AlarmItem> {
        private Context mContext;
        private ArrayList<AlarmItem> mItems;
        private LayoutInflater mLayoutInflater;

        public AlarmItemAdapter(Context context, ArrayList<AlarmItem> items) {
            super(context, 0, items);
            mContext = context;
            mItems = items;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AlarmItem item = mItems.get(position);

            if (item != null) {
                convertView = item.inflateAndConfigureView(mLayoutInflater, mLibsynAlarmManager.isAlarmActive(getActivity()));
            }

            return convertView;
        }

    }

    @Override
    public boolean onAlarmItemSelected(AlarmItem alarmItem, Object info, boolean submit_enabled) {
        boolean update_details = true;

        if (alarmItem.getType() == 5) { // submit item
            // Copies all row values into mAlarmDetails. It fails only when no show has been
            // chosen.
            if (getAlarmDetails()) {
                // The submit item has already flipped its state before calling here, so true means
                // the user asked to set the alarm.
                if (((SubmitAlarmItem)alarmItem).isSubmitted()) {
                    // set alarm via the LibsynAlarmManager
                    mLibsynAlarmManager.setAlarm(getActivity(), mAlarmDetails);

                    // The count drives the BETA notice; -1 means the user chose never to see it
                    // again.
                    int count = Utils.readIntPreference("LibsynAlarmRemindCount");

                    if (count != -1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                .setTitle("Alarm Clock (BETA)")
                                .setMessage("Alarm Clock is considered to be BETA software and may not work correctly in all cases.\n\n" +
                                        "For Best Results:\n\n" +
                                        "• Plug in device\n\n" +
                                        "• Do not kill the app\n\n" +
                                        "• Do not leave this app\n\n" +
                                        "• Return to app to re-enable alarm")
                                .setPositiveButton("Got it", null);

                        // The count is saved before the dialog shows, so every set counts even if
                        // the dialog is dismissed. The opt-out button appears once the stored
                        // count exceeds 3.
                        Utils.saveIntPreference(++count, "LibsynAlarmRemindCount");

                        if (count > 3) {
                            builder.setNegativeButton("Don't remind me", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Storing -1 makes the count != -1 check skip the dialog from
                                    // now on.
                                    Utils.saveIntPreference(-1, "LibsynAlarmRemindCount");
                                }
                            });
                        }

                        builder.show();
                    }

                } else {
                    // user has canceled the alarm
                    reloadFromPrefs(true);
                }
            } else {
                // indicate user must select an episode before alarm can be set
                Bundle bundle = new Bundle();
                // The message is delivered as a system broadcast rather than shown from here.
                bundle.putString("title", "No Episode");
                bundle.putString("message", "Please select an Alarm Episode");

                LibsynBroadcast manager = new LibsynBroadcast(LibsynApp.getContext());
                manager.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", bundle);

                // False makes SubmitAlarmItem revert its toggle, so the button still reads "Set
                // Alarm".
                update_details = false;
            }
        }

        if (!update_details)
            return false;

        // The snooze switch passes false, so toggling it does not rebuild the list. The option and
        // submit rows pass true.
        if (submit_enabled)
            mAdapter.notifyDataSetChanged();

        return update_details;
    }

    /**
     * Values from earlier rows are written into mAlarmDetails even when a later option row makes
     * this return false. The active flag is set only on success.
     */
    private boolean getAlarmDetails() {
        for (AlarmItem item: items) {
            switch (item.getType()) {
                case 1: // time item
                    TimeAlarmItem time_item = (TimeAlarmItem)item;
                    // The stamp is for today at the chosen time; the next line moves it forward
                    // one day if that moment has passed.
                    long alarm_time = AlarmDetails.convertToMinuteStamp(time_item.getAlarmTime());

                    Calendar cal = Calendar.getInstance();

                    // Example: at 22:00 a 07:00 alarm gives today's 07:00, which is earlier than
                    // now, so 1440 minutes are added for tomorrow 07:00.
                    if (alarm_time < (cal.getTimeInMillis() / (1000 * 60)))
                        alarm_time += (24 * 60);

                    mAlarmDetails.setTimeOfDay(alarm_time);
                    break;
                case 2: // option item
                    OptionAlarmItem item_option = (OptionAlarmItem)item;
                    long dest_id = item_option.getDestId();

                    // cannot set alarm for Catalog without user selected Show
                    if (dest_id == 0)
                        return false;

                    // An item id of 0 stands for the most recent episode of the destination.
                    mAlarmDetails.setEpisodeId(item_option.getItemId());
                    mAlarmDetails.setDestId(dest_id);
                    break;
                case 3: // switch item
                    mAlarmDetails.setSnooze(((SwitchAlarmItem)item).getValue());
                    break;
                case 4: // volume item
                    mAlarmDetails.setVolume(((VolumeAlarmItem)item).getValue());
                    break;
            }
        }

        mAlarmDetails.setAlarmActive(true);
        return true;
    }
}
