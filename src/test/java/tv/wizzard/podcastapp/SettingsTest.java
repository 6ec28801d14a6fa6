/*
 * Robolectric tests that drive the Settings list of a synced MainActivity as a user would, then
 * check the preference, manager, broadcast or file that each row changes. Each test begins with
 * startAndOpenSettings, which fills the shared main and player fields; play, follow and the
 * activity checks rely on those fields. The row helpers scroll the ListView and lay it out again
 * so the target row has a real child view, click it, and then drain the main looper so click
 * handlers have run before the assertions. waitFor and the looper idles cover work that finishes
 * later, such as playback moving on, a download landing or a mark being applied.
 */
package tv.wizzard.podcastapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.MainViews.Extra;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.MainViews.SettingsFragment;
import tv.wizzard.podcastapp.MainViews.ShowExtrasFragment;
import tv.wizzard.podcastapp.Managers.DownloadsManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Managers.SkipManager;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.Player.MediaPlayerService;
import tv.wizzard.podcastapp.Player.PlaybackItem;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.AboutActivity;
import tv.wizzard.podcastapp.Views.MarkIndividualActivity;
import tv.wizzard.podcastapp.Views.MarkPlayedActivity;
import tv.wizzard.podcastapp.Views.SelectDownloadActivity;
import tv.wizzard.podcastapp.Views.SettingItem;
import tv.wizzard.podcastapp.Views.WebViewActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Settings page, opened from the drawer of the running app, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Id of the show in the synced data; getShow, the cutoff-date edit and play's list descriptor
     * all use it.
     */
    private static final long DEST_ID = 1001;
    /**
     * The Robolectric application; the test starts services, reads broadcasts and queries the
     * DownloadManager through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by startAndOpenSettings, so play must not run before it.
     */
    private MediaPlayerService player;
    /**
     * The activity whose started intents follow reads when a Settings row opens another screen.
     */
    private MainActivity main;

    /**
     * Runs before each test: the local server must be up, and AppHarness.newProcess is called so
     * that each test starts from the state that call sets.
     */
    @Before
    public void setUp() throws Exception {
        TestServer.ensureStarted();
        AppHarness.newProcess();
    }

    /** A device with a second storage, whose path a regular expression would misread. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ShadowSdCard extends ShadowContextImpl {
        /**
         * Returns the normal primary directory plus a sibling folder named "card (2)", so the
         * download-location screen lists an extra entry whose path holds a space and parentheses.
         */
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            File primary = getExternalFilesDir(type);
            File card = new File(primary.getParentFile(), "card (2)");
            // Creates the folder so it exists when the app lists it or writes into it; the result
            // is ignored because mkdirs returns false when the folder is already there.
            card.mkdirs();
            return new File[] { primary, card };
        }
    }

    @Test
    @Config(shadows = AppStart.ShadowPlayerWithSpeed.class)
    public void continuousPlaybackPlaysOnInTheChosenDirection() throws Exception {
        ListView settings = startAndOpenSettings(true);
        flipSwitch(settings, "Continuous Playback");
        // The Continuous Playback switch must have written true under this key.
        assertTrue(Utils.readBooleanPreference("libsynContinuousPlayback"));

        // Top to bottom (the default): the next episode down the list, past the PDF one.
        play(100110);
        // Nine seconds of looper time let the sped-up player finish 100110 and start the next one;
        // going down the list it skips 100109 and lands on 100108.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(100108, player.getPlaybackItem().getAssociatedItemId());

        flipSwitch(settings, "Play Top to Bottom");
        // The default passed is true, so a false result proves that the flip wrote the preference.
        assertFalse(Utils.readBooleanPreference("libsynPlayTopToBottom", true));
        // Going up the list from 100108, playback skips 100109 again and returns to 100110.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(100110, player.getPlaybackItem().getAssociatedItemId());
    }

    @Test
    public void autoDownloadKeepsTheChosenCountOfNewEpisodesOnWifiOnlyUnlessSwitchedOff() throws Exception {
        ListView settings = startAndOpenSettings(true);
        // As if the last sync ran on 1 June, before these four episodes came out.
        for (long id : new long[] { 100122, 100123, 100125, 100126 }) ItemManager.get().removeItem(id);
        Show show = ShowManager.get().getShow(DEST_ID);
        // With the cutoff moved back, the four removed episodes come back as new at the next sync.
        show.setCutoffDate(new Date(1748736000000L));
        ShowManager.get().updateShow(show);

        // The search for the row starts after the section header, and clicking the row stores a
        // count of 3.
        click(settings, "NEW EPISODE AUTO DOWNLOAD", "Keep 3 Episodes");
        assertEquals(3, SettingsFragment.getAutoDownloadCount());
        // Robolectric's device is on a mobile network, not Wi-Fi.
        sync();
        // With Wi-Fi only on, the sync sends no request to the platform DownloadManager.
        assertEquals(0, downloadRequests());

        flipSwitch(settings, "Auto Download Wifi Only");
        assertFalse(Utils.readBooleanPreference("libsynDownloadWifiOnly", true));
        sync();
        // Once Wi-Fi only is off, the sync queues downloads, and this finishes three of them.
        AppHarness.completeDownloads(3);
        // Of the four new episodes, only 100122 gets no downloaded file, which matches the count
        // of 3.
        for (long id : new long[] { 100123, 100125, 100126 }) assertFalse(Utils.empty(ItemManager.get().getItem(id).getDownloaded()));
        assertTrue(Utils.empty(ItemManager.get().getItem(100122).getDownloaded()));
    }

    @Test
    public void skipIncrementsAndHighQualityAreWhatThePlayerUses() throws Exception {
        ListView settings = startAndOpenSettings(true);
        click(settings, "SKIP BACK TIME INCREMENT", "30 Seconds");
        click(settings, "SKIP AHEAD TIME INCREMENT", "10 Seconds");
        assertEquals(30, SkipManager.get().getBackInterval());
        assertEquals(10, SkipManager.get().getAheadInterval());
        // The back-skip icon changes with the back interval, here to its 30-second image.
        assertEquals(R.drawable.ic_skip_back_30, SkipManager.get().getBackImageResource());
        // Changing an increment broadcasts SKIP_CHANGED so that other components can update.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "tv.wizzard.podcastapp.SKIP_CHANGED".equals(i.getAction())));

        // As a server that gives an episode two qualities would.
        Item item = ItemManager.get().getItem(100110);
        item.setLowUrl("http://localhost:8380/media/episode.mp3?quality=low");
        ItemManager.get().updateItem(item);
        // With High Quality Playback off, getPlaybackUri returns the low-quality URL when one is
        // set.
        assertEquals(item.getLowUrl(), ItemManager.get().getItem(100110).getPlaybackUri().toString());
        flipSwitch(settings, "High Quality Playback");
        // After the switch is turned on, the playback URI is the full-quality URL.
        assertEquals(item.getUrl(), ItemManager.get().getItem(100110).getPlaybackUri().toString());
    }

    @Test
    public void deletePlayedThenAllDownloads() throws Exception {
        ListView settings = startAndOpenSettings(true);
        Item played = ItemManager.get().getItem(100110);
        // Two downloads are queued, and completeDownloads(2) finishes both of them.
        DownloadsManager.get().startDownloads(played);
        DownloadsManager.get().startDownloads(ItemManager.get().getItem(100111));
        AppHarness.completeDownloads(2);
        // The item is read again so it carries the path written by the finished download before it
        // is marked played and saved.
        played = ItemManager.get().getItem(100110);
        played.setPlayed(true);
        ItemManager.get().updateItem(played);
        // Once the episode is downloaded, its playback URI points at the local file, so the test
        // can check that file directly.
        File playedFile = new File(played.getPlaybackUri().getPath());
        assertTrue(playedFile.exists());
        // The Downloads list takes in new downloads a second after they change.
        waitFor(() -> downloadsListed() == 2);

        // A null anchor means the search starts at the top of the list.
        click(settings, null, "Delete Played Downloads");
        confirm();
        assertFalse(playedFile.exists());
        // Deleting removes the file and also clears the item's downloaded field to an empty
        // string.
        assertEquals("", ItemManager.get().getItem(100110).getDownloaded());
        File other = new File(ItemManager.get().getItem(100111).getPlaybackUri().getPath());
        // The unplayed download survives Delete Played Downloads.
        assertTrue(other.exists());

        click(settings, null, "Delete All Downloads");
        confirm();
        assertFalse(other.exists());
        // Delete All Downloads removes the remaining file and empties the Downloads list.
        assertEquals(0, downloadsListed());
    }

    @Test
    public void fullRefreshReadsEveryEpisodeAgainAtTheNextSync() throws Exception {
        ListView settings = startAndOpenSettings(true);
        Item edited = ItemManager.get().getItem(100105);
        edited.setTitle("Edited here");
        // The local title edit must be overwritten by the next sync.
        ItemManager.get().updateItem(edited);

        click(settings, null, "Enable Full Refresh");
        assertEquals("Full Refresh has been enabled", shownMessage());
        // Enabling full refresh sets the show's cutoff to zero, so the next sync treats every
        // episode as new and reads its server data again.
        assertEquals(0, ShowManager.get().getShow(DEST_ID).getCutoffDate().getTime());
        sync();
        assertEquals("Episode 5: The long interview", ItemManager.get().getItem(100105).getTitle());
    }

    @Test
    public void markEpisodesPlayedOrUnplayedBetweenTwoDates() throws Exception {
        ListView settings = startAndOpenSettings(true);
        click(settings, null, "Mark Episodes");
        Activity mark = follow(main, MarkPlayedActivity.class);
        assertEquals("Mark Episodes: The Stand-in Show", mark.getTitle().toString());
        ListView list = mark.findViewById(R.id.mainListView);

        click(list, null, "Start Date");
        // Months are zero-based as in DatePickerDialog, so 0 is January; the start date here falls
        // after the end date.
        pickDate(2025, 0, 31);
        click(list, null, "End Date");
        pickDate(2025, 0, 1);
        click(list, null, "Apply");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The first choice of the Mark Episodes picker marks episodes as played, so the
        // confirmation ends with " as played?".
        assertTrue(shadowOf(ask).getMessage().toString().endsWith(" as played?"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 6, 13, 20 and 27 January are in; 3 February is not.
        waitFor(() -> ItemManager.get().getItem(100101).isPlayed() && ItemManager.get().getItem(100104).isPlayed());
        assertTrue(ItemManager.get().getItem(100102).isPlayed() && ItemManager.get().getItem(100103).isPlayed());
        assertFalse(ItemManager.get().getItem(100105).isPlayed());
        assertEquals(8, ItemManager.get().getItem(100101).getLastPlayed());

        // The picker's other choice, for the one day of 13 January.
        click(list, null, "Mark Episodes");
        // Item index 1 is the picker's second choice; the confirmation that follows ends with " as
        // unplayed?".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        click(list, null, "Start Date");
        pickDate(2025, 0, 13);
        click(list, null, "End Date");
        // Equal start and end dates make a one-day range, so only 100102 changes and 100101 and
        // 100103 stay played.
        pickDate(2025, 0, 13);
        click(list, null, "Apply");
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().endsWith(" as unplayed?"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Marking an episode unplayed also resets its lastPlayed value to 0.
        waitFor(() -> !ItemManager.get().getItem(100102).isPlayed());
        assertEquals(0, ItemManager.get().getItem(100102).getLastPlayed());
        assertTrue(ItemManager.get().getItem(100101).isPlayed() && ItemManager.get().getItem(100103).isPlayed());
    }

    @Test
    public void markEpisodesOneByOne() throws Exception {
        ListView settings = startAndOpenSettings(true);
        click(settings, null, "Mark Episodes");
        Activity mark = follow(main, MarkPlayedActivity.class);
        click(mark.findViewById(R.id.mainListView), null, "Select Individual Episodes");
        Activity individual = follow(mark, MarkIndividualActivity.class);
        ListView list = individual.findViewById(R.id.mainListView);
        // The episode list fills later, so the test waits for at least one row.
        waitFor(() -> list.getCount() > 0);

        clickEpisode(list, "Episode 2: ");
        clickEpisode(list, "Episode 3: ");
        // A second tap on Episode 3 undoes the first one, which leaves only Episode 2 selected.
        clickEpisode(list, "Episode 3: ");
        // Taps only select episodes; nothing is saved until the save menu item is used.
        assertFalse(ItemManager.get().getItem(100102).isPlayed());
        shadowOf(individual).clickMenuItem(R.id.action_save);

        assertTrue(ItemManager.get().getItem(100102).isPlayed());
        assertFalse(ItemManager.get().getItem(100103).isPlayed());
        // Saving marks the selection and closes the screen.
        assertTrue(individual.isFinishing());
    }

    @Test
    @Config(shadows = ShadowSdCard.class)
    public void downloadLocationIsKeptAndDownloadsGoThere() throws Exception {
        ListView settings = startAndOpenSettings(true);
        click(settings, null, "Set Download Location");
        Activity select = follow(main, SelectDownloadActivity.class);
        // The "Alternate 1" row exists only because ShadowSdCard adds the second folder, and
        // clicking it stores that folder's path.
        click(select.findViewById(R.id.mainListView), null, "Alternate 1");
        String chosen = Utils.readStringPreference("libsynSaveLocationNew");
        assertTrue(chosen.contains("card (2)"));

        click(settings, null, "Set Download Location");
        Activity again = follow(main, SelectDownloadActivity.class);
        View alternate = row(again.findViewById(R.id.mainListView), null, "Alternate 1");
        // When the screen opens again, the check mark appears on the chosen row and the stored
        // path has not changed.
        assertEquals(View.VISIBLE, alternate.findViewById(R.id.settingCheck).getVisibility());
        assertEquals(chosen, Utils.readStringPreference("libsynSaveLocationNew"));

        DownloadsManager.get().startDownloads(ItemManager.get().getItem(100110));
        AppHarness.completeDownloads(1);
        // New downloads are written under the chosen folder.
        assertTrue(ItemManager.get().getItem(100110).getPlaybackUri().getPath().startsWith(chosen));
    }

    @Test
    public void aboutShowsTheAppAndItsVersion() throws Exception {
        // No sync takes place here; the About screen needs no show data.
        ListView settings = startAndOpenSettings(false);
        click(settings, null, "About");
        Activity about = follow(main, AboutActivity.class);
        assertEquals("About", about.getTitle().toString());
        assertEquals("Podcast App", ((TextView) about.findViewById(R.id.aboutAppName)).getText().toString());
        assertEquals("Version " + Utils.getPackageVersion(), ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());
    }

    @Test
    public void pdfExtraIsDownloadedAndShownInTheWebView() throws Exception {
        startAndOpenSettings(true);
        Fragment extras = AppStart.openPage(main, AppStart.position(page -> page instanceof ShowExtrasFragment));
        click(extras.getView().findViewById(R.id.mainListView), null, "Listener guide");
        Activity web = follow(main, WebViewActivity.class);
        // The Extras row opens the viewer with the PDF's address as the intent data.
        assertEquals("http://localhost:8380/media/episode.pdf", web.getIntent().getData().toString());
        File cache = web.getCacheDir();
        // The viewer fetches the PDF into its cache dir in the background, so the test waits for a
        // .pdf file to appear.
        waitFor(() -> cache.listFiles((d, n) -> n.endsWith(".pdf")).length > 0);
        File pdf = cache.listFiles((d, n) -> n.endsWith(".pdf"))[0];
        // The cached copy has the same length as the PDF file read from disk under
        // stubs/data/media.
        assertEquals(new File("stubs/data/media/episode.pdf").length(), pdf.length());
        assertEquals(View.VISIBLE, web.findViewById(R.id.pdfImage).getVisibility());
        // The PDF is shown as an image, and the WebView never loads a URL.
        assertNull(shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    // ---- the app, as the user drives it

    private ListView startAndOpenSettings(boolean sync) throws Exception {
        // With sync on, AppStart starts a synced app and supplies the bound player; otherwise only
        // the player is bound and MainActivity is built directly.
        if (sync) {
            main = AppStart.startSynced();
            player = AppStart.player;
        } else {
            player = AppHarness.bindPlayer();
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        // Finds the Settings page by its fragment type, opens it and returns the page's ListView.
        return AppStart.openPage(main, AppStart.position(page -> page instanceof SettingsFragment)).getView().findViewById(R.id.mainListView);
    }

    private void sync() throws Exception {
        // Starts the sync service by intent, then AppHarness.runBackend runs the backend work
        // before the test goes on.
        app.startService(new Intent(app, BackendService.class));
        AppHarness.runBackend();
    }

    private void play(long itemId) {
        Item item = ItemManager.get().getItem(itemId);
        // The ListDescriptor of list 0 for DEST_ID ties playback to the show's episode list, which
        // continuous playback walks through.
        player.play(new PlaybackItem(PlaybackItem.TYPE_PRIMARY, item.getPlaybackUri(), itemId, true, "The Stand-in Show",
                item.getTitle(), item.getThumb(), new ListDescriptor(0, DEST_ID)));
        // Idling the main looper lets the play request's handlers run.
        ShadowLooper.idleMainLooper();
    }

    private static int downloadsListed() {
        // Counts the rows of the list that descriptor (2, 0) selects, which the delete test calls
        // the Downloads list; try-with-resources closes the cursor.
        try (android.database.Cursor c = ItemManager.get().queryItems(new ListDescriptor(2, 0))) {
            return c.getCount();
        }
    }

    private int downloadRequests() {
        android.app.DownloadManager dm = app.getSystemService(android.app.DownloadManager.class);
        // An empty Query matches every request, so the count covers every download ever queued.
        try (android.database.Cursor c = dm.query(new android.app.DownloadManager.Query())) {
            return c.getCount();
        }
    }

    /** Scrolls the list to the row with the title (the first after the row titled after, when given), as a user does. */
    static View row(ListView list, String after, String title) {
        // The scans run until they find a match, so the anchor and the title must both be present
        // in the list.
        int i = 0;
        if (after != null) {
            while (!after.equals(title(list, i))) i++;
        }
        while (!title(list, i).startsWith(title)) i++;
        // Selecting the position and then measuring and laying out at the list's current size
        // makes the ListView create a child view for it without a real layout pass.
        list.setSelection(i);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // Adapter positions become child indexes, for example position 12 with first visible
        // position 10 gives child 2.
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    private static String title(ListView list, int i) {
        Object o = list.getItemAtPosition(i);
        // Only SettingItem and Extra rows have titles; any other row gives "", which a non-empty
        // anchor never equals.
        return o instanceof SettingItem ? String.valueOf(((SettingItem) o).getTitle()) : o instanceof Extra ? ((Extra) o).getTitle() : "";
    }

    static void click(ListView list, String after, String title) {
        View v = row(list, after, title);
        int i = list.getPositionForView(v);
        // Clicks with the row's own position and id, as a real tap would, then drains the looper
        // so the click's effects have landed.
        list.performItemClick(v, i, list.getItemIdAtPosition(i));
        ShadowLooper.idleMainLooper();
    }

    private static void flipSwitch(ListView list, String title) {
        // Clicks the switch widget inside the row rather than the row itself.
        row(list, null, title).findViewById(R.id.settingSwitch).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void clickEpisode(ListView list, String titleStart) {
        // Episode rows are neither SettingItem nor Extra, so each row is laid out and its
        // selectTitle text is compared instead of using row().
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            View v = list.getChildAt(i - list.getFirstVisiblePosition());
            if (((TextView) v.findViewById(R.id.selectTitle)).getText().toString().startsWith(titleStart)) {
                list.performItemClick(v, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // No row's title starts with the given text.
        throw new AssertionError(titleStart + " not listed");
    }

    private static void pickDate(int year, int month, int day) {
        // Takes the date picker shown last, so it must run right after the click that opens the
        // picker.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The message of the dialog shown last. */
    static String shownMessage() {
        // Idling first lets a dialog posted by the click be shown before it is read.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The activity that the given one started last of the class, created and shown. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
            assertNotNull(cls.getSimpleName() + " was started", intent);
        } while (!cls.getName().equals(intent.getComponent().getClassName()));
        // Builds the matching activity from its real intent and takes it through setup.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks at most 200 times, with an AppHarness.run(50) before each new check, and then
        // asserts the condition once more so a timeout fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) AppHarness.run(50);
        assertTrue(condition.getAsBoolean());
    }
}
