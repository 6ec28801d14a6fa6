/*
 * Keeps the playlist_order table, which links episode items to playlists with a display order and
 * a played flag, and brings it in line with the episodes each playlist's filter selects.
 * determinePlaylist is the main path: it calls deletePlaylistOrder to drop unplayed rows whose
 * item no longer matches, then queryNewPlaylistOrders to find matching episodes with no row yet,
 * and calls updatePlaylistOrder to insert each one. It can then work out the playlist's next
 * episode for display through the managers. The SQLiteDatabase overloads let callers reuse an open
 * database, and the helper overloads open one themselves.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.PlaylistManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Utils.Utils;

public class PlaylistOrderDatabase {

    private static final String COLUMN_PLAYLIST_ORDER_ROWID = "_id";
    private static final String COLUMN_PLAYLIST_ORDER_ITEM_ID = "item_id";
    private static final String COLUMN_PLAYLIST_ORDER_PLAYLIST_ID = "playlist_id";
    public static final String COLUMN_PLAYLIST_ORDER_DISPLAY_ORDER = "display_order";
    private static final String COLUMN_PLAYLIST_ORDER_PLAYED = "played";
    private static final String TAG = "PlaylistOrderDatabase";

    public static final String TABLE_PLAYLIST_ORDER = "playlist_order";


    /**
     * Column definitions that create() turns into the CREATE TABLE statement; _id is listed first,
     * and updatePlaylistOrder reads it back as column 0.
     */
    private static final SqlHelper.TableColumn[] PLAYLIST_ORDER_TABLE = {
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_ORDER_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_ORDER_ITEM_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_ORDER_PLAYLIST_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_ORDER_DISPLAY_ORDER, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_ORDER_PLAYED, " INTEGER NOT NULL DEFAULT 0 ")
    };


    public void create(SQLiteDatabase db){
         SqlHelper tableHelper = new SqlHelper(PLAYLIST_ORDER_TABLE);
        tableHelper.setTableName(TABLE_PLAYLIST_ORDER);
        db.execSQL(tableHelper.getCreateSql());
    }

    /**
     * Only version 13 creates the table; every other version leaves it unchanged.
     */
    public void migrateToVersion(SQLiteDatabase db, int newVersion){
        switch (newVersion){
            case 13:
                create(db);
                break;
        }
    }

    /**
     * Upsert keyed on the row id: if a row with playlistOrder.getId() exists it is updated and its
     * id returned, otherwise a new row is inserted and the id from insert is returned, which
     * SQLiteDatabase gives as -1 on failure. Item, playlist, order and played are all written each
     * time.
     */
    public long updatePlaylistOrder(PlaylistOrder playlistOrder, SQLiteDatabase db) {
        ContentValues values = new ContentValues();

        values.put(PlaylistOrderDatabase.COLUMN_PLAYLIST_ORDER_ITEM_ID, playlistOrder.getItemId());
        values.put(PlaylistOrderDatabase.COLUMN_PLAYLIST_ORDER_PLAYLIST_ID, playlistOrder.getPlaylistId());
        values.put(PlaylistOrderDatabase.COLUMN_PLAYLIST_ORDER_DISPLAY_ORDER, playlistOrder.getDisplayOrder());
        // played is stored as 0 or 1 and read back as true for any non-zero value.
        values.put(PlaylistOrderDatabase.COLUMN_PLAYLIST_ORDER_PLAYED, playlistOrder.isPlayed()?1:0);
        long id;


        PlaylistOrderCursor cursor = queryPlaylistOrder(playlistOrder.getId(), db);
        if(cursor.moveToFirst()) {
            // Column 0 is _id because the query returns all columns and _id is declared first.
            id = cursor.getLong(0);
            db.update(TABLE_PLAYLIST_ORDER,
                    values,
                    PlaylistOrderDatabase.COLUMN_PLAYLIST_ORDER_ROWID + "=?",
                    new String[]{"" + playlistOrder.getId()});

        }else{
            id = db.insert(TABLE_PLAYLIST_ORDER, null, values);
        }
        cursor.close();
        return id;
    }

    public long updatePlaylistOrder(PlaylistOrder playlistOrder, SQLiteOpenHelper sqLiteOpenHelper){
        return updatePlaylistOrder(playlistOrder, sqLiteOpenHelper.getWritableDatabase());
    }

    public PlaylistOrderCursor queryPlaylistOrder(long id, SQLiteOpenHelper sqLiteOpenHelper){
        return queryPlaylistOrder(id, sqLiteOpenHelper.getReadableDatabase());
    }

    public PlaylistOrderCursor queryPlaylistOrder(long id, SQLiteDatabase db) {
        Cursor cursor = db.query(TABLE_PLAYLIST_ORDER, // The table to query
                null, // The columns to return
                COLUMN_PLAYLIST_ORDER_ROWID + " = ?", // The columns for the WHERE clause
                new String[]{"" + id}, // The values for the WHERE clause
                null,  // don't group the rows
                null,  // don't filter by row groups
                null, // The sort order
                "1"); // limit
        return new PlaylistOrderCursor(cursor);
    }

    /**
     * Returns at most one row because of the limit, even though the table has no uniqueness
     * constraint on the item and playlist pair.
     */
    public PlaylistOrderCursor queryPlaylistOrder(long itemId, long playlistId, PodcastAppDatabaseHelper podcastAppDatabaseHelper){
        Cursor cursor = podcastAppDatabaseHelper.getReadableDatabase().query(TABLE_PLAYLIST_ORDER, // The table to query
                null, // The columns to return
                "("+COLUMN_PLAYLIST_ORDER_ITEM_ID+" = ? AND "+COLUMN_PLAYLIST_ORDER_PLAYLIST_ID+" = ? )", // The columns for the WHERE clause
                new String[]{String.valueOf(itemId), String.valueOf(playlistId)}, // The values for the WHERE clause
                null,  // don't group the rows
                null,  // don't filter by row groups
                null, // The sort order
                "1"
        );
        return new PlaylistOrderCursor(cursor);
    }

    /**
     * Deletes this playlist's unplayed rows whose item is not among the episodes matching
     * selection; played rows are kept. The playlist id is appended to selectionArgs, so the
     * caller's list is changed, and selection's own placeholders must come before the final "?" in
     * the SQL.
     */
    public void deletePlaylistOrder(SQLiteDatabase db, long playlistRowId, String selection, ArrayList<String> selectionArgs){
        selectionArgs.add(String.valueOf(playlistRowId));
        String deleteQuery = "DELETE FROM "+TABLE_PLAYLIST_ORDER+" WHERE "+COLUMN_PLAYLIST_ORDER_ITEM_ID+" NOT IN " +
                " (SELECT item_id FROM episodes WHERE "+ selection +") "+
                "  AND "+COLUMN_PLAYLIST_ORDER_PLAYLIST_ID+" = ?"+
                " AND "+COLUMN_PLAYLIST_ORDER_PLAYED+" = 0";
        db.execSQL(deleteQuery, selectionArgs.toArray(new String[selectionArgs.size()]));
    }

    /**
     * Returns the episodes matching selection that have no row yet for this playlist. Like
     * deletePlaylistOrder, it appends the playlist id to selectionArgs, and selection's
     * placeholders are bound first.
     */
    public ItemDatabase.ItemCursor queryNewPlaylistOrders(SQLiteDatabase db, long playlistRowId, String selection, ArrayList<String> selectionArgs){
        selectionArgs.add(String.valueOf(playlistRowId));
        String newItemQuery = "SELECT * FROM episodes" +
                " " +
                " WHERE " +
                " ("+ selection +")" +
                " AND " +
                "item_id NOT IN "+
                "  (SELECT " + COLUMN_PLAYLIST_ORDER_ITEM_ID + " FROM " + TABLE_PLAYLIST_ORDER + " WHERE " + COLUMN_PLAYLIST_ORDER_PLAYLIST_ID+ " = ?"+") ";
        Cursor cursor = db.rawQuery(newItemQuery, selectionArgs.toArray(new String[selectionArgs.size()]));
        return new ItemDatabase.ItemCursor(cursor);
    }

    public void determinePlaylist(SQLiteDatabase db, long playlistRowId, String selection, ArrayList<String> selectionArgs, boolean determineCurrentlyPlaying){
        // Each helper appends the playlist id to the list it gets, so a fresh copy is made for
        // each call; reusing one list would bind an extra argument to the second query.
        ArrayList<String> args = new ArrayList<>(selectionArgs);
        deletePlaylistOrder(db, playlistRowId, selection, args);
        args = new ArrayList<>(selectionArgs);
        ItemDatabase.ItemCursor cursor = queryNewPlaylistOrders(db, playlistRowId, selection, args);
        while(cursor.moveToNext()){
            Item newItem = cursor.getItem();
            // New rows carry whatever order and played flag a fresh PlaylistOrder holds, and
            // getId() on it is expected to miss an existing row so that updatePlaylistOrder
            // inserts.
            PlaylistOrder playlistOrder = new PlaylistOrder();
            playlistOrder.setItemId(newItem.getItemId());
            playlistOrder.setPlaylistId(playlistRowId);
            updatePlaylistOrder(playlistOrder, db);
        }
        cursor.close();
        if(!determineCurrentlyPlaying){
            return;
        }
        //find the correct episode to display playlist explorer info
        Playlist playlist = PlaylistManager.get().getPlaylist(playlistRowId);
        if(playlist == null){
            return;
        }
        Cursor infoCursor = ItemManager.get().queryPlaylistInfo(playlist.getId());
        if(infoCursor != null && infoCursor.getCount() > 0) {
            ListDescriptor listDescriptor = playlist.determineListDescriptor();
            listDescriptor.setFindCurrentlyPlaying(true);
            Item item;
            Show show;
            // Only detail-type descriptors get their count, duration and next-episode fields
            // refreshed and saved; other types leave the playlist unchanged.
            if(listDescriptor.getType() >= LibsynListDescriptor.TYPE_PLAYLIST_DETAIL_OFFSET){
                infoCursor.moveToFirst();
                playlist.setPlaylistCount(infoCursor.getInt(infoCursor.getColumnIndex("playlist_count")));
                playlist.setPlaylistDuration(infoCursor.getInt(infoCursor.getColumnIndex("playlist_duration")));
                // First it looks for the currently playing item. If none is found, the query is
                // run again without that flag, which gives the first item of the list.
                ItemDatabase.ItemCursor itemCursor = ItemManager.get().queryItems(listDescriptor);
                itemCursor.moveToFirst();
                item = itemCursor.getItem();
                itemCursor.close();
                if (item == null) {
                    listDescriptor.setFindCurrentlyPlaying(false);
                    itemCursor = ItemManager.get().queryItems(listDescriptor);
                    itemCursor.moveToFirst();
                    item = itemCursor.getItem();
                    itemCursor.close();
                }
                if (item != null) {
                    playlist.setNextEpisodeTitle(item.getTitle());
                    show = ShowManager.get().getShow(item.getDestId());
                    playlist.setNextShowTitle(show != null ? show.getTitle() : "");
                    // The episode thumbnail wins; the show URL is used only when the thumbnail is
                    // empty and the show was found.
                    if (!Utils.empty(item.getThumb())) {
                        playlist.setNextShowUrl(item.getThumb());
                    } else {
                        if (!Utils.empty(show)) {
                            playlist.setNextShowUrl(show.getUrl());
                        }
                    }
                } else {
                    // With no item at all, the next-episode fields are cleared so stale values
                    // from an earlier run are not shown.
                    playlist.setNextShowTitle("");
                    playlist.setNextEpisodeTitle("");
                    playlist.setNextShowUrl("");
                }
                PlaylistManager.get().updatePlaylist(playlist);
            }
        }
        // This is reached even when infoCursor is null, because the null check above only guards the
        // block.
        infoCursor.close();
    }

    /**
     * Returns the largest display order in the playlist, or the initial 0 if the cursor has no
     * row. Because MAX is an aggregate, the query yields one row even for an empty playlist, and
     * that row's value is NULL.
     */
    public int getMaxOrderForPlaylistId(long playlistRowId, SQLiteOpenHelper sqLiteOpenHelper){
        SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
        int displayOrder = 0;
        Cursor cursor = db.rawQuery("SELECT MAX("+COLUMN_PLAYLIST_ORDER_DISPLAY_ORDER+") FROM "+TABLE_PLAYLIST_ORDER+" WHERE "+COLUMN_PLAYLIST_ORDER_PLAYLIST_ID+" = ?",
                new String[]{""+playlistRowId});
        cursor.moveToFirst();
        if ((!cursor.isBeforeFirst()) && (!cursor.isAfterLast())) {
            displayOrder = cursor.getInt(0);
        }
        cursor.close();
        return displayOrder;
    }

    /**
     * Sets the order on every row matching the item and playlist pair and returns true if any row
     * changed, false if none matched.
     */
    public boolean setOrderForEpisode(long playlistRowId, long itemId, int order, PodcastAppDatabaseHelper podcastAppDatabaseHelper){
        boolean success = false;
        ContentValues values = new ContentValues();
        values.put(COLUMN_PLAYLIST_ORDER_DISPLAY_ORDER, order);
        SQLiteDatabase db = podcastAppDatabaseHelper.getWritableDatabase();
        int updated = db.update(TABLE_PLAYLIST_ORDER, values, COLUMN_PLAYLIST_ORDER_ITEM_ID + "= ? AND "+COLUMN_PLAYLIST_ORDER_PLAYLIST_ID+" = ?", new String[]{""+itemId, ""+playlistRowId});
        if(updated != 0){
            success = true;
        }
        return success;
    }

    public void dropTable(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_PLAYLIST_ORDER);
    }

    /**
     * The selection "(1 = 0)" matches no episodes, so the NOT IN test in deletePlaylistOrder holds
     * for every item. For example, a playlist with three unplayed rows and one played row keeps
     * only the played one.
     */
    public void removeAllPlaylistOrder(long playlistRowId, PodcastAppDatabaseHelper podcastAppDatabaseHelper){
        SQLiteDatabase db = podcastAppDatabaseHelper.getWritableDatabase();
        deletePlaylistOrder(db,playlistRowId," (1 = 0)", new ArrayList<String>());
    }



    /**
     * Wraps a cursor over playlist_order rows and builds PlaylistOrder objects from the current
     * row, finding each column by name.
     */
    public static class PlaylistOrderCursor extends CursorWrapper {

        public PlaylistOrderCursor(Cursor cursor) {
            super(cursor);
        }

        public PlaylistOrder getPlaylistOrder(){
            // Returns null rather than throwing when the cursor is not on a row, such as before
            // moveToFirst or on an empty result.
            if (isBeforeFirst() || isAfterLast()){
                return null;
            }
            PlaylistOrder playlistOrder = new PlaylistOrder();
            long id = getLong(getColumnIndex(COLUMN_PLAYLIST_ORDER_ROWID));
            long itemId = getLong(getColumnIndex(COLUMN_PLAYLIST_ORDER_ITEM_ID));
            long playlistId = getLong(getColumnIndex(COLUMN_PLAYLIST_ORDER_PLAYLIST_ID));
            int displayOrder = getInt(getColumnIndex(COLUMN_PLAYLIST_ORDER_DISPLAY_ORDER));
            boolean played = getInt(getColumnIndex(COLUMN_PLAYLIST_ORDER_PLAYED))!=0;
            playlistOrder.setId(id);
            playlistOrder.setItemId(itemId);
            playlistOrder.setPlaylistId(playlistId);
            playlistOrder.setDisplayOrder(displayOrder);
            playlistOrder.setPlayed(played);
            return playlistOrder;
        }
    }
}
