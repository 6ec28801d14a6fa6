/*
 * Robolectric UI tests that drive the catalog build from MainActivity as a user would: the drawer
 * pages, the Shows page's category rows with search and the grid toggle, show detail installs,
 * custom RSS errors, playlists, the alarm show picker, episode categories and alerts. Each test
 * starts from a fresh process, makes sure the local server runs and binds the player. Most tests
 * then call start(), which launches MainActivity and waits until the application record has
 * loaded. The helpers below find views by id or by text, and they advance the main looper and
 * AppHarness's background work in waitFor rounds until a condition holds or the test fails.
 */
package tv.wizzard.podcastapp.catalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import tv.wizzard.podcastapp.AppHarness;
import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.CatalogViews.CatalogShowDetailActivity;
import tv.wizzard.podcastapp.CatalogViews.CatalogShowFragment;
import tv.wizzard.podcastapp.CatalogViews.CatalogShowRecyclerFragmentActivity;
import tv.wizzard.podcastapp.CatalogViews.PlaylistEditActivity;
import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Managers.ApplicationManager;
import tv.wizzard.podcastapp.Managers.ExternalShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.TestServer;
import tv.wizzard.podcastapp.Widgets.CatalogShowWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The catalog build (catalog 7 of the stand-in server), each job from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * Set by start() or directly by a test; page(), drawer() and selectDrawer read it, so it must
     * be set before they are called.
     */
    private MainActivity mMain;

    /**
     * The order is fresh process state, then the server shared by every test in the JVM, then the
     * player binding.
     */
    @Before public void setUp() throws Exception {
        AppHarness.newProcess();
        TestServer.ensureStarted();
        AppHarness.bindPlayer();
    }

    // ------------------------------------------------------------------ jobs

    @Test public void applicationLoadsAndDrawerShowsCatalogPages() throws Exception {
        start();
        // The application record that start() waits for is the one fetched from the server's
        // catalog.
        assertEquals("network@example.com", ApplicationManager.get().getApplication().getEmail());
        List<String> drawer = drawerTitles();
        // Six rows in this order; selectDrawer returns a row's index, and page() uses that index
        // as the fragment tag.
        assertEquals(List.of("Shows", "My Shows", "Playlists", "Share", "Contact", "Settings"), drawer);
        assertTrue(page(0) instanceof CatalogShowFragment);
        // Each page must be visible after its row is clicked; Shows comes last, so the test ends
        // back on page 0.
        for (String title : List.of("My Shows", "Playlists", "Contact", "Settings", "Shows")) {
            int pos = selectDrawer(title);
            assertTrue(title, page(pos).isVisible());
        }
    }

    @Test public void showsRowPerCategorySeeAllSearchAndGridToggle() throws Exception {
        start();
        ViewGroup rows = page(0).getView().findViewById(R.id.catalog_shows_layout);
        // Both counts must hold at once: three category rows, and five visible show widgets across
        // them.
        waitFor("three category rows", () -> rows.getChildCount() == 3 && widgets(rows).size() == 5);
        assertEquals(List.of("Technology", "Lifestyle", "Education"), rowTitles(rows));

        // Grid to list, from the menu made again in grid layout after another page's: the rows are built again, with
        // the show details shown.
        selectDrawer("My Shows");
        selectDrawer("Shows");
        // The toggle sits in the action bar, so it is looked up from the decor view rather than
        // from the page.
        ToggleButton toggle = mMain.getWindow().getDecorView().findViewById(R.id.toggle_grid);
        toggle.performClick();
        waitFor("list rows", () -> rows.getChildCount() == 3
                && widgets(rows).get(0).findViewById(R.id.show_details).getVisibility() == View.VISIBLE);

        // Search: only the categories with a matching show keep a row.
        ((SearchView) page(0).getView().findViewById(R.id.categories_search_bar)).setQuery("Garden", true);
        // Submitting the query rebuilds the rows; only Lifestyle has a show whose text matches.
        waitFor("search results", () -> rows.getChildCount() == 1);
        assertEquals(List.of("Lifestyle"), rowTitles(rows));
        page(0).getView().findViewById(R.id.categories_search_cancel).performClick();
        waitFor("all rows again", () -> rows.getChildCount() == 3);

        // See all: the category's shows in a page of their own.
        rows.getChildAt(0).findViewById(R.id.see_all).performClick();
        Intent seeAll = shadowOf(mMain).getNextStartedActivity();
        assertEquals(CatalogShowRecyclerFragmentActivity.class.getName(), seeAll.getComponent().getClassName());
        CatalogShowRecyclerFragmentActivity category = Robolectric.buildActivity(CatalogShowRecyclerFragmentActivity.class, seeAll).setup().get();
        RecyclerView recycler = category.findViewById(R.id.shows_recycler);
        // The category page loads its shows asynchronously; Technology is expected to hold two.
        waitFor("category page", () -> recycler.getAdapter().getItemCount() == 2);
        assertEquals(List.of("The Stand-in Show", "Video Lab"), recyclerTitles(recycler));
        assertEquals("Technology", category.getSupportActionBar().getTitle().toString());
    }

    @Test public void flatShowListWhenCategoriesAreOff() throws Exception {
        // The Application record is written before the activity is built, and start() is skipped,
        // so the Shows page opens straight into a single recycler with categories off.
        Application app = new Application();
        app.setTitle("Stand-in Network");
        app.setEnableCategories(false);
        app.setShowSort("position");
        ApplicationManager.get().updateApplication(app);
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView recycler = page(0).getView().findViewById(R.id.shows_recycler);
        waitFor("all catalog shows", () -> recycler.getAdapter().getItemCount() == 4);
        // The order follows the position sort set above.
        assertEquals(List.of("The Stand-in Show", "Garden Hour", "Video Lab", "Members Digest"), recyclerTitles(recycler));
    }

    @Test public void showDetailAddsAndRemovesMyShows() throws Exception {
        start();
        Activity garden = openShow("Garden Hour");
        TextView title = garden.findViewById(R.id.show_detail_title);
        assertEquals("Garden Hour", title.getText().toString());
        Button install = garden.findViewById(R.id.show_detail_install);
        // The install button's label shows whether the show is in My Shows, and a click flips it.
        assertEquals("Add to My Shows", install.getText().toString());
        install.performClick();
        assertEquals("Remove from My Shows", install.getText().toString());
        // episodes() leaves this activity in place and counts the rows of the list screen it
        // opens.
        assertEquals(4, episodes(garden));
        openShow("Video Lab").findViewById(R.id.show_detail_install).performClick();

        selectDrawer("My Shows");
        // My Shows is drawer position 1, hence page(1).
        RecyclerView myShows = page(1).getView().findViewById(R.id.shows_recycler);
        waitFor("two shows", () -> myShows.getAdapter().getItemCount() == 2);
        // A third show makes the grid two columns wide, with its spacing there once.
        openShow("The Stand-in Show").findViewById(R.id.show_detail_install).performClick();
        waitFor("three shows", () -> myShows.getAdapter().getItemCount() == 3);
        // One decoration means that switching to two columns did not add a second spacing
        // decoration.
        assertEquals(1, myShows.getItemDecorationCount());
        ((SearchView) page(1).getView().findViewById(R.id.categories_search_bar)).setQuery("Garden", true);
        waitFor("search", () -> myShows.getAdapter().getItemCount() == 1);
        assertEquals(List.of("Garden Hour"), recyclerTitles(myShows));

        // install is still Garden Hour's button, so this click removes the only show left in the
        // filtered list.
        install.performClick();
        waitFor("removed", () -> myShows.getAdapter().getItemCount() == 0);
    }

    @Test public void customRssFeedThatCannotBeReadIsReported() throws Exception {
        start();
        // The server has no feed at missing.xml; the dialog's message must match exactly, double
        // space included, and no activity may have been started.
        addCustomFeed("http://localhost:8380/feeds/missing.xml");
        waitFor("error message", () -> "RSS Feed does not seem to be valid.  Please check the URL and try again"
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertNull(shadowOf(mMain).getNextStartedActivity());
    }

    @Test public void playlistIsMadeEditedAndOpened() throws Exception {
        start();
        addShow("Garden Hour");
        addShow("Video Lab");
        int pos = selectDrawer("Playlists");
        shadowOf(mMain).clickMenuItem(R.id.list_add);
        // The + item starts PlaylistEditActivity; waitForStarted drains any other recorded intents
        // first.
        Intent edit = waitForStarted(mMain, PlaylistEditActivity.class);
        ActivityController<PlaylistEditActivity> editing = Robolectric.buildActivity(PlaylistEditActivity.class, edit).setup();
        PlaylistEditActivity editor = editing.get();
        ListView settings = editor.findViewById(R.id.mainListView);
        // Rows are found by text; the name row shows its default, Untitled Playlist, until it is
        // renamed.
        editText(settings, "Untitled Playlist", "Lab videos");
        editText(settings, "Titles Matching", "Lab");
        clickRow(settings, "Episodes Newer than");
        // The date picker is a DialogFragment tagged datePicker; its date is set first, then OK is
        // pressed.
        DialogFragment picker = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("datePicker");
        ((DatePickerDialog) picker.getDialog()).updateDate(2025, 0, 1);
        ((DatePickerDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Toggling Audio leaves only video episodes, so Video Lab's matching episodes make up the
        // two.
        toggle(settings, "Audio");
        // Pausing the editor saves the playlist, and the Playlists page then works its lists out
        // again.
        editing.pause();

        ListView playlists = list(page(pos));
        waitFor("playlist of two videos", () -> rowCount(playlists) == 1 && rowText(playlists, 0).contains("2 episodes"));
        assertTrue(rowText(playlists, 0).contains("Lab videos"));

        // The header count is the position of the first data row, so this opens the first
        // playlist.
        playlists.performItemClick(null, playlists.getHeaderViewsCount(), 0);
        Intent open = waitForStarted(mMain, CatalogMainActivity.class);
        CatalogMainActivity episodes = Robolectric.buildActivity(CatalogMainActivity.class, open).setup().get();
        // Episode lists sit in the fragment at leftContainer, inside a list element found by
        // list().
        ListView items = list(episodes.getSupportFragmentManager().findFragmentById(R.id.leftContainer));
        waitFor("playlist episodes", () -> rowCount(items) == 2);
    }

    @Test public void alarmShowPickerKeepsItsShowsWhenTheScreenTurns() throws Exception {
        start();
        addShow("Garden Hour");
        // The drawer offers the alarm at the next start, with an audio show in My Shows.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        mMain = main.get();
        ListView rows = page(selectDrawer("Alarmbeta")).getView().findViewById(R.id.mainListView);
        // Row 3 of the alarm settings opens the show picker dialog fragment.
        rows.getAdapter().getView(3, null, rows).performClick();
        idle();
        DialogFragment picker = (DialogFragment) mMain.getSupportFragmentManager().findFragmentByTag("Dialog Fragment");
        // recreate destroys and rebuilds the activity, as a screen rotation does; the picker
        // fetched before it must still list the one audio show.
        main.recreate();
        idle();
        assertEquals(1, ((ListView) picker.getDialog().findViewById(R.id.mainListView)).getCount());
    }

    @Test public void playlistsReorderAndDelete() throws Exception {
        start();
        ListView playlists = list(page(selectDrawer("Playlists")));
        newPlaylist(playlists, "First");
        newPlaylist(playlists, "Second");
        // newPlaylist appends each playlist, so First sits at row 0 and Second at row 1.
        assertEquals(2, rowCount(playlists));
        assertTrue(rowText(playlists, 0).contains("First"));

        ((ToggleButton) mMain.getWindow().getDecorView().findViewById(R.id.list_toggle_playlist_edit)).performClick();
        ((DragSortListView.DropListener) ((DragSortListView) playlists).getInputAdapter()).drop(0, 1);
        waitFor("reordered", () -> rowText(playlists, 0).contains("Second"));

        // The row at the header count is the first data row, now Second; its remove button asks
        // for a confirmation, accepted on the next line.
        View row = playlists.getAdapter().getView(playlists.getHeaderViewsCount(), null, playlists);
        row.findViewById(R.id.row_remove_item).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> rowCount(playlists) == 1 && rowText(playlists, 0).contains("First"));
    }

    @Test public void episodeCategoriesListAndOpenTheirEpisodes() throws Exception {
        start();
        addShow("Garden Hour");
        int pos = selectDrawer("Categories");
        ListView categories = list(page(pos));
        waitFor("categories", () -> rowCount(categories) == 1);
        // All of Garden Hour's episodes share one category; rowText ends each TextView's text with
        // a space, hence trim.
        assertEquals("Gardening", rowText(categories, 0).trim());
        categories.performItemClick(null, categories.getHeaderViewsCount(), 0);
        Intent open = waitForStarted(mMain, CatalogMainActivity.class);
        CatalogMainActivity episodes = Robolectric.buildActivity(CatalogMainActivity.class, open).setup().get();
        ListView items = list(episodes.getSupportFragmentManager().findFragmentById(R.id.leftContainer));
        waitFor("category episodes", () -> rowCount(items) == 4);
    }

    @Test public void alertsPageListsPushShows() throws Exception {
        start();
        addShow("Garden Hour");
        addShow("Video Lab");
        int pos = selectDrawer("Alerts");
        ListView shows = page(pos).getView().findViewById(R.id.mainListView);
        // Only shows that take push alerts are listed, so one of the two installed shows; the
        // adapter may still be unset at first.
        waitFor("push shows", () -> shows.getAdapter() != null && shows.getAdapter().getCount() == 1);
        assertEquals("Garden Hour", rowText(shows, 0).trim());
        // Position 0 is used here, with no header offset, unlike the elemList lists.
        shows.performItemClick(null, 0, 0);
        Intent open = waitForStarted(mMain, CatalogMainActivity.class);
        CatalogMainActivity alerts = Robolectric.buildActivity(CatalogMainActivity.class, open).setup().get();
        ListView items = list(alerts.getSupportFragmentManager().findFragmentById(R.id.leftContainer));
        waitFor("the show's alert", () -> rowCount(items) == 1);
        assertTrue(rowText(items, 0).contains("Spring planting guide"));
    }

    // ------------------------------------------------------------------ the app, as a user drives it

    /** MainActivity as Android launches it; the catalog arrives through BackendService and the loader's retries. */
    private void start() throws Exception {
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // runBackend works through the service the activity starts; Contact appearing in the
        // drawer marks the application record as loaded.
        AppHarness.runBackend();
        waitFor("application loaded", () -> drawerTitles().contains("Contact"));
    }

    private Fragment page(int position) {
        // Pages are added under their drawer position as the tag, so this returns null for a page
        // not yet opened.
        return mMain.getSupportFragmentManager().findFragmentByTag(Integer.toString(position));
    }

    private ListView drawer() {
        // The drawer fragment's root view is the ListView itself.
        return (ListView) mMain.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    private List<String> drawerTitles() {
        List<String> titles = new ArrayList<>();
        ListView drawer = drawer();
        // Each row is built afresh from the adapter instead of from the list's children, so rows
        // that are off screen count too.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            titles.add(((TextView) row.findViewById(R.id.drawer_row_title)).getText().toString());
        }
        return titles;
    }

    private int selectDrawer(String title) throws Exception {
        waitFor(title + " in the drawer", () -> drawerTitles().contains(title));
        // The index serves as both the position and the id of the click, and it is returned for
        // page().
        int pos = drawerTitles().indexOf(title);
        drawer().performItemClick(null, pos, pos);
        idle();
        return pos;
    }

    /** A show's widget on the Shows page opens its detail; its episodes come through BackendService. */
    private Activity openShow(String title) throws Exception {
        ViewGroup rows = page(0).getView().findViewById(R.id.catalog_shows_layout);
        // Widgets are matched by content description; clicking one records the detail intent,
        // runBackend then loads the show's episodes, and the detail activity is built from that
        // intent.
        waitFor(title + " on the Shows page", () -> widget(rows, title) != null);
        widget(rows, title).performClick();
        Intent detail = shadowOf(mMain).getNextStartedActivity();
        AppHarness.runBackend();
        Activity activity = Robolectric.buildActivity(CatalogShowDetailActivity.class, detail).setup().get();
        idle();
        return activity;
    }

    /** The number of episodes in the detail's Episodes list, which opens in a list screen of its own. */
    private int episodes(Activity detail) throws Exception {
        ListView lists = detail.findViewById(R.id.show_detail_lists);
        // Item 0 of the detail's lists is Episodes; the count is taken as soon as any row appears.
        lists.performItemClick(null, 0, 0);
        Intent open = waitForStarted(detail, CatalogMainActivity.class);
        CatalogMainActivity episodes = Robolectric.buildActivity(CatalogMainActivity.class, open).setup().get();
        ListView items = list(episodes.getSupportFragmentManager().findFragmentById(R.id.leftContainer));
        waitFor("episodes", () -> rowCount(items) > 0);
        return rowCount(items);
    }

    private void addShow(String title) throws Exception {
        openShow(title).findViewById(R.id.show_detail_install).performClick();
        idle();
    }

    /**
     * What the custom show button of the directory catalog (id 1) calls: the feed URL is asked for, and the feed is
     * read by BackendService.
     */
    private void addCustomFeed(String feed) throws Exception {
        // The prompt's view is the EditText for the URL; OK hands the feed to BackendService,
        // which runBackend then works through.
        ExternalShowManager.promptAddCustomRssShow(page(0));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(feed);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.runBackend();
    }

    /**
     * The "+" of the Playlists page makes a playlist and opens its editor, where it is named; leaving the editor works
     * out the playlists again, and the page lists it.
     */
    private void newPlaylist(ListView playlists, String name) throws Exception {
        shadowOf(mMain).clickMenuItem(R.id.list_add);
        ActivityController<PlaylistEditActivity> editing =
                Robolectric.buildActivity(PlaylistEditActivity.class, waitForStarted(mMain, PlaylistEditActivity.class)).setup();
        editText(editing.get().findViewById(R.id.mainListView), "Untitled Playlist", name);
        editing.pause();
        // New playlists are appended, so the wait is on the last row holding the name.
        waitFor(name + " listed", () -> rowCount(playlists) > 0 && rowText(playlists, rowCount(playlists) - 1).contains(name));
    }

    /**
     * Each round drains the recorded started intents until one targets cls; the intents skipped on
     * the way are lost to any later call.
     */
    private static Intent waitForStarted(Activity from, Class<?> cls) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(cls.getSimpleName() + " started", () -> {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void editText(ListView settings, String row, String text) {
        clickRow(settings, row);
        // Clicking a text row opens an AlertDialog whose view is the EditText; OK confirms the new
        // text.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void clickRow(ListView list, String text) {
        // Positions are raw adapter positions, headers included, and the first row containing the
        // text wins; the test fails if none does.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (rowText(list, i).contains(text)) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no row " + text);
    }

    private static void toggle(ListView settings, String row) {
        for (int i = 0; i < settings.getAdapter().getCount(); i++) {
            // Rows are built afresh from the adapter, and the first whose text contains the label
            // has its switch clicked.
            View v = settings.getAdapter().getView(i, null, settings);
            if (text(v).contains(row)) {
                ((Switch) v.findViewById(R.id.settingSwitch)).performClick();
                return;
            }
        }
        fail("no switch " + row);
    }

    private static ListView list(Fragment fragment) {
        // Episode, playlist and category lists all use the elemList id inside their fragment's
        // view.
        return fragment.getView().findViewById(R.id.elemList);
    }

    private static int rowCount(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // The result is -1 while no adapter is set, so count waits keep looping; for example, 3
        // adapter items with one header give 2 rows.
        return adapter == null ? -1 : adapter.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static String rowText(ListView list, int row) {
        // The row index is counted from the first data row, so the header count is added to it.
        int pos = row + list.getHeaderViewsCount();
        return text(list.getAdapter().getView(pos, null, list));
    }

    private static String text(View v) {
        // Every TextView's text is joined in depth-first order, each followed by a space; a row
        // with First and 2 episodes gives "First 2 episodes ".
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static List<String> rowTitles(ViewGroup rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.choice_title)).getText().toString());
        return titles;
    }

    private static List<CatalogShowWidget> widgets(View v) {
        List<CatalogShowWidget> found = new ArrayList<>();
        // The recursion stops at a widget and skips hidden ones; other groups are searched
        // through.
        if (v instanceof CatalogShowWidget && v.getVisibility() == View.VISIBLE) found.add((CatalogShowWidget) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(widgets(((ViewGroup) v).getChildAt(i)));
        return found;
    }

    private static CatalogShowWidget widget(View rows, String title) {
        for (CatalogShowWidget w : widgets(rows))
            if (title.contentEquals(w.getContentDescription() == null ? "" : w.getContentDescription())) return w;
        return null;
    }

    private static List<String> recyclerTitles(RecyclerView recycler) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            // Each position is bound into a new holder of view type 0, outside the RecyclerView's
            // layout, so items that are off screen still give a title.
            RecyclerView.ViewHolder holder = recycler.getAdapter().createViewHolder(recycler, 0);
            recycler.getAdapter().bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.show_title)).getText().toString());
        }
        return titles;
    }

    private static void idle() throws InterruptedException {
        // Four rounds of 50 ms on the looper clock, each with 25 ms of real sleep, give background
        // threads time to post their results.
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
    }

    /** Runs the main looper, its clock and the app's background threads until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Up to 300 rounds, each running background work, advancing the looper by 200 ms and
        // sleeping 25 ms, so the wait fails after about 7.5 s of real time and 60 s of looper
        // time.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) return;
            AppHarness.runBackend();
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        fail("timed out: " + what);
    }
}
