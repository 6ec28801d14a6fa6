/*
 * Checks the categories page: the app is started already synced, and the main page whose fragment
 * is an ItemCategoryMainFragment must list three categories in alphabetical order. Tapping the
 * second row must start a CatalogMainActivity. The test builds that activity from the intent, and
 * its left-hand list must hold eight episodes, each numbered one more than a multiple of four. The
 * rows helper reads titles from either row layout, so it serves both lists.
 */
package tv.wizzard.podcastapp;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.MainViews.ItemCategoryMainFragment;
import tv.wizzard.podcastapp.MainViews.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The single-show build's episode categories page, from the app's start after a sync. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeCategoriesTest {
    @Test public void categoriesListAndOpenTheirEpisodes() throws Exception {
        MainActivity main = AppStart.startSynced();
        ListView categories = AppStart.openPage(main, AppStart.position(page -> page instanceof ItemCategoryMainFragment))
                .getView().findViewById(R.id.elemList);
        AppHarness.run(500);
        assertEquals(List.of("Interviews", "News", "Tutorials"), rows(categories));

        // Click positions count the list's header views, so the header count plus one is the
        // second category, News.
        categories.performItemClick(null, categories.getHeaderViewsCount() + 1, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        CatalogMainActivity news = Robolectric.buildActivity(CatalogMainActivity.class, intent).setup().get();
        ListView episodes = news.getSupportFragmentManager().findFragmentById(R.id.leftContainer).getView().findViewById(R.id.elemList);
        AppHarness.run(500);
        List<String> titles = rows(episodes);
        assertEquals(8, titles.size());
        // For example, Episode 9 gives 9 % 4 = 1. The title is passed as the assertion message, so
        // a failing row names itself.
        for (String title : titles) assertEquals(title, 1, episodeNumber(title) % 4);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Adapter positions include header and footer views, and only the rows between them are
        // read.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(R.id.itemCategoryTitle);
            // Category rows carry itemCategoryTitle and episode rows carry itemTitle, so one
            // helper reads both lists.
            rows.add((title != null ? title : (TextView) row.findViewById(R.id.itemTitle)).getText().toString());
        }
        return rows;
    }

    /** The stand-in's show 1001 files episodes 1, 5, 9 and so on under News. */
    private static int episodeNumber(String title) {
        // A title not in the form "Episode N: ..." is left whole by the regex, and parseInt then
        // throws.
        return Integer.parseInt(title.replaceAll("^Episode (\\d+):.*", "$1"));
    }
}
