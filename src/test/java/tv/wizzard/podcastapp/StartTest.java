package tv.wizzard.podcastapp;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.mobeta.android.dslv.DragSortListView;

import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.MainViews.AlertListMainFragment;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.MainViews.NavigationDrawerFragment;
import tv.wizzard.podcastapp.Managers.MainMenuManager;
import tv.wizzard.podcastapp.Views.ItemDetailFragment;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;
import tv.wizzard.podcastapp.Views.WebViewActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** How the app starts: after a new boot, from a notification's extras, and from a shared text. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.ShadowPlayerWithSpeed.class, AppStart.ShadowRoutedMediaSession.class, AppStart.ShadowRoutedTransportControls.class})
public class StartTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test public void newBootReopensTheLastPlayedEpisode() throws Exception {
        MainActivity main = AppStart.startSynced();
        ItemPagerActivity pager = openRow(main, 100126);
        page(pager).getView().findViewById(R.id.playImageButton).performClick();
        for (int i = 0; i < 50 && !AppStart.player.isPlaying(); i++) AppStart.pass(100);
        assertTrue(AppStart.player.isPlaying());

        // The next process's first start rebuilds the stack: the list it was played from, with the episode over it.
        AppHarness.newProcess();
        AppHarness.bindPlayer();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent detail = next(ItemPagerActivity.class);
        Intent list = next(MainActivity.class);
        MainActivity restored = Robolectric.buildActivity(MainActivity.class, list).setup().get();
        AppStart.pass(500);
        ListView restoredList = elemList(restored);
        assertTrue(restoredList.isShown());
        assertEquals(row(restoredList, 100126), restoredList.getCheckedItemPosition());
        assertEquals(100126, page(Robolectric.buildActivity(ItemPagerActivity.class, detail).setup().get()).getItemId());

        // A later start in the same process leaves the user where they are.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test public void notificationExtrasOpenTheirWebPageOrEpisodeOverTheAlerts() throws Exception {
        AppStart.startSynced();
        String url = "http://localhost:8380/alerts/page.html";
        Robolectric.buildActivity(MainActivity.class, launcher().putExtra("url", url)).setup();
        Intent page = next(WebViewActivity.class);
        assertAlertsPage(next(MainActivity.class));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        AppStart.pass(200);
        assertEquals(url, shadowOf(findWebView(web.getWindow().getDecorView())).getLastLoadedUrl());

        Robolectric.buildActivity(MainActivity.class, launcher().putExtra("item_id", "100120")).setup();
        Intent episode = next(ItemPagerActivity.class);
        assertAlertsPage(next(MainActivity.class));
        ItemPagerActivity pager = Robolectric.buildActivity(ItemPagerActivity.class, episode).setup().get();
        assertEquals(100120, page(pager).getItemId());
    }

    @Test public void sharedScreenshottingTextTurnsScreenshotModeOn() throws Exception {
        // Android hands another app's shared text to MainActivity.
        Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "screenshotting");
        assertEquals(MainActivity.class.getName(), mApp.getPackageManager().resolveActivity(shared, 0).activityInfo.name);
        AppHarness.newProcess();
        TestServer.ensureStarted();
        AppHarness.bindPlayer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shared.setPackage(mApp.getPackageName())).setup().get();
        assertTrue(LibsynApp.isScreenshotting());
        AppHarness.runBackend();

        // The sync's end starts the screenshots, 12 s on: the drawer that the first start opened is closed and the
        // first episode is opened. The episodes are listed before the clock moves, as the app takes less than that.
        ListView list = elemList(main);
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() < 30); i++) AppHarness.run(50);
        AppStart.pass(13000);
        // Android draws frames, which move the drawer as it closes; Robolectric draws none by itself.
        View root = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            root.draw(canvas);
            AppStart.pass(100);
        }
        assertFalse(((NavigationDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)).isDrawerOpen());
        Intent episode = next(ItemPagerActivity.class);
        assertEquals(100130, episode.getLongExtra("tv.wizzard.podcastapp.list_element_id", 0));
    }

    @Test public void aShowSyncedAfterTheMainScreenStoppedLookingForItFillsTheDrawer() throws Exception {
        AppHarness.newProcess();
        TestServer.ensureStarted();
        AppHarness.bindPlayer();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The main screen looks for the show ten times, 5 s apart; the sync comes later.
        AppStart.pass(70_000);
        AppHarness.runBackend();
        AppStart.pass(1000);
        assertTrue(MainMenuManager.get().getNumberMenus() >= 3);
    }

    // ---- helpers

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The next activity that the app started (the top of a stack comes first), which must be of the given class. */
    private Intent next(Class<?> activity) {
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertNotNull("nothing started; expected " + activity.getSimpleName(), intent);
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void assertAlertsPage(Intent intent) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppStart.pass(200);
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof AlertListMainFragment && f.isVisible()) return;
        fail("the alerts page is not shown");
    }

    private static ListView elemList(MainActivity main) {
        return main.findViewById(R.id.elemList);
    }

    private static int row(ListView list, long itemId) {
        return list.getHeaderViewsCount() + ((LibsynCursorAdapter) ((DragSortListView) list).getInputAdapter()).getPositionWithLibsynId(itemId);
    }

    /** Taps the list row of the episode and opens the pager that it starts, as Android does. */
    private ItemPagerActivity openRow(MainActivity main, long itemId) throws Exception {
        ListView list = elemList(main);
        int position = row(list, itemId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        return Robolectric.buildActivity(ItemPagerActivity.class, next(ItemPagerActivity.class)).setup().get();
    }

    /** The episode page that the pager shows, once it is there. */
    private static ItemDetailFragment page(ItemPagerActivity pager) throws Exception {
        for (int i = 0; i < 50; i++) {
            ViewPager viewPager = pager.findViewById(R.id.viewPager);
            for (Fragment f : pager.getSupportFragmentManager().getFragments())
                if (f instanceof ItemDetailFragment && f.getUserVisibleHint() && f.getView() != null
                        && viewPager.getAdapter() != null && viewPager.getAdapter().getCount() > 0)
                    return (ItemDetailFragment) f;
            AppStart.pass(100);
        }
        throw new AssertionError("the pager shows no episode");
    }

    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        return null;
    }
}
