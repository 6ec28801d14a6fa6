/*
 * Tests the app's episode downloads under Robolectric by storing episodes for a single show,
 * starting their downloads through DownloadsManager, and letting AppHarness complete them. Each
 * test then checks the item's stored downloaded path, the files under the external directory, and
 * the broadcasts the app sent. setUp runs before every test and saves the show that every stored
 * episode belongs to. The playlist helpers count DB_PLAYLIST_UPDATED broadcasts, so that a test
 * can wait for one more recalculation before its next step.
 */
package tv.wizzard.podcastapp;

import android.app.AlertDialog;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Managers.DownloadsManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Utils.Utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Episode downloads (DownloadsManager, DownloadsReceiver, AutoDownloadManager) from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Show id under which every test stores its episodes; setUp saves a Show with it.
     */
    private static final long DEST_ID = 1001;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestServer.ensureStarted();
        AppHarness.newProcess();
        AppHarness.installedBefore();
        // The show is saved with the app id from resources before any test stores episodes under
        // DEST_ID.
        Show show = new Show(DEST_ID);
        show.setAppId(app.getString(R.string.app_id));
        ShowManager.get().updateShow(show);
    }

    @Test
    public void episodeDownloadReportsProgressAndCompletesIntoItsFile() throws Exception {
        Item item = SyncTest.storeEpisode(DEST_ID, 100130, "episode.mp4");
        List<Long> progress = new ArrayList<>();
        // Records only the item id of each progress callback; the test later expects 100130 among
        // them.
        DownloadsManager.get().registerProgressListener((itemId, current, total) -> progress.add(itemId));
        List<Boolean> toggled = new ArrayList<>();

        // The callback collects what toggleDownloads reports, and the test expects exactly one
        // value, true.
        DownloadsManager.get().toggleDownloads(app, false, item, toggled::add);
        AppHarness.awaitDownloads(1);
        // Checked after the download starts and before it is completed.
        assertTrue(DownloadsManager.get().isDownloading(100130));
        // Lets main-thread work posted during the download, such as progress reports, run before
        // completion.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        AppHarness.completeDownloads(1);

        assertEquals(List.of(true), toggled);
        assertTrue(progress.contains(100130L));
        assertFalse(DownloadsManager.get().isDownloading(100130));
        // The stored path is relative: podcastapp, then the item id, then MASTER with the
        // episode's extension, so 100130 with episode.mp4 gives podcastapp/100130/MASTER.mp4.
        assertEquals("podcastapp/100130/MASTER.mp4", ItemManager.get().getItem(100130).getDownloaded());
        assertEquals(45038, file(100130, "MASTER.mp4").length());
        // The -temp file must no longer exist once the download has completed.
        assertFalse(new File(app.getExternalFilesDir(null), "podcastapp/100130/MASTER.mp4-temp").exists());
    }

    @Test
    public void downloadsAreDeletedOneAllPlayedAndAll() throws Exception {
        // Episodes 100101 to 100103 are started together, and completeDownloads(3) then completes
        // all three.
        for (long id = 100101; id <= 100103; id++) {
            DownloadsManager.get().startDownloads(SyncTest.storeEpisode(DEST_ID, id, "episode.mp3"));
        }
        AppHarness.completeDownloads(3);
        // Counted before the played change, so that awaitPlaylists can tell when the next
        // recalculation has arrived.
        int recalculated = playlistUpdates();
        Item played = ItemManager.get().getItem(100102);
        played.setPlayed(true);
        ItemManager.get().updateItem(played);
        // The deletions go through the downloads list, the app's downloaded playlist.
        awaitPlaylists(recalculated);
        // Only 100102 is played, so only its file goes and its downloaded path becomes empty.
        DownloadsManager.get().deleteAllPlayedDownloads(0);
        assertFalse(file(100102, "MASTER.mp3").exists());
        assertEquals("", ItemManager.get().getItem(100102).getDownloaded());
        assertTrue(file(100101, "MASTER.mp3").exists() && file(100103, "MASTER.mp3").exists());

        Item one = ItemManager.get().getItem(100101);
        // On an episode that is already downloaded, this toggle asks for confirmation; the test
        // clicks the positive button, then idles the looper so the deletion runs.
        DownloadsManager.get().toggleDownloads(app, true, one, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(file(100101, "MASTER.mp3").exists());
        assertTrue(file(100103, "MASTER.mp3").exists());

        // Removes the last remaining file, which leaves the show with no downloaded episodes.
        DownloadsManager.get().deleteAllDownloads(0);
        assertFalse(file(100103, "MASTER.mp3").exists());
        assertEquals(0, ItemManager.get().getDownloadedCount(DEST_ID));
    }

    @Test
    public void aDownloadTooShortToBeTheEpisodeIsReportedAndNotKept() throws Exception {
        Item item = SyncTest.storeEpisode(DEST_ID, 100104, "cover.png");
        // A no-op listener is registered during the download and unregistered at the end of the
        // test.
        DownloadsManager.ProgressListener listener = (itemId, current, total) -> { };
        DownloadsManager.get().registerProgressListener(listener);
        DownloadsManager.get().startDownloads(item);
        AppHarness.completeDownloads(1);

        assertTrue(Utils.empty(ItemManager.get().getItem(100104).getDownloaded()));
        assertFalse(DownloadsManager.get().isDownloading(100104));
        // The failure arrives as a SYSTEM_MESSAGE broadcast whose message puts the episode title
        // in quotes.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "tv.wizzard.podcastapp.SYSTEM_MESSAGE".equals(i.getAction())
                && "Error Downloading \"Episode 100104\"".equals(i.getStringExtra("message"))));
        DownloadsManager.get().unregisterProgressListener(listener);
    }

    @Test
    public void autoDownloadKeepsTheSetNumberAfterASync() throws Exception {
        // On wifi, set to keep five; the app last synced on 1 June 2025, so the nine episodes since are new.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Reports a connected wifi network to the app through the shadow ConnectivityManager.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Utils.saveIntPreference(2, "libsynAutoDownload");
        Show show = ShowManager.get().getShow(DEST_ID);
        show.setCutoffDate(new Date(1748736000000L));
        ShowManager.get().updateShow(show);

        AppHarness.fireHourlySync();
        int recalculated = playlistUpdates();
        // At most four episodes are started a sync, newest first (the newest with its two extras).
        AppHarness.completeDownloads(6);
        awaitPlaylists(recalculated);
        assertEquals(4, ItemManager.get().getDownloadedCount(DEST_ID));
        // The oldest kept episode is 100127 and the newest is 100130.
        assertTrue(file(100127, "MASTER.mp3").exists() && file(100130, "MASTER.mp4").exists());

        // Set to keep three: the next sync deletes the oldest.
        Utils.saveIntPreference(1, "libsynAutoDownload");
        AppHarness.fireHourlySync();
        // Dropping from four kept episodes to three removes 100127, the oldest, and keeps 100128.
        assertEquals(3, ItemManager.get().getDownloadedCount(DEST_ID));
        assertFalse(file(100127, "MASTER.mp3").exists());
        assertTrue(file(100128, "MASTER.mp3").exists());
    }

    /**
     * The app recalculates its playlists a second after the last change to an episode, and writes their episodes
     * back; waits for that after the given number of recalculations, so that it does not overlap the next step.
     */
    private void awaitPlaylists(int recalculated) throws InterruptedException {
        // Polls up to 100 times, running AppHarness for 50 ms each time, which is about five
        // seconds. If the count never changes, it returns without failing.
        for (int wait = 0; wait < 100 && playlistUpdates() == recalculated; wait++) AppHarness.run(50);
    }

    /**
     * Counts every DB_PLAYLIST_UPDATED broadcast the shadow application has recorded, so the value
     * only grows.
     */
    private int playlistUpdates() {
        return (int) shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "tv.wizzard.podcastapp.DB_PLAYLIST_UPDATED".equals(i.getAction())).count();
    }

    private File file(long id, String name) {
        // Uses the same relative layout as the stored downloaded path, under
        // Utils.getExternalDir(null, null, false).
        return new File(Utils.getExternalDir(null, null, false), "podcastapp/" + id + "/" + name);
    }
}
