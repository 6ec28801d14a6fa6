/*
 * Checks the data layer of the single-show build under Robolectric: each test starts as a new
 * process, writes shows, episodes, playlists, alerts, categories or an application through the
 * app's managers, and reads them back through the same managers, mostly as ListDescriptor queries
 * turned into lists of titles. The upgrade tests first write an old-version database file, built
 * from the column tables in the *MigrateDb classes, and let the helper's first open migrate it.
 * Playlist results are polled with awaitTitles, because the app fills them later on another
 * thread. The static helpers are public for use by other tests.
 */
package tv.wizzard.podcastapp;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import tv.wizzard.podcastapp.DB.Alert;
import tv.wizzard.podcastapp.DB.AlertDatabase;
import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.Category;
import tv.wizzard.podcastapp.DB.CategoryDatabase;
import tv.wizzard.podcastapp.DB.CategoryMigrateDb;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.ItemMigrateDb;
import tv.wizzard.podcastapp.DB.Playlist;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.DB.ShowMigrateDb;
import tv.wizzard.podcastapp.DB.SqlHelper;
import tv.wizzard.podcastapp.Managers.AlertsManager;
import tv.wizzard.podcastapp.Managers.ApplicationManager;
import tv.wizzard.podcastapp.Managers.AutoDownloadManager;
import tv.wizzard.podcastapp.Managers.CategoryManager;
import tv.wizzard.podcastapp.Managers.FavoritesManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.PlaylistManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The data layer of the single-show build (show 1001): the database, shows, episodes, lists, playlists, alerts. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
    /**
     * The destination id that every show, episode and alert built here carries; the list queries
     * and per-show counts filter on it.
     */
    public static final long DEST = 1001;
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    public static final long DAY = 24L * 3600 * 1000;
    /**
     * Rounded down to a whole second (1,234,567 ms becomes 1,234,000 ms), so dates derived from it
     * are still exact when they are written in seconds, as the old episode rows below are.
     */
    public static final long NOW = System.currentTimeMillis() / 1000 * 1000;

    /**
     * Clears the app's singletons before each test, so the database helper and managers are
     * created again instead of keeping the previous test's instances.
     */
    @Before public void setUp() throws Exception {
        AppHarness.newProcess();
    }

    /**
     * On a fresh install the helper creates the schema at version 25, creates the show's built-in
     * starred and downloaded playlists and saves their ids in preferences; no show exists before a
     * sync.
     */
    @Test public void freshDatabaseGetsTheShowsStarredAndDownloadedPlaylists() {
        SQLiteDatabase db = PodcastAppDatabaseHelper.get().getWritableDatabase();
        assertEquals(25, db.getVersion());
        Playlist starred = PlaylistManager.get().getStarredPlaylist(DEST);
        Playlist downloaded = PlaylistManager.get().getDownloadedPlaylist(DEST);
        assertEquals(starred.getId(), Utils.readLongPreference("LibsynStarPlaylist"));
        assertEquals(downloaded.getId(), Utils.readLongPreference("LibsynDownloadPlaylist"));
        ShowDatabase.ShowCursor shows = ShowManager.get().getShows();
        assertEquals(0, shows.getCount());
        shows.close();
    }

    /**
     * The rows use the version 12 column names; the helper's first get, below, opens the same file
     * and upgrades it. List 0 is all episodes newest first (1 day ago before 2 days ago), list 1
     * only the starred ones.
     */
    @Test public void upgradeFromVersion12KeepsShowsEpisodesAndFavourites() throws Exception {
        SQLiteDatabase old = oldDatabase(12);
        ContentValues show = new ContentValues();
        show.put("dest_id", DEST);
        show.put("app_id", "podcastapp");
        show.put("title", "Old Show");
        show.put("install_position", 0);
        old.insert("shows", null, show);
        old.insert("episodes", null, oldEpisode(11, "Kept", false, 2));
        old.insert("episodes", null, oldEpisode(12, "Kept and starred", true, 1));
        // The old connection must be closed before the helper opens the same file.
        old.close();

        assertEquals(25, PodcastAppDatabaseHelper.get().getReadableDatabase().getVersion());
        Show kept = ShowManager.get().getShow(DEST);
        assertEquals("Old Show", kept.getTitle());
        assertEquals("podcastapp", kept.getAppId());
        assertEquals(Arrays.asList("Kept and starred", "Kept"), titles(new ListDescriptor(0)));
        assertEquals(Arrays.asList("Kept and starred"), titles(new ListDescriptor(1)));
        assertEquals("http://localhost:8380/media/11.mp3", ItemManager.get().getItem(11).getUrl());
    }

    /**
     * A version 7 number on version 12 tables. The open happens on its own thread, and join both
     * waits for it and makes the array's value visible to this thread; the file ends at version
     * 25.
     */
    @Test public void tooOldDatabaseFirstOpenedOffTheMainThreadIsRebuilt() throws Exception {
        SQLiteDatabase old = oldDatabase(12);
        old.setVersion(7);
        old.close();
        int[] version = new int[1];
        Thread open = new Thread(() -> version[0] = PodcastAppDatabaseHelper.get().getReadableDatabase().getVersion());
        open.start();
        open.join();
        assertEquals(25, version[0]);
    }

    @Test public void showWithEpisodesIsStoredAndReadBack() {
        // Read back with exact equality, so the date, description and audio flag are stored as
        // given. Episodes are listed newest first: Second (1 day ago) comes before First (3 days
        // ago).
        Show show = show();
        show.setDescription("About the show");
        show.setHasAudio(true);
        show.setLastUpdated(new Date(NOW));
        ShowManager.get().updateShow(show);
        ItemManager.get().updateItem(episode(1, "First", "audio", 3));
        ItemManager.get().updateItem(episode(2, "Second", "audio", 1));

        Show read = ShowManager.get().getShow(DEST);
        assertEquals("Podcast", read.getTitle());
        assertEquals("About the show", read.getDescription());
        assertTrue(read.hasAudio());
        assertEquals(NOW, read.getLastUpdated().getTime());
        assertEquals(Arrays.asList("Second", "First"), titles(new ListDescriptor(0)));
        Item first = ItemManager.get().getItem(1);
        assertEquals(DEST, first.getDestId());
        assertEquals(NOW - 3 * DAY, first.getTimeStamp().getTime());
        assertEquals(2, ItemManager.get().getItemCount(DEST));
    }

    /**
     * Alpha is favourited, so it appears in list 1; Beta gets a download path, so it appears in
     * list 2; Gamma is marked played.
     */
    @Test public void queryItemsFiltersByFavouritesDownloadsSearchAndScope() throws Exception {
        ShowManager.get().updateShow(show());
        Item alpha = episode(1, "Alpha", "audio", 3);
        Item beta = episode(2, "Beta", "video", 2);
        Item gamma = episode(3, "Gamma", "audio", 1);
        gamma.setPlayed(true);
        for (Item item : new Item[] {alpha, beta, gamma}) ItemManager.get().updateItem(item);

        FavoritesManager.get().toggleFavorites(true, alpha);
        beta.setDownloaded("podcastapp/2/2.mp4");
        ItemManager.get().updateItem(beta);

        // The built-in starred and downloaded playlists are filled a moment later.
        assertEquals(Arrays.asList("Alpha"), awaitTitles(new ListDescriptor(1), 1));
        assertEquals(Arrays.asList("Beta"), awaitTitles(new ListDescriptor(2), 1));

        // The text "amm" occurs in Gamma's title only.
        ListDescriptor search = new ListDescriptor(0);
        search.setSearchText("amm");
        assertEquals(Arrays.asList("Gamma"), titles(search));
        ListDescriptor video = new ListDescriptor(0);
        video.setScopeText("Video");
        assertEquals(Arrays.asList("Beta"), titles(video));
        // "notes" occurs in every body ("Notes for …") despite the different case, so only the
        // Unplayed scope removes Gamma; Beta (2 days ago) comes before Alpha (3 days ago).
        ListDescriptor unplayed = new ListDescriptor(0);
        unplayed.setScopeText("Unplayed");
        unplayed.setSearchText("notes");
        assertEquals(Arrays.asList("Beta", "Alpha"), titles(unplayed));
    }

    /**
     * Starred-only and downloaded-only together take episodes that are either; the episode that is
     * neither stays out.
     */
    @Test public void playlistWithStarredAndDownloadedListsEpisodesThatAreEither() throws Exception {
        ShowManager.get().updateShow(show());
        Item starred = episode(1, "Starred", "audio", 3);
        starred.setStar(true);
        Item downloaded = episode(2, "Downloaded", "audio", 2);
        downloaded.setDownloaded("podcastapp/2/2.mp3");
        for (Item item : new Item[] {starred, downloaded, episode(3, "Neither", "audio", 1)}) {
            ItemManager.get().updateItem(item);
        }

        Playlist playlist = new Playlist();
        playlist.setName("Both");
        playlist.setTimeStamp(new Date());
        playlist.setIncludeNewerThan(new Date(NOW - 30 * DAY));
        playlist.setIncludeAudio(true);
        playlist.setIncludeVideo(true);
        playlist.setIncludeStarredOnly(true);
        playlist.setIncludeDownloadedOnly(true);
        // updatePlaylist returns the new row id, which the playlist needs before
        // determineListDescriptor can name it.
        playlist.setId(PlaylistManager.get().updatePlaylist(playlist));
        PlaylistManager.get().determineAllPlaylists();

        // Sorted because only which episodes are listed is checked, not their order.
        List<String> listed = awaitTitles(playlist.determineListDescriptor(), 2);
        Collections.sort(listed);
        assertEquals(Arrays.asList("Downloaded", "Starred"), listed);
    }

    /**
     * No show row exists for DEST here. determineAllPlaylistNow is asserted on straight away, with
     * no wait, unlike determineAllPlaylists above.
     */
    @Test public void playlistWhoseNextEpisodeHasNoStoredShowStillGetsItsSummary() {
        ItemManager.get().updateItem(episode(1, "Without its show", "audio", 1));
        Playlist playlist = new Playlist();
        playlist.setName("Recent");
        playlist.setTimeStamp(new Date());
        playlist.setIncludeNewerThan(new Date(NOW - 30 * DAY));
        playlist.setIncludeAudio(true);
        playlist.setId(PlaylistManager.get().updatePlaylist(playlist));

        PlaylistManager.get().determineAllPlaylistNow();

        assertEquals("Without its show", PlaylistManager.get().getPlaylist(playlist.getId()).getNextEpisodeTitle());
    }

    /**
     * Two applications are stored one after the other and only the later one is read back.
     */
    @Test public void aNewlyBuiltApplicationReplacesTheStoredOne() {
        for (String title : new String[] {"First", "Second"}) {
            Application application = new Application();
            application.setTitle(title);
            ApplicationManager.get().updateApplication(application);
        }
        assertEquals("Second", ApplicationManager.get().getApplication().getTitle());
    }

    /**
     * Episode n is 10 − n days old, so episode 5 is the newest and episode 1 the oldest; all five
     * are auto-downloaded and on disk.
     */
    @Test public void autoDownloadKeepsTheChosenNumberOfEpisodes() {
        ShowManager.get().updateShow(show());
        for (int id = 1; id <= 5; id++) {
            Item item = episode(id, "Episode " + id, "audio", 10 - id);
            item.setAutoDownload(true);
            item.setDownloaded("podcastapp/" + id + "/" + id + ".mp3");
            ItemManager.get().updateItem(item);
        }
        // Preference value 1 is the choice labelled "Keep 3": the three newest episodes keep their
        // downloads and the older two lose them.
        Utils.saveIntPreference(1, "libsynAutoDownload"); // "Keep 3"

        new AutoDownloadManager().manageAutoDownloadsForShow(ShowManager.get().getShow(DEST), new Date(NOW));

        ItemDatabase.ItemCursor kept = ItemManager.get().queryAutoDownloadedItems(DEST);
        assertEquals(Arrays.asList("Episode 5", "Episode 4", "Episode 3"), titles(kept));
        assertEquals(3, ItemManager.get().getDownloadedCount(DEST));
    }

    /**
     * Alert 9001 is written twice; the second write replaces the first instead of adding a row.
     * Order is by timestamp, newest first: 1, 2, then 3 hours ago.
     */
    @Test public void alertsAreKeptPerShowNewestFirstAndStaleOnesFound() {
        Date sync = new Date(NOW);
        AlertsManager.get().updateAlert(alert(9001, "Old news", 2, new Date(NOW - DAY)));
        AlertsManager.get().updateAlert(alert(9002, "New episode", 1, sync));
        AlertsManager.get().updateAlert(alert(9001, "Old news, corrected", 2, sync));
        AlertsManager.get().updateAlert(alert(9003, "Gone", 3, new Date(NOW - DAY)));

        AlertDatabase.AlertsCursor alerts = AlertsManager.get().queryAlerts(DEST);
        List<String> titles = new ArrayList<>();
        while (alerts.moveToNext()) titles.add(alerts.getAlert().getTitle());
        alerts.close();
        assertEquals(Arrays.asList("New episode", "Old news, corrected", "Gone"), titles);

        // Only 9003 still has the update time from before the sync; 9001 was updated again at the
        // sync time.
        AlertDatabase.AlertsCursor stale = AlertsManager.get().queryUnupdatedAlerts(sync);
        assertEquals(1, stale.getCount());
        stale.moveToFirst();
        assertEquals(9003, stale.getAlert().getAlertId());
        stale.close();
        AlertsManager.get().removeAlert(9003);
        assertNull(AlertsManager.get().getAlert(9003));
    }

    /**
     * Category 1 is written again with the sync date, so it stays one row and is not stale;
     * category 2 keeps the earlier date.
     */
    @Test public void categoriesAreUpdatedInPlaceAndStaleOnesFound() {
        Date sync = new Date(NOW);
        CategoryManager.get().updateCategory(category(1, "Comedy", new Date(NOW - DAY)));
        CategoryManager.get().updateCategory(category(2, "News", new Date(NOW - DAY)));
        CategoryManager.get().updateCategory(category(1, "Comedy and Satire", sync));

        CategoryDatabase.CategoryCursor all = CategoryManager.get().queryCategories();
        assertEquals(2, all.getCount());
        all.close();
        assertEquals("Comedy and Satire", CategoryManager.get().getCategory(1).getName());
        CategoryDatabase.CategoryCursor stale = CategoryManager.get().queryUnupdatedCategories(sync);
        stale.moveToFirst();
        assertEquals(1, stale.getCount());
        assertEquals(2, stale.getCategory().getCatId());
        stale.close();
    }

    // ---- helpers ----

    public static Show show() {
        // The smallest show these tests need: the destination, the app id and a title.
        Show show = new Show(DEST);
        show.setAppId("podcastapp");
        show.setTitle("Podcast");
        return show;
    }

    /**
     * The low-quality URL and file class are the same as the main ones. Dates are computed in
     * long, because DAY is long: 3 days ago is NOW − 259,200,000 ms.
     */
    public static Item episode(long id, String title, String fileClass, int daysAgo) {
        Item item = new Item(id);
        item.setDestId(DEST);
        item.setTitle(title);
        item.setBody("Notes for " + title);
        item.setUrl("http://localhost:8380/media/" + id + ".mp3");
        item.setLowUrl(item.getUrl());
        item.setFileClass(fileClass);
        item.setLowFileClass(fileClass);
        item.setDuration(600);
        item.setTimeStamp(new Date(NOW - daysAgo * DAY));
        item.setReleased(new Date(NOW - daysAgo * DAY).toString());
        item.setUpdateTimestamp(new Date(NOW));
        return item;
    }

    /**
     * Item id −1 and an empty URL; the alert's time is hoursAgo hours before NOW, and updated is
     * what the stale-alert query is checked against.
     */
    private static Alert alert(long alertId, String title, int hoursAgo, Date updated) {
        Alert alert = new Alert(alertId);
        alert.setDestId(DEST);
        alert.setItemId(-1);
        alert.setTitle(title);
        alert.setUrl("");
        alert.setReleased("today");
        alert.setTimeStamp(new Date(NOW - hoursAgo * 3600 * 1000L));
        alert.setUpdateTimestamp(updated);
        return alert;
    }

    /**
     * updated is the only date a category gets, and the stale-category test checks its query
     * against it.
     */
    private static Category category(long catId, String name, Date updated) {
        Category category = new Category(catId);
        category.setName(name);
        category.setCount(3);
        category.setTimeStamp(updated);
        return category;
    }

    /** A database file of the given old version, with the tables the app's *MigrateDb classes describe for it. */
    public static SQLiteDatabase oldDatabase(int version) throws Exception {
        // The file named "data" is the one the helper then opens and upgrades. The returned
        // connection must be closed before the helper opens it.
        File path = LibsynApp.getContext().getDatabasePath("data");
        path.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        db.execSQL(createSql(ShowMigrateDb.class, "SHOW_" + version, "shows"));
        db.execSQL(createSql(ItemMigrateDb.class, "ITEM_" + version, "episodes"));
        // The categories table is always created with the version 13 columns, whatever version is
        // asked for.
        db.execSQL(createSql(CategoryMigrateDb.class, "CATEGORY_13", "categories"));
        // The helper compares this number with its own version to decide whether to upgrade.
        db.setVersion(version);
        return db;
    }

    /**
     * Reads the private static column array by name, such as "SHOW_12", and turns it into a CREATE
     * statement for the given table; a version without such a field throws NoSuchFieldException.
     */
    private static String createSql(Class<?> migrateDb, String schema, String table) throws Exception {
        Field field = migrateDb.getDeclaredField(schema);
        field.setAccessible(true);
        SqlHelper sql = new SqlHelper((SqlHelper.TableColumn[]) field.get(null));
        sql.setTableName(table);
        return sql.getCreateSql();
    }

    /** An episode row as the old (version 12) table holds it. */
    public static ContentValues oldEpisode(long id, String title, boolean starred, int daysAgo) {
        ContentValues row = new ContentValues();
        row.put("item_id", id);
        row.put("destination", DEST);
        row.put("title", title);
        row.put("url", "http://localhost:8380/media/" + id + ".mp3");
        row.put("low_url", "http://localhost:8380/media/" + id + ".mp3");
        row.put("file_class", "audio");
        row.put("low_file_class", "audio");
        row.put("release_date", "old");
        // The old table stores times in seconds; dividing by 1000 is exact because NOW is a whole
        // second.
        row.put("release_timestamp", (NOW - daysAgo * DAY) / 1000);
        row.put("update_timestamp", NOW / 1000);
        row.put("sort_date", 0);
        row.put("star_sort_date", 0);
        row.put("is_starred", starred ? 1 : 0);
        return row;
    }

    /**
     * Queries the list and returns its titles in the order the query gives.
     */
    public static List<String> titles(ListDescriptor ld) {
        return titles(ItemManager.get().queryItems(ld));
    }

    /**
     * Reads from the cursor's current position to the end and closes it, so the cursor cannot be
     * used again afterwards.
     */
    public static List<String> titles(ItemDatabase.ItemCursor cursor) {
        List<String> titles = new ArrayList<>();
        while (cursor.moveToNext()) titles.add(cursor.getItem().getTitle());
        cursor.close();
        return titles;
    }

    /** The list once it holds the given number of episodes (playlists are recalculated a second after a change). */
    public static List<String> awaitTitles(ListDescriptor ld, int count) throws InterruptedException {
        List<String> titles = titles(ld);
        for (int i = 0; i < 100 && titles.size() != count; i++) {
            Thread.sleep(50);
            titles = titles(ld);
        }
        return titles;
    }
}
