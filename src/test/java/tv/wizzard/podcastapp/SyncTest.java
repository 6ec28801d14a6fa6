/*
 * Runs the app's sync against the local server that TestServer starts and checks what lands in the
 * database and which broadcasts are sent. Before each test the server is started and
 * AppHarness.newProcess resets the process. Tests then set off a sync by starting MainActivity, by
 * starting BackendService with extras, through the custom RSS prompt or by the hourly alarm, and
 * AppHarness.runBackend runs the queued work before any assertion. Results are read back through
 * ShowManager, ItemManager and AlertsManager, broadcasts from Robolectric's record of the
 * application's sent intents, and tearDown restores the locale that one test changes.
 */
package tv.wizzard.podcastapp;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import tv.wizzard.podcastapp.CatalogViews.CatalogShowDetailActivity;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Managers.AlertsManager;
import tv.wizzard.podcastapp.Managers.ExternalShowManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.BackendService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The sync with the stand-in server (BackendService, MobileBackend, RSSMobileBackend), run as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The show that the server's data belongs to; shows, episodes, alerts and completion
     * broadcasts are all checked against it.
     */
    private static final long DEST_ID = 1001;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test changes it, so tearDown can put it
     * back.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        TestServer.ensureStarted();
        AppHarness.newProcess();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void appStartSyncsTheShowItsPagesDeletionsAndAlerts() throws Exception {
        // The only row: an episode that an earlier sync stored and the server has deleted since.
        storeEpisode(DEST_ID, 100090, "episode.mp3");
        // The episode exists before the sync, so its absence afterwards shows the sync removed it.
        assertNotNull(ItemManager.get().getItem(100090));

        AppHarness.bindPlayer();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the sync that the activity's start queued.
        AppHarness.runBackend();

        Show show = ShowManager.get().getShow(DEST_ID);
        assertEquals("The Stand-in Show", show.getTitle());
        assertEquals("http://localhost:8380/shows/1001/items/", show.getItemsUrl());
        assertTrue(show.hasAlerts() && show.hasAudio() && show.hasVideo() && show.hasPdf() && show.hasText());
        assertNotNull(show.getCutoffDate());
        // 31 episodes over two pages of 25; the one flagged with a content issue is not kept.
        assertEquals(30, ItemManager.get().getItemCount(DEST_ID));
        assertEquals("Episode 1: Getting started", ItemManager.get().getItem(100101).getTitle());
        assertEquals("http://localhost:8380/media/episode.mp4", ItemManager.get().getItem(100130).getUrl());
        assertNull(ItemManager.get().getItem(100131));
        assertNull(ItemManager.get().getItem(100090));
        // Alerts 9001 to 9003 inclusive all belong to the show, and 9001 points at episode 100130.
        for (long alertId = 9001; alertId <= 9003; alertId++) {
            assertEquals(DEST_ID, AlertsManager.get().getAlert(alertId).getDestId());
        }
        assertEquals(100130, AlertsManager.get().getAlert(9001).getItemId());
        // The completion broadcast names the synced show in its destId extra.
        assertTrue(broadcasts("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE").stream()
                .anyMatch(i -> i.getLongExtra("destId", 0) == DEST_ID));
    }

    @Test
    public void customRssShowIsReadIntoItsEpisodesOnAGermanDevice() throws Exception {
        // RSS dates are English whatever the device's language.
        Locale.setDefault(Locale.GERMANY);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, so the prompt has an attached fragment and
        // activity to show its dialog from.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "shows").commitNow();

        ExternalShowManager.promptAddCustomRssShow(fragment);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("http://localhost:8380/feeds/custom.xml");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work that the OK click posted run before the backend is drained.
        ShadowLooper.idleMainLooper();
        AppHarness.runBackend();

        // The feed URL is mapped back to the show id the prompt created; custom feeds get ids
        // below -1.
        long destId = ExternalShowManager.retrieveDestinationId("http://localhost:8380/feeds/custom.xml");
        assertTrue(destId < -1);
        Show show = ShowManager.get().getShow(destId);
        assertEquals("Custom Feed Radio", show.getTitle());
        assertEquals(4, show.getItemCount());
        List<Item> items = items(destId);
        // Episodes come back in the query's order, here from episode 4 down to 1.
        assertEquals(List.of("Feed episode 4: Video notes", "Feed episode 3: No guid here", "Feed episode 2: Reading material",
                "Feed episode 1: Hello"), items.stream().map(Item::getTitle).collect(Collectors.toList()));
        // Mon, 14 Jul 2025 10:00:00 -0500; this PDF episode gives an empty duration.
        assertEquals(1752505200000L, items.get(2).getTimeStamp().getTime());
        assertEquals("pdf", items.get(2).getFileClass());
        // The episode with no guid still keeps its enclosure URL.
        assertEquals("http://localhost:8380/media/episode.mp3", items.get(1).getUrl());

        // The update-complete broadcast opens the show.
        ExternalShowManager.checkLaunchCustomRssShow(fragment, destId);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(CatalogShowDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(destId, opened.getSerializableExtra("tv.wizzard.podcastapp.show_destid"));
    }

    @Test
    public void customRssItemWithoutGuidTitleOrDescriptionIsRead() throws Exception {
        long destId = ExternalShowManager.retrieveDestinationId("http://localhost:8380/feeds/untitled.xml");
        // Starts a sync of just this feed by passing its id in the service's destId extra.
        app.startService(new Intent(app, BackendService.class).putExtra("tv.wizzard.podcastapp.destId", destId));
        AppHarness.runBackend();
        // The single item is kept even with no guid, title or description.
        assertEquals(1, ShowManager.get().getShow(destId).getItemCount());
    }

    @Test
    public void aLaterSyncKeepsStoredEpisodesAndStopsAtTheLastOne() throws Exception {
        // installedBefore and a first hourly sync store the show; a local edit is then made before
        // the second sync.
        AppHarness.installedBefore();
        AppHarness.fireHourlySync();
        Item edited = ItemManager.get().getItem(100105);
        edited.setTitle("Edited here");
        ItemManager.get().updateItem(edited);

        AppHarness.fireHourlySync();

        // Nothing changed on the server since: the pass stops at the first older episode, and nothing is dropped.
        assertEquals("Edited here", ItemManager.get().getItem(100105).getTitle());
        assertEquals(30, ItemManager.get().getItemCount(DEST_ID));
    }

    @Test
    public void offlineRefreshReportsItAndCompletes() throws Exception {
        AppHarness.installedBefore();
        // A null active network makes the device offline to the app.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Intent refresh = new Intent(app, BackendService.class);
        refresh.putExtra(BackendService.EXTRA_REFRESHING, true);
        app.startService(refresh);
        AppHarness.runBackend();

        // No show is stored while offline.
        assertNull(ShowManager.get().getShow(DEST_ID));
        assertEquals("Unable to refresh.  Device is Offline",
                broadcasts("tv.wizzard.podcastapp.SYSTEM_MESSAGE").get(0).getStringExtra("message"));
        // The completion broadcast is still sent exactly once though nothing was synced.
        assertEquals(1, broadcasts("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE").size());
    }

    @Test
    public void aShowTheServerDoesNotKnowIsMarkedUnknownAndCompletes() throws Exception {
        AppHarness.installedBefore();
        Show stored = new Show(4242);
        // The show belongs to the app's own app id but is one the server does not serve.
        stored.setAppId(app.getString(R.string.app_id));
        stored.setTitle("Gone");
        stored.setItemCount(3);
        ShowManager.get().updateShow(stored);
        app.startService(new Intent(app, BackendService.class).putExtra(BackendService.EXTRA_DESTID, 4242L));
        AppHarness.runBackend();

        // An item count of -1 marks a show the server did not recognise, replacing the stored 3.
        assertEquals(-1, ShowManager.get().getShow(4242).getItemCount());
        assertEquals(4242, broadcasts("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE").get(0).getLongExtra("destId", 0));
    }

    /** An episode of a show as a sync stores it. */
    public static Item storeEpisode(long destId, long id, String media) {
        Item item = new Item(id);
        item.setDestId(destId);
        item.setTitle("Episode " + id);
        item.setBody("Notes for episode " + id);
        item.setReleased("Monday, Jan 6 2025");
        item.setUrl("http://localhost:8380/media/" + media);
        item.setLowUrl(item.getUrl());
        // The file class follows the extension: ".mp4" gives video and anything else audio; the
        // low-quality URL and class mirror the main ones.
        item.setFileClass(media.endsWith(".mp4") ? "video" : "audio");
        item.setLowFileClass(item.getFileClass());
        ItemManager.get().updateItem(item);
        // Returns the row as read back from ItemManager, not the object that was written.
        return ItemManager.get().getItem(id);
    }

    private static List<Item> items(long destId) {
        // Rows are read through the cursor until it is exhausted, and the cursor is closed before
        // returning.
        ItemDatabase.ItemCursor cursor = ItemManager.get().queryItems(new ListDescriptor(0, destId));
        List<Item> items = new ArrayList<>();
        while (cursor.moveToNext()) items.add(cursor.getItem());
        cursor.close();
        return items;
    }

    private List<Intent> broadcasts(String action) {
        // Every broadcast Robolectric recorded for the application, filtered by action, in the
        // order sent.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }
}
