/*
 * Assigns negative local ids to shows and episodes that come from user-supplied RSS feeds, and
 * drives the flow that opens such a feed. retrieveDestinationId and retrieveItemId reuse a stored
 * id when the feed URL or episode fields match. Otherwise they take the last stored id minus one
 * and save a new record. promptAddCustomRssShow shows the URL dialog, remembers the id being
 * loaded in mLaunchDestId and starts BackendService. checkLaunchCustomRssShow is called afterwards
 * with a destination id and opens the show only when that id matches the remembered one.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.CatalogViews.CatalogShowDetailActivity;
import tv.wizzard.podcastapp.DB.ExternalItem;
import tv.wizzard.podcastapp.DB.ExternalItemDatabase;
import tv.wizzard.podcastapp.DB.ExternalShow;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.Widgets.WorkingDialogFragment;

public class ExternalShowManager {
    /**
     * Shared across calls. It is set when a feed load starts and reset to 0 only after that show
     * opens.
     */
    static private long mLaunchDestId;

    /**
     * A query result of -1 or above counts as no match. For example, if the last stored id is -5,
     * the new show gets -6, which is saved with the feed URL and returned.
     */
    static public long retrieveDestinationId(String feedUrl) {
        long destId;

        destId = PodcastAppDatabaseHelper.get().queryExternalShow(feedUrl);
        if (destId < -1) {
            return destId;
        }

        destId = PodcastAppDatabaseHelper.get().queryExternalLastDestId();
        ExternalShow externalShow = new ExternalShow(--destId);
        externalShow.setFeedUrl(feedUrl);
        PodcastAppDatabaseHelper.get().updateExternalShow(externalShow);

        return destId;
    }

    static public long retrieveItemId(String guid, String title, String description) {
        ExternalItem externalItem = null;
        ExternalItemDatabase.ExternalItemCursor cursor = null;
        // Matching uses only the first non-empty field of guid, title and description, in that
        // order.
        if (guid.length() > 0) {
            cursor = PodcastAppDatabaseHelper.get().queryExternalItemByField("guid", guid);
        } else if (title.length() > 0) {
            cursor = PodcastAppDatabaseHelper.get().queryExternalItemByField("title", title);
        } else if (description.length() > 0) {
            cursor = PodcastAppDatabaseHelper.get().queryExternalItemByField("description", description);
        }
        // The cursor stays null if all three are empty; such an item matches none and gets a new
        // id.
        if (cursor != null) {
            cursor.moveToFirst();
            // Only the first matching row is used; the loop exits after one pass.
            while (!cursor.isAfterLast()) {
                externalItem = cursor.getExternalItem();
                break;
            }
            cursor.close();
        }
        if (externalItem != null) {
            return externalItem.getItemId();
        }

        // Uses the same scheme as shows: the last stored item id minus one, so -11 is followed by
        // -12.
        long itemId;
        itemId = PodcastAppDatabaseHelper.get().queryExternalLastItemId();
        ExternalItem newExternalItem = new ExternalItem(--itemId);
        newExternalItem.setGuid(guid);
        newExternalItem.setTitle(title);
        newExternalItem.setItemDescription(description);
        PodcastAppDatabaseHelper.get().updateExternalItem(newExternalItem);
        return itemId;
    }

    static public void promptAddCustomRssShow(final Fragment fragment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle("Custom Podcast");
        String message = "View custom podcast by RSS URL";
        builder.setMessage(message);
        final EditText edittext = new EditText(fragment.getActivity());
        edittext.setHint("RSS URL");
        edittext.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        // Prefilled so the user types only the rest of the address.
        edittext.append("https://");
        builder.setView(edittext);
        builder.setPositiveButton("View", new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        WorkingDialogFragment.startCancellableWorkingFragment(fragment, "ReadFeed");
                        long destId = retrieveDestinationId(edittext.getText().toString());
                        // A returned id of -1 or above starts nothing and leaves the working
                        // dialog open.
                        if (destId < -1) {
                            mLaunchDestId = destId;
                            Intent intent = new Intent(fragment.getActivity(), BackendService.class);
                            intent.putExtra("tv.wizzard.podcastapp.destId", destId);
                            fragment.getActivity().startService(intent);
                        }
                    }
                });
        builder.setNegativeButton("Cancel", new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
        builder.show();
    }

    static public void checkLaunchCustomRssShow(Fragment fragment, long destId) {
        // Ignores ids from other feed loads; only the one started from the prompt goes ahead.
        if (destId < -1 && destId == mLaunchDestId) {
            // Continues only when stopping the "ReadFeed" working dialog returns true.
            if (WorkingDialogFragment.stopWorkingFragment(fragment, "ReadFeed")) {
                Show show = ShowManager.get().getShow(destId);
                // A show with no items is treated as an invalid feed, and mLaunchDestId is kept in
                // that case.
                if (show != null && show.getItemCount() > 0) {
                    mLaunchDestId = 0;
                    Intent intent = new Intent(fragment.getActivity(), CatalogShowDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("tv.wizzard.podcastapp.show_destid", destId);
                    intent.putExtras(bundle);
                    fragment.getActivity().startActivity(intent);

                } else {
                    new AlertDialog.Builder(fragment.getActivity())
                            .setTitle("Error")
                            .setMessage("RSS Feed does not seem to be valid.  Please check the URL and try again")
                            .setNegativeButton("Done", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                }
            }
        }
    }

}
