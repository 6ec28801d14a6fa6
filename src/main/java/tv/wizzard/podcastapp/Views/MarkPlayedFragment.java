/*
 * Lets the user mark many episodes as played or unplayed across a date range, or open a screen for
 * marking single episodes. The fragment builds a fixed list of setting rows and shows them in a
 * ListView through SettingItemAdapter, then routes row clicks by each row's setting name. The
 * picker and the two date rows are held in fields that the click handler reads for the
 * confirmation text. After the user confirms, WorkingTask reads the same fields on a background
 * thread, updates every matching item and then closes the working dialog.
 */
package tv.wizzard.podcastapp.Views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Widgets.WorkingDialogFragment;

public class MarkPlayedFragment extends LibsynFragment {

    public final static String MARK_PLAYED_FRAGMENT_DESTID = "tv.wizzard.podcastapp.mark_played_fragment_destid";

    private ListView mMarkListView;
    /**
     * Rows for the adapter, in display order; filled once by addMenuItems.
     */
    private ArrayList<SettingItem> items = new ArrayList<>();
    private SettingItemPicker mMarkType;
    private SettingItemDate mStartDate;
    private SettingItemDate mEndDate;
    /**
     * The index order must match the picker's selection index: WorkingTask treats index 0
     * ("Played") as played and any other index as unplayed.
     */
    private String[] mPickerOptions;

    private long mDestId;

    /**
     * The id is stored in the arguments rather than a field, so onCreateView can read it again
     * when the system recreates the fragment.
     */
    public static Fragment newInstance(long destId) {
        Bundle args = new Bundle();
        args.putLong(MARK_PLAYED_FRAGMENT_DESTID, destId);
        MarkPlayedFragment fragment = new MarkPlayedFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listview_main, container,false);

        mDestId = getArguments().getLong(MARK_PLAYED_FRAGMENT_DESTID);
        // The activity title is changed only for ids other than 0 and 1; for those two ids it
        // keeps whatever title it already has.
        if (mDestId != 0L && mDestId != 1L) {
            Show ashow = ShowManager.get().getShow(mDestId);
            getActivity().setTitle("Mark Episodes: " + ashow.getTitle());
        }

        mMarkListView = (ListView) view.findViewById(R.id.mainListView);

        addMenuItems();
        SettingItemAdapter settingItemAdapter = new SettingItemAdapter(getActivity(), items);
        mMarkListView.setAdapter(settingItemAdapter);

        mMarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final SettingItem item = (SettingItem)parent.getItemAtPosition(position);
                if (item.isSection()) {
                    // don't do anything here
                } else {
                    // Rows that do not implement OnSelectedListener throw ClassCastException here,
                    // which is ignored, so plain text rows still reach the name checks below.
                    try {
                        ((OnSelectedListener) item).onSelected(getActivity());
                    } catch (ClassCastException ex) {
                        // do nothing
                    }

                    if (item.getSettingName() == "libsynApply") {
                        // The chosen label is lowercased for the message; selecting index 1 gives
                        // "unplayed".
                        String markType = mPickerOptions[mMarkType.getLastSelected()].toLowerCase();
                        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
                        // Both dates are formatted in UTC, so the default end date, built as UTC
                        // midnight, shows as that calendar day whatever the device time zone is.
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String startDate = df.format(mStartDate.getLastSelected().getTime());
                        String endDate = df.format(mEndDate.getLastSelected().getTime());

                        new AlertDialog.Builder(getActivity())
                                .setTitle("Mark Episodes")
                                .setMessage("Are you sure you want to mark episodes from " + startDate + " to " + endDate + " as " + markType + "?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Only the Yes button starts the update; No just closes
                                        // the dialog.
                                        new WorkingTask().execute();
                                    }})
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // do nothing
                                    }})
                                .show();

                    } else if (item.getSettingName() == "libsynIndividual") {
                        Intent intent = new Intent(getActivity(), MarkIndividualActivity.class);
                        intent.putExtra(MarkIndividualActivity.DEST_ID, mDestId);
                        getActivity().startActivity(intent);
                    }
                }

            }
        });

        return view;
    }

    private void addMenuItems() {
        // The items list is a fragment field and is not cleared when the view is rebuilt, so this
        // guard keeps rows from being added a second time.
        if (items.size() > 0) { return; }

        // Mark Multiple
        items.add(new SettingItemSection("MARK MULTIPLE"));

        // Mark Episodes
        mPickerOptions = new String[] {"Played","Unplayed"};
        // The initial selection is 0, so the picker starts on "Played".
        mMarkType = new SettingItemPicker("Mark Episodes", "libsynMarkEpisodes", 0, mPickerOptions, "Select One");
        items.add(mMarkType);

        SettingItemText betweenDates = new SettingItemText("Between Dates", null);
        betweenDates.centerText();
        items.add(betweenDates);

        // Start Date
        Date date = new Date();
        // The start date defaults to the moment the list is built.
        mStartDate = new SettingItemDate("Start Date", "libsynStartDate", date, "Select Start Date");
        items.add(mStartDate);

        // End Date
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Every field down to milliseconds is set, so the default end date is exactly midnight UTC
        // on 1 January 2000.
        cal.set(Calendar.YEAR, 2000);
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        date = cal.getTime();
        mEndDate = new SettingItemDate("End Date", "libsynEndDate", date, "Select End Date");
        items.add(mEndDate);

        // Apply
        SettingItemText apply = new SettingItemText("Apply", "libsynApply");
        apply.centerText();
        apply.setTextColor("#00CC00");
        apply.setTypeface(Typeface.BOLD);
        apply.setHeight(20);
        items.add(apply);

        // Mark Individual
        items.add(new SettingItemSection("MARK INDIVIDUAL"));
        items.add(new SettingItemText("Select Individual Episodes", "libsynIndividual"));

    }

    /**
     * A row that implements this gets onSelected with the activity before the click handler checks
     * its setting name.
     */
    public interface OnSelectedListener {
        void onSelected(Context context);
    }

    private class WorkingTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The working dialog is shown under the tag "Dialog", and onPostExecute looks it up by
            // that same tag.
            FragmentManager fm = getFragmentManager();
            WorkingDialogFragment workingDialogFragment = new WorkingDialogFragment();
            workingDialogFragment.show(fm, "Dialog");
            // Keeps this fragment instance across configuration changes while the task runs;
            // onPostExecute turns it off again.
            setRetainInstance(true);
        }

        @Override
        protected Void doInBackground(Void... param) {
            ItemDatabase.ItemCursor cursor = null;
            try {
                // The range is passed as epoch milliseconds together with the destination id; the
                // selection itself is done by ItemManager.
                cursor = ItemManager.get().queryMarkDateRange(mStartDate.getLastSelected().getTime(),
                                                              mEndDate.getLastSelected().getTime(),
                                                              mDestId);
                // Moving to -1 places the cursor before the first row, so the loop's first
                // moveToNext visits row 0.
                cursor.moveToPosition(-1);
                while(cursor.moveToNext()) {
                    Item item = cursor.getItem();
                    // The played flag is true only when the picker is at index 0.
                    item.setPlayed(mMarkType.getLastSelected() == 0);
                    if (item.isPlayed()) {
                        // Played items get their last-played position set to their full duration,
                        // so a 1800 duration stores 1800; unplayed items are reset to 0.
                        item.setLastPlayed(item.getDuration());
                    } else {
                        item.setLastPlayed(0);
                    }
                    // Each item is written back on its own as the cursor advances.
                    ItemManager.get().updateItem(item);
                }
                cursor.close();
            } finally {
                // The finally block closes the cursor even if the query or an update throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);

            WorkingDialogFragment df = (WorkingDialogFragment)getFragmentManager().findFragmentByTag("Dialog");
            // If no fragment is found under the tag, nothing is dismissed.
            if (df != null) {
                df.getDialog().dismiss();
            }
            setRetainInstance(false);

        }
    }

}
