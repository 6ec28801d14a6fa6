/*
 * Keeps the categories table: its schema, creation, migration, upsert, deletion and queries. Rows
 * are matched by the category id cat_id, not by the _id row id. Update times are stored as whole
 * seconds since the epoch. CategoryCursor turns the current row back into a Category object,
 * converting those seconds back to milliseconds. Callers open a cursor with a query method,
 * position it, call getCategory and then close it.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class CategoryDatabase {
    private static final String TABLE_CATEGORY = "categories";

    private static final String COLUMN_CATEGORY_ROWID       = "_id";
    private static final String COLUMN_CATEGORY_ID          = "cat_id";
    private static final String COLUMN_CATEGORY_NAME        = "name";
    private static final String COLUMN_CATEGORY_COUNT       = "count";
    private static final String COLUMN_CATEGORY_IMAGE_URL   = "image_url";

    /**
     * Holds seconds, not milliseconds. queryUnupdatedCategories compares against this column with
     * the same unit.
     */
    public static final String COLUMN_CATEGORY_UPDATE_TIMESTAMP   = "update_timestamp";

    /**
     * Column order matters: _id comes first, and updateCategory reads column 0 of a full-row query
     * as the row id.
     */
    private static final SqlHelper.TableColumn[] CATEGORY_TABLE = {
            new SqlHelper.TableColumn(COLUMN_CATEGORY_ROWID,             " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_CATEGORY_ID,                " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_CATEGORY_NAME,              " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_CATEGORY_COUNT,             " INTEGER NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_CATEGORY_IMAGE_URL,         " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_CATEGORY_UPDATE_TIMESTAMP,  " INTEGER NOT NULL ")
    };

    /**
     * Builds the CREATE statement from CATEGORY_TABLE. It has no guard, so it runs once per call.
     */
    public void create(SQLiteDatabase db) {
        SqlHelper sqlHelper = new SqlHelper(CATEGORY_TABLE);
        sqlHelper.setTableName(TABLE_CATEGORY);
        db.execSQL(sqlHelper.getCreateSql());
    }

    /**
     * Only a move to version 14 changes this table. Every other target version leaves it
     * untouched.
     */
    public void migrateToVersion(SQLiteDatabase db, int toVersion) {
        if(toVersion == 14)
            CategoryMigrateDb.migrateToVersion14(db);
    }

    /**
     * Upserts by cat_id and returns the row's _id. That is the existing _id when a row was
     * updated, or the value from SQLiteDatabase.insert (-1 on failure) when a new row was
     * inserted.
     */
    public long updateCategory(Category cat, SQLiteOpenHelper dbHelper) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CATEGORY_ID, cat.getCatId());
        values.put(COLUMN_CATEGORY_NAME, cat.getName());
        values.put(COLUMN_CATEGORY_COUNT, cat.getCount());
        values.put(COLUMN_CATEGORY_IMAGE_URL, cat.getImageUrl());
        // Converts milliseconds to seconds, and a null timestamp is stored as 0. For example,
        // 1,700,000,000,123 ms is stored as 1,700,000,000, so the sub-second part is lost.
        values.put(COLUMN_CATEGORY_UPDATE_TIMESTAMP, cat.getTimeStamp() == null ? 0 : cat.getTimeStamp().getTime() / 1000);
        long retVal;
        // Looks the row up first so the code can choose between update and insert. The cursor is
        // closed before the method returns.
        CategoryCursor categoryCursor = queryCategory(cat.getCatId(), dbHelper);
        if(categoryCursor.moveToFirst()) {
            retVal = categoryCursor.getLong(0);
            dbHelper.getWritableDatabase().update(TABLE_CATEGORY, values, COLUMN_CATEGORY_ID + "=?", new String[] { "" + cat.getCatId() });
        }
        else {
            retVal = dbHelper.getWritableDatabase().insert(TABLE_CATEGORY, null, values);
        }
        categoryCursor.close();
        return retVal;
    }

    /**
     * Returns true when at least one row with this cat_id was deleted, and false when none
     * matched.
     */
    public boolean removeCategory(long catId, PodcastAppDatabaseHelper dbHelper) {
        int delCnt = dbHelper.getWritableDatabase().delete(TABLE_CATEGORY, COLUMN_CATEGORY_ID + "=?", new String[] { "" + catId });
        return delCnt != 0;
    }

    /**
     * Returns at most one row because of the "1" limit. The caller must move the cursor and close
     * it.
     */
    public CategoryCursor queryCategory(long catId, SQLiteOpenHelper dbHelper) {
        Cursor cursor = dbHelper.getReadableDatabase().query(
                TABLE_CATEGORY,
                null,
                COLUMN_CATEGORY_ID + " = ?",
                new String[] { String.valueOf(catId) },
                null,
                null,
                null,
                "1");
        return new CategoryCursor(cursor);
    }

    /**
     * Returns every category row in unspecified order.
     */
    public CategoryCursor queryCategories(PodcastAppDatabaseHelper dbHelper) {
        Cursor cursor = dbHelper.getReadableDatabase().query(
                TABLE_CATEGORY,
                null,
                null,
                null,
                null,
                null,
                null);
        return new CategoryCursor(cursor);
    }

    public CategoryCursor queryUnupdatedCategories(PodcastAppDatabaseHelper dbHelper, Date timeLimit) {
        // Selects rows whose stored seconds are below the limit, after the limit is converted from
        // milliseconds to seconds. A category stored with a null timestamp has 0, so it matches
        // any limit after the epoch.
        Cursor cursor = dbHelper.getReadableDatabase().query(
                TABLE_CATEGORY,
                null,
                COLUMN_CATEGORY_UPDATE_TIMESTAMP + " < '" + timeLimit.getTime() / 1000 + "'",
                null,
                null,
                null,
                null
        );
        return new CategoryCursor(cursor);
    }
    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORY);
    }

    public static class CategoryCursor extends CursorWrapper {
        public CategoryCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Returns null unless the cursor is on a row, so the caller must call moveToFirst or
         * moveToNext first.
         */
        public Category getCategory() {
            if(isBeforeFirst() || isAfterLast())
                return null;
            long catId = getLong(getColumnIndex(COLUMN_CATEGORY_ID));
            Category retVal = new Category(catId);
            retVal.setId(getLong(getColumnIndex(COLUMN_CATEGORY_ROWID)));
            retVal.setName(getString(getColumnIndex(COLUMN_CATEGORY_NAME)));
            retVal.setCount(getInt(getColumnIndex(COLUMN_CATEGORY_COUNT)));
            retVal.setImageUrl(getString(getColumnIndex(COLUMN_CATEGORY_IMAGE_URL)));
            // Reverses the seconds conversion. A stored 1,700,000,000 becomes
            // Date(1,700,000,000,000), and a stored 0 becomes the epoch.
            long utc = getInt(getColumnIndex(COLUMN_CATEGORY_UPDATE_TIMESTAMP));
            retVal.setTimeStamp(new Date(utc * 1000));
            return retVal;
        }
    }
}
