package tv.wizzard.podcastapp.Views;

import android.view.LayoutInflater;
import android.view.View;

/**
 * One row of a settings list. The type tells the kind of row (0 section, 1 text, 2 switch,
 * 3 group, 4 text with subtitle, 5 switch with callback, 6 picker, 7 date). The setting name is
 * kept as the very string passed in, as the screens compare it by reference.
 */
public abstract class SettingItem {

    private String mTitle;
    private int mType;
    private String mSettingName;

    public SettingItem(String title, int type, String settingName) {
        mTitle = title;
        mType = type;
        mSettingName = settingName;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getType() {
        return mType;
    }

    public String getSettingName() {
        return mSettingName;
    }

    public boolean isSection() {
        return false;
    }

    protected abstract View inflateAndConfigureView(LayoutInflater inflater);
}
