/*
 * Stores Playlist objects in the SQLite table playlist and reads them back. PLAYLIST_TABLE defines
 * the current columns, and create builds the table from it; migrateToVersion either creates the
 * table or rebuilds it through PlaylistMigrateDb. updatePlaylist flattens a Playlist into column
 * values, with booleans as 1 or 0 and dates as whole seconds, then updates or inserts by row id.
 * The query methods return a PlaylistCursor whose getPlaylist reverses that mapping for the
 * current row, and the caller owns and must close each returned cursor. checkStandaloneUpgrade
 * moves rows from one destination id to another, both taken from app resources.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class PlaylistDatabase {
    /**
     * PlaylistMigrateDb also uses this name as a literal, so the two must change together.
     */
    private static final String TABLE_PLAYLIST = "playlist";

    private static final String COLUMN_PLAYLIST_ROWID = "_id";
    private static final String COLUMN_PLAYLIST_TIMESTAMP = "create_timestamp";
    private static final String COLUMN_PLAYLIST_INCLUDE_DOWNLOADED = "include_downloaded";
    private static final String COLUMN_PLAYLIST_INCLUDE_STARRED = "include_starred";
    private static final String COLUMN_PLAYLIST_DEST_ID = "dest_id";
    private static final String COLUMN_PLAYLIST_NAME = "name";
    private static final String COLUMN_PLAYLIST_INCLUDE_PLAYED = "include_played";

    private static final String COLUMN_PLAYLIST_INCLUDE_AUDIO = "include_audio";
    private static final String COLUMN_PLAYLIST_INCLUDE_VIDEO = "include_video";
    private static final String COLUMN_PLAYLIST_INCLUDE_NEWER_THAN = "include_newer_than";
    private static final String COLUMN_PLAYLIST_FILTER_TERM = "filter_term";
    private static final String COLUMN_PLAYLIST_INCLUDE_PREMIUM = "include_premium";
    private static final String COLUMN_PLAYLIST_LIST_ORDER = "list_order";

    private static final String COLUMN_PLAYLIST_DURATION = "duration";
    private static final String COLUMN_PLAYLIST_COUNT = "count";

    private static final String COLUMN_PLAYLIST_NEXT_SHOW_TITLE = "next_show_title";
    private static final String COLUMN_PLAYLIST_NEXT_SHOW_URL = "next_show_url";
    private static final String COLUMN_PLAYLIST_NEXT_EPISODE_TITLE = "next_episode_title";

    /**
     * Column names and SQL types in the order the CREATE statement lists them. PlaylistCursor
     * looks columns up by name, so the order matters only to SQL built from this array;
     * PlaylistMigrateDb builds version 14 from its own array, not this one.
     */
    private static final SqlHelper.TableColumn PLAYLIST_TABLE[] = new SqlHelper.TableColumn[]{

        new SqlHelper.TableColumn(COLUMN_PLAYLIST_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "), // column 0
        new SqlHelper.TableColumn(COLUMN_PLAYLIST_TIMESTAMP, " INTEGER NOT NULL " ), // column 1
        new SqlHelper.TableColumn(COLUMN_PLAYLIST_INCLUDE_DOWNLOADED, " INTEGER NOT NULL DEFAULT 0 " ), // column 2
        new SqlHelper.TableColumn(COLUMN_PLAYLIST_INCLUDE_STARRED, " INTEGER NOT NULL DEFAULT 0 "), // column 3

        new SqlHelper.TableColumn(COLUMN_PLAYLIST_DEST_ID, " INTEGER NOT NULL "),
        new SqlHelper.TableColumn(COLUMN_PLAYLIST_NAME, " TEXT NULL" ),

        // user specific playlist options
        new SqlHelper.TableColumn(COLUMN_PLAYLIST_INCLUDE_PLAYED, " INTEGER NOT NULL DEFAULT 0 "),
        new SqlHelper.TableColumn(COLUMN_PLAYLIST_INCLUDE_AUDIO, " INTEGER NOT NULL DEFAULT 0 "),
        new SqlHelper.TableColumn(COLUMN_PLAYLIST_INCLUDE_VIDEO, " INTEGER NOT NULL DEFAULT 0 "),
        new SqlHelper.TableColumn(COLUMN_PLAYLIST_INCLUDE_NEWER_THAN, " INTEGER NOT NULL DEFAULT 0 "),
        new SqlHelper.TableColumn(COLUMN_PLAYLIST_FILTER_TERM, " TEXT NULL "),

        new SqlHelper.TableColumn(COLUMN_PLAYLIST_INCLUDE_PREMIUM, " INTEGER NOT NULL DEFAULT 0 "),
        new SqlHelper.TableColumn(COLUMN_PLAYLIST_LIST_ORDER, " INTEGER NOT NULL DEFAULT 0 "),

        new SqlHelper.TableColumn(COLUMN_PLAYLIST_DURATION, " INTEGER NOT NULL DEFAULT 0 "),
        new SqlHelper.TableColumn(COLUMN_PLAYLIST_COUNT, " INTEGER NOT NULL DEFAULT 0 "),

        new SqlHelper.TableColumn(COLUMN_PLAYLIST_NEXT_SHOW_TITLE, " TEXT NULL "),
        new SqlHelper.TableColumn(COLUMN_PLAYLIST_NEXT_SHOW_URL, " TEXT NULL "),
        new SqlHelper.TableColumn(COLUMN_PLAYLIST_NEXT_EPISODE_TITLE, " TEXT NULL ")
    };

    ////////////// TABLE MANAGEMENT

    public void create(SQLiteDatabase db) {
        // The table name is set before getCreateSql so that the generated statement names the
        // playlist table.
        SqlHelper helper = new SqlHelper(PLAYLIST_TABLE);
        helper.setTableName(TABLE_PLAYLIST);
        db.execSQL(helper.getCreateSql());
    }

    public void migrateToVersion(SQLiteDatabase db, int version) {
        // Version 13 creates the table in its current form and version 14 rebuilds it; any other
        // version leaves the table untouched.
        switch(version) {
            case(13): {
                create(db);
                break;
            }
            case(14): {
                PlaylistMigrateDb.migrateToVersion14(db);
                break;
            }
        }
    }

    public long updatePlaylist(final Playlist playlist, final SQLiteDatabase writableDatabase) {
        final ContentValues values = new ContentValues();
        // Dates are stored as whole seconds: 90,500 ms becomes 90, and a null timestamp becomes 0.
        values.put(COLUMN_PLAYLIST_TIMESTAMP, playlist.getTimeStamp() == null ? 0 : playlist.getTimeStamp().getTime()/ 1000);
        values.put(COLUMN_PLAYLIST_INCLUDE_DOWNLOADED, playlist.getIncludeDownloadedOnly() ? 1 : 0);
        values.put(COLUMN_PLAYLIST_INCLUDE_STARRED, playlist.getIncludeStarredOnly() ? 1 : 0);

        values.put(COLUMN_PLAYLIST_DEST_ID, playlist.getDestId());
        // Name and filter term may be null; ContentValues then holds SQL NULL, which the TEXT NULL
        // columns accept.
        values.put(COLUMN_PLAYLIST_NAME, playlist.getName());
        values.put(COLUMN_PLAYLIST_INCLUDE_PLAYED, playlist.isIncludePlayed()? 1 : 0);
        values.put(COLUMN_PLAYLIST_INCLUDE_AUDIO, playlist.isIncludeAudio()? 1 : 0);
        values.put(COLUMN_PLAYLIST_INCLUDE_VIDEO, playlist.isIncludeVideo()? 1 : 0);
        // A null cutoff is stored as 0, the same value an epoch-0 date gives, so the two cannot be
        // told apart when read back.
        values.put(COLUMN_PLAYLIST_INCLUDE_NEWER_THAN,  playlist.getIncludeNewerThan() != null ? playlist.getIncludeNewerThan().getTime() / 1000 : 0);
        values.put(COLUMN_PLAYLIST_FILTER_TERM ,playlist.getFilterTerm());
        values.put(COLUMN_PLAYLIST_INCLUDE_PREMIUM,playlist.isIncludePremium()? 1 : 0);
        // The row id is never written here; on insert SQLite assigns a new one.
        values.put(COLUMN_PLAYLIST_LIST_ORDER, playlist.getListOrder());

        values.put(COLUMN_PLAYLIST_DURATION, playlist.getPlaylistDuration());
        values.put(COLUMN_PLAYLIST_COUNT, playlist.getPlaylistCount());
        values.put(COLUMN_PLAYLIST_NEXT_SHOW_TITLE, playlist.getNextShowTitle());
        values.put(COLUMN_PLAYLIST_NEXT_SHOW_URL, playlist.getNextShowUrl());
        values.put(COLUMN_PLAYLIST_NEXT_EPISODE_TITLE, playlist.getNextEpisodeTitle());

        // update the row if it already exists, otherwise insert it
        long id;
        // The existence check runs on the same writable handle. An id with no row, such as 0 on a
        // new object, falls through to insert, because AUTOINCREMENT ids start at 1.
        final PlaylistCursor result = queryPlaylist(playlist.getId(), writableDatabase);
        if(result.moveToFirst()) {
            // Column 0 is _id because the query selects every column and _id is the first column
            // of the table.
            id = result.getLong(0);
            writableDatabase.update(TABLE_PLAYLIST, values, COLUMN_PLAYLIST_ROWID + "=?", new String[]{"" + playlist.getId()});
        } else {
            // insert returns the new row id, or -1 if the insert fails. The Playlist object keeps
            // its old id, so callers must use the returned value.
            id = writableDatabase.insert(TABLE_PLAYLIST, null, values);
        }
        // Closed on both paths, since the cursor is only needed for the existence check.
        result.close();
        return id;
    }

    /**
     * Opens the writable database from the helper and delegates to the overload above.
     */
    public long updatePlaylist(final Playlist playlist, final SQLiteOpenHelper helper) {
        return updatePlaylist(playlist, helper.getWritableDatabase());
    }

    ////////////// QUERIES
    public PlaylistCursor queryPlaylist(final long dbPlaylistId, final SQLiteOpenHelper helper) {
        // Uses the helper's readable database; the caller closes the returned cursor.
        return queryPlaylist(dbPlaylistId, helper.getReadableDatabase());
    }

    public PlaylistCursor queryPlaylists(final SQLiteOpenHelper helper, final boolean onlyUserWritable) {
        return queryPlaylists(helper.getReadableDatabase(), onlyUserWritable);
    }

    public PlaylistCursor queryPlaylists(final SQLiteDatabase readableDatabase, final boolean onlyUserWritable) {
        // With onlyUserWritable false, only rows with dest_id 0 (the computed playlists) are
        // returned. With true the selection stays null and every row is returned, including
        // destination-bound ones. Either way rows are sorted by list_order ascending.
        String selection = null;
        if(!onlyUserWritable) {
            selection = "(" + COLUMN_PLAYLIST_DEST_ID + " == 0" + ")";
        }
        Cursor result = readableDatabase.query(TABLE_PLAYLIST, null, selection, null, null, null, COLUMN_PLAYLIST_LIST_ORDER);
        return new PlaylistCursor(result);
    }

    public PlaylistCursor queryPlaylist(final long dbPlaylistId, final SQLiteDatabase readableDatabase) {
        String selection = COLUMN_PLAYLIST_ROWID + " = ?";
        // The id is bound as an argument and the result is limited to one row, so the cursor is
        // either empty or holds the single matching row.
        Cursor result = readableDatabase.query(TABLE_PLAYLIST, null, selection, new String[]{String.valueOf(dbPlaylistId)}, null, null, null, "1");
        return new PlaylistCursor(result);
    }

    public PlaylistCursor queryPlaylist(final long destId, boolean allowStarred, boolean allowDownloaded, final PodcastAppDatabaseHelper dbHelper) {
        // Each true flag adds a condition, so with both flags true a row needs include_starred = 1
        // and include_downloaded = 1. With both false, any row for the destination matches, and
        // the limit of one returns only the first match.
        String selection = "(" + COLUMN_PLAYLIST_DEST_ID + " = ?" + ")";
        if (allowStarred) {
            selection += " AND (" + PlaylistDatabase.COLUMN_PLAYLIST_INCLUDE_STARRED + " = 1)";
        }

        if (allowDownloaded) {
            selection += " AND (" + PlaylistDatabase.COLUMN_PLAYLIST_INCLUDE_DOWNLOADED + " = 1)";
        }

        final Cursor result = dbHelper.getReadableDatabase().query(TABLE_PLAYLIST, null, selection, new String[] { String.valueOf(destId) }, null, null, null, "1");
        return new PlaylistCursor(result);
    }

    ///////////////////////

    public static class PlaylistCursor extends CursorWrapper {
        public PlaylistCursor(final Cursor c) {
            super(c);
        }

        public Playlist getPlaylist() {
            // Returns null when the cursor is not on a row, for example before moveToFirst, so
            // callers must position the cursor first.
            if (isBeforeFirst() || isAfterLast())
                return null;

            final Playlist result = new Playlist();

            // Columns are found by name, so any projection that includes them works regardless of
            // column order.
            result.setId(getLong(getColumnIndex(COLUMN_PLAYLIST_ROWID)));

            // Seconds are read as an int and widened to long before the multiply, so the product
            // does not overflow int: a stored 90 becomes 90,000 ms.
            final long timeStamp = getInt(getColumnIndex(COLUMN_PLAYLIST_TIMESTAMP));
            result.setTimeStamp(new Date(timeStamp * 1000));

            result.setIncludeDownloadedOnly(getInt(getColumnIndex(COLUMN_PLAYLIST_INCLUDE_DOWNLOADED)) != 0);
            result.setIncludeStarredOnly(getInt(getColumnIndex(COLUMN_PLAYLIST_INCLUDE_STARRED)) != 0);

            result.setDestId(getLong(getColumnIndex(COLUMN_PLAYLIST_DEST_ID)));
            result.setName(getString(getColumnIndex(COLUMN_PLAYLIST_NAME)));
            result.setIncludePlayed(getInt(getColumnIndex(COLUMN_PLAYLIST_INCLUDE_PLAYED)) != 0);
            result.setIncludeAudio(getInt(getColumnIndex(COLUMN_PLAYLIST_INCLUDE_AUDIO)) != 0);
            result.setIncludeVideo(getInt(getColumnIndex(COLUMN_PLAYLIST_INCLUDE_VIDEO)) != 0);

            // A stored 0 becomes new Date(0) rather than null, so a loaded playlist always carries
            // a cutoff date.
            long newerThan = getInt(getColumnIndex(COLUMN_PLAYLIST_INCLUDE_NEWER_THAN));
            result.setIncludeNewerThan(new Date(newerThan*1000));
            result.setFilterTerm(getString(getColumnIndex(COLUMN_PLAYLIST_FILTER_TERM)));
            result.setIncludePremium(getInt(getColumnIndex(COLUMN_PLAYLIST_INCLUDE_PREMIUM)) != 0);
            result.setListOrder(getLong(getColumnIndex(COLUMN_PLAYLIST_LIST_ORDER)));

            result.setPlaylistDuration(getLong(getColumnIndex(COLUMN_PLAYLIST_DURATION)));
            result.setPlaylistCount(getLong(getColumnIndex(COLUMN_PLAYLIST_COUNT)));

            result.setNextShowTitle(getString(getColumnIndex(COLUMN_PLAYLIST_NEXT_SHOW_TITLE)));
            result.setNextShowUrl(getString(getColumnIndex(COLUMN_PLAYLIST_NEXT_SHOW_URL)));
            result.setNextEpisodeTitle(getString(getColumnIndex(COLUMN_PLAYLIST_NEXT_EPISODE_TITLE)));

            return result;
        }
    }

    public int queryMaxPlaylistOrder(PodcastAppDatabaseHelper dbHelper) {
        // The projection is the single expression MAX(list_order), so the result has exactly one
        // column.
        Cursor result = dbHelper.getReadableDatabase().query(
                    TABLE_PLAYLIST, new String[] { "MAX(" + COLUMN_PLAYLIST_LIST_ORDER + ")" }, null, null, null, null, null);
        result.moveToFirst();
        if ( result.getCount() == 0 ) {
            return 0;
        }

        // The aggregate is the only column, so it is read from index 0.
        int playlistOrder = result.getInt(0);
        result.close();
        return playlistOrder;
    }

    public void dropTable(final SQLiteDatabase writableDatabase) {
        // IF EXISTS makes this a no-op when the table is absent.
        writableDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLIST);
    }

    public boolean removePlaylist(final long playlistId, final SQLiteOpenHelper helper) {
        // Returns true when at least one row was deleted; an unknown id yields false.
        return helper.getWritableDatabase().delete(TABLE_PLAYLIST, COLUMN_PLAYLIST_ROWID + "=?", new String[]{"" + playlistId}) != 0;
    }

    public void checkStandaloneUpgrade(final SQLiteDatabase writableDatabase) {
        // Both ids come from string resources, and if either is empty the table is left untouched.
        final String previousId = LibsynApp.getContext().getResources().getString(R.string.previous_destination_id);
        final String newId = LibsynApp.getContext().getResources().getString(R.string.new_destination_id);

        // both ids are needed to build the statement
        if(!Utils.empty(previousId) && !Utils.empty(newId)) {
            // The ids are placed into the SQL text as they are, so each resource must hold a
            // number. With previous 7 and new 9, every row with dest_id 7 gets dest_id 9.
            final String sql = "UPDATE " + TABLE_PLAYLIST + " SET " + COLUMN_PLAYLIST_DEST_ID + " = " + newId + " WHERE " + COLUMN_PLAYLIST_DEST_ID + " = " + previousId;
            writableDatabase.execSQL(sql);
        }
    }
}
