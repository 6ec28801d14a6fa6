/*
 * Stores alerts in the SQLite "alerts" table and converts rows to and from Alert objects. create
 * builds the table from ALERTS_TABLE through SqlHelper, and migrateToVersion calls it at schema
 * version 13. updateAlert saves an alert as an insert or an update keyed on alert_id, using
 * queryAlert to choose which. The query methods wrap their results in AlertsCursor, whose getAlert
 * rebuilds an Alert from the current row. Dates are kept as whole seconds in INTEGER columns and
 * converted to and from milliseconds on each side.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class AlertDatabase {
    private static final String TAG = "AlertsDatabase";
    /**
     * Becomes true once create has run on this instance, so a later create call on the same object
     * skips the CREATE TABLE; a new AlertDatabase starts at false again.
     */
    private boolean dbCreated = false;

    private static final String TABLE_ALERTS = "alerts";

    private static final String COLUMN_ALERTS_ROWID = "_id";
    private static final String COLUMN_ALERTS_TITLE = "title";
    private static final String COLUMN_ALERTS_URL = "url";
    private static final String COLUMN_ALERTS_ITEMID = "item_id";
    private static final String COLUMN_ALERTS_DESTID = "dest_id";
    private static final String COLUMN_ALERTS_ID = "alert_id";
    private static final String COLUMN_ALERTS_RELEASED = "release_date";
    private static final String COLUMN_ALERTS_TIMESTAMP = "release_timestamp";

    private static final String COLUMN_ALERTS_UPDATE_TIMESTAMP = "update_timestamp";

    /**
     * Column names and SQL type clauses passed to SqlHelper to build the CREATE TABLE statement.
     * Every column except _id is NOT NULL, so each insert needs a non-null value for all eight,
     * and updateAlert puts all eight.
     */
    private static final SqlHelper.TableColumn[] ALERTS_TABLE = new SqlHelper.TableColumn[]{
            new SqlHelper.TableColumn(COLUMN_ALERTS_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_ALERTS_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ALERTS_DESTID, " INTEGER NOT NULL"),
            new SqlHelper.TableColumn(COLUMN_ALERTS_ITEMID, " INTEGER NOT NULL"),
            new SqlHelper.TableColumn(COLUMN_ALERTS_RELEASED, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ALERTS_TIMESTAMP, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ALERTS_UPDATE_TIMESTAMP, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ALERTS_TITLE, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ALERTS_URL, " TEXT NOT NULL ")
    };

    public static class AlertsCursor extends CursorWrapper {
        public AlertsCursor(Cursor c) {
            super(c);
        }

        /**
         * Returns null when the cursor is not on a row, for example a fresh cursor before
         * moveToFirst or an empty result; otherwise it copies every column into a new Alert.
         */
        public Alert getAlert() {
            if (isBeforeFirst() || isAfterLast())
                return null;

            long alertId = getLong(getColumnIndex(COLUMN_ALERTS_ID));
            Alert alert = new Alert(alertId);
            alert.setId(getLong(getColumnIndex(COLUMN_ALERTS_ROWID)));
            alert.setDestId(getLong(getColumnIndex(COLUMN_ALERTS_DESTID)));
            alert.setItemId(getLong(getColumnIndex(COLUMN_ALERTS_ITEMID)));
            alert.setReleased(getString(getColumnIndex(COLUMN_ALERTS_RELEASED)));
            // Stored seconds are multiplied by 1000 as a long to give milliseconds, so 1500000000
            // becomes a Date at 1500000000000 ms.
            long timeStampInt = getInt(getColumnIndex(COLUMN_ALERTS_TIMESTAMP));
            alert.setTimeStamp(new Date(timeStampInt * 1000));
            long updateTimeStampInt = getInt(getColumnIndex(COLUMN_ALERTS_UPDATE_TIMESTAMP));
            alert.setUpdateTimestamp(new Date(updateTimeStampInt * 1000));
            alert.setTitle(getString(getColumnIndex(COLUMN_ALERTS_TITLE)));
            alert.setUrl(getString(getColumnIndex(COLUMN_ALERTS_URL)));

            return alert;
        }
    }

    public AlertDatabase() {
    }

    public void create(SQLiteDatabase db) {
        if (dbCreated)
            return;

        SqlHelper sqlHelper = new SqlHelper(ALERTS_TABLE);
        sqlHelper.setTableName(TABLE_ALERTS);
        db.execSQL(sqlHelper.getCreateSql());
        dbCreated = true;
    }

    /**
     * Only version 13 has work for this table, which is creating it; any other version number
     * changes nothing.
     */
    public void migrateToVersion(SQLiteDatabase db, int version) {
        switch (version) {
            case 13:
                create(db);
                break;
        }
    }

    /**
     * Upserts on alert_id rather than on the _id row key. It returns the existing row's id, or the
     * new row id from insert, which is -1 if the insert fails.
     */
    public long updateAlert(Alert alert, SQLiteOpenHelper openHelper) {
        ContentValues initialValues = new ContentValues();

        initialValues.put(COLUMN_ALERTS_ID, alert.getAlertId());
        initialValues.put(COLUMN_ALERTS_DESTID, alert.getDestId());
        initialValues.put(COLUMN_ALERTS_ITEMID, alert.getItemId());
        initialValues.put(COLUMN_ALERTS_RELEASED, alert.getReleased());
        // Integer division drops the sub-second part, so 1500000000999 ms is stored as 1500000000.
        // A null date is stored as 0, which meets NOT NULL, and getAlert reads it back as the
        // epoch.
        initialValues.put(COLUMN_ALERTS_TIMESTAMP, alert.getTimeStamp() == null ? 0 : alert.getTimeStamp().getTime() / 1000);
        initialValues.put(COLUMN_ALERTS_UPDATE_TIMESTAMP, alert.getUpdateTimestamp() == null ? 0 : alert.getUpdateTimestamp().getTime() / 1000);
        initialValues.put(COLUMN_ALERTS_TITLE, alert.getTitle());
        initialValues.put(COLUMN_ALERTS_URL, alert.getUrl());
        long id;
        // If a row is found, its id comes from the cursor's first column, and the update rewrites
        // every row with this alert_id; otherwise a new row is inserted.
        AlertDatabase.AlertsCursor alertsCursor = queryAlert(alert.getAlertId(), openHelper);
        if (alertsCursor.moveToFirst()) {
            id = alertsCursor.getLong(0);
            String[] whereArgs = new String[]{alert.getAlertId() + ""};
            openHelper.getWritableDatabase().update(TABLE_ALERTS, initialValues, COLUMN_ALERTS_ID + "=?", whereArgs);
        } else {
            id = openHelper.getWritableDatabase().insert(TABLE_ALERTS, null, initialValues);
        }
        alertsCursor.close();
        return id;
    }

    /**
     * Deletes every row with this alert_id and returns true only if at least one row was removed.
     */
    public boolean removeAlert(long alertId, SQLiteOpenHelper openHelper) {
        return openHelper.getWritableDatabase().delete(TABLE_ALERTS, COLUMN_ALERTS_ID + "=?", new String[]{alertId + ""}) != 0;
    }

    /**
     * Matches on alert_id with limit "1", so duplicates give a single row; the caller closes the
     * cursor, as updateAlert does.
     */
    public AlertsCursor queryAlert(long alertId, SQLiteOpenHelper openHelper) {
        Cursor cursor = openHelper.getReadableDatabase().query(
                TABLE_ALERTS,
                null, // Columns - null selects all columns
                COLUMN_ALERTS_ID + " = ?",
                new String[]{String.valueOf(alertId)},
                null, // groupBy
                null, // having
                null, // orderBy
                "1" // limit
        );
        return new AlertsCursor(cursor);
    }

    /**
     * Lists every alert for one dest_id, newest release_timestamp first, so rows stored with
     * timestamp 0 sort last.
     */
    public AlertsCursor queryAlerts(long destinationId, PodcastAppDatabaseHelper openHelper) {
        Cursor cursor = openHelper.getReadableDatabase().query(TABLE_ALERTS, null, // Columns - null selects all columns
                COLUMN_ALERTS_DESTID + " = ?",
                new String[]{String.valueOf(destinationId)},
                null, // groupBy
                null, // having
                COLUMN_ALERTS_TIMESTAMP + " DESC", // orderBy
                null // limit
        );
        return new AlertsCursor(cursor);
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALERTS);
    }

    /**
     * Selects alerts whose update_timestamp, in seconds, is before expDate. The cutoff is written
     * into the SQL as a quoted number: an expDate of 1600000000500 ms gives update_timestamp <
     * '1600000000'.
     */
    public AlertsCursor queryUnupdatedAlerts(PodcastAppDatabaseHelper openHelper, Date expDate) {
        try {
            Cursor cursor = openHelper.getReadableDatabase().query(TABLE_ALERTS, null, // Columns - null selects all columns
                    COLUMN_ALERTS_UPDATE_TIMESTAMP + " < '" + expDate.getTime() / 1000 + "'",
                    null,
                    null, // groupBy
                    null, // having
                    null, // orderBy
                    null // limit
            );
            return new AlertsCursor(cursor);
        } catch (Exception ex) {
            return null;
        }
    }
}
