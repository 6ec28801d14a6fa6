/*
 * Drives MainActivity under Robolectric, starting from AppStart.startSynced. The tests reach into
 * the navigation drawer's ListView, the ViewPager's registered page fragments, and each page's
 * DragSortListView, and they read rows through LibsynCursorAdapter.getObjectAtPosition. Because
 * lists load and the sync runs in background work, each interaction is followed by runUntil.
 * runUntil advances the main looper by 50 ms and sleeps 50 ms of real time per round, until a
 * condition holds or 20000 ms have passed, and then fails with "timed out". idle, waitForChange
 * and rows(list, count) are built on it, and row orders are compared as lists of libsyn ids.
 */
package tv.wizzard.podcastapp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.MainViews.ListMainPagerFragment;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Views.ItemDetailFragment;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;
import tv.wizzard.podcastapp.Widgets.SmartFragmentStatePagerAdapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The drawer, the episode lists and the system message dialog, from the app's start after a sync. */
@RunWith(RobolectricTestRunner.class)
public class DrawerAndListsTest {
    /**
     * Set by start() or by the test itself, and read by every helper.
     */
    private MainActivity mActivity;

    // ---- the jobs

    @Test public void drawerListsTheShowsPagesAndSwitchesKeepingEachPagesState() throws Exception {
        start();
        // The drawer fragment's root view is the ListView.
        ListView drawer = (ListView) mActivity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        List<String> rows = new ArrayList<>();
        // Each title is read from a row view built by the adapter, not from a child view on
        // screen.
        for (int i = 0; i < drawer.getCount(); i++)
            rows.add(((TextView) drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.drawer_row_title)).getText().toString());
        assertEquals(List.of("Episodes", "Categories", "Alerts", "Extras", "Share", "Contact", "Alarmbeta", "Settings"), rows);

        // Drawer pages are tagged with their drawer position as a string, and "0" is Episodes.
        Fragment episodes = mActivity.getSupportFragmentManager().findFragmentByTag("0");
        // The search is applied before the page switch so that the filtered row count can be
        // checked again after returning.
        search(list(page(0)), "Interview");
        int filtered = rows(list(page(0))).size();
        clickDrawer(drawer, 0);
        // assertSame requires that the same fragment instance is shown again rather than a new one
        // being created.
        assertSame(episodes, mActivity.getSupportFragmentManager().findFragmentByTag("0"));
        assertTrue(episodes.isVisible());

        clickDrawer(drawer, rows.indexOf("Contact"));
        Fragment contact = mActivity.getSupportFragmentManager().findFragmentByTag(Integer.toString(rows.indexOf("Contact")));
        assertTrue(contact.isVisible());
        assertTrue(episodes.isHidden());
        assertEquals("Contact", ((TextView) mActivity.findViewById(R.id.actionbar_title)).getText().toString());

        clickDrawer(drawer, 0);
        assertSame(episodes, mActivity.getSupportFragmentManager().findFragmentByTag("0"));
        assertTrue(episodes.isVisible());
        assertTrue(contact.isHidden());
        assertEquals(filtered, rows(list(page(0))).size());
        assertEquals(0, drawer.getCheckedItemPosition());
    }

    @Test public void aPageDescriptorOpensItsPageAndList() throws Exception {
        start();
        ListView drawer = (ListView) mActivity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Opens the last drawer row, so that the page last shown is not Episodes.
        clickDrawer(drawer, drawer.getCount() - 1);

        // As a download's notification opens the app: on the Downloads list, not on the page last shown.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("pageDescriptor", new ListDescriptor(2));
        // Builds a new activity whose intent carries ListDescriptor(2).
        mActivity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Waits until the third page has been created and resumed.
        runUntil(() -> page(2) != null && page(2).isResumed());
        assertTrue(mActivity.getSupportFragmentManager().findFragmentByTag("0").isVisible());
        assertEquals(2, ((ViewPager) mActivity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test public void episodeTabsListTheSyncedEpisodesNewestFirst() throws Exception {
        start();
        List<Item> all = rows(list(page(0)));
        // The sync yields 30 episodes, and each timestamp must not be after the one above it.
        assertEquals(30, all.size());
        for (int i = 1; i < all.size(); i++)
            assertFalse(all.get(i).getTimeStamp().after(all.get(i - 1).getTimeStamp()));

        // Two starred from their rows (the four newest are locked and have no star), one downloaded.
        clickInRow(list(page(0)), 6, R.id.favoriteButton);
        clickInRow(list(page(0)), 4, R.id.favoriteButton);
        // Giving the episode a downloaded file name puts it on the downloads tab.
        Item downloaded = ItemManager.get().getItem(all.get(5).getItemId());
        downloaded.setDownloaded("episode.mp3");
        ItemManager.get().updateItem(downloaded);

        tab(1);
        // Expects the starred rows in the order they were starred, row 6 before row 4. rows(list,
        // 2) waits until two rows are present.
        assertEquals(ids(all.get(6), all.get(4)), ids(rows(list(page(1)), 2)));
        tab(2);
        assertEquals(ids(all.get(5)), ids(rows(list(page(2)), 1)));
    }

    @Test public void searchTextAndScopeBarFilterTheEpisodes() throws Exception {
        start();
        ListView list = list(page(0));
        search(list, "Interview");
        List<Item> found = rows(list);
        // Two episodes match, each containing the text in its title or body, ignoring case.
        assertEquals(2, found.size());
        for (Item item : found)
            assertTrue(item.getTitle().toLowerCase().contains("interview") || item.getBody().toLowerCase().contains("interview"));

        // The search is cleared first so that only the scope bar filters the next list.
        search(list, "");
        scope(list, "Video");
        List<Item> videos = rows(list);
        assertFalse(videos.isEmpty());
        for (Item item : videos)
            assertEquals("video", item.getFileClass());
    }

    @Test public void sortToggleReversesTheOrder() throws Exception {
        start();
        List<Item> newest = rows(list(page(0)));
        // waitForChange returns as soon as the id order differs, and the new order must then be
        // the old one reversed.
        mActivity.findViewById(R.id.list_toggle_sort).performClick();
        List<Item> oldest = waitForChange(list(page(0)), newest);
        List<Long> reversed = ids(newest);
        java.util.Collections.reverse(reversed);
        assertEquals(reversed, ids(oldest));
    }

    @Test public void editModeReordersAndRemovesFavouritesAndDownloads() throws Exception {
        start();
        List<Item> all = rows(list(page(0)));
        // Rows 4 to 6 are each starred and marked downloaded, so the favourites tab and the
        // downloads tab each hold three.
        for (int i = 4; i < 7; i++) {
            clickInRow(list(page(0)), i, R.id.favoriteButton);
            Item item = ItemManager.get().getItem(all.get(i).getItemId());
            item.setDownloaded("episode.mp3");
            ItemManager.get().updateItem(item);
        }

        // The same edit steps run on tab 1 and then on tab 2.
        for (int tab = 1; tab <= 2; tab++) {
            tab(tab);
            DragSortListView list = list(page(tab));
            List<Item> before = rows(list, 3);
            assertEquals("tab " + tab, 3, before.size());

            mActivity.findViewById(R.id.list_toggle_edit).performClick();
            idle();
            // In edit mode each row shows its move handle.
            assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.row_move_item).getVisibility());
            // The move the list reports when a row is dragged from the first place to the last.
            ((DragSortListView.DropListener) list.getInputAdapter()).drop(0, 2);
            List<Item> moved = waitForChange(list, before);
            // drop(0, 2) on the order a, b, c gives b, c, a.
            assertEquals(ids(before.get(1), before.get(2), before.get(0)), ids(moved));

            // Removes row 0, which is b after the move; once the dialog is confirmed, c, a remain.
            clickInRow(list, 0, R.id.row_remove_item);
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            List<Item> left = waitForChange(list, moved);
            assertEquals(ids(before.get(2), before.get(0)), ids(left));

            mActivity.findViewById(R.id.list_toggle_edit).performClick();
            idle();
            // With edit mode off, the remove button is gone again.
            assertEquals(View.GONE, row(list, 0).findViewById(R.id.row_remove_item).getVisibility());
        }
    }

    @Test public void editModeEndsWhenTheListsMenuIsRebuilt() throws Exception {
        start();
        // Row 4 is the first row that has a star, since the four newest are locked.
        clickInRow(list(page(0)), 4, R.id.favoriteButton);
        tab(1);
        DragSortListView list = list(page(1));
        // Waits until the single favourite is listed.
        rows(list, 1);
        mActivity.findViewById(R.id.list_toggle_edit).performClick();
        idle();
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.row_remove_item).getVisibility());

        // Turning to another tab and back builds the menu again, with its edit toggle off.
        tab(0);
        tab(1);
        // The rebuilt menu's edit toggle is unchecked, and the rows no longer show the remove
        // button.
        assertFalse(((ToggleButton) mActivity.findViewById(R.id.list_toggle_edit)).isChecked());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.row_remove_item).getVisibility());
    }

    @Test public void rowTapOpensTheEpisode() throws Exception {
        start();
        ListView list = list(page(0));
        Item item = rows(list).get(4);
        // The click position includes the header views, while the intent's list_position is
        // expected without them, here 4.
        list.performItemClick(row(list, 4), 4 + list.getHeaderViewsCount(), 0);

        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(ItemPagerActivity.class.getName(), intent.getComponent().getClassName());
        // The element id is the libsyn id as a Long, and the descriptor type of the first tab is
        // 0.
        assertEquals(Long.valueOf(item.getLibsynId()), intent.getSerializableExtra("tv.wizzard.podcastapp.list_element_id"));
        assertEquals(4, intent.getSerializableExtra("tv.wizzard.podcastapp.list_position"));
        assertEquals(0, ((ListDescriptor) intent.getParcelableExtra("tv.wizzard.podcastapp.list_descriptor")).getType());
    }

    /**
     * The sw720dp-land qualifier gives the tablet layout in landscape.
     */
    @Config(qualifiers = "sw720dp-land")
    @Test public void onATabletInLandscapeTheEpisodeFillsTheRightPane() throws Exception {
        start();
        // Here the list is taken from fragment "0" itself rather than from a pager page, a case
        // rowsLoaded also allows.
        ListView list = list(mActivity.getSupportFragmentManager().findFragmentByTag("0"));
        Item item = rows(list).get(2);
        list.performItemClick(row(list, 2), 2 + list.getHeaderViewsCount(), 0);
        idle();

        // No activity is started. The episode opens instead as an ItemDetailFragment in
        // rightContainer, holding the same libsyn id.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        Fragment detail = mActivity.getSupportFragmentManager().findFragmentById(R.id.rightContainer);
        assertTrue(detail instanceof ItemDetailFragment);
        assertTrue(detail.isVisible());
        assertEquals(Long.valueOf(item.getLibsynId()), detail.getArguments().getSerializable("tv.wizzard.podcastapp.list_element_id"));
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, mActivity.findViewById(R.id.rightContainer).getLayoutParams().width);
    }

    @Test public void systemMessageDialogShowsWhatTheAppSends() throws Exception {
        AppHarness.newProcess();
        AppHarness.bindPlayer();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app sends a system message whose title is Offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHarness.runBackend();
        // Waits until the latest dialog is an androidx AlertDialog.
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        Intent sent = null;
        // Keeps the last SYSTEM_MESSAGE broadcast, and the dialog must show its message text.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (i.getAction().equals("tv.wizzard.podcastapp.SYSTEM_MESSAGE")) sent = i;
        assertEquals("Offline", sent.getStringExtra("title"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(sent.getStringExtra("message"), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    // ---- helpers

    /** Starts the app as Android does and runs the sync its start asks for, until the episodes are listed. */
    private void start() throws Exception {
        mActivity = AppStart.startSynced();
        // Waits until rowsLoaded holds.
        runUntil(this::rowsLoaded);
    }

    private boolean rowsLoaded() {
        Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag("0");
        // When "0" is a ListMainPagerFragment, the list lives in its pager's page 0; otherwise the
        // fragment itself holds it.
        if (f instanceof ListMainPagerFragment) f = page(0);
        // Requires more than 25 rows, which the synced list of 30 exceeds, so that a partly loaded
        // list does not count.
        return f != null && f.getView() != null && list(f).getInputAdapter() != null && list(f).getInputAdapter().getCount() > 25;
    }

    /** Runs the main looper in step with the clock, while the app's background work runs, until the condition holds. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds, each of 50 ms of looper time. The real sleep gives background threads
        // time between rounds.
        for (long t = 0; t < 20000 && !condition.getAsBoolean(); t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // A final idle runs whatever is already due, and the condition is then checked once more.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    private void idle() throws InterruptedException {
        // Lasts at least 300 ms of wall-clock time, advancing the looper as it goes.
        long end = System.currentTimeMillis() + 300;
        runUntil(() -> System.currentTimeMillis() > end);
    }

    private Fragment page(int i) {
        ViewPager pager = mActivity.findViewById(R.id.pager);
        // The registered fragment can be null before the page exists, which is why callers check
        // it for null.
        return ((SmartFragmentStatePagerAdapter) pager.getAdapter()).getRegisteredFragment(i);
    }

    private void tab(int i) throws InterruptedException {
        // The tab strip's first child holds one view per tab, so its child i selects tab i.
        ViewGroup strip = (ViewGroup) ((ViewGroup) mActivity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        strip.getChildAt(i).performClick();
        // Waits until the page, its view and its adapter all exist, then idles for the list to
        // settle.
        runUntil(() -> page(i) != null && page(i).getView() != null && list(page(i)).getInputAdapter() != null);
        idle();
    }

    private static DragSortListView list(Fragment f) {
        return f.getView().findViewById(R.id.elemList);
    }

    private static List<Item> rows(ListView list) {
        // Reads through the input adapter, so header views are not counted and positions are data
        // positions.
        LibsynCursorAdapter adapter = (LibsynCursorAdapter) ((DragSortListView) list).getInputAdapter();
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) items.add((Item) adapter.getObjectAtPosition(i));
        return items;
    }

    /** The rows once there are the given number, or after a while. */
    private static List<Item> rows(ListView list, int count) throws InterruptedException {
        // Stops waiting after 10000 ms, well under runUntil's limit, and returns whatever rows are
        // present for the caller to assert on.
        long end = System.currentTimeMillis() + 10000;
        runUntil(() -> rows(list).size() == count || System.currentTimeMillis() > end);
        return rows(list);
    }

    private static View row(ListView list, int row) {
        // Adds the header count to turn a data position into the wrapping adapter's position.
        return list.getAdapter().getView(row + list.getHeaderViewsCount(), null, list);
    }

    private List<Item> waitForChange(ListView list, List<Item> before) throws InterruptedException {
        // Fails through runUntil if the id order never changes.
        runUntil(() -> !ids(rows(list)).equals(ids(before)));
        return rows(list);
    }

    private static List<Long> ids(Item... items) {
        return ids(List.of(items));
    }

    private static List<Long> ids(List<Item> items) {
        List<Long> ids = new ArrayList<>();
        for (Item item : items) ids.add(item.getLibsynId());
        return ids;
    }

    /** Types into the search bar of the header that scrolls with the rows. */
    private void search(ListView list, String text) throws InterruptedException {
        List<Item> before = rows(list);
        // Adapter position 0 is the header that holds the search bar and the scope bar.
        SearchView bar = list.getAdapter().getView(0, null, list).findViewById(R.id.search_bar);
        // The false argument sets the query without submitting it.
        bar.setQuery(text, false);
        // A query that leaves the rows unchanged makes this wait time out.
        waitForChange(list, before);
    }

    private void scope(ListView list, String title) throws InterruptedException {
        List<Item> before = rows(list);
        ViewGroup bar = list.getAdapter().getView(0, null, list).findViewById(R.id.search_scope);
        // Clicks every scope button whose text equals the title.
        for (int i = 0; i < bar.getChildCount(); i++)
            if (((TextView) bar.getChildAt(i)).getText().toString().equals(title))
                bar.getChildAt(i).performClick();
        waitForChange(list, before);
    }

    private void clickInRow(ListView list, int row, int id) throws InterruptedException {
        row(list, row).findViewById(id).performClick();
        idle();
    }

    private void clickDrawer(ListView drawer, int position) throws InterruptedException {
        // The position is passed as both the position and the id of the click.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        // The drawer slides closed as Android draws frames, which Robolectric doesn't draw.
        DrawerLayout layout = mActivity.findViewById(R.id.drawer_layout);
        // Sixty steps of 16 ms each give about a second of the drawer's closing scroll.
        for (int frame = 0; frame < 60; frame++) {
            layout.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        idle();
    }
}
