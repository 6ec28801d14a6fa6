/*
 * Thin facade over the shared PodcastAppDatabaseHelper for episode items. Most methods pass their
 * arguments straight through and return the helper's result unchanged; only the two single-item
 * getters add logic, reading the first row of a cursor and closing it. Methods that return an
 * ItemCursor or a Cursor hand an open cursor to the caller, who must close it, as
 * removeAllFavorited in FavoritesManager does. One lazily created instance is reached through
 * get().
 */
package tv.wizzard.podcastapp.Managers;

import android.database.Cursor;

import java.util.Date;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;

public class ItemManager {
    private static final String TAG = "ItemManager";

    private static ItemManager sItemManager;

    /**
     * Creates the shared instance on first use and returns that same instance on later calls.
     */
    public static ItemManager get() {
        if( sItemManager == null )
            sItemManager = new ItemManager();
        return sItemManager;
    }

    private ItemManager() {
    }

    public long updateItem(Item item) {
        return PodcastAppDatabaseHelper.get().updateItem( item );
    }

    public boolean removeItem(long itemId) {
        return PodcastAppDatabaseHelper.get().removeItem( itemId );
    }

    /**
     * Returns the first row of the helper's newest-audio query for destId, or null when that query
     * has no rows, so callers must handle null.
     */
    public Item getNewestAudioItem(long destId) {
        Item res = null;

        ItemDatabase.ItemCursor ic = PodcastAppDatabaseHelper.get().queryNewestAudioItem(destId);
        // For an empty cursor isAfterLast reports true, so res stays null and the cursor is still
        // closed.
        ic.moveToFirst();
        if (!ic.isAfterLast()) {
            res = ic.getItem();
        }
        ic.close();

        return res;
    }

    /**
     * Looks up one item by id the same way; an unknown id yields null rather than an exception.
     */
    public Item getItem(long itemId) {
        Item res = null;

        ItemDatabase.ItemCursor ic = PodcastAppDatabaseHelper.get().queryItem(itemId);
        ic.moveToFirst();
        if (!ic.isAfterLast()) {
            res = ic.getItem();
        }
        ic.close();

        return res;
    }

    public int getNewItemCount(long destId) {
        return PodcastAppDatabaseHelper.get().queryNewItemCount(destId);
    }

    public int getItemCountForPremium(long destId) {
        return PodcastAppDatabaseHelper.get().queryItemCountForPremium(destId);
    }

    public int getItemCountForBonus(long destId) {
        return PodcastAppDatabaseHelper.get().queryItemCountForBonus(destId);
    }

    public int getItemCountForFileClass(long destId, String fileClass) {
        return PodcastAppDatabaseHelper.get().queryItemCountForFileClass(destId, fileClass);
    }

    public int getItemCount(long destId) {
        return PodcastAppDatabaseHelper.get().queryItemCount(destId);
    }

    public int getFavoritedCount(long destId) {
        return PodcastAppDatabaseHelper.get().queryFavoritedCount(destId);
    }

    public int getDownloadedCount(long destId) {
        return PodcastAppDatabaseHelper.get().queryDownloadedCount(destId);
    }

    /**
     * Like the other query methods below, returns an open cursor that the caller owns and must
     * close after reading.
     */
    public ItemDatabase.ItemCursor queryShowNewOrAutoDownloadItems(Date sinceDate, long destId) {
        return PodcastAppDatabaseHelper.get().queryShowNewOrAutoDownloadItems(sinceDate, destId);
    }

    public ItemDatabase.ItemCursor queryAutoDownloadedItems(long destId) {
        return PodcastAppDatabaseHelper.get().queryAutoDownloadedItems(destId);
    }

    public ItemDatabase.ItemCursor queryMarkDateRange(Date sinceDate, Date beforeDate, long destId) {
        return PodcastAppDatabaseHelper.get().queryMarkDateRange(sinceDate, beforeDate, destId);
    }

    public ItemDatabase.ItemCursor queryUnupdatedItems(Date sinceDate, long destId) {
        return PodcastAppDatabaseHelper.get().queryUnupdatedItems(sinceDate, destId);
    }

    /**
     * Runs the query a ListDescriptor describes, by its type and destination id.
     */
    public ItemDatabase.ItemCursor queryItems( ListDescriptor dataDescriptor ) {
        return PodcastAppDatabaseHelper.get().queryItems(dataDescriptor);
    }

    public boolean updateProgressField(long itemId, int progress) {
        return PodcastAppDatabaseHelper.get().updateProgressForItem(itemId, progress);
    }

    /**
     * Passes the descriptor, the current item id and the sort direction to the helper; the cursor
     * returned is the caller's to close.
     */
    public ItemDatabase.ItemCursor queryNextItems(ListDescriptor dataDescriptor, long currentItemId, boolean descending) {
        return PodcastAppDatabaseHelper.get().queryNextItems(dataDescriptor, currentItemId, descending);
    }

    /**
     * The two overloads set one named field on all episodes of destId, to a long or to a boolean;
     * the int result is whatever the helper returns.
     */
    public int setAllEpisodesUpdated(long destId, String field, long val) {
        return PodcastAppDatabaseHelper.get().setAllEpisodesUpdated(destId, field, val);
    }

    public int setAllEpisodesUpdated(long destId, String field, boolean state) {
        return PodcastAppDatabaseHelper.get().setAllEpisodesUpdated(destId, field, state);
    }
    
    /**
     * Returns a plain Cursor rather than an ItemCursor, which the caller must also close.
     */
    public Cursor queryPlaylistInfo(long playlistId) {
        return PodcastAppDatabaseHelper.get().queryPlaylistInfo(playlistId);
    }

    public int getItemCategoryCount(long itemcatId) {
        return PodcastAppDatabaseHelper.get().queryItemsForCategoryCount(itemcatId);
    }
 }
