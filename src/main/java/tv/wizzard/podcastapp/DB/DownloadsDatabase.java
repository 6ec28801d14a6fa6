/*
 * Keeps the downloads table: its schema, creation, upsert by download id, deletion and lookups. A
 * row can be found by download id, or by item id together with download type. DownloadsCursor maps
 * the current row back to a Downloads object. Each instance remembers whether it has already
 * created the table, so a fresh database's create and a version 13 migration do not both issue the
 * CREATE statement through the same instance. Callers must close the cursors returned by the query
 * methods.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadsDatabase {
    private static final String TAG = "DownloadsDatabase";
    private static final String TABLE_DOWNLOADS = "downloads";

    private static final String COLUMN_DOWNLOADS_ROWID = "_id";
    private static final String COLUMN_DOWNLOADS_ID = "download_id";
    private static final String COLUMN_ITEM_ID = "item_id";
    private static final String COLUMN_DOWNLOADS_SOURCE_URL = "source_url";
    private static final String COLUMN_DOWNLOADS_DEST_PATH = "dest_path";
    private static final String COLUMN_DOWNLOADS_TYPE = "download_type";


    /**
     * _id comes first, so column 0 of a full-row query is the row id read by updateDownloads.
     */
    private static final SqlHelper.TableColumn[] DOWNLOADS_TABLE = {
            new SqlHelper.TableColumn(COLUMN_DOWNLOADS_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_DOWNLOADS_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_ID, " INTEGER NOT NULL"),
            new SqlHelper.TableColumn(COLUMN_DOWNLOADS_SOURCE_URL, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_DOWNLOADS_DEST_PATH, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_DOWNLOADS_TYPE, " INTEGER NOT NULL DEFAULT -1 ")
    };

    /**
     * Per-instance guard for create. It is not reset by dropTable, so a later create through the
     * same instance would do nothing.
     */
    private boolean dbCreated = false;

    public void create(SQLiteDatabase db) {
        if (dbCreated == true) {
            return;
        }
        SqlHelper sqlHelper = new SqlHelper(DOWNLOADS_TABLE);
        sqlHelper.setTableName(TABLE_DOWNLOADS);
        db.execSQL(sqlHelper.getCreateSql());
        dbCreated = true;
    }

    /**
     * The table first appears in version 13. Upgrading to that version creates it, unless this
     * instance already has.
     */
    public void migrateToVersion(SQLiteDatabase db, int toVersion) {
        if(toVersion == 13) {
            create(db);
        }
    }

    /**
     * Upserts by download_id and returns either the existing _id or the value from insert (-1 on
     * failure). The source URL and destination path must be non-null, because the schema declares
     * them NOT NULL.
     */
    public long updateDownloads(Downloads downl, SQLiteOpenHelper dbHelper) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_DOWNLOADS_ID, downl.getDownloadsId());
        values.put(COLUMN_ITEM_ID, downl.getItemId());
        values.put(COLUMN_DOWNLOADS_SOURCE_URL, downl.getSourceUrl());
        values.put(COLUMN_DOWNLOADS_DEST_PATH, downl.getDestPath());
        values.put(COLUMN_DOWNLOADS_TYPE, downl.getType());
        long retVal;
        // Looks up by download_id only. Another row with the same item and type but a different
        // download_id is not replaced.
        DownloadsDatabase.DownloadsCursor downlCursor = queryDownload(downl.getDownloadsId(), dbHelper);
        if(downlCursor.moveToFirst()) {
            retVal = downlCursor.getLong(0);
            dbHelper.getWritableDatabase().update(TABLE_DOWNLOADS, values, COLUMN_DOWNLOADS_ID + "=?", new String[] { "" + downl.getDownloadsId() });
        }
        else {
            retVal = dbHelper.getWritableDatabase().insert(TABLE_DOWNLOADS, null, values);
        }
        downlCursor.close();
        return retVal;
    }

    /**
     * Returns true when some row with this download_id was deleted.
     */
    public boolean removeDownloads(long downloadsId,  SQLiteOpenHelper dbHelper) {
        int delCnt = dbHelper.getWritableDatabase().delete(TABLE_DOWNLOADS, COLUMN_DOWNLOADS_ID + "=?", new String[] { "" + downloadsId });
        return delCnt != 0;
    }

    /**
     * Returns every download row in unspecified order.
     */
    public DownloadsCursor queryAllDownloads(SQLiteOpenHelper dbHelper) {
        Cursor cursor = dbHelper.getReadableDatabase().query(
                TABLE_DOWNLOADS,
                null,
                null,
                null,
                /* Don't group the rows */
                null,
                /* Don't filter by row groups */
                null,
                /* Order */
                null,
                null);
        return new DownloadsDatabase.DownloadsCursor(cursor);
    }

    /**
     * Returns at most one row with this download_id.
     */
    public DownloadsCursor queryDownload(long downloadsId, SQLiteOpenHelper dbHelper){
        Cursor cursor = dbHelper.getReadableDatabase().query(
                TABLE_DOWNLOADS,
                null,
                COLUMN_DOWNLOADS_ID + " = ?",
                new String[] { String.valueOf(downloadsId) },
                /* Don't group the rows */
                null,
                /* Don't filter by row groups */
                null,
                /* Order */
                null,
                /* Limit the returned value to 1, if any */
                "1");
        return new DownloadsDatabase.DownloadsCursor(cursor);
    }
    /**
     * Returns at most one row matching both the item and the type. When several rows match, which
     * one comes back is unspecified.
     */
    public DownloadsCursor queryDownload(long itemId, int downloadType, SQLiteOpenHelper dbHelper){
        Cursor cursor = dbHelper.getReadableDatabase().query(
                TABLE_DOWNLOADS,
                null,
                COLUMN_ITEM_ID + " = ? and " + COLUMN_DOWNLOADS_TYPE + " = ?",
                new String[] { String.valueOf(itemId), String.valueOf(downloadType)},
                /* Don't group the rows */
                null,
                /* Don't filter by row groups */
                null,
                /* Order */
                null,
                /* Limit the returned value to 1, if any */
                "1");
        return new DownloadsDatabase.DownloadsCursor(cursor);
    }


    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOADS);
    }

    public static class DownloadsCursor extends CursorWrapper {
        public DownloadsCursor(Cursor cursor) { super(cursor); }

        /**
         * Returns null unless the cursor is on a row.
         */
        public Downloads getDownloads() {
            if(isBeforeFirst() || isAfterLast())
                return null;
            long downloadsId = getLong(getColumnIndex(COLUMN_DOWNLOADS_ID));
            Downloads retVal = new Downloads(downloadsId);
            retVal.setId(getLong(getColumnIndex(COLUMN_DOWNLOADS_ROWID)));
            retVal.setItemId(getLong(getColumnIndex(COLUMN_ITEM_ID)));
            retVal.setSourceUrl(getString(getColumnIndex(COLUMN_DOWNLOADS_SOURCE_URL)));
            retVal.setDestPath(getString(getColumnIndex(COLUMN_DOWNLOADS_DEST_PATH)));
            retVal.setType(getInt(getColumnIndex(COLUMN_DOWNLOADS_TYPE)));
            return retVal;
        }
    }
}
