/*
 * A settings row with a Switch bound to a boolean preference. It reads the stored value, falling
 * back to the constructor default, when the row is inflated, and it saves the new state on every
 * toggle.
 */
package tv.wizzard.podcastapp.Views;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class SettingItemSwitch extends SettingItem {

    boolean mDefaultValue;

    public SettingItemSwitch(String title, String settingName, boolean defaultValue) {
        super(title, 2, settingName);

        mDefaultValue = defaultValue;
    }

    @Override
    protected View inflateAndConfigureView(LayoutInflater inflater) {

        View v = inflater.inflate(R.layout.setting_switch, null);
        TextView tv = (TextView)v.findViewById(R.id.settingTextView);
        if (tv != null) {
            tv.setText(getTitle());
        }

        final Switch s = (Switch)v.findViewById(R.id.settingSwitch);
        // Registered before setChecked, so if the stored state differs from the inflated default,
        // the listener fires once and saves the value that was just read.
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reads the state from the switch; this is the same value as the isChecked
                // argument.
                Utils.saveBooleanPreference(s.isChecked(), getSettingName());
            }
        });
        s.setChecked(Utils.readBooleanPreference(getSettingName(), mDefaultValue));

        return v;
    }
}
