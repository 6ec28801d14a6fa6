/*
 * Starts and trims automatic episode downloads for one show. The first pass walks the show's new
 * or auto-download items since the cutoff and flags each as auto-download. It starts a download
 * for those not yet downloaded, up to the user's count, and stops after four starts. The second
 * pass walks the show's auto-downloaded items and deletes downloads according to the same count
 * setting. Both passes share one cursor variable, so the finally block closes whichever cursor is
 * open if an exception interrupts them.
 */
package tv.wizzard.podcastapp.Managers;

import java.util.Date;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.SettingsFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class AutoDownloadManager{
    private static final String TAG = "AutoDownloadManager";

    public AutoDownloadManager(){
    }

    public void manageAutoDownloadsForShow(Show mainShow, Date previousCutoffDate) {
        // Returns early only when app_dest_id is empty and the show is not installed (install
        // position below 0).
        if (Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id)) && mainShow.getInstallPosition() < 0){
            return;
        }else{
            ItemDatabase.ItemCursor itCursor = null;
            try{
                itCursor = ItemManager.get().queryShowNewOrAutoDownloadItems(previousCutoffDate, mainShow.getDestId());
                // Positioning before the first row lets the while loop's moveToNext visit every
                // row, including the first.
                itCursor.moveToPosition(-1);
                int maxAutoDownloads = SettingsFragment.getAutoDownloadCount();
                int cnt = 0;
                int newItemCnt = 0;
                while (itCursor.moveToNext()){
                    Item item = itCursor.getItem();
                    // A negative limit means no limit in this pass. cnt counts every row, so with
                    // a limit of 2 only the first two items are considered, even if they were
                    // already downloaded.
                    if (maxAutoDownloads < 0 || cnt < maxAutoDownloads){
                        if (checkAutoDownloadItem(item)) {
                            newItemCnt++;
                        }
                    }
                    cnt++;
                    // Caps one call at four started downloads. The fourth start brings newItemCnt
                    // to 4 and ends the loop.
                    if (newItemCnt > 3){
                        break;
                    }
                }
                itCursor.close();
                // Opening the second cursor after closing the first keeps itCursor pointing at the
                // cursor the finally block must close.
                itCursor = ItemManager.get().queryAutoDownloadedItems(mainShow.getDestId());
                cnt = 0;
                while (itCursor.moveToNext()){
                    Item item = itCursor.getItem();
                    // -2: keep only unplayed downloads
                    if (maxAutoDownloads == -2){
                        if (item.isPlayed() && item.getLastPlayed() > item.getDuration() - 30){
                            autoDeleteItem(item);
                        }
                    }else if (maxAutoDownloads > 0 && cnt >= maxAutoDownloads){
                        autoDeleteItem(item);
                    }
                    cnt++;
                }
                itCursor.close();
            }finally {
                if (itCursor != null)itCursor.close();
            }
        }
    }

    /**
     * Clears the flag and saves it before deleting, so the item is not treated as auto-downloaded
     * afterwards.
     */
    private void autoDeleteItem(Item item){
        item.setAutoDownload(false);
        ItemManager.get().updateItem(item);
        DownloadsManager.get().deleteDownloads(item);

    }

    private boolean checkAutoDownloadItem(Item item){
        // The flag is saved even when no download starts, so the item stays marked for
        // auto-download.
        item.setAutoDownload(true);
        ItemManager.get().updateItem(item);
        boolean ret = false;
        if (Utils.empty(item.getDownloaded())) {
            // When the connection is not WiFi and the WiFi-only setting is on, nothing starts and
            // the method returns false.
            if (!Utils.networkConnectionType(LibsynApp.getContext()).equals("WIFI")
                    && SettingsFragment.AutoDownloadWifiOnly()) {
            }else {
                DownloadsManager.get().startDownloads(item);
                ret = true;
            }
        }
        return ret;
    }

}
