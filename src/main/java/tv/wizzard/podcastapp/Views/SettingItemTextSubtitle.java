/*
 * Builds a settings row that shows a title and a subtitle line. Each text view is looked up by id
 * and filled only if the inflated layout contains it.
 */
package tv.wizzard.podcastapp.Views;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import tv.wizzard.podcastapp.R;

public class SettingItemTextSubtitle extends SettingItem {
    private String mSubTitle;

    public SettingItemTextSubtitle(String title, String subTitle, String settingName) {
        super(title, 4, settingName);
        mSubTitle = subTitle;

    }

    @Override
    protected View inflateAndConfigureView(LayoutInflater inflater) {
        View retVal = inflater.inflate(R.layout.setting_text_subtitle,null);
        TextView textView = (TextView)retVal.findViewById(R.id.settingTextView);
        if(textView != null) {
            textView.setText(getTitle());
        }

        textView = (TextView)retVal.findViewById(R.id.settingTextSubTitleView);
        if(textView != null) {
            textView.setText(mSubTitle);
        }

        return retVal;
    }

    /**
     * Only rows inflated after this call show the new subtitle, because a view that already exists
     * is not updated.
     */
    public void setSubTitle(String title) {
        mSubTitle = title;
    }
}
