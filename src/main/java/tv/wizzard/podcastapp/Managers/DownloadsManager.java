/*
 * Tracks podcast episode downloads handed to the system DownloadManager and keeps the app database
 * in step with them. startDownload resolves redirects off the main thread, enqueues the request to
 * a "-temp" file and stores a Downloads row keyed by the system download id. downloadCompleted
 * later finds that row, removes it, moves the temp file into place and marks the item downloaded.
 * While any ProgressListener is registered, a periodic poll reads every stored row back from the
 * system to report progress and surface failures. Rows are removed on completion, error or
 * deletion, so isDownloading and cancelDownloads treat a row's presence as an active download.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import tv.wizzard.podcastapp.DB.Downloads;
import tv.wizzard.podcastapp.DB.DownloadsDatabase;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.SettingsFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Process-wide singleton reached through get(). It holds only the listener list and the poll
 * handler; all download state lives in the database rows.
 */
public class DownloadsManager {
    private static final String TAG = "DownloadsManager";
    private static DownloadsManager sDownloadsManager;

    /**
     * Download kinds stored in each Downloads row. One item can have one row of each kind, and
     * rows are looked up by item id and kind together.
     */
    private static final int PRIMARY_CONTENT = 1;
    private static final int BONUS_CONTENT = 2;
    private static final int BONUS_WALLPAPER = 3;

    /**
     * Results of startDownloads, which doDownloadItem turns into dialogs.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_NO_SDCARD = -1;
    public static final int ERROR_BAD_URL = -2;

    public interface ProgressListener {
        void onProgressReceived(long itemId, long bytesCurrent, long bytesTotal);
    }

    /**
     * The poll runs while this list is non-empty.
     */
    private List<ProgressListener> registeredListeners = new ArrayList<ProgressListener>();
    private PeriodicHandler mPeriodicHandler;

    /**
     * Duplicate registrations are ignored, so each listener gets one callback per row per poll.
     * The first listener starts a 500 ms poll that calls updateProgress, and later listeners share
     * it.
     */
    public void registerProgressListener(ProgressListener downloadsListener) {
        if (registeredListeners.contains(downloadsListener)) {
            return;
        }
        if (registeredListeners.size() == 0) {
            mPeriodicHandler = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks() {
                @Override
                public void onPeriodicUpdate() {
                    updateProgress();
                }
            });
            mPeriodicHandler.startUpdates(500);
        }
        registeredListeners.add(downloadsListener);
    }

    /**
     * Removing the last listener stops the poll and drops the handler, so the next registration
     * starts a fresh one. Removing a listener that was never added changes nothing unless the list
     * is already empty.
     */
    public void unregisterProgressListener(ProgressListener downloadsListener) {
        registeredListeners.remove(downloadsListener);
        if (registeredListeners.size() == 0 && mPeriodicHandler != null) {
            mPeriodicHandler.stopUpdates();
            mPeriodicHandler = null;
        }
    }

    private DownloadsManager() {
    }

    /**
     * Creates the single shared instance lazily on the first call.
     */
    public static DownloadsManager get() {
        if (sDownloadsManager == null) {
            sDownloadsManager = new DownloadsManager();
        }
        return sDownloadsManager;
    }

    /**
     * Runs on each poll tick. For every stored row it asks the system DownloadManager for the
     * download with that id, reports failures through postDownloadError and sends byte counts to
     * listeners. Any exception ends the current tick silently, and the next tick starts again from
     * the first row.
     */
    private void updateProgress() {
        try {
            DownloadsDatabase.DownloadsCursor dc;

            dc = PodcastAppDatabaseHelper.get().queryAllDownloads();
            // Positions the cursor before the first row so that the first moveToNext lands on row
            // 0.
            dc.moveToPosition(-1);
            while (dc.moveToNext()) {
                Downloads downloads = dc.getDownloads();
                DownloadManager downloadManager = (DownloadManager) LibsynApp.getContext()
                        .getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloads.getDownloadsId());
                Cursor cursor = downloadManager.query(query);

                // The system has no record for this id. The row is kept and skipped, so it is
                // checked again on the next tick.
                if (!cursor.moveToFirst()) {
                    Log.e(TAG, "Empty row");
                    cursor.close();
                    continue;
                }

                // A few possible statuses we can get here
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                // postDownloadError removes the row when it reports, so the failure is not
                // reported again on later ticks.
                if (status == DownloadManager.STATUS_FAILED) {
                    // Some very common errors, show them on screen
                    String extendedMsg;
                    // Only insufficient space gets extra text. Every other reason shows the
                    // generic message.
                    switch (reason) {
                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                            extendedMsg = "\nInsufficient space on SD Card";
                            break;
                        default:
                            extendedMsg = null;
                            break;
                    }
                    postDownloadError(cursor, downloads.getDownloadsId(), extendedMsg);
                }

                // Byte counts are still read and sent for a download that just failed. Bonus and
                // wallpaper rows are polled and can report errors, but their progress never
                // reaches listeners.
                long downloadSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long downloadTotal = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                for (ProgressListener downloadsListener : registeredListeners) {
                    // XXX - For now, we're only posting primary content updates
                    if (downloads.getType() == PRIMARY_CONTENT) {
                        downloadsListener.onProgressReceived(downloads.getItemId(), downloadSoFar, downloadTotal);
                    }
                }
                cursor.close();
            }
            dc.close();
        } catch (Exception e) {
        }
    }

    /**
     * With no one listening for progress, an error whose row is still kept is not broadcast, so it
     * can surface on a later poll; one whose row is gone is broadcast at once.
     */
    private void postDownloadError(Cursor cursor, long downloadId, String extendedMsg) {
        if (registeredListeners.size() == 0 && getDownloads(downloadId) != null) {
            return;
        }

        String msg;
        // The title is the one set on the request in startDownload, so bonus files carry their
        // "Bonus:" or "Bonus Wallpaper:" prefix in the message.
        String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
        msg = "Error Downloading \"" + title + "\"";
        if (extendedMsg != null) {
            msg += extendedMsg;
        }

        Bundle bundle = new Bundle();
        bundle.putString("title", "Download Error");
        bundle.putString("message", msg);
        new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", bundle);

        // Dropping the row stops further polling of this download and makes isDownloading return
        // false for it.
        removeDownloads(downloadId);
    }

    /**
     * Only PRIMARY_CONTENT updates the item; bonus and wallpaper types change nothing here.
     * Callers pass an empty destPath to clear the downloaded state.
     */
    private void dbSetDownloaded(int type, long itemId, String destPath) {
        Bundle bundle;

        switch (type) {
            case PRIMARY_CONTENT:
                Item item = ItemManager.get().getItem(itemId);
                item.setDownloaded(destPath);
                ItemManager.get().updateItem(item);
                bundle = new Bundle();
                bundle.putLong("itemId", item.getItemId());
                // The item id in the broadcast lets listening views refresh just that item.
                new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", bundle);
                break;
        }
    }

    /*
     * Called when a download completes.
     */
    public void downloadCompleted(long downloadId) {
        // Ids the app never stored, or whose row was already removed by a cancel or an error, are
        // ignored.
        Downloads downloads = getDownloads(downloadId);
        if (downloads == null) {
            return;
        }

        Log.i(TAG, "Downloads object is " + downloads.toString());
        // The row is removed first. As a result, postDownloadError below finds no row and
        // broadcasts even when no listener is registered.
        removeDownloads(downloads.getDownloadsId());

        DownloadManager downloadManager = (DownloadManager) LibsynApp.getContext()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        Cursor cursor = downloadManager.query(query);
        // With no system record, the item is marked with an empty path instead of being left
        // pending.
        if (!cursor.moveToFirst()) {
            cursor.close();
            dbSetDownloaded(downloads.getType(), downloads.getItemId(), "");
            return;
        }

        long bytesSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        // Any transfer under 30000 bytes is treated as failed. For example, a 12000-byte result is
        // reported as an error, and its temp file is neither moved nor marked as downloaded.
        if (bytesSoFar < 30000) {
            postDownloadError(cursor, downloadId, null);
            cursor.close();
            return;
        }
        cursor.close();

        File sourceFile;
        File destFile;

        // The source matches the "-temp" destination set in startDownload. The final file drops
        // the suffix and lives under Utils.getExternalDir.
        sourceFile = new File(LibsynApp.getContext().getExternalFilesDir(null), downloads.getDestPath() + "-temp");
        destFile = new File(Utils.getExternalDir(null, null, false), downloads.getDestPath());
        Utils.exportMove(sourceFile, destFile);

        dbSetDownloaded(downloads.getType(), downloads.getItemId(), downloads.getDestPath());
    }

    /**
     * Taps on notifications for unknown ids are ignored. Known ones rebuild the downloads list
     * back stack, focused on the item.
     */
    public void downloadNotificationClicked(long downloadId) {
        Downloads downloads = getDownloads(downloadId);
        if (downloads == null) {
            return;
        }

        // XXX - For now we (re)launch based on the itemId.  We may need to handle secondard content
        RestoreViewManager.get().buildBackStackFromList(new ListDescriptor(LibsynListDescriptor.TYPE_DOWNLOADS), downloads.getItemId()).startActivities();

    }

    /**
     * Checks storage and the URL on the caller's thread, then resolves redirects and enqueues on
     * an AsyncTask worker. The final resolved URL is both enqueued and stored in the row. Any
     * failure on the worker is reported as a SYSTEM_MESSAGE broadcast.
     */
    public void startDownload(final String downloadUrl, final String destPath, final String title, final String description, final long itemId, final boolean autoDownload, final int type) {
        LibsynBroadcast broadcast = new LibsynBroadcast(LibsynApp.getContext());
        File storageState;
        storageState = Utils.getExternalDir(null, null, true);
        // This check comes before the URL check, so missing storage is broadcast even for a call
        // with an empty URL.
        if (storageState == null) {
            Bundle bundle = new Bundle();
            bundle.putString("title", "Unable to download");
            bundle.putString("message", "SDCard not present");
            broadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", bundle);
            return;
        }

        // Empty URLs return silently, which is how startDownloads skips an absent bonus or
        // wallpaper file.
        if (Utils.empty(downloadUrl)) {
            return;
        }
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = downloadUrl;

                    HttpURLConnection conn;
                    int redirectCount = 0;
                    boolean redirect;
                    do {
                        redirect = false;
                        conn = (HttpURLConnection) new URL(url).openConnection();
                        // Redirects are followed manually so each hop can be counted and the final
                        // URL kept. Only 301, 302 and 303 count as redirects.
                        conn.setInstanceFollowRedirects(false);
                        int response = conn.getResponseCode();
                        if (response == HttpURLConnection.HTTP_MOVED_PERM
                                || response == HttpURLConnection.HTTP_MOVED_TEMP
                                || response == HttpURLConnection.HTTP_SEE_OTHER) {
                            redirect = true;
                        }

                        if (redirect) {
                            // On the 11th redirect the loop stops. url still holds the last
                            // location followed, and that URL is the one enqueued.
                            if (++redirectCount > 10) {
                                break;
                            }
                            url = conn.getHeaderField("Location");
                            conn.disconnect();
                        }
                    } while (redirect);
                    // Only the response code was needed here; DownloadManager fetches the body
                    // itself.
                    conn.disconnect();

                    DownloadManager downloadManager = (DownloadManager) LibsynApp.getContext()
                            .getSystemService(Context.DOWNLOAD_SERVICE);

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setTitle(title);
                    request.setDescription(description);
                    // The Wi-Fi-only setting applies to automatic downloads alone; manual ones may
                    // use any network.
                    if (autoDownload) {
                        if (SettingsFragment.AutoDownloadWifiOnly()) {
                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                        }
                    }
                    String destUrl = LibsynApp.getContext().getExternalFilesDir(null).getAbsolutePath() + "/" + destPath;
                    // Downloads into a "-temp" file under the app's external files dir, which
                    // downloadCompleted later moves to its final place.
                    request.setDestinationUri(Uri.fromFile(new File(destUrl + "-temp")));

                    // The enqueue id becomes the row's key, linking later completion, click and
                    // poll callbacks back to this item and kind.
                    long downloadsId = downloadManager.enqueue(request);
                    Downloads dbDownloads;
                    dbDownloads = new Downloads(downloadsId);

                    dbDownloads.setSourceUrl(url);
                    dbDownloads.setItemId(itemId);
                    dbDownloads.setDestPath(destPath);
                    dbDownloads.setType(type);
                    get().updateDownloads(dbDownloads);

                } catch (Exception e) {
                    Bundle bundle = new Bundle();
                    bundle.putString("title", "Unable to download");
                    bundle.putString("message", "Download Error");
                    broadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", bundle);
                }
            }
        });
    }

    /**
     * Builds appId/itemId/filename paths for the three kinds and starts each one. For example,
     * appId "abc" and item 42 give paths under "abc/42/". Primary content is fetched from
     * getDownloadUri, not getUrl. Returns ERROR_BAD_URL only when all three URLs are empty.
     * ERROR_NONE comes back once the work is queued, before any network access.
     */
    public int startDownloads(Item item) {
        Show show = ShowManager.get().getShow(item.getDestId());
        File storageState = Utils.getExternalDir(show.getAppId(), Long.toString(item.getItemId()), true);
        if (storageState == null) {
            return ERROR_NO_SDCARD;
        }
        if (Utils.empty(item.getUrl()) && Utils.empty(item.getBonus()) && Utils.empty(item.getWallpaper())) {
            return ERROR_BAD_URL;
        }

        String mediaUrl;
        String bonusUrl;
        String wallpaperUrl;

        mediaUrl = show.getAppId() + "/" + item.getItemId() + "/" + Utils.getFileNameFromUrl(item.getUrl(), Utils.URL_TYPE.MASTER);
        bonusUrl = show.getAppId() + "/" + item.getItemId() + "/" + Utils.getFileNameFromUrl(item.getBonus(), Utils.URL_TYPE.BONUS);
        wallpaperUrl = show.getAppId() + "/" + item.getItemId() + "/" + Utils.getFileNameFromUrl(item.getWallpaper(), Utils.URL_TYPE.WALLPAPER);

        get().startDownload(item.getDownloadUri().toString(), mediaUrl, item.getTitle(), item.getBody(), item.getItemId(), item.isAutoDownload(), PRIMARY_CONTENT);
        get().startDownload(item.getBonus(), bonusUrl, "Bonus:" + item.getTitle(), "", item.getItemId(), item.isAutoDownload(),
                BONUS_CONTENT);
        get().startDownload(item.getWallpaper(), wallpaperUrl, "Bonus Wallpaper:" + item.getTitle(), "", item.getItemId(),
                item.isAutoDownload(), BONUS_WALLPAPER);
        return ERROR_NONE;
    }

    public boolean cancelDownloads(Item item) {
        // All three cancels run before the check, so every kind is cancelled even when an earlier
        // one was already found.
        boolean primaryCancelled = cancelDownload(item, PRIMARY_CONTENT);
        boolean secondaryCancelled = cancelDownload(item, BONUS_CONTENT);
        boolean bonusCancelled = cancelDownload(item, BONUS_WALLPAPER);

        if (primaryCancelled || secondaryCancelled || bonusCancelled) {
            // Deletion removes the item's folder files, including partial "-temp" files, and the
            // rows of all kinds.
            deleteDownloads(item);
            return true;
        }
        return false;
    }

    /**
     * Clears every downloaded item of the given show: its files, its rows and its downloaded path.
     */
    public void deleteAllDownloads(long destId) {
        ItemDatabase.ItemCursor cursor = ItemManager.get().queryItems(new ListDescriptor(LibsynListDescriptor.TYPE_DOWNLOADS, destId));
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Item item = cursor.getItem();
            deleteDownloads(item);
            item.setDownloaded("");
            ItemManager.get().updateItem(item);
        }
        cursor.close();
    }

    /**
     * Same as deleteAllDownloads, but only for items marked as played.
     */
    public void deleteAllPlayedDownloads(long destId) {
        ItemDatabase.ItemCursor cursor = ItemManager.get().queryItems(new ListDescriptor(LibsynListDescriptor.TYPE_DOWNLOADS, destId));
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Item item = cursor.getItem();
            if (item.isPlayed()) {
                deleteDownloads(item);
                item.setDownloaded("");
                ItemManager.get().updateItem(item);
            }
        }
        cursor.close();
    }

    /**
     * Deletes the item's appId/itemId folder on every external files location, then removes its
     * rows of all three kinds and clears the primary downloaded path. Only plain files are
     * deleted, so a folder that holds a subfolder stays in place.
     */
    public boolean deleteDownloads(Item item) {
        Show show = ShowManager.get().getShow(item.getDestId());
        String dir;
        dir = show.getAppId() + "/" + item.getItemId();
        // getExternalFilesDirs can return null entries for volumes that are not available, hence
        // the sdLoc null check.
        File sdLocations[] = LibsynApp.getContext().getExternalFilesDirs(null);

        try {
            for (File sdLoc : sdLocations) {
                File keyDir;
                if (dir != null && sdLoc != null) {
                    keyDir = new File(sdLoc, dir);
                    if (keyDir.exists()) {
                        File[] files = keyDir.listFiles();

                        for (int i = 0; i < files.length; i++) {
                            File path = files[i];
                            if (path.isDirectory()) {
                                continue;
                            }
                            path.delete();
                        }
                        keyDir.delete();
                    }
                }
            }
        } catch (Exception e) {
        }

        Downloads dbDownloads;

        dbDownloads = getDownloads(item.getItemId(), PRIMARY_CONTENT);
        if (dbDownloads != null) {
            removeDownloads(dbDownloads.getDownloadsId());
        }

        dbDownloads = getDownloads(item.getItemId(), BONUS_CONTENT);
        if (dbDownloads != null) {
            removeDownloads(dbDownloads.getDownloadsId());
        }

        dbDownloads = getDownloads(item.getItemId(), BONUS_WALLPAPER);
        if (dbDownloads != null) {
            removeDownloads(dbDownloads.getDownloadsId());
        }

        dbSetDownloaded(PRIMARY_CONTENT, item.getItemId(), "");
        return false;
    }

    /**
     * Asks the system to remove this item's download of the given kind. Returns true only when a
     * row was found; the row itself stays until deleteDownloads runs.
     */
    private boolean cancelDownload(Item item, int type) {
        Downloads dbDownloads = getDownloads(item.getItemId(), type);
        if (getDownloads(item.getItemId(), type) != null) {
            DownloadManager downloadManager = (DownloadManager) LibsynApp.getContext()
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.remove(dbDownloads.getDownloadsId());
            return true;
        }

        return false;
    }

    /**
     * True while a primary-content row exists for the item.
     */
    public boolean isDownloading(long itemId) {
        Downloads downloads = getDownloads(itemId, PRIMARY_CONTENT);
        return (downloads != null);
    }

    /*
     * Low-level database calls
     */

    private long updateDownloads(Downloads downloads) {
        // Returns -1 when the database call throws.
        long downloadsId = -1;
        try {
            downloadsId = PodcastAppDatabaseHelper.get().updateDownloads(downloads);
        } catch (Exception e) {
        }
        return downloadsId;
    }

    private boolean removeDownloads(long downloadsId) {
        return PodcastAppDatabaseHelper.get().removeDownloads(downloadsId);
    }

    /**
     * Looks up a row by system download id and returns null when none matches.
     */
    private Downloads getDownloads(long downloadsId) {
        DownloadsDatabase.DownloadsCursor cursor;
        cursor = PodcastAppDatabaseHelper.get().queryDownload(downloadsId);
        cursor.moveToFirst();
        Downloads downloads = cursor.isAfterLast() ? null : cursor.getDownloads();
        cursor.close();
        return downloads;
    }

    /**
     * Looks up a row by item id and kind. An exception yields null, the same as no row.
     */
    private Downloads getDownloads(long itemId, int type) {
        Downloads downloads = null;
        try {
            DownloadsDatabase.DownloadsCursor cursor;
            cursor = PodcastAppDatabaseHelper.get().queryDownload(itemId, type);
            cursor.moveToFirst();
            downloads = cursor.isAfterLast() ? null : cursor.getDownloads();
            cursor.close();
        } catch (Exception e) {
        }
        return downloads;
    }

    public interface DownloadToggleCallback {
        void downloadToggled(boolean nowDownloaded);
    }

    /**
     * Handles a download toggle. A downloaded item asks for delete confirmation, an in-flight one
     * is cancelled, and otherwise a download starts, possibly after asking to add the show.
     */
    public void toggleDownloads(final Context context, boolean downloaded, final Item item, final DownloadToggleCallback callback) {

        // Any manual download interrupts the automatic one
        item.setAutoDownload(false);
        // Saved before any branch, so auto-download stays off even if the user then declines a
        // dialog.
        ItemManager.get().updateItem(item);

        // First check to see if the selected item has already been downloaded
        if (downloaded) {
            new AlertDialog.Builder(context)
                    .setTitle("Delete")
                    .setMessage("Are you sure you want to delete downloaded episode \"" + item.getTitle() + "\"?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            DownloadsManager.get().deleteDownloads(item);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
            // The callback gets true right away, before the user picks Yes or No.
            if (callback != null) {
                callback.downloadToggled(true);
            }
            return;
        }
        // See if a download is currently in progress on the selected item
        // If so, we are going to cancel it
        if (DownloadsManager.get().cancelDownloads(item)) {
            new AlertDialog.Builder(context)
                    .setTitle("Download Cancelled")
                    .setMessage("Download Cancelled for \"" + item.getTitle() + "\"")
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
            if (callback != null) {
                callback.downloadToggled(true);
            }
            return;
        }
        // An empty app_dest_id resource leads to the show check. A non-empty one downloads
        // directly.
        if (Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id))) {
            Show show = ShowManager.get().getShow(item.getDestId());
            // A negative install position leads to the "Add to My Shows" prompt. Choosing NO
            // changes nothing and never calls the callback.
            if (show.getInstallPosition() >= 0) {
                doDownloadItem(context, item, callback);
            } else {
                new AlertDialog.Builder(context)
                        .setTitle("Add to My Shows")
                        .setMessage("Downloading this episode will add \"" + show.getTitle() + "\" to My Shows\n\n" +
                                "Do you still want to continue?")
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                show.installShow(context);
                                doDownloadItem(context, item, callback);
                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        } else {
            doDownloadItem(context, item, callback);
        }
    }

    /**
     * Maps startDownloads results to dialogs. The callback gets false for storage or URL errors
     * and true otherwise, even though the transfer has only been queued.
     */
    private void doDownloadItem(Context context, Item item, DownloadToggleCallback callback) {
        int result = DownloadsManager.get().startDownloads(item);
        if (result == DownloadsManager.ERROR_NO_SDCARD) {
            new AlertDialog.Builder(context)
                    .setTitle("No External Storage")
                    .setMessage("Unable to download.  No external Storage on device")
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
            if (callback != null) {
                callback.downloadToggled(false);
            }
        } else if (result == DownloadsManager.ERROR_BAD_URL) {
            new AlertDialog.Builder(context)
                    .setTitle("Unable to Download")
                    .setMessage("Unable to download at this time, Please try again later.")
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
            if (callback != null) {
                callback.downloadToggled(false);
            }
        } else {
            if (callback != null) {
                callback.downloadToggled(true);
            }
        }
    }
}
