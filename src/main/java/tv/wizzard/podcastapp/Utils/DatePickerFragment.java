/*
 * The dialog reads its starting date from the fragment arguments, and onDateSet turns the picked
 * year, month and day back into a Date for the callback.
 */
package tv.wizzard.podcastapp.Utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * A date picker dialog that opens on the date given in its arguments and hands the chosen day,
 * at midnight local time, to its callback.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    public static final String INITIAL_DATE = "tv.wizzard.podcastapp.datepicker_initial_date";

    public interface DatePickerCallback {
        void dateChosen(Date newDate);
    }

    private DatePickerCallback mCallback;

    public void setCallback(DatePickerCallback callback) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        // The arguments must hold a Date under INITIAL_DATE, or setting the calendar fails.
        calendar.setTime((Date) getArguments().getSerializable(INITIAL_DATE));
        return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Without clear(), the current time of day from getInstance would stay in the result
        // instead of midnight.
        calendar.clear();
        calendar.set(year, month, dayOfMonth);
        // The callback is only a field, so a dialog recreated after a configuration change has
        // none and drops the choice unless setCallback is called again.
        if (mCallback != null)
            mCallback.dateChosen(calendar.getTime());
    }
}
