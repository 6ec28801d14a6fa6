/*
 * Renders the button that sets or cancels the alarm, labelled from its submitted state. A tap
 * flips that state and asks the fragment to act on it.
 */
package tv.wizzard.podcastapp.Alarm;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import tv.wizzard.podcastapp.R;

class SubmitAlarmItem extends AlarmItem {
    /**
     * True means an alarm is pending, so the button offers cancelling.
     */
    private boolean mSubmitted;

    public boolean isSubmitted() {
        return mSubmitted;
    }

    SubmitAlarmItem(boolean submitted) {
        super(5); // submit item type
        mSubmitted = submitted;
    }

    @Override
    protected View inflateAndConfigureView(LayoutInflater layoutInflater, boolean disable_click) {
        View view = layoutInflater.inflate(R.layout.alarm_submit, null);

        TextView submit_text = view.findViewById(R.id.alarmSubmitText);

        // set submitted status
        if (mSubmitted)
            submit_text.setText("Cancel Alarm");
        else
            submit_text.setText("Set Alarm");

        // Set up click listener if callback exists
        if (mCallback != null) {
            // The state is flipped before the callback so the fragment can read it through
            // isSubmitted. It is flipped back if the callback returns false. The button is not
            // locked by disable_click, so it can always cancel.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // toggle submitted state
                    mSubmitted = !mSubmitted;

                    // notify callback listener that submit has been selected
                    // if the callback fails, reset submit state
                    if (!mCallback.onAlarmItemSelected(SubmitAlarmItem.this, 0, true))
                        mSubmitted = !mSubmitted;
                }
            });
        }

        return view;
    }
}
