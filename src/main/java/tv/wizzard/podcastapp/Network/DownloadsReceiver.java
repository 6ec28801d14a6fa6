package tv.wizzard.podcastapp.Network;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.wizzard.podcastapp.Managers.DownloadsManager;

/**
 * Hands the system DownloadManager's broadcasts about this app's downloads to DownloadsManager: a finished
 * download is moved into place, and a tap on a running download's notification opens its episode.
 */
public class DownloadsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadsManager.get().downloadCompleted(downloadId);
        } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
            // One notification may stand for several downloads; the first one's episode is opened.
            long[] downloadIds = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
            if (downloadIds != null && downloadIds.length > 0) {
                DownloadsManager.get().downloadNotificationClicked(downloadIds[0]);
            }
        }
    }
}
