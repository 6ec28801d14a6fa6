package tv.wizzard.podcastapp.catalog;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.wizzard.podcastapp.AppHarness;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Managers.CategoryManager;
import tv.wizzard.podcastapp.Managers.ExternalShowManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.SyncTest;
import tv.wizzard.podcastapp.TestServer;

import static org.junit.Assert.*;

/** The catalog build's sync: one run refreshes the catalog and every show in My Shows. */
@RunWith(RobolectricTestRunner.class)
public class CatalogSyncTest {
    @Test
    public void hourlySyncRefreshesEachInstalledShowThroughItsOwnBackend() throws Exception {
        TestServer.ensureStarted();
        AppHarness.newProcess();
        AppHarness.installedBefore();
        Application app = RuntimeEnvironment.getApplication();
        // A custom RSS show and show 1002, each opened (which syncs it) and added to My Shows.
        long rss = ExternalShowManager.retrieveDestinationId("http://localhost:8380/feeds/custom.xml");
        for (long destId : new long[] {rss, 1002}) {
            app.startService(new Intent(app, BackendService.class).putExtra(BackendService.EXTRA_DESTID, destId));
            AppHarness.runBackend();
            ShowManager.get().getShow(destId).installShow(app);
        }
        // An episode that the feed has dropped since.
        SyncTest.storeEpisode(rss, -999, "episode.mp3");

        AppHarness.fireHourlySync();

        // The RSS show's later pages are read with its own backend, not with the one of the show refreshed after it.
        assertNull(ItemManager.get().getItem(-999));
        assertEquals(4, ItemManager.get().getItemCount(rss));
        assertEquals(4, ItemManager.get().getItemCount(1002));
        assertEquals("Garden Hour", ShowManager.get().getShow(1002).getTitle());
        try (Cursor categories = CategoryManager.get().queryCategories()) {
            assertEquals(3, categories.getCount());
        }
    }

    @Test
    public void aShowTheServerNoLongerKnowsLeavesTheNextShowToSync() throws Exception {
        TestServer.ensureStarted();
        AppHarness.newProcess();
        AppHarness.installedBefore();
        Application app = RuntimeEnvironment.getApplication();
        for (long destId : new long[] {4242, 1002}) {
            Show show = new Show(destId);
            show.setAppId(app.getString(R.string.app_id));
            ShowManager.get().updateShow(show);
            show.installShow(app);
        }

        AppHarness.fireHourlySync();

        assertEquals("Garden Hour", ShowManager.get().getShow(1002).getTitle());
        assertEquals(4, ItemManager.get().getItemCount(1002));
    }
}
