/*
 * Upgrades the categories table to the version 14 layout, which adds update_timestamp. SQLite
 * cannot add a NOT NULL column without a default, so the table is rebuilt instead. The new table
 * is created under a temporary name, existing rows are copied across with 0 as their timestamp,
 * the old table is dropped and the new one is renamed.
 */
package tv.wizzard.podcastapp.DB;

import android.database.sqlite.SQLiteDatabase;

public class CategoryMigrateDb {
    private static final String COLUMN_CATEGORY_ROWID       = "_id";
    private static final String COLUMN_CATEGORY_ID          = "cat_id";
    private static final String COLUMN_CATEGORY_NAME        = "name";
    private static final String COLUMN_CATEGORY_COUNT       = "count";
    private static final String COLUMN_CATEGORY_IMAGE_URL   = "image_url";

    public static final String COLUMN_CATEGORY_UPDATE_TIMESTAMP   = "update_timestamp";

    // Database 13: category table version
    private static final SqlHelper.TableColumn[] CATEGORY_13 = {
            new SqlHelper.TableColumn(COLUMN_CATEGORY_ROWID,             " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_CATEGORY_ID,                " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_CATEGORY_NAME,              " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_CATEGORY_COUNT,             " INTEGER NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_CATEGORY_IMAGE_URL,         " TEXT NULL ")
    };
    /**
     * Matches CATEGORY_13 with update_timestamp appended last. The copy step in migrateToVersion14
     * relies on that shared order.
     */
    private static final SqlHelper.TableColumn[] CATEGORY_14 = {
            new SqlHelper.TableColumn(COLUMN_CATEGORY_ROWID,             " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_CATEGORY_ID,                " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_CATEGORY_NAME,              " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_CATEGORY_COUNT,             " INTEGER NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_CATEGORY_IMAGE_URL,         " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_CATEGORY_UPDATE_TIMESTAMP,  " INTEGER NOT NULL ")
    };

    /**
     * The steps must run in this order: create, copy, drop, rename. Dropping before copying would
     * lose every existing category.
     */
    static void migrateToVersion14(SQLiteDatabase db) {
        // Only the column list of sqlHelper13 is used, so no table name is set on it.
        SqlHelper sqlHelper13 = new SqlHelper(CATEGORY_13);
        SqlHelper sqlHelper14 = new SqlHelper(CATEGORY_14);
        sqlHelper14.setTableName("categories_14");
        db.execSQL(sqlHelper14.getCreateSql());
        // Selects the five version 13 columns plus a literal 0, filling the six version 14 columns
        // in position. Every migrated row therefore gets update time 0, which makes it older than
        // any limit in CategoryDatabase.queryUnupdatedCategories.
        String iStm = "INSERT INTO categories_14 (" + sqlHelper14.getColumns() + ")" +
                "SELECT " + sqlHelper13.getColumns() + " , 0 " +
                " FROM categories;";
        db.execSQL(iStm);
        db.execSQL("DROP TABLE categories;");
        // After the rename, the table has the name that CategoryDatabase queries.
        db.execSQL("ALTER TABLE categories_14 RENAME TO categories;");
    }

}
