/*
 * Drives the app end to end through one custom-show journey: add an RSS feed from the Shows page's
 * "+", open one of its episodes and play it, then keep the show and find it in My Shows. Each
 * screen is built by hand from the intent the previous one started, which the started helper pulls
 * from Robolectric's record of started activities. The waitFor helper repeatedly runs the backend
 * and lets time pass, so that asynchronous loads and playback have a chance to finish before the
 * next step reads the UI.
 */
package tv.wizzard.podcastapp.directory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

import tv.wizzard.podcastapp.AppHarness;
import tv.wizzard.podcastapp.AppStart;
import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.CatalogViews.CatalogShowDetailActivity;
import tv.wizzard.podcastapp.CatalogViews.MyShowsRecyclerFragment;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Player.MediaPlayerService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.TestServer;
import tv.wizzard.podcastapp.Views.ItemDetailFragment;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The directory build (catalog 1, the directory of all shows), which offers users their own RSS shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.ShadowPlayerWithSpeed.class, AppStart.ShadowRoutedMediaSession.class, AppStart.ShadowRoutedTransportControls.class})
public class DirectoryTest {
    @Test public void customRssShowFromThePlusButtonListsItsEpisodesOnePlaysAndItIsKeptInMyShows() throws Exception {
        AppHarness.newProcess();
        TestServer.ensureStarted();
        MediaPlayerService player = AppHarness.bindPlayer();
        // Every media source reports a duration of 8000 ms and a preparation delay of 100 ms, so
        // the episode can be prepared and played without real media decoding.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 100));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHarness.runBackend();

        // The Shows page's "+" asks for the feed's URL; BackendService reads the feed and its show opens.
        Fragment shows = main.getSupportFragmentManager().findFragmentByTag("0");
        shows.getView().findViewById(R.id.rss_add).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("http://localhost:8380/feeds/custom.xml");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.runBackend();
        // started drains the intents that main has started until one targets the show detail
        // activity, and that intent becomes the new activity's launch intent.
        Activity show = Robolectric.buildActivity(CatalogShowDetailActivity.class, started(main, CatalogShowDetailActivity.class)).setup().get();
        assertEquals("Custom Feed Radio", ((TextView) show.findViewById(R.id.show_detail_title)).getText().toString());

        // Its Episodes list holds the feed's four episodes; the oldest, an audio episode, opens and plays.
        ((ListView) show.findViewById(R.id.show_detail_lists)).performItemClick(null, 0, 0);
        CatalogMainActivity episodes = Robolectric.buildActivity(CatalogMainActivity.class, started(show, CatalogMainActivity.class)).setup().get();
        ListView rows = episodes.getSupportFragmentManager().findFragmentById(R.id.leftContainer).getView().findViewById(R.id.elemList);
        // The adapter may be null until the episodes load, so it is checked first; header rows are
        // subtracted so that only episode rows count toward the four.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() - rows.getHeaderViewsCount() == 4);
        // The last adapter position is the oldest episode; with one header row, for example, the
        // count is 5 and last is 4.
        int last = rows.getAdapter().getCount() - 1;
        // performItemClick needs a row view, so the adapter builds one for that position.
        rows.performItemClick(rows.getAdapter().getView(last, null, rows), last, rows.getAdapter().getItemId(last));
        ItemPagerActivity pager = Robolectric.buildActivity(ItemPagerActivity.class, started(episodes, ItemPagerActivity.class)).setup().get();
        ItemDetailFragment page = null;
        // The pager can hold neighbouring pages as well, so only the fragment whose user-visible
        // hint is set is taken as the opened episode.
        for (Fragment f : pager.getSupportFragmentManager().getFragments())
            if (f instanceof ItemDetailFragment && f.getUserVisibleHint()) page = (ItemDetailFragment) f;
        assertEquals("Feed episode 1: Hello", ((TextView) page.getView().findViewById(R.id.detailTitle)).getText().toString());
        page.getView().findViewById(R.id.playImageButton).performClick();
        waitFor(player::isPlaying);
        assertEquals(page.getItemId(), player.getPlaybackItem().getAssociatedItemId());
        // The assertion requires custom-feed episodes to have an id below -1.
        assertTrue(page.getItemId() < -1);

        // Leaving the show asks whether to keep it; kept, it is listed in My Shows.
        show.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView myShows = AppStart.openPage(main, AppStart.position(p -> p instanceof MyShowsRecyclerFragment)).getView().findViewById(R.id.shows_recycler);
        waitFor(() -> myShows.getAdapter().getItemCount() == 1);
        // Creating and binding a holder for row 0 by hand reads the title straight from the
        // adapter, independent of the recycler's own layout.
        RecyclerView.ViewHolder row = myShows.getAdapter().createViewHolder(myShows, 0);
        myShows.getAdapter().bindViewHolder(row, 0);
        assertEquals("Custom Feed Radio", ((TextView) row.itemView.findViewById(R.id.show_title)).getText().toString());
    }

    private static Intent started(Activity from, Class<?> activity) throws Exception {
        // A one-element array lets the lambda store its result, since locals it captures must be
        // effectively final.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Every pending intent is drained on each check; those for other activities are
            // dropped, and if several match, the last one is kept.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // At most 100 rounds, each running the backend and then passing 200 units of time through
        // AppStart.pass.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppHarness.runBackend();
            AppStart.pass(200);
        }
        // The condition is checked once more after the loop, so one that turns true in the final
        // round still passes.
        if (!condition.getAsBoolean()) fail("timed out");
    }
}
