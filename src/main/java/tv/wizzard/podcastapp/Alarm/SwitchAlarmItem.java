/*
 * Renders a labelled on/off switch, used here for snooze. It keeps the current position in mValue
 * for the fragment to read when the alarm is submitted.
 */
package tv.wizzard.podcastapp.Alarm;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;

class SwitchAlarmItem extends AlarmItem {
    private String mTitle;
    /**
     * Boxed but always assigned from a primitive boolean, so unboxing in getValue and setChecked
     * cannot meet null.
     */
    private Boolean mValue;

    SwitchAlarmItem(String title, boolean value) {
        super(3); // switch item type
        mTitle = title;
        mValue = value;
    }

    @Override
    protected View inflateAndConfigureView(LayoutInflater layoutInflater, boolean disable_click) {
        View view = layoutInflater.inflate(R.layout.alarm_switch, null);

        TextView option_text = view.findViewById(R.id.alarmSwitchText);
        option_text.setText(mTitle);

        Switch option_switch = view.findViewById(R.id.alarmSwitchSelection);
        // Checked before the listener is attached, so setting the initial position does not notify
        // the fragment.
        option_switch.setChecked(mValue);

        // Set up click listener if callback exists
        if (mCallback != null) {
            // Passes false for submit_enabled, so a toggle only updates mValue and does not
            // refresh the list.
            option_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mValue = isChecked;

                    // notify callback listener switch has changed state
                    mCallback.onAlarmItemSelected(SwitchAlarmItem.this, isChecked, false);
                }
            });
        }

        // disable selection if alarm is set
        if (disable_click) {
            view.setBackgroundColor(LibsynApp.getContext().getResources().getColor(android.R.color.transparent));
            // Disabled after the listener is set, so the listener stays but the switch can no
            // longer be toggled.
            option_switch.setEnabled(false);
        }

        return view;
    }

    public boolean getValue() {
        return mValue;
    }
}
