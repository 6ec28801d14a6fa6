/*
 * A settings row that shows a date and lets the user change it with a DatePickerDialog. The chosen
 * date is kept only in mLastSelected, which callers read through getLastSelected. The calendar
 * fields and the displayed text both use UTC, so the day shown matches the day picked.
 * inflateAndConfigureView records the selection label, and the dialog listener rewrites that label
 * after each pick.
 */
package tv.wizzard.podcastapp.Views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import tv.wizzard.podcastapp.R;

public class SettingItemDate extends SettingItem implements MarkPlayedFragment.OnSelectedListener{

    /**
     * Starts at the constructor's default date and is changed only by the picker.
     */
    private Calendar mLastSelected;
    private TextView mSelection;

    public Calendar getLastSelected() {
        return mLastSelected;
    }

    public SettingItemDate(String title, String settingName, Date defaultDate, String pickerTitle) {
        super(title, 7, settingName);

        mLastSelected = Calendar.getInstance();
        mLastSelected.setTime(defaultDate);
        // The zone is set after setTime, so the instant is unchanged, but YEAR, MONTH and
        // DAY_OF_MONTH are now read in UTC, matching the UTC formatter.
        mLastSelected.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void onSelected(Context ctx) {

        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // The month is zero-based in both DatePicker and Calendar.set, so it passes
                // through unchanged; the time-of-day fields keep their previous values.
                mLastSelected.set(year, month, day);
                // Null until the row has been inflated, in which case only the stored date
                // changes.
                if (mSelection != null) {
                    DateFormat shortDf = DateFormat.getDateInstance(DateFormat.SHORT);
                    shortDf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String dateString = shortDf.format(mLastSelected.getTime());
                    mSelection.setText(dateString);
                }
            }
        };

        // Opens the picker on the currently stored day.
        DatePickerDialog dialog = new DatePickerDialog(ctx,
                listener,
                mLastSelected.get(Calendar.YEAR),
                mLastSelected.get(Calendar.MONTH),
                mLastSelected.get(Calendar.DAY_OF_MONTH));

        dialog.show();
    }

    @Override
    protected View inflateAndConfigureView(LayoutInflater inflater) {

        View v = inflater.inflate(R.layout.setting_picker, null);
        TextView tv = (TextView)v.findViewById(R.id.settingTextView);
        if (tv != null) {
            tv.setText(getTitle());
        }
        // Kept so the picker listener can refresh this text after a new date is chosen.
        mSelection = (TextView)v.findViewById(R.id.settingTextViewSelection);
        if (mSelection != null && mLastSelected != null) {
            DateFormat shortDf = DateFormat.getDateInstance(DateFormat.SHORT);
            shortDf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateString = shortDf.format(mLastSelected.getTime());
            mSelection.setText(dateString);
        }

        return v;
    }
}
