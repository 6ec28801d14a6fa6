/*
 * Keeps item category names in the item_categories table with an autoincrement id. Categories are
 * upserted by exact name and read through a cursor wrapper that builds ItemCategory objects. The
 * count and list methods share one rule: when the app_dest_id string resource is empty, only
 * categories used by episodes of shows with install_position of 0 or more are included; otherwise
 * every category is included. create must have run first, and migrateToVersion does that for
 * version 16.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class ItemCategoryDatabase {
    private static final String TABLE_ITEM_CATEGORY = "item_categories";

    private static final String COLUMN_ITEM_CATEGORY_ROWID = "_id";
    private static final String COLUMN_ITEM_CATEGORY_NAME = "name";

    private static final SqlHelper.TableColumn[] ITEM_CATEGORY_TABLE = {
            new SqlHelper.TableColumn(COLUMN_ITEM_CATEGORY_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_ITEM_CATEGORY_NAME, " TEXT NOT NULL ")
    };

    public void create(SQLiteDatabase db) {
        SqlHelper sqlhelper = new SqlHelper(ITEM_CATEGORY_TABLE);
        sqlhelper.setTableName(TABLE_ITEM_CATEGORY);

        db.execSQL(sqlhelper.getCreateSql());
    }

    /**
     * Only dbVersion 16 creates the table; other values do nothing.
     */
    public void migrateToVersion(SQLiteDatabase db, int dbVersion) {
        if (dbVersion == 16) {
            create(db);
        }
    }

    /**
     * Upsert keyed on name: a name that is already stored returns the id from column 0 of the
     * found row and issues an update by the category's own id; a new name is inserted, and
     * insert's row id is returned, -1 on failure.
     */
    public long updateItemCategory(ItemCategory itemCategory, SQLiteOpenHelper dbHelper) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ITEM_CATEGORY_NAME, itemCategory.getName());

        long rowId;
        ItemCategoryCursor cursor = queryCategoryByName(dbHelper, itemCategory.getName());
        if (cursor.moveToFirst()) {
            rowId = cursor.getLong(0);
            dbHelper.getWritableDatabase().update(TABLE_ITEM_CATEGORY, cv, COLUMN_ITEM_CATEGORY_ROWID + "=?",
                    new String[]{"" + itemCategory.getId()});
        } else {
            rowId = dbHelper.getWritableDatabase().insert(TABLE_ITEM_CATEGORY, null, cv);
        }
        cursor.close();

        return rowId;
    }

    public ItemCategoryCursor queryItemCategory(long rowId, SQLiteOpenHelper dbHelper) {

        Cursor categoryCursor = dbHelper.getReadableDatabase().query(
                TABLE_ITEM_CATEGORY,
                null, // columns - null selects all columns
                COLUMN_ITEM_CATEGORY_ROWID + " = ?",
                new String[]{String.valueOf(rowId)},
                null, // groupBy
                null, // having
                null, // orderBy
                "1" // limit
        );

        return new ItemCategoryCursor(categoryCursor);
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEM_CATEGORY);
    }

    /**
     * Matches the name exactly with SQLite's default case-sensitive comparison and returns at most
     * one row; callers must close the cursor.
     */
    public ItemCategoryCursor queryCategoryByName(SQLiteOpenHelper dbHelper, String name) {
        Cursor categoryCursor = dbHelper.getReadableDatabase().query(
                TABLE_ITEM_CATEGORY,
                null, // columns - null selects all columns
                COLUMN_ITEM_CATEGORY_NAME + " = ?",
                new String[]{name},
                null, // groupBy
                null, // having
                null, // orderBy
                "1" // limit
        );

        return new ItemCategoryCursor(categoryCursor);
    }

    public static class ItemCategoryCursor extends CursorWrapper {
        public ItemCategoryCursor(Cursor c) {
            super(c);
        }

        /**
         * Returns null when the cursor is not on a row, such as an empty result before moveToFirst
         * succeeds.
         */
        public ItemCategory getCategory() {

            if (isBeforeFirst() || isAfterLast())
                return null;

            long id = getLong(getColumnIndex(COLUMN_ITEM_CATEGORY_ROWID));

            ItemCategory category = new ItemCategory(id);

            category.setName(getString(getColumnIndex(COLUMN_ITEM_CATEGORY_NAME)));

            return category;
        }
    }

    /**
     * Without a fixed app destination id, only categories used by episodes of installed shows are
     * counted, meaning those with install_position of 0 or more. DISTINCT stops a category from being
     * counted once per episode. Otherwise every category is counted.
     */
    public int countItemCatagories(SQLiteOpenHelper dbHelper) {

        Cursor c;

        // An empty app_dest_id resource selects the filtered count, joining categories to episodes
        // and shows.
        if(Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id))) {

            c = dbHelper.getReadableDatabase().rawQuery("SELECT COUNT(*)" + "FROM (" +
                    "SELECT DISTINCT ic." + COLUMN_ITEM_CATEGORY_ROWID + ", " +
                    "ic." + COLUMN_ITEM_CATEGORY_NAME + " from " + TABLE_ITEM_CATEGORY +
                    " AS ic INNER JOIN episodes" +
                    " AS ep on ic." + COLUMN_ITEM_CATEGORY_ROWID + " = ep.item_category_id" +
                    " INNER JOIN shows" +
                    " AS sh on sh.dest_id = ep.destination" +
                    " WHERE sh.install_position >= 0" +
                    ") AS x", null
            );
        }
        else {

            c = dbHelper.getReadableDatabase().rawQuery("SELECT COUNT(*)" +
                            " from " + TABLE_ITEM_CATEGORY +
                            " ORDER BY " + COLUMN_ITEM_CATEGORY_NAME + " COLLATE NOCASE ASC",
                    null);
        }

        // COUNT(*) always yields exactly one row, so moveToFirst succeeds even when no category
        // matches; the count is then 0.
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();

        return count;

    }

    /**
     * Uses the same filter choice as countItemCatagories, so the count and the rows of this cursor
     * agree. In both branches rows are sorted by name, ignoring case.
     */
    public ItemCategoryCursor queryItemCategories(SQLiteOpenHelper dbHelper) {
        Cursor categoryCursor;
        if(Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id))) {

            categoryCursor = dbHelper.getReadableDatabase().rawQuery("SELECT DISTINCT ic." + COLUMN_ITEM_CATEGORY_ROWID + ", " +
                            "ic." + COLUMN_ITEM_CATEGORY_NAME + " from " + TABLE_ITEM_CATEGORY +
                            " AS ic INNER JOIN episodes" +
                            " AS ep on ic." + COLUMN_ITEM_CATEGORY_ROWID + " = ep.item_category_id" +
                            " INNER JOIN shows" +
                            " AS sh on sh.dest_id = ep.destination" +
                            " WHERE sh.install_position >= 0" +
                            " ORDER BY " + COLUMN_ITEM_CATEGORY_NAME + " COLLATE NOCASE ASC",
                    null);
        }
        else {

            categoryCursor = dbHelper.getReadableDatabase().query(
                    TABLE_ITEM_CATEGORY,
                    null, // columns - null selects all columns
                    null,
                    null,
                    null, // groupBy
                    null, // having
                    COLUMN_ITEM_CATEGORY_NAME + " COLLATE NOCASE ASC", // orderBy
                    null // limit - NULL means no limit
            );
        }

        return new ItemCategoryCursor(categoryCursor);
    }

    /**
     * Returns true when at least one row was deleted; an unknown id gives false.
     */
    public boolean removeItemCategory(long rowId, PodcastAppDatabaseHelper dbHelper) {
        int count = dbHelper.getWritableDatabase().delete(TABLE_ITEM_CATEGORY,
                COLUMN_ITEM_CATEGORY_ROWID + "=?", new String[]{rowId + ""});
        return count != 0;
    }
}
