/*
 * Robolectric tests that start a synced app, tap rows of a page's list and inspect the Intent each
 * tap starts, building the started activity when its screen matters. mApp is set by start or
 * viewer and must be set before tapRow, install, page or assertOpensInAPdfApp read it. Work that
 * finishes later, such as image loading, PDF fetching and playback, is awaited by bounded polling
 * loops that run AppHarness.run or AppStart.pass between checks, followed by a final assertion.
 * The class-level config applies the player shadow with speed to every test.
 */
package tv.wizzard.podcastapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.MainViews.ShowContactFragment;
import tv.wizzard.podcastapp.MainViews.ShowExtrasFragment;
import tv.wizzard.podcastapp.Managers.ShareDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Player.MediaPlayerService;
import tv.wizzard.podcastapp.Views.ImageBonusFragment;
import tv.wizzard.podcastapp.Views.ItemDetailFragment;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;
import tv.wizzard.podcastapp.Views.ShowBonusActivity;
import tv.wizzard.podcastapp.Views.WebViewActivity;
import tv.wizzard.podcastapp.Widgets.CustomDetailsLayout;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The show's Extras, Share and Contact pages, the episode's share, and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.ShadowPlayerWithSpeed.class)
public class ShowPagesTest {
    /**
     * Set by start or viewer; null until one of them runs.
     */
    private Application mApp;

    private MainActivity start() throws Exception {
        MainActivity activity = AppStart.startSynced();
        mApp = RuntimeEnvironment.getApplication();
        // Clears the activities started during startup, so getNextStartedActivity later returns
        // only what the test's taps start.
        shadowOf(mApp).clearNextStartedActivities();
        return activity;
    }

    /** Taps the row of a page's list and returns what that starts. */
    private Intent tapRow(Fragment page, int row) throws Exception {
        ListView list = page.getView().findViewById(R.id.mainListView);
        // Builds the row view from the adapter rather than taking a child view, so a row works
        // even when it is not laid out; the position is also passed as the id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // Lets the click handler start its activity; the method returns null if nothing was
        // started.
        AppHarness.run(50);
        return shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void extrasOpenThePdfPlayTheBonusAndShowAndSaveTheWallpaper() throws Exception {
        MainActivity activity = start();
        MediaPlayerService player = AppStart.player;
        Fragment page = AppStart.openPage(activity, AppStart.position(p -> p instanceof ShowExtrasFragment));
        // The Extras list shows three rows: wallpaper, PDF and bonus, in that order.
        assertEquals(3, ((ListView) page.getView().findViewById(R.id.mainListView)).getCount());

        // Wallpaper: the image shows, and Save to Gallery puts it in the gallery.
        Intent intent = tapRow(page, 0);
        ShowBonusActivity wallpaper = Robolectric.buildActivity(ShowBonusActivity.class, intent).setup().get();
        Fragment image = wallpaper.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(image instanceof ImageBonusFragment);
        android.widget.ImageView view = image.getView().findViewById(R.id.detailImage);
        // Waits until a bitmap wider than 100 pixels is shown, so a small placeholder drawable
        // does not count as the wallpaper.
        for (int i = 0; i < 100 && !(view.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap().getWidth() > 100); i++)
            AppHarness.run(50);
        assertTrue("wallpaper shown", ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap().getWidth() > 100);
        // The save is tried with the storage write permission granted.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        View save = null;
        // Walks the whole view tree; if there is more than one save button, the last one found is
        // used.
        for (View v : children(image.getView())) if (v instanceof tv.wizzard.podcastapp.Widgets.SaveGalleryButton) save = v;
        save.performClick();
        // Saving adds exactly one insert to the content resolver.
        assertEquals(1, shadowOf(mApp.getContentResolver()).getInsertStatements().size());

        // PDF: the viewer gets the file.
        intent = tapRow(page, 1);
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://localhost:8380/media/episode.pdf", intent.getDataString());
        WebViewActivity viewer = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        File pdf = null;
        for (int i = 0; i < 100 && pdf == null; i++) {
            AppHarness.run(50);
            File[] files = viewer.getCacheDir().listFiles((d, n) -> n.endsWith(".pdf"));
            // Only a file that already has content counts, so a file created but not yet written
            // does not end the wait.
            if (files != null && files.length > 0 && files[0].length() > 0) pdf = files[0];
        }
        assertNotNull("pdf fetched for the viewer", pdf);
        // The cached file must match the PDF on disk byte for byte.
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/data/media/episode.pdf")), Files.readAllBytes(pdf.toPath()));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.pdfImage).getVisibility());

        // Bonus: the show's bonus plays.
        intent = tapRow(page, 2);
        Robolectric.buildActivity(ShowBonusActivity.class, intent).setup();
        // The bonus starts playing later, so the test polls up to 100 times.
        for (int i = 0; i < 100 && !player.isPlaying(player.getPlaybackItem()); i++) AppStart.pass(100);
        assertEquals(Uri.parse("http://localhost:8380/media/episode.mp3"), player.getPlaybackItem().getUri());
        assertTrue(player.isPlaying(player.getPlaybackItem()));
    }

    /** The in-app viewer of the address, as the app's pages open it. */
    private WebViewActivity viewer(String address) throws Exception {
        // Each viewer starts from a new app process, the local server and a bound player, so a
        // second call in the same test begins fresh.
        AppHarness.newProcess();
        TestServer.ensureStarted();
        AppHarness.bindPlayer();
        mApp = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(WebViewActivity.class, new Intent(mApp, WebViewActivity.class).setData(Uri.parse(address))).setup().get();
    }

    @Test
    public void pdfViewerOpensThePdfInAPdfApp() throws Exception {
        WebViewActivity viewer = viewer("http://localhost:8380/media/episode.pdf");
        // Waits until the PDF's image has been drawn, which means the file has been fetched.
        for (int i = 0; i < 100 && ((android.widget.ImageView) viewer.findViewById(R.id.pdfImage)).getDrawable() == null; i++) AppHarness.run(50);
        assertOpensInAPdfApp(viewer);

        // A PDF downloaded to a second storage card
        File card = new File(org.robolectric.shadows.ShadowEnvironment.addExternalDir("card"), "episode.pdf");
        Files.copy(Path.of("stubs/data/media/episode.pdf"), card.toPath());
        // A file: URI on the card must also be handed out as content.
        assertOpensInAPdfApp(viewer(Uri.fromFile(card).toString()));
    }

    private void assertOpensInAPdfApp(WebViewActivity viewer) throws Exception {
        // Open In starts a chooser, and the PDF intent inside it must carry a content URI with the
        // PDF's exact bytes.
        viewer.findViewById(R.id.webOpenIn).performClick();
        Uri pdf = ((Intent) shadowOf(mApp).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        assertEquals("content", pdf.getScheme());
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/data/media/episode.pdf")), mApp.getContentResolver().openInputStream(pdf).readAllBytes());
    }

    @Test
    public void mailLinkWithNoMailAppLeavesThePageAsItIs() throws Exception {
        WebViewActivity viewer = viewer("http://localhost:8380/about/1001/");
        // With activity checks on, Robolectric fails an implicit start that no installed app can
        // handle.
        shadowOf(mApp).checkActivities(true);
        android.webkit.WebView page = viewer.findViewById(R.id.webView);
        // The client returns true, so the mail link is handled by the app and the WebView does not
        // load it, even with no mail app installed.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:host@example.com"));
    }

    private static List<View> children(View view) {
        // Depth-first list of the view itself and all its descendants.
        List<View> all = new ArrayList<>();
        all.add(view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) all.addAll(children(((android.view.ViewGroup) view).getChildAt(i)));
        return all;
    }

    @Test
    public void drawerShareAndEpisodeShareByEmailMessageTwitterAndFacebook() throws Exception {
        MainActivity activity = start();
        // The Facebook SDK checks for the permission that Android grants the app at install.
        shadowOf(mApp).grantPermissions(Manifest.permission.INTERNET);
        // Opening the drawer's share entry starts a chooser around a plain-text send intent.
        AppStart.openPage(activity, AppStart.position(p -> p instanceof ShareDescriptor));
        Intent chooser = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Check out \"The Stand-in Show\" via web: http://localhost:8380/about/1001/", send.getStringExtra(Intent.EXTRA_TEXT));

        // Apps that take a mail, a message and a tweet.
        install("com.example.mail", Intent.ACTION_SENDTO, "mailto", null);
        install("com.example.sms", Intent.ACTION_SENDTO, "smsto", null);
        install("com.twitter.android", Intent.ACTION_VIEW, "https", "twitter.com");

        ItemDetailFragment episode = openEpisode(activity);
        String link = tv.wizzard.podcastapp.Managers.ItemManager.get().getItem(episode.getItemId()).getPermalink();
        String title = tv.wizzard.podcastapp.Managers.ItemManager.get().getItem(episode.getItemId()).getTitle();
        String[] shares = new String[4];
        Intent[] sent = new Intent[4];
        // The share dialog is opened again on each pass, and item i is picked, so the titles and
        // intents of all four items are recorded.
        for (int i = 0; i < 4; i++) {
            episode.getView().findViewById(R.id.detailShare).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            shares[i] = shadowOf(dialog).getItems()[i].toString();
            shadowOf(dialog).clickOnItem(i);
            AppHarness.run(50);
            sent[i] = shadowOf(mApp).getNextStartedActivity();
        }
        assertArrayEquals(new String[] {"Email", "Message", "Twitter", "Facebook"}, shares);
        assertEquals("mailto:", sent[0].getDataString());
        assertTrue(sent[0].getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("Check out " + title + " standinshow via web: " + link));
        assertEquals("smsto:", sent[1].getDataString());
        assertTrue(sent[1].getStringExtra("sms_body").startsWith("Check out " + title + " standinshow via web: " + link));
        assertEquals("com.twitter.android", sent[2].getPackage());
        // The tweet address carries the text with spaces encoded as "+" and the encoded permalink
        // as the url parameter.
        assertEquals("https://twitter.com/intent/tweet?text=" + Uri.encode("Check out " + title).replace("%20", "+") + "&url=" + Uri.encode(link),
                sent[2].getDataString());
        assertEquals("com.facebook.FacebookActivity", sent[3].getComponent().getClassName());
        // The link may come either in the intent's URI or in its extras, so either one passes.
        assertTrue(sent[3].toUri(0), sent[3].toUri(0).contains(Uri.encode(link)) || String.valueOf(sent[3].getExtras()).contains(link));
    }

    @Test
    public void drawerShareTakesTheShowsNewTitleWhenTheAppOpensAgain() throws Exception {
        start();
        // A sync renames the show, and the app is opened again while its process lives.
        Show show = ShowManager.get().getShow(1001);
        show.setTitle("The Renamed Show");
        ShowManager.get().updateShow(show);
        // A new MainActivity in the same process must read the renamed show and not a value kept
        // from the first start.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStart.openPage(again, AppStart.position(p -> p instanceof ShareDescriptor));
        Intent send = shadowOf(mApp).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Check out \"The Renamed Show\" via web: http://localhost:8380/about/1001/", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void install(String pkg, String action, String scheme, String host) {
        // Each installed app gets one activity named after its package plus ".Main".
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents need the DEFAULT category to match; the host is added only when one is
        // given.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        if (host != null) filter.addDataAuthority(host, null);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Opens the first episode of the Episodes page. */
    private ItemDetailFragment openEpisode(MainActivity activity) throws Exception {
        ListView list = activity.findViewById(R.id.elemList);
        // The Episodes list fills later, so the test waits up to 100 runs for rows.
        for (int i = 0; i < 100 && list.getCount() == 0; i++) AppHarness.run(50);
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        ItemPagerActivity pager = Robolectric.buildActivity(ItemPagerActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
        AppHarness.run(100);
        // The pager can hold neighbouring pages, so the page chosen is the one that is both
        // visible and marked visible to the user.
        for (Fragment f : pager.getSupportFragmentManager().getFragments())
            if (f instanceof ItemDetailFragment && f.isVisible() && f.getUserVisibleHint()) return (ItemDetailFragment) f;
        throw new AssertionError("no episode page");
    }

    /** The episode page's details, under a parent that offers a width at most, and its image without url or placeholder. */
    @Test
    public void episodeDetailsTakeTheWidthOfferedAndAnImageWithNothingToShowIsEmpty() {
        Application app = RuntimeEnvironment.getApplication();
        CustomDetailsLayout details = new CustomDetailsLayout(app);
        details.addView(new View(app));
        details.addView(new View(app));
        // Under an AT_MOST 480 width, the layout measures at the full 480.
        details.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(480, details.getMeasuredWidth());

        LibsynImageView image = new LibsynImageView(app);
        // An empty URL with every other argument 0 leaves the image without any drawable.
        image.imageLoadUrl(app, "", 0, 0, 0, 0);
        assertNull(image.getDrawable());
    }

    @Test
    public void contactRowsOpenTheirIntentOrPageAndTheRatePromptComesAfterItsInterval() throws Exception {
        MainActivity activity = start();
        // The rate row and prompt are checked with the app marked as installed by the store
        // package.
        mApp.getPackageManager().setInstallerPackageName(mApp.getPackageName(), "com.android.vending");
        Fragment page = AppStart.openPage(activity, AppStart.position(p -> p instanceof ShowContactFragment));
        ListView list = page.getView().findViewById(R.id.mainListView);
        // The Contact page has seven rows, which the taps below check in order.
        assertEquals(7, list.getCount());

        Intent email = tapRow(page, 0);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("host@example.com", email.getData().getSchemeSpecificPart());
        assertEquals("https://www.facebook.com/standinshow", page(tapRow(page, 1)));
        Intent phone = tapRow(page, 2);
        assertEquals(Intent.ACTION_DIAL, phone.getAction());
        assertEquals("tel:555-0100", phone.getDataString());
        assertEquals("http://www.twitter.com/standinshow", page(tapRow(page, 3)));
        assertEquals("http://localhost:8380/about/1001/", page(tapRow(page, 4)));
        Intent rate = tapRow(page, 5);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=tv.wizzard.podcastapp", rate.getDataString());
        assertTrue(page(tapRow(page, 6)).startsWith("http://localhost:8380/troubleshooting/?app_id="));

        // The rate prompt: not within five days of the install, then at the next start after them.
        File apk = new File(mApp.getPackageManager().getApplicationInfo(mApp.getPackageName(), 0).sourceDir);
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        // 4 days is 4 × 86400 × 1000 = 345,600,000 ms before now, which is inside the five-day
        // wait, so no prompt appears.
        apk.setLastModified(System.currentTimeMillis() - 4 * 86400 * 1000L);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Six days back is past the wait, so the next start shows the rate prompt.
        apk.setLastModified(System.currentTimeMillis() - 6 * 86400 * 1000L);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Rate The Stand-in Show", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** The in-app page that the intent opens: its address. */
    private String page(Intent intent) {
        // The intent must open the in-app viewer; its WebView is then found anywhere in the
        // window, and the address it last loaded is returned.
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        android.webkit.WebView view = (android.webkit.WebView) children(web.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof android.webkit.WebView).findFirst().get();
        return shadowOf(view).getLastLoadedUrl();
    }
}
