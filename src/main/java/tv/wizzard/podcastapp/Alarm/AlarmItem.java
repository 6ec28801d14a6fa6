/*
 * Base of the rows of the alarm screen. Each row has a fixed type (0 section, 1 time, 2 option, 3 switch, 4 volume,
 * 5 submit), inflates its own view, and reports changes to the fragment through mCallback.
 */
package tv.wizzard.podcastapp.Alarm;

import android.view.LayoutInflater;
import android.view.View;

public abstract class AlarmItem {
    private final int mType;
    /**
     * Set by the fragment after the row is made; rows without one take no input.
     */
    OnAlarmItemSelectedListener mCallback;

    AlarmItem(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    /**
     * Builds the row's view; disableClick locks the row while an alarm is pending.
     */
    protected abstract View inflateAndConfigureView(LayoutInflater inflater, boolean disableClick);
}
