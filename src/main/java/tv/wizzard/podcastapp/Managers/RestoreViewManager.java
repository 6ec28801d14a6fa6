/*
 * Rebuilds an activity back stack that leads to an episode's detail screen, either at startup from
 * a list descriptor stored as JSON in preferences or on demand for alerts. Each builder stacks
 * intents from the main screen down to the detail screen. The route depends on whether a catalog
 * id resource is set, whether the descriptor has a destination show, and the list type. The detail
 * intent carries the item's position, found by scanning the list's items.
 */
package tv.wizzard.podcastapp.Managers;

import android.content.Intent;
import android.net.Uri;

import androidx.core.app.TaskStackBuilder;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.CatalogViews.CatalogShowDetailActivity;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;
import tv.wizzard.podcastapp.Views.WebViewActivity;

public class RestoreViewManager {
    private static RestoreViewManager sRestoreManager;

    /**
     * Creates the single instance on first use and returns it afterwards.
     */
    public static RestoreViewManager get() {
        if (sRestoreManager == null) {
            sRestoreManager = new RestoreViewManager();
        }
        return sRestoreManager;
    }

    public void mainStart() {
        String descriptorJson = Utils.readStringPreference("LibsynLastPlayedDescriptor");
        // Restore runs only when the new-boot flag is set and a nonempty descriptor JSON is
        // stored.
        if (LibsynApp.isNewBoot() && !descriptorJson.equals("")) {
            Gson gson = new GsonBuilder()
                    .create();

            ListDescriptor lastDescriptor = gson.fromJson(descriptorJson, ListDescriptor.class);
            long lastSelectedItemId = Utils.readLongPreference("LibsynLastPlayedItemId");

            TaskStackBuilder builder = buildBackStackFromList(lastDescriptor, lastSelectedItemId);
            if (builder != null) {
                // startActivities launches the whole stack at once, so Back steps from the detail
                // screen up toward the main screen.
                builder.startActivities();
            }

        }
        // The flag is cleared whether or not a restore happened.
        LibsynApp.setNewBoot(false);
    }

    /**
     * Returns null for a null descriptor or when no intents were added. Otherwise the descriptor
     * is first marked as restoring, and that marked object goes into every intent built below.
     */
    public TaskStackBuilder buildBackStackFromList(ListDescriptor listDescriptor, long itemId) {
        TaskStackBuilder builder = TaskStackBuilder.create(LibsynApp.getContext());
        if (listDescriptor == null)
            return null;

        //prep the listDescriptor
        listDescriptor.setRestoring(true);

        // A nonempty catalog id resource selects the catalog route. In both catalog branches the
        // descriptor's drawer index is saved under the navigation-drawer preference before the
        // intents are added.
        if (!Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_catalog_id))) {
            // With a destination show id, the stack is main, show detail, category list, item
            // detail. Without one, the show step is left out.
            if (listDescriptor.getDestId() > 0) {
                Utils.saveIntPreference(listDescriptor.getDrawerSelectedIdx(), "selected_navigation_drawer_position");
                builder.addNextIntent(buildCatalogMainIntent());
                builder.addNextIntent(buildCatalogShowIntentforShow(listDescriptor.getDestId()));
                builder.addNextIntent(buildCategoryIntentFromDescriptorAndItemId(listDescriptor, itemId));
                builder.addNextIntent(buildDetailIntentforItemId(itemId, listDescriptor));

            } else {
                Utils.saveIntPreference(listDescriptor.getDrawerSelectedIdx(), "selected_navigation_drawer_position");
                builder.addNextIntent(buildCatalogMainIntent());
                builder.addNextIntent(buildCategoryIntentFromDescriptorAndItemId(listDescriptor, itemId));
                builder.addNextIntent(buildDetailIntentforItemId(itemId, listDescriptor));
            }
        } else if (listDescriptor != null && listDescriptor.getType() == LibsynListDescriptor.TYPE_CATEGORY) {
            builder.addNextIntent(buildMainIntentWithDescriptor(new ItemCategoriesDescriptor()));
            builder.addNextIntent(buildCategoryIntentFromDescriptorAndItemId(listDescriptor, itemId));
            builder.addNextIntent(buildDetailIntentforItemId(itemId, listDescriptor));
        } else {

            builder.addNextIntent(buildMainListIntentFromDescriptorAndItemId(listDescriptor, itemId));
            builder.addNextIntent(buildDetailIntentforItemId(itemId, listDescriptor));
        }
        if (builder.getIntentCount() == 0)
            return null;
        else
            return builder;
    }

    private Intent buildCatalogMainIntent() {
        return new Intent(LibsynApp.getContext(), MainActivity.class);
    }

    private Intent buildCatalogShowIntentforShow(long showId) {
        Intent intent = new Intent(LibsynApp.getContext(), CatalogShowDetailActivity.class);
        intent.putExtra("tv.wizzard.podcastapp.show_destid", showId);
        return intent;
    }

    /**
     * The alert stack is the main screen opened on the alerts list, then detail. A null descriptor
     * is passed, so no descriptor extra is added and the position scan runs over queryItems(null).
     */
    public TaskStackBuilder buildBackStackForAlerts(long itemId) {
        TaskStackBuilder builder = TaskStackBuilder.create(LibsynApp.getContext());

        builder.addNextIntent(buildMainIntentWithDescriptor(new AlertsDescriptor()));
        builder.addNextIntent(buildDetailIntentforItemId(itemId, null));

        return builder;
    }

    public TaskStackBuilder buildBackStackForAlerts(String link) {
        // In this variant the second screen is a web view opened on the parsed link, instead of an
        // item detail.
        Intent webIntent = new Intent(LibsynApp.getContext(), WebViewActivity.class);
        webIntent.setData(Uri.parse(link));


        TaskStackBuilder builder = TaskStackBuilder.create(LibsynApp.getContext());

        builder.addNextIntent(buildMainIntentWithDescriptor(new AlertsDescriptor()));
        builder.addNextIntent(webIntent);

        return builder;
    }

    /**
     * Position is the zero-based row of the first item whose id matches, or -1 if there is none.
     * For example, a match on the third row gives 2.
     */
    private Intent buildDetailIntentforItemId(long itemId, ListDescriptor listDescriptor) {
        Intent detailItemintent = new Intent(LibsynApp.getContext(), ItemPagerActivity.class);
        detailItemintent.putExtra("tv.wizzard.podcastapp.list_element_id", itemId);

        // Find the item's position within the list it came from
        ItemDatabase.ItemCursor cursor = ItemManager.get().queryItems(listDescriptor);
        int position = -1;
        // Placing the cursor before the first row makes the loop's first moveToNext read row 0.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            if (cursor.getItem().getItemId() == itemId) {
                position = cursor.getPosition();
                break;
            }
        }
        cursor.close();

        detailItemintent.putExtra("tv.wizzard.podcastapp.list_position", position);

        if (listDescriptor != null)
            detailItemintent.putExtra("tv.wizzard.podcastapp.list_descriptor", listDescriptor);

        return detailItemintent;
    }

    private Intent buildCategoryIntentFromDescriptorAndItemId(ListDescriptor listDescriptor, long itemId) {
        Intent intent = new Intent(LibsynApp.getContext(), CatalogMainActivity.class);

        // Catalog screens receive the descriptor under the android list_descriptor key. The main
        // screen uses pageDescriptor and the detail screen the podcastapp key.
        if (listDescriptor != null) {
            // This changes the descriptor object passed in, not a copy, so callers that reuse it
            // see the new last-selected id.
            listDescriptor.setLastSelectedLibsynId(itemId);
            intent.putExtra("tv.wizzard.android.list_descriptor", listDescriptor);
        }
        return intent;
    }

    private Intent buildMainListIntentFromDescriptorAndItemId(ListDescriptor listDescriptor, long itemId) {
        Intent intent = new Intent(LibsynApp.getContext(), MainActivity.class);
        intent.putExtra("tv.wizzard.podcastapp.list_element_id", itemId);

        if (listDescriptor != null) {
            listDescriptor.setLastSelectedLibsynId(itemId);
            intent.putExtra("pageDescriptor", listDescriptor);
        }
        return intent;
    }

    private Intent buildMainIntentWithDescriptor(LibsynListDescriptor listDescriptor) {
        Intent intent = new Intent(LibsynApp.getContext(), MainActivity.class);
        intent.putExtra("pageDescriptor", listDescriptor);
        return intent;
    }

}
