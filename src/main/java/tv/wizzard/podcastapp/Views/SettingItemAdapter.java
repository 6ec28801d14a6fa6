package tv.wizzard.podcastapp.Views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Shows SettingItem rows, and makes sure each run of adjacent string group items with the same
 * setting name has a stored value that matches one of them.
 */
public class SettingItemAdapter extends ArrayAdapter<SettingItem> {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<SettingItem> mItems;

    public SettingItemAdapter(Context context, ArrayList<SettingItem> items) {
        super(context, 0, items);

        mContext = context;
        mItems = items;
        mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Makes sure there is someone in each group that is marked
        //
        setupStringGroupDefaults();
    }

    private void setupStringGroupDefaults() {

        // Each group of SettingItemStringGroupItems must have at least one item checked
        //
        for (int index = 0; index < mItems.size(); index++) {
            SettingItem si = mItems.get(index);
            String settingName = si.getSettingName();

            if (mItems.get(index) instanceof SettingItemStringGroupItem) {

                // Walks forward until the next item is not a string group item with the same name,
                // or the list ends, then handles index..sub as one group.
                for (int sub = index; sub < mItems.size(); sub++) {
                    if ((sub != mItems.size() - 1)) {
                        if ((mItems.get(sub + 1) instanceof SettingItemStringGroupItem) && (mItems.get(sub + 1).getSettingName().equals(settingName))) {
                            continue;
                        }
                    }
                    // If we have no match then process the range
                    processRange(index, sub);
                    // The outer loop's increment moves on to the item right after the group
                    index = sub;
                    break;
                }
            }
        }
    }

    /**
     * Both bounds are inclusive and every item in the range must be a SettingItemStringGroupItem.
     */
    private void processRange(int startIndex, int toIndex) {

        // Range will always have at least one item, let's grab first and retrieve its setting name
        //
        SettingItemStringGroupItem firstItem = (SettingItemStringGroupItem)mItems.get(startIndex);
        String settingName = firstItem.getSettingName();

        for (int i = startIndex; i <= toIndex; i++) {
            SettingItemStringGroupItem item = (SettingItemStringGroupItem) mItems.get(i);
            if (item.getValue().equals(Utils.readStringPreference(settingName))) {
                return;
            }
        }

        // If we get here then there has not been a match for this setting name
        // Let's select the first string in this setting name group
        //
        Utils.saveStringPreference(firstItem.getValue(), settingName);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingItem item = mItems.get(position);

        if (item != null) {
            // Each call inflates a fresh view; convertView is never reused for non-null items.
            return item.inflateAndConfigureView(mLayoutInflater);
        }
        return convertView;
    }
}
