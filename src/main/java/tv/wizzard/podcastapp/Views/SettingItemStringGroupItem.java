/*
 * The string-valued counterpart of the int group item. Items that share a setting name form one
 * single-choice group, and each row shows a checkmark when the stored string preference equals its
 * value. SettingItemAdapter uses getValue to save the first item's value when no item matches.
 * SelectDownloadFragment calls groupSelectedWithValue on every item in the group when one is
 * tapped.
 */
package tv.wizzard.podcastapp.Views;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class SettingItemStringGroupItem extends SettingItem {

    private String mValue;
    private String mSubtitle;
    /**
     * Null until the row is inflated; until then groupSelectedWithValue neither updates the row
     * nor saves.
     */
    private ImageView mCheckMark;

    public String getValue() {
        return mValue;
    }

    public SettingItemStringGroupItem(String title, String settingName, String value, String subtitle) {
        super(title, 3, settingName);
        mValue = value;
        mSubtitle = subtitle;
    }

    @Override
    protected View inflateAndConfigureView(LayoutInflater inflater) {

        View v = inflater.inflate(R.layout.setting_group_subtitle, null);

        TextView tv = (TextView)v.findViewById(R.id.settingTextView);
        TextView tvSubtitle = (TextView)v.findViewById(R.id.settingSubtitle);
        if (tvSubtitle != null) {
            tvSubtitle.setText(mSubtitle);
        }
        if (tv != null) {
            tv.setText(getTitle());
        }

        mCheckMark = (ImageView)v.findViewById(R.id.settingCheck);
        // Sets the initial checkmark from the stored string preference.
        groupSelectedWithValue(Utils.readStringPreference(getSettingName()));

        return v;
    }

    public void groupSelectedWithValue(String value) {
        if (mCheckMark == null) return;

        // Only an exact match shows the checkmark.
        if (mValue.equals(value)) {
            mCheckMark.setVisibility(View.VISIBLE);
            // Only the matching item saves, so the preference ends up holding the chosen value.
            Utils.saveStringPreference(value, getSettingName());
        }
        else {
            mCheckMark.setVisibility(View.INVISIBLE);
        }
    }
}
