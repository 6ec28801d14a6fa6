/*
 * Robolectric tests of the data rules around installing shows in the catalog build, each starting
 * from a fresh process state. They cover an upgraded database whose install fills the starred and
 * downloaded playlists, and a first install that gets position 0 and feeds categories and
 * auto-download. They also check that a category whose show fetch fails still runs its end
 * callback, and that a standalone upgrade moves a show only once both destination id strings are
 * set. Rows are written through the managers, or straight into the old database, and then read
 * back through the same managers.
 */
package tv.wizzard.podcastapp.catalog;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import tv.wizzard.podcastapp.AppHarness;
import tv.wizzard.podcastapp.CatalogData.CatalogCategory;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemCategory;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.AutoDownloadManager;
import tv.wizzard.podcastapp.Managers.ItemCategoryManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.PlaylistManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.wizzard.podcastapp.DataTest.DAY;
import static tv.wizzard.podcastapp.DataTest.DEST;
import static tv.wizzard.podcastapp.DataTest.NOW;
import static tv.wizzard.podcastapp.DataTest.episode;
import static tv.wizzard.podcastapp.DataTest.oldDatabase;
import static tv.wizzard.podcastapp.DataTest.oldEpisode;
import static tv.wizzard.podcastapp.DataTest.show;
import static tv.wizzard.podcastapp.DataTest.titles;

/** The data rules of the catalog build, where shows are installed into My Shows (install position 0 and up). */
@RunWith(RobolectricTestRunner.class)
public class CatalogDataTest {
    @Before public void setUp() throws Exception {
        // Every test needs fresh manager and database state, so none depends on another's rows.
        AppHarness.newProcess();
    }

    @Test public void installingAShowOnAnUpgradedDatabaseFillsItsPlaylists() throws Exception {
        // Rows go straight into the old tables, and the database is closed so that the app's
        // helper opens it itself on the next manager call.
        SQLiteDatabase old = oldDatabase(12);
        ContentValues row = new ContentValues();
        row.put("dest_id", DEST);
        row.put("app_id", "podcastapp");
        row.put("title", "Old Show");
        old.insert("shows", null, row);
        // Three episodes: one starred, one with a downloaded_path, and one with neither, so each
        // playlist must pick exactly one of them.
        old.insert("episodes", null, oldEpisode(11, "Starred", true, 3));
        ContentValues downloaded = oldEpisode(12, "Downloaded", false, 2);
        downloaded.put("downloaded_path", "podcastapp/12/12.mp3");
        old.insert("episodes", null, downloaded);
        old.insert("episodes", null, oldEpisode(13, "Neither", false, 1));
        old.close();

        // Installing has to create both playlists for the show and fill them from the episode rows
        // carried over from the old database.
        ShowManager.get().getShow(DEST).installShow(RuntimeEnvironment.getApplication());

        assertNotNull(PlaylistManager.get().getStarredPlaylist(DEST));
        assertNotNull(PlaylistManager.get().getDownloadedPlaylist(DEST));
        assertEquals(Arrays.asList("Starred"), titles(new ListDescriptor(LibsynListDescriptor.TYPE_FAVORITES, DEST)));
        assertEquals(Arrays.asList("Downloaded"), titles(new ListDescriptor(LibsynListDescriptor.TYPE_DOWNLOADS, DEST)));
    }

    @Test public void theFirstInstalledShowCountsAsInstalled() {
        ShowManager.get().updateShow(show());
        ItemCategory news = new ItemCategory(0);
        news.setName("News");
        // updateItemCategory returns the stored row id, and the episode is linked to News through
        // that id.
        long newsId = ItemCategoryManager.get().updateItemCategory(news);
        Item episode = episode(1, "Headlines", "audio", 1);
        episode.setItemCategoryId(newsId);
        episode.setIsNew(true);
        ItemManager.get().updateItem(episode);

        ShowManager.get().getShow(DEST).installShow(RuntimeEnvironment.getApplication());
        Show installed = ShowManager.get().getShow(DEST);
        // With no other show installed, this one takes install position 0.
        assertEquals(0, installed.getInstallPosition());

        // Its episodes are in the episode categories ...
        assertEquals(1, ItemCategoryManager.get().countItemCategories());
        // The list is narrowed to the News category by its id, set after construction.
        ListDescriptor category = new ListDescriptor(LibsynListDescriptor.TYPE_CATEGORY, 0);
        category.setItemCategoryId(newsId);
        assertEquals(Arrays.asList("Headlines"), titles(category));

        // ... and its new episodes are taken for auto-download.
        Utils.saveIntPreference(1, "libsynAutoDownload");
        new AutoDownloadManager().manageAutoDownloadsForShow(installed, new Date(NOW - 2 * DAY));
        assertTrue(ItemManager.get().getItem(1).isAutoDownload());
    }

    @Test public void aCategoryWhoseShowsFailToLoadStillTellsThatLoadingEnded() throws Exception {
        // The server answers every request with an error.
        ResponseCache.setDefault(new ResponseCache() {
            @Override public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                return new CacheResponse() {
                    @Override public Map<String, List<String>> getHeaders() {
                        return Collections.singletonMap(null, List.of("HTTP/1.1 503 Service Unavailable"));
                    }
                    @Override public InputStream getBody() {
                        return new ByteArrayInputStream(new byte[0]);
                    }
                };
            }
            @Override public CacheRequest put(URI uri, URLConnection connection) {
                // Returning null stores nothing.
                return null;
            }
        });
        // A one-element array lets the callback lambda set a flag the test can read.
        boolean[] ended = new boolean[1];
        try {
            // The fetch ends asynchronously, so the loop drives AppHarness for up to 100 rounds
            // until the callback has fired.
            new CatalogCategory(1, "News", () -> ended[0] = true).fetchShows("", 0, 50);
            for (int i = 0; i < 100 && !ended[0]; i++) AppHarness.run(50);
        } finally {
            // The cache is cleared in finally so the error answers cannot reach later tests in the
            // same JVM.
            ResponseCache.setDefault(null);
        }
        assertTrue(ended[0]);
    }

    /**
     * The Config swaps in the app subclass below, so the test can change the two destination id
     * strings between database opens.
     */
    @Test @Config(application = StandaloneUpgradeApp.class)
    public void standaloneUpgradeMovesTheShowOnlyWhenBothIdsAreSet() {
        // Both ids start empty while the show, one episode and its initial playlists are written
        // under DEST.
        StandaloneUpgradeApp.sPrevious = "";
        StandaloneUpgradeApp.sNew = "";
        ShowManager.get().updateShow(show());
        ItemManager.get().updateItem(episode(1, "Kept", "audio", 1));
        PlaylistManager.get().createInitialRecords(DEST);

        // Only the previous id set: nothing moves, and the database still opens.
        StandaloneUpgradeApp.sPrevious = "" + DEST;
        // Closing the helper makes the next ShowManager call open the database again, and that
        // reopen is where the changed strings take effect.
        PodcastAppDatabaseHelper.get().close();
        assertNotNull(ShowManager.get().getShow(DEST));

        // With both ids set, reopening moves the show, its episode and its starred playlist to
        // 2002, and the moved show gets install position 1.
        StandaloneUpgradeApp.sNew = "2002";
        PodcastAppDatabaseHelper.get().close();
        Show moved = ShowManager.get().getShow(2002);
        assertNull(ShowManager.get().getShow(DEST));
        assertEquals(1, moved.getInstallPosition());
        assertEquals(2002, ItemManager.get().getItem(1).getDestId());
        assertNotNull(PlaylistManager.get().getStarredPlaylist(2002));
    }

    /** The app of a build whose previous_destination_id and new_destination_id strings the test sets. */
    public static class StandaloneUpgradeApp extends LibsynApp {
        /**
         * These are static, so the test sets them without a reference to the app; getString reads
         * them on every call.
         */
        static String sPrevious = "";
        static String sNew = "";
        private Resources mResources;

        /**
         * The base Resources are wrapped once and the wrapper is cached, sharing the base's
         * assets, metrics and configuration.
         */
        @Override public Resources getResources() {
            if (mResources == null) {
                Resources base = super.getResources();
                mResources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    // Only getString(int) is overridden: the two destination ids come from the
                    // static fields, and every other id goes to the real resources.
                    @Override public String getString(int id) {
                        if (id == R.string.previous_destination_id) return sPrevious;
                        if (id == R.string.new_destination_id) return sNew;
                        return super.getString(id);
                    }
                };
            }
            return mResources;
        }
    }
}
