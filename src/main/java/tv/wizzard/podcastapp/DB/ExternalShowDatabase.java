/*
 * Maps destination ids to feed URLs in the external_show table and reads rows back through a
 * cursor wrapper that builds ExternalShow objects. create must have run on the database before the
 * other methods use the table, and migrateToVersion does that for version 25. updateExternalShow
 * looks a row up by destination id, then updates or inserts it. Each query method returns at most
 * one row: by feed URL, by destination id, or the smallest destination id.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ExternalShowDatabase {
    private static final String TABLE_EXTERNAL_SHOW = "external_show";

    private static final String COLUMN_EXTERNALSHOW_DESTID  = "dest_id";
    private static final String COLUMN_EXTERNALSHOW_FEED_URL = "feed_url";

    /**
     * Column list that SqlHelper turns into the CREATE statement; because dest_id is the primary
     * key, the table holds at most one row per destination id.
     */
    private static final SqlHelper.TableColumn[] EXTERNAL_SHOW_TABLE = {
            new SqlHelper.TableColumn(COLUMN_EXTERNALSHOW_DESTID, " INTEGER PRIMARY KEY "),
            new SqlHelper.TableColumn(COLUMN_EXTERNALSHOW_FEED_URL, " TEXT NOT NULL ")
    };

    /**
     * Guard kept per instance: after one create call, later calls on the same object return at
     * once, even when they get a different database.
     */
    private boolean dbCreated = false;

    public void create(SQLiteDatabase db) {
        if (dbCreated) {
            return;
        }

        SqlHelper sqlhelper = new SqlHelper(EXTERNAL_SHOW_TABLE);
        sqlhelper.setTableName(TABLE_EXTERNAL_SHOW);

        db.execSQL(sqlhelper.getCreateSql());
        dbCreated = true;
    }

    /**
     * Only dbVersion 25 has an effect here, and it creates the table; any other value leaves the
     * schema unchanged.
     */
    public void migrateToVersion(SQLiteDatabase db, int dbVersion) {
        if (dbVersion == 25) {
            create(db);
        }
    }

    /**
     * Upsert keyed on destination id. When a row with the same dest_id exists, its feed URL is
     * overwritten and the id comes from column 0 of that row. Otherwise the row is inserted and
     * insert's row id is returned, which is -1 if the insert fails.
     */
    public long updateExternalShow(ExternalShow externalShow, SQLiteOpenHelper dbHelper) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_EXTERNALSHOW_DESTID, externalShow.getDestId());
        cv.put(COLUMN_EXTERNALSHOW_FEED_URL, externalShow.getFeedUrl());

        long rowId;
        ExternalShowDatabase.ExternalShowCursor cursor = queryExternalShow(externalShow.getDestId(), dbHelper);
        if (cursor.moveToFirst()) {
            rowId = cursor.getLong(0);
            dbHelper.getWritableDatabase().update(TABLE_EXTERNAL_SHOW, cv, COLUMN_EXTERNALSHOW_DESTID + "=?",
                    new String[]{"" + externalShow.getDestId()});
        } else {
            rowId = dbHelper.getWritableDatabase().insert(TABLE_EXTERNAL_SHOW, null, cv);
        }
        // The lookup cursor is closed here after either branch; callers of the query methods must
        // close the cursors they get back.
        cursor.close();

        return rowId;
    }

    /**
     * feed_url is not unique, so limit 1 keeps only the first matching row when several
     * destinations share a URL; an empty cursor means no match.
     */
    public ExternalShowDatabase.ExternalShowCursor queryExternalShow(String feedUrl, SQLiteOpenHelper dbHelper) {

        Cursor externalshowCursor = dbHelper.getReadableDatabase().query(
                TABLE_EXTERNAL_SHOW,
                null, // columns - null selects all columns
                COLUMN_EXTERNALSHOW_FEED_URL + " = ?",
                new String[]{feedUrl},
                null, // groupBy
                null, // having
                null, // orderBy
                "1" // limit
        );

        return new ExternalShowDatabase.ExternalShowCursor(externalshowCursor);
    }

    public ExternalShowDatabase.ExternalShowCursor queryExternalShow(long destId, SQLiteOpenHelper dbHelper) {

        Cursor externalshowCursor = dbHelper.getReadableDatabase().query(
                TABLE_EXTERNAL_SHOW,
                null, // columns - null selects all columns
                COLUMN_EXTERNALSHOW_DESTID + " = ?",
                new String[]{String.valueOf(destId)},
                null, // groupBy
                null, // having
                null, // orderBy
                "1" // limit
        );

        return new ExternalShowDatabase.ExternalShowCursor(externalshowCursor);
    }

    /**
     * dbCreated is left as it is, so a later create call on this same instance returns without
     * recreating the table.
     */
    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EXTERNAL_SHOW);
    }

    public static class ExternalShowCursor extends CursorWrapper {
        public ExternalShowCursor(Cursor c) {
            super(c);
        }

        /**
         * Returns null when the cursor is not on a row, for example an empty result or before
         * moveToFirst; otherwise it reads dest_id and feed_url from the current row by column
         * name.
         */
        public ExternalShow getExternalShow() {

            if (isBeforeFirst() || isAfterLast())
                return null;

            long destId = getLong(getColumnIndex(COLUMN_EXTERNALSHOW_DESTID));

            ExternalShow externalShow = new ExternalShow(destId);

            externalShow.setFeedUrl(getString(getColumnIndex(COLUMN_EXTERNALSHOW_FEED_URL)));

            return externalShow;
        }
    }

    /**
     * External destination ids count downward, so ascending order with limit 1 gives the last
     * (smallest) one. The cursor is empty when the table has no rows.
     */
    public ExternalShowDatabase.ExternalShowCursor queryExternalLastDestId(PodcastAppDatabaseHelper dbHelper) {

        Cursor externalshowCursor = dbHelper.getReadableDatabase().query(
                TABLE_EXTERNAL_SHOW,
                null,
                null,
                null,
                null,
                null,
                COLUMN_EXTERNALSHOW_DESTID + " ASC",
                "1"
        );

        return new ExternalShowCursor(externalshowCursor);
    }
}
