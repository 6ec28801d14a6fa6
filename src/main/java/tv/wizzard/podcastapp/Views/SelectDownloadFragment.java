/*
 * Lists each app-specific external storage directory with its free space, as one single-choice
 * group under the setting key "libsynSaveLocationNew". The items are built once into a field and
 * kept when the view is recreated. Constructing SettingItemAdapter saves the first path as the
 * preference when the stored value matches none of them. Tapping a row passes its path to every
 * item in the group: the matching item shows its checkmark and saves the path, and the others hide
 * theirs.
 */
package tv.wizzard.podcastapp.Views;

import android.os.Bundle;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.R;

public class SelectDownloadFragment extends LibsynFragment {

    private ListView mSelectListView;
    /**
     * One entry per storage volume from getExternalFilesDirs(null); an entry can be null, and the
     * loop skips those.
     */
    private File[] mDownloadDirs;
    /**
     * Kept across onCreateView calls, so the list is filled only on the first one.
     */
    private ArrayList<SettingItem> items = new ArrayList<>();

    public static Fragment newInstance() {

        return new SelectDownloadFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.listview_main, container, false);
        mDownloadDirs = LibsynApp.getContext().getExternalFilesDirs(null);
        mSelectListView = (ListView)v.findViewById(R.id.mainListView);

        // Prevents duplicate rows when the view is recreated for the same fragment instance.
        if (items.size() == 0) {

            items.add(new SettingItemSection("SET DOWNLOAD SAVE LOCATION"));

            long blockSize;
            long availableBlocks;
            String availableSpace;

            // i counts every slot, null ones included, so numbering follows the position in the
            // array: for [dirA, null, dirC], dirA is "Default" and dirC is "Alternate 2".
            int i = 0;
            for (File file : mDownloadDirs) {
                if (file == null) {
                    i++;
                    continue;
                }
                String filePath = file.getPath();
                StatFs stat = new StatFs(filePath);

                blockSize = stat.getBlockSizeLong();
                availableBlocks = stat.getAvailableBlocksLong();

                // Free bytes are available blocks times block size, for example 1000 × 4096 =
                // 4,096,000 bytes, formatted for display.
                availableSpace = Formatter.formatFileSize(getActivity(), availableBlocks * blockSize);
                String title = "";
                if (i++ == 0) {
                    title = "Default   (" + availableSpace + " Available)";
                }
                else {
                    title = "Alternate " + (i-1) + "   (" + availableSpace + " Available)";
                }

                // Every entry uses the same setting key, so together they form one group; the
                // absolute path is both the stored value and the subtitle.
                items.add(new SettingItemStringGroupItem(title, "libsynSaveLocationNew", file.getAbsolutePath(), file.getAbsolutePath()));
            }
        }

        SettingItemAdapter adapter = new SettingItemAdapter(getActivity(), items);
        mSelectListView.setAdapter(adapter);
        mSelectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Section headers are ignored, and only string group items trigger a group
                // refresh.
                SettingItem selectedItem = (SettingItem)parent.getItemAtPosition(position);

                // Clear the previously selected item
                //
                if (!selectedItem.isSection()) {
                    if (selectedItem instanceof SettingItemStringGroupItem) {
                        String key = selectedItem.getSettingName();

                        // Every item sharing the tapped item's key is told the chosen value, which
                        // moves the checkmark and saves the preference.
                        for (SettingItem item : items) {
                            if (item instanceof SettingItemStringGroupItem) {
                                if (item.getSettingName().equals(key)) {
                                    ((SettingItemStringGroupItem) item).groupSelectedWithValue(((SettingItemStringGroupItem) selectedItem).getValue());
                                }
                            }
                        }
                    }
                }
            }
        });

        return v;
    }
}
