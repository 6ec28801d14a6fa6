/*
 * Manages the favorite (star) flag on episodes. A UI calls askToggle with the current state: a
 * true result means it may call toggleFavorites right away, while a false result means a dialog
 * was shown and yesToggleListener fires only if the user confirms. toggleFavorites writes the
 * flag, recomputes playlists and broadcasts the change. removeAllFavorited clears the star on
 * every favorited item of one destination by walking a favorites query. One lazily created
 * instance is shared through get().
 */
package tv.wizzard.podcastapp.Managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;

public class FavoritesManager {

    private static FavoritesManager sFavoritesManager;

    /**
     * Returns the single shared instance, creating it on the first call.
     */
    public static FavoritesManager get() {
        if (sFavoritesManager == null) {
            sFavoritesManager = new FavoritesManager();
        }
        return sFavoritesManager;
    }

    private FavoritesManager () {
    }

    /**
     * Saves each favorited item of destId one at a time through ItemManager with its star cleared;
     * unlike toggleFavorites it neither recomputes playlists nor broadcasts.
     */
    public void removeAllFavorited(long destId) {
        ItemDatabase.ItemCursor ic = ItemManager.get().queryItems(new ListDescriptor(LibsynListDescriptor.TYPE_FAVORITES, destId));
        // Positions before the first row so the moveToNext loop starts at row 0; an empty result
        // skips the loop and only closes the cursor.
        ic.moveToPosition(-1);
        while (ic.moveToNext()) {
            Item item = ic.getItem();
            item.setStar(false);
            ItemManager.get().updateItem(item);
        }
        ic.close();
    }

    /**
     * Invoked when the user confirms a dialog shown by askToggle; the caller performs the actual
     * toggle there.
     */
    public interface yesToggleListener {
        void askToggleYes();
    }

    /**
     * Returns true when the toggle may proceed now, false when a dialog was shown instead.
     * Example: current=false with app_dest_id set, or with the show already installed (install
     * position 0 or more), returns true without a dialog; current=true always shows the unfavorite
     * dialog and returns false.
     */
    public boolean askToggle(final Context context, boolean current, final Item item, final yesToggleListener yesListener) {
        if( !current ) {
            // Becoming a favorite
            if (Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id))) {
                // Ensure that the show is added (because the show isn't added AUTOMATICALLY)!
                final Show show = ShowManager.get().getShow(item.getDestId());
                // A negative install position means the show is not in My Shows, so favoriting
                // first installs it once the user agrees.
                if (show.getInstallPosition() < 0) {
                    // Not installed, so see if we need to display an explanatory dialog
                    new AlertDialog.Builder(context)
                            .setTitle("Add to My Shows")
                            .setMessage("Favoriting this episode will add \"" + show.getTitle() + "\" to My Shows\n\nDo you still want to continue?")
                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The show is installed before the listener runs, so it is in
                                    // place when the caller then toggles the item.
                                    show.installShow(context);

                                    yesListener.askToggleYes();
                                }
                            })
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();

                    // Returns at once because the dialog is asynchronous; choosing NO leaves both
                    // the show and the item unchanged.
                    return false;
                }
            }
        } else {
            // Becoming unfavorited
            new AlertDialog.Builder(context)
                    .setTitle("Unfavorite")
                    .setMessage("Are you sure you want to unfavorite \"" + item.getTitle() + "\"?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            yesListener.askToggleYes();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
            return false;
        }
        return true;
    }

    /**
     * Sets the star to isStar and saves the item before recomputing playlists and broadcasting
     * DB_ITEM_UPDATED with its itemId, so receivers that reload the item by id see the stored
     * flag.
     */
    public void toggleFavorites(boolean isStar, final Item item) {
        item.setStar(isStar);

        ItemManager.get().updateItem(item);

        PlaylistManager.get().determineAllPlaylists();

        // Send broadcast that an item has changed
        Bundle bundle = new Bundle();
        bundle.putLong("itemId", item.getItemId());
        LibsynBroadcast broadcaster = new LibsynBroadcast(LibsynApp.getContext());
        broadcaster.sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", bundle);
    }
}
