/*
 * A settings row with a Switch that reports toggles to a caller-supplied callback instead of
 * writing a preference. Its initial state is always mDefaultValue. mSkipCallback hides the
 * programmatic setChecked during inflation from the callback.
 */
package tv.wizzard.podcastapp.Views;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import tv.wizzard.podcastapp.R;

public class SettingItemSwitchCb extends SettingItem {

    boolean mDefaultValue;
    /**
     * True only while inflateAndConfigureView sets the initial state.
     */
    boolean mSkipCallback = false;
    /**
     * Called without a null check whenever the user toggles, so callers must supply one.
     */
    private final SwitchCallback mSwitchCallback;
    Switch mSwitch;

    public interface SwitchCallback {
        void switchChanged(boolean isChecked);
    }

    public SettingItemSwitchCb(String title, String settingName, boolean defaultValue, SwitchCallback switchCallback) {
        super(title, 5, settingName);

        mDefaultValue = defaultValue;
        mSwitchCallback = switchCallback;
    }

    @Override
    protected View inflateAndConfigureView(LayoutInflater inflater) {

        View v = inflater.inflate(R.layout.setting_switch, null);
        TextView tv = (TextView)v.findViewById(R.id.settingTextView);
        if (tv != null) {
            tv.setText(getTitle());
        }

        mSwitch = (Switch)v.findViewById(R.id.settingSwitch);
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!mSkipCallback) {
                    mSwitchCallback.switchChanged(buttonView.isChecked());
                }
            }
        });
        // Without the flag, setting the initial state would call the callback as though the user
        // had toggled the switch.
        mSkipCallback = true;
        mSwitch.setChecked(mDefaultValue);
        mSkipCallback = false;

        return v;
    }
}
