/*
 * Keeps the external_item table, which is keyed directly by item_id. It provides creation, upsert,
 * lookup by id or by an arbitrary column, and lookup of the row with the smallest id.
 * ExternalItemCursor maps the current row back to an ExternalItem. As in the other table classes
 * here, an instance flag stops a second CREATE through the same instance, and callers must close
 * returned cursors.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ExternalItemDatabase {
    private static final String TABLE_EXTERNAL_ITEM        = "external_item";
    private static final String COLUMN_EXTERNALITEM_ITEMID = "item_id";
    public static final String COLUMN_EXTERNALITEM_GUID   = "guid";
    public static final String COLUMN_EXTERNALITEM_DESCRIPTION = "description";
    public static final String COLUMN_EXTERNALITEM_TITLE = "title";

    /**
     * item_id is declared INTEGER PRIMARY KEY, so in SQLite it is the rowid itself. Column 0 of a
     * full-row query and the value returned by insert are therefore both the item id.
     */
    private static final SqlHelper.TableColumn[] EXTERNAL_ITEM_TABLE = {
            new SqlHelper.TableColumn(COLUMN_EXTERNALITEM_ITEMID, " INTEGER PRIMARY KEY "),
            new SqlHelper.TableColumn(COLUMN_EXTERNALITEM_GUID, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_EXTERNALITEM_DESCRIPTION, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_EXTERNALITEM_TITLE, " TEXT NULL ")
    };

    /**
     * Per-instance guard, so create runs its CREATE statement at most once per object.
     */
    private boolean dbCreated = false;

    public void create(SQLiteDatabase db) {
        if (dbCreated == true )
            return;

        SqlHelper sqlHelper = new SqlHelper(EXTERNAL_ITEM_TABLE);
        sqlHelper.setTableName(TABLE_EXTERNAL_ITEM);
        db.execSQL(sqlHelper.getCreateSql());
        dbCreated = true;
    }


    /**
     * The table first appears in version 25.
     */
    public void migrateToVersion(SQLiteDatabase db, int toVersion) {
        if(toVersion == 25)
            create(db);
    }

    /**
     * Upserts by item_id. On success both branches return the item id, because item_id is the
     * rowid. For example, saving item 42 returns 42 whether it was new or already present. A
     * failed insert returns -1.
     */
    public long updateExternalItem(ExternalItem extItem, SQLiteOpenHelper dbHelper) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_EXTERNALITEM_ITEMID, extItem.getItemId());
        values.put(COLUMN_EXTERNALITEM_GUID, extItem.getGuid());
        values.put(COLUMN_EXTERNALITEM_DESCRIPTION, extItem.getItemDescription());
        values.put(COLUMN_EXTERNALITEM_TITLE, extItem.getTitle());
        long retVal;
        ExternalItemDatabase.ExternalItemCursor extItemCursor = queryExternalItem(extItem.getItemId(), dbHelper);
        if(extItemCursor.moveToFirst()) {
            retVal = extItemCursor.getLong(0);
            dbHelper.getWritableDatabase().update(TABLE_EXTERNAL_ITEM, values, COLUMN_EXTERNALITEM_ITEMID + "=?", new String[] { "" + extItem.getItemId() });
        }
        else {
            retVal = dbHelper.getWritableDatabase().insert(TABLE_EXTERNAL_ITEM, null, values);
        }
        extItemCursor.close();
        return retVal;
    }

    public ExternalItemCursor queryExternalItem(long itemId,  SQLiteOpenHelper dbHelper) {
        Cursor cursor = dbHelper.getReadableDatabase().query(
                TABLE_EXTERNAL_ITEM,
                null,
                COLUMN_EXTERNALITEM_ITEMID + " = ?",
                new String[] { String.valueOf(itemId) },
                null,
                null,
                null,
                "1");
        return new ExternalItemDatabase.ExternalItemCursor(cursor);
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EXTERNAL_ITEM);
    }

    /**
     * fieldName is placed directly into the WHERE clause, so it must be one of the column names,
     * such as COLUMN_EXTERNALITEM_GUID. Only the value is bound as a parameter. All matching rows
     * are returned.
     */
    public ExternalItemCursor queryExternalItemByField(String fieldName, String fieldValue, PodcastAppDatabaseHelper dbHelper) {
        Cursor cursor = dbHelper.getReadableDatabase().query(
                TABLE_EXTERNAL_ITEM,
                null,
                fieldName + " = ?",
                new String[] { String.valueOf(fieldValue) },
                null,
                null,
                null);
        return new ExternalItemCursor(cursor);
    }

    /**
     * Sorts item_id in ascending order with a limit of 1, so the cursor holds the row with the
     * smallest item id, or no row when the table is empty.
     */
    public ExternalItemCursor queryExternalLastItemId(PodcastAppDatabaseHelper dbHelper) {
        Cursor cursor = dbHelper.getReadableDatabase().query(
                TABLE_EXTERNAL_ITEM,
                null,
                null,
                null,
                null,
                null,
                COLUMN_EXTERNALITEM_ITEMID + " ASC",
                "1");
        return new ExternalItemDatabase.ExternalItemCursor(cursor);
    }


    public static class ExternalItemCursor extends CursorWrapper {
        public ExternalItemCursor(Cursor cursor) {
            super(cursor);
        }

        /**
         * Returns null unless the cursor is on a row. GUID, description and title may come back
         * null, since those columns are nullable.
         */
        public ExternalItem getExternalItem() {
            if(isBeforeFirst() || isAfterLast())
                return null;
            long extItemId = getLong(getColumnIndex(COLUMN_EXTERNALITEM_ITEMID));
            ExternalItem retVal = new ExternalItem(extItemId);
            retVal.setGuid(getString(getColumnIndex(COLUMN_EXTERNALITEM_GUID)));
            retVal.setItemDescription(getString(getColumnIndex(COLUMN_EXTERNALITEM_DESCRIPTION)));
            retVal.setTitle(getString(getColumnIndex(COLUMN_EXTERNALITEM_TITLE)));
            return retVal;
        }
    }
}
