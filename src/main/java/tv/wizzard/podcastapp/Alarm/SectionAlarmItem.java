/*
 * Renders a spacer row between groups of alarm settings, with no data or click handling.
 */
package tv.wizzard.podcastapp.Alarm;

import android.view.LayoutInflater;
import android.view.View;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;

public class SectionAlarmItem extends AlarmItem {
    public SectionAlarmItem() {
        super(0); // section item type
    }

    @Override
    protected View inflateAndConfigureView(LayoutInflater layoutInflater, boolean disable_click) {
        // Only the background changes while an alarm is pending.
        View view = layoutInflater.inflate(R.layout.alarm_section, null);

        // disable selection
        if (disable_click)
            view.setBackgroundColor(LibsynApp.getContext().getResources().getColor(android.R.color.transparent));

        return view;
    }
}
