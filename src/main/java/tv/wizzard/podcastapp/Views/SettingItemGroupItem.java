/*
 * One option in a group of int-valued choices that share a setting name. It shows its checkmark
 * when the stored int preference equals its own value. groupSelectedWithValue is called when the
 * row is inflated, with the stored value, and by whatever owns the group when a sibling is chosen.
 */
package tv.wizzard.podcastapp.Views;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class SettingItemGroupItem extends SettingItem {

    private int mValue;
    /**
     * Null until the row is inflated; until then groupSelectedWithValue does nothing.
     */
    private ImageView mCheckMark;

    public int getValue() {
        return mValue;
    }

    public SettingItemGroupItem(String title, String settingName, int value) {
        super(title, 3, settingName);
        mValue = value;
    }

    @Override
    protected View inflateAndConfigureView(LayoutInflater inflater) {

        View v = inflater.inflate(R.layout.setting_group, null);
        TextView tv = (TextView)v.findViewById(R.id.settingTextView);
        if (tv != null) {
            tv.setText(getTitle());
        }

        mCheckMark = (ImageView)v.findViewById(R.id.settingCheck);
        // Sets the initial checkmark from the currently stored preference.
        groupSelectedWithValue(Utils.readIntPreference(getSettingName()));

        return v;
    }

    public void groupSelectedWithValue(int value) {
        if (mCheckMark == null) return;

        if (mValue == value) {
            mCheckMark.setVisibility(View.VISIBLE);
            // The matching item writes the value, so selecting an option saves it as the group's
            // preference.
            Utils.saveIntPreference(value, getSettingName());
        }
        else {
            mCheckMark.setVisibility(View.INVISIBLE);
        }
    }
}
