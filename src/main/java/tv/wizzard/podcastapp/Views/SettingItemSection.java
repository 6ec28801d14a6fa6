package tv.wizzard.podcastapp.Views;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import tv.wizzard.podcastapp.R;

/**
 * A section header in a settings list; it has no setting and cannot be selected.
 */
public class SettingItemSection extends SettingItem {

    public SettingItemSection(String title) {
        super(title, 0, null);
    }

    @Override
    public boolean isSection() {
        return true;
    }

    @Override
    protected View inflateAndConfigureView(LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.setting_section, null);
        TextView tv = (TextView)v.findViewById(R.id.settingTextView);
        if (tv != null) {
            tv.setText(getTitle());
        }
        return v;
    }
}
