/*
 * Rebuilds the playlist table for schema version 14. Rows are copied from the old four-column
 * layout into a new table with the full set of columns, and the new table then takes the old name.
 * Column names are declared here rather than taken from PlaylistDatabase, so this step keeps
 * producing the same layout even if the current schema changes. PlaylistDatabase.migrateToVersion
 * calls migrateToVersion14 for version 14.
 */
package tv.wizzard.podcastapp.DB;

import android.database.sqlite.SQLiteDatabase;

public class PlaylistMigrateDb {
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
     * Layout before version 14: id, timestamp and the two flags. It is used only to list the
     * columns to copy, so it never gets a table name.
     */
    private static final SqlHelper.TableColumn PLAYLIST_13[] = new SqlHelper.TableColumn[]{

            new SqlHelper.TableColumn(COLUMN_PLAYLIST_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "), // column 0
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_TIMESTAMP, " INTEGER NOT NULL " ), // column 1
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_INCLUDE_DOWNLOADED, " INTEGER NOT NULL DEFAULT 0 " ), // column 2
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_INCLUDE_STARRED, " INTEGER NOT NULL DEFAULT 0 "), // column 3
    };

    /**
     * Name is nullable here as in the current schema, since the built-in starred and downloaded
     * playlists have no name.
     */
    private static final SqlHelper.TableColumn PLAYLIST_14[] = new SqlHelper.TableColumn[]{

            new SqlHelper.TableColumn(COLUMN_PLAYLIST_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "), // column 0
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_TIMESTAMP, " INTEGER NOT NULL " ), // column 1
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_INCLUDE_DOWNLOADED, " INTEGER NOT NULL DEFAULT 0 " ), // column 2
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_INCLUDE_STARRED, " INTEGER NOT NULL DEFAULT 0 "), // column 3

            new SqlHelper.TableColumn(COLUMN_PLAYLIST_DEST_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_NAME, " TEXT NULL " ),

            // user specific playlist options
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_INCLUDE_PLAYED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_INCLUDE_AUDIO, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_INCLUDE_VIDEO, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_INCLUDE_NEWER_THAN, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_FILTER_TERM, " TEXT NULL "),

            new SqlHelper.TableColumn(COLUMN_PLAYLIST_INCLUDE_PREMIUM, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_LIST_ORDER, " INTEGER NOT NULL "),

            new SqlHelper.TableColumn(COLUMN_PLAYLIST_DURATION, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_COUNT, " INTEGER NOT NULL "),

            new SqlHelper.TableColumn(COLUMN_PLAYLIST_NEXT_SHOW_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_NEXT_SHOW_URL, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_PLAYLIST_NEXT_EPISODE_TITLE, " TEXT NULL ")
    };

    // THIS HAPPENS IN VERSION 14
    static void migrateToVersion14(SQLiteDatabase db) {
        //COPY DATA TO A NEW TABLE, THEN REPLACE THE OLD ONE WITH IT

        final SqlHelper oldTable = new SqlHelper(PLAYLIST_13);

        // Rows are copied into a separate table first, so the existing rows stay in place while
        // the new table is created and filled.
        final String newTable = "playlist_14";
        final SqlHelper playlistHelper = new SqlHelper(PLAYLIST_14);
        playlistHelper.setTableName(newTable);
        // After creating the table, the INSERT copies the four old columns and appends 14 literals
        // in PLAYLIST_14 column order. dest_id gets 0 and name gets ''. include_played,
        // include_audio, include_video and include_newer_than get 0, and filter_term gets ''.
        // include_premium, list_order, duration and count get 0, and the three next-item text
        // columns get ''. With dest_id 0, every migrated row reads back as a computed playlist
        // with list_order 0. Reordering the literals would put values into the wrong columns.
        db.execSQL(playlistHelper.getCreateSql());

        //THE NEW COLUMNS GET EXPLICIT PLACEHOLDER VALUES
        db.execSQL("INSERT INTO " + newTable +  " (" +  playlistHelper.getColumns() + ")" + "SELECT " + oldTable.getColumns() + " , 0 " + " , '' , 0 " +
                " , 0 " + " , 0 " + " , 0 " + " , '' , 0 " + " , 0 " + " , 0 " + " , 0 " + " , '' , '' , '' FROM playlist;");

        // If the INSERT throws, this drop is never reached and the old table survives. The rename
        // then gives the new table the name that PlaylistDatabase queries.
        db.execSQL("DROP TABLE playlist;");
        db.execSQL("ALTER TABLE " + newTable + " RENAME TO playlist;");
    }
}
