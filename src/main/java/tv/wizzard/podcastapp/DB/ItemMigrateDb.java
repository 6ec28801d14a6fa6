/*
 * Upgrades the SQLite table "episodes" one schema step at a time. Each step builds a new table
 * with the target columns, copies every row across with an INSERT ... SELECT that fills the added
 * columns with fixed or derived values, drops the old table and renames the new one to "episodes".
 * Versions 9 to 11 spell out their CREATE statements and copy lists by hand. Versions 13 to 23
 * describe each layout as a SqlHelper.TableColumn array and let SqlHelper build the CREATE
 * statement and column lists. Each step reads exactly the layout the previous one leaves, so the
 * steps must run in ascending order; the only state they touch is the database passed in.
 */
package tv.wizzard.podcastapp.DB;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * Stateless holder of static migration steps. Each step takes an open database it can write to,
 * since it creates, fills, drops and renames tables.
 */
public class ItemMigrateDb {

    /**
     * These strings are the column names as stored on disk. Both the hand-written SQL and the
     * TableColumn arrays use them, so changing any one would make a later INSERT ... SELECT name a
     * column that does not exist. BaseColumns._ID is "_id", which matches the hard-coded "_id" in
     * the CREATE statements of versions 9 to 11.
     */
    private static final String COLUMN_ITEM_ROWID = BaseColumns._ID;
    private static final String COLUMN_ITEM_ID = "item_id";
    private static final String COLUMN_ITEM_DEST_ID = "destination";
    private static final String COLUMN_ITEM_TITLE = "title";
    private static final String COLUMN_ITEM_BODY = "body";
    private static final String COLUMN_ITEM_BODY_DIRTY = "body_dirty";
    private static final String COLUMN_ITEM_URL = "url";
    private static final String COLUMN_ITEM_PERMALINK = "permalink_url";
    private static final String COLUMN_ITEM_BGIMAGE = "bg_image";
    private static final String COLUMN_ITEM_THUMB = "thumb_image";
    private static final String COLUMN_ITEM_BONUS = "bonus_url";
    private static final String COLUMN_ITEM_PDF = "pdf_url";
    private static final String COLUMN_ITEM_WALLPAPER = "wallpaper_url";
    private static final String COLUMN_ITEM_DURATION = "duration";
    private static final String COLUMN_ITEM_FILE_SIZE = "file_size";
    private static final String COLUMN_ITEM_FILE_CLASS = "file_class";
    private static final String COLUMN_ITEM_IS_LOCKED = "is_premium_locked";
    private static final String COLUMN_ITEM_STAR = "is_starred";
    /**
     * Declared out of table order. In the arrays it is the last of the six columns that
     * migrateToVersion13 appends, and it is seeded with 0 there.
     */
    private static final String COLUMN_ITEM_IS_AUTO_DOWNLOAD = "is_auto_download";
    private static final String COLUMN_ITEM_DOWNLOADED = "downloaded_path";
    private static final String COLUMN_ITEM_RELEASED = "release_date";
    private static final String COLUMN_ITEM_TIMESTAMP = "release_timestamp";
    private static final String COLUMN_ITEM_LAST_PLAYED = "last_played_pos";
    /**
     * This column and the three low_* columns after it get their values in migrateToVersion9 from
     * url, duration, file_size and file_class. For example, a row with url "a" and duration 120
     * gets low_url "a" and low_duration 120.
     */
    private static final String COLUMN_ITEM_LOW_URL = "low_url";
    private static final String COLUMN_ITEM_LOW_DURATION = "low_duration";
    private static final String COLUMN_ITEM_LOW_FILE_SIZE = "low_file_size";
    private static final String COLUMN_ITEM_LOW_FILE_CLASS = "low_file_class";
    /**
     * migrateToVersion9 sets this to one shared value for every copied row: the current time in
     * whole seconds, taken once when the statement string is built.
     */
    private static final String COLUMN_ITEM_UPDATE_TIMESTAMP = "update_timestamp";
    /**
     * Added by migrateToVersion10; every existing row gets 0.
     */
    private static final String COLUMN_ITEM_IS_PLAYED = "is_played";
    /**
     * Added by migrateToVersion11 together with the next column. Both are NOT NULL with no
     * default, so the copy seeds them from release_timestamp.
     */
    private static final String COLUMN_ITEM_SORT_DATE = "sort_date";
    private static final String COLUMN_ITEM_STAR_SORT_DATE = "star_sort_date";
    /**
     * First of the six columns appended by migrateToVersion13. Existing rows get 0 here and in
     * is_auto_download, and an empty string in the four bonus text columns.
     */
    private static final String COLUMN_ITEM_LOCKABLE = "is_lockable";
    private static final String COLUMN_ITEM_BONUS_FILECLASS = "bonus_file_class";
    private static final String COLUMN_ITEM_BONUS_TITLE = "bonus_title";
    private static final String COLUMN_ITEM_BONUS_PDF_TITLE = "bonus_pdf_title";
    private static final String COLUMN_ITEM_BONUS_WALLPAPER_TITLE = "bonus_walpaper_title";
    /**
     * Appended by migrateToVersion14; existing rows get 0.
     */
    private static final String COLUMN_ITEM_IS_PLAYING = "is_playing";
    /**
     * Appended by migrateToVersion16. It is NOT NULL with no default, so the copy has to supply a
     * value and uses 0 for every existing row.
     */
    private static final String COLUMN_ITEM_CATEGORY_ID = "item_category_id";
    /**
     * Appended by migrateToVersion20; existing rows get 0.
     */
    private static final String COLUMN_ITEM_IS_NEW = "is_new";
    /**
     * Appended by migrateToVersion23 as nullable text, but existing rows are filled with an empty
     * string rather than NULL.
     */
    private static final String COLUMN_ITEM_COMMENT_URL = "comment_url";

    /**
     * Lists the same 30 columns, in the same order, as the table that migrateToVersion11 creates,
     * and serves only as the source layout for migrateToVersion13. Each later array repeats its
     * predecessor unchanged and appends new columns at the end: ITEM_13 has 36, ITEM_14 has 37,
     * ITEM_16 has 38, ITEM_20 has 39 and ITEM_23 has 40. Appending only at the end matters because
     * INSERT ... SELECT pairs values by position. The old column list followed by the appended
     * literals must line up one-to-one with the new list.
     */
    private static final SqlHelper.TableColumn ITEM_12[] = {
            new SqlHelper.TableColumn(COLUMN_ITEM_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_ITEM_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_DEST_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_TITLE, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BODY, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BODY_DIRTY, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_URL, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_FILE_CLASS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_PERMALINK, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BGIMAGE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_THUMB, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_PDF, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_WALLPAPER, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_DURATION, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_FILE_SIZE, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_STAR, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_LOCKED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_DOWNLOADED, " TEXT NULL DEFAULT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_RELEASED, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_TIMESTAMP, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LAST_PLAYED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_URL, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_DURATION, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_FILE_SIZE, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_FILE_CLASS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_UPDATE_TIMESTAMP, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_PLAYED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_SORT_DATE, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_STAR_SORT_DATE, " INTEGER NOT NULL "),
    };

    // @see migrateToVersion13
    private static final SqlHelper.TableColumn ITEM_13[] = {
            new SqlHelper.TableColumn(COLUMN_ITEM_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_ITEM_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_DEST_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_TITLE, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BODY, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BODY_DIRTY, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_URL, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_FILE_CLASS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_PERMALINK, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BGIMAGE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_THUMB, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_PDF, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_WALLPAPER, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_DURATION, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_FILE_SIZE, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_STAR, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_LOCKED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_DOWNLOADED, " TEXT NULL DEFAULT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_RELEASED, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_TIMESTAMP, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LAST_PLAYED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_URL, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_DURATION, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_FILE_SIZE, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_FILE_CLASS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_UPDATE_TIMESTAMP, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_PLAYED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_SORT_DATE, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_STAR_SORT_DATE, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOCKABLE, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_FILECLASS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_PDF_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_WALLPAPER_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_AUTO_DOWNLOAD, " INTEGER NOT NULL DEFAULT 0 "),
    };

    // @see migrateToVersion14
    private static final SqlHelper.TableColumn ITEM_14[] = {
            new SqlHelper.TableColumn(COLUMN_ITEM_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_ITEM_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_DEST_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_TITLE, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BODY, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BODY_DIRTY, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_URL, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_FILE_CLASS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_PERMALINK, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BGIMAGE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_THUMB, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_PDF, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_WALLPAPER, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_DURATION, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_FILE_SIZE, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_STAR, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_LOCKED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_DOWNLOADED, " TEXT NULL DEFAULT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_RELEASED, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_TIMESTAMP, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LAST_PLAYED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_URL, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_DURATION, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_FILE_SIZE, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_FILE_CLASS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_UPDATE_TIMESTAMP, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_PLAYED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_SORT_DATE, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_STAR_SORT_DATE, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOCKABLE, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_FILECLASS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_PDF_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_WALLPAPER_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_AUTO_DOWNLOAD, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_PLAYING, " INTEGER NOT NULL DEFAULT 0 ")
    };

    // @see migrateToVersion16
    private static final SqlHelper.TableColumn ITEM_16[] = {
            new SqlHelper.TableColumn(COLUMN_ITEM_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_ITEM_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_DEST_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_TITLE, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BODY, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BODY_DIRTY, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_URL, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_FILE_CLASS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_PERMALINK, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BGIMAGE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_THUMB, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_PDF, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_WALLPAPER, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_DURATION, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_FILE_SIZE, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_STAR, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_LOCKED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_DOWNLOADED, " TEXT NULL DEFAULT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_RELEASED, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_TIMESTAMP, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LAST_PLAYED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_URL, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_DURATION, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_FILE_SIZE, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_FILE_CLASS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_UPDATE_TIMESTAMP, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_PLAYED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_SORT_DATE, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_STAR_SORT_DATE, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOCKABLE, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_FILECLASS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_PDF_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_WALLPAPER_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_AUTO_DOWNLOAD, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_PLAYING, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_CATEGORY_ID, " INTEGER NOT NULL ")
    };

    // @see migrateToVersion20
    private static final SqlHelper.TableColumn ITEM_20[] = {
            new SqlHelper.TableColumn(COLUMN_ITEM_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_ITEM_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_DEST_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_TITLE, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BODY, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BODY_DIRTY, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_URL, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_FILE_CLASS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_PERMALINK, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BGIMAGE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_THUMB, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_PDF, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_WALLPAPER, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_DURATION, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_FILE_SIZE, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_STAR, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_LOCKED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_DOWNLOADED, " TEXT NULL DEFAULT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_RELEASED, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_TIMESTAMP, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LAST_PLAYED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_URL, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_DURATION, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_FILE_SIZE, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_FILE_CLASS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_UPDATE_TIMESTAMP, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_PLAYED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_SORT_DATE, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_STAR_SORT_DATE, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOCKABLE, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_FILECLASS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_PDF_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_WALLPAPER_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_AUTO_DOWNLOAD, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_PLAYING, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_CATEGORY_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_NEW, " INTEGER NOT NULL DEFAULT 0 ")
    };

    // @see migrateToVersion23
    private static final SqlHelper.TableColumn ITEM_23[] = {
            new SqlHelper.TableColumn(COLUMN_ITEM_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),
            new SqlHelper.TableColumn(COLUMN_ITEM_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_DEST_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_TITLE, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BODY, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BODY_DIRTY, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_URL, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_FILE_CLASS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_PERMALINK, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BGIMAGE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_THUMB, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_PDF, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_WALLPAPER, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_DURATION, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_FILE_SIZE, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_STAR, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_LOCKED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_DOWNLOADED, " TEXT NULL DEFAULT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_RELEASED, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_TIMESTAMP, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LAST_PLAYED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_URL, " TEXT NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_DURATION, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_FILE_SIZE, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOW_FILE_CLASS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_UPDATE_TIMESTAMP, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_PLAYED, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_SORT_DATE, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_STAR_SORT_DATE, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_LOCKABLE, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_FILECLASS, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_PDF_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_BONUS_WALLPAPER_TITLE, " TEXT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_AUTO_DOWNLOAD, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_PLAYING, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_CATEGORY_ID, " INTEGER NOT NULL "),
            new SqlHelper.TableColumn(COLUMN_ITEM_IS_NEW, " INTEGER NOT NULL DEFAULT 0 "),
            new SqlHelper.TableColumn(COLUMN_ITEM_COMMENT_URL, " TEXT NULL ")
    };



    /**
     * Rebuilds episodes with 27 columns. The copy never reads any low_* or update_timestamp column
     * from the source; it reads only the 22 columns named in its SELECT list, which the existing
     * table must therefore have. The four low_* values are duplicated from url, duration,
     * file_size and file_class, and update_timestamp is a literal. Row ids are copied explicitly,
     * so each row keeps its _id.
     */
    public static void migrateToVersion9(SQLiteDatabase db) {
        // No IF NOT EXISTS, so the statement fails if a table named episodes_TEMP is already
        // present. Several NOT NULL columns have no default (low_url, release_timestamp,
        // update_timestamp and others), so the copy must supply every one of them.
        db.execSQL("create table episodes_TEMP (_id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER NOT NULL, destination INTEGER NOT NULL, title TEXT NOT NULL, body TEXT NULL, body_dirty TEXT NULL, url TEXT NOT NULL, file_class TEXT NULL, permalink_url TEXT NULL, bg_image TEXT NULL, thumb_image TEXT NULL, bonus_url TEXT NULL, pdf_url TEXT NULL, wallpaper_url TEXT NULL, duration INTEGER NOT NULL DEFAULT 0, file_size INTEGER NOT NULL DEFAULT 0, is_starred INTEGER NOT NULL DEFAULT 0, is_premium_locked INTEGER NOT NULL DEFAULT 0, downloaded_path TEXT NULL DEFAULT NULL, release_date TEXT NOT NULL, release_timestamp INTEGER NOT NULL, last_played_pos INTEGER NOT NULL DEFAULT 0, low_url TEXT NOT NULL, low_duration INTEGER NOT NULL DEFAULT 0, low_file_size INTEGER NOT NULL DEFAULT 0, low_file_class TEXT NULL, update_timestamp INTEGER NOT NULL );");
        // The 27 target columns and 27 select items pair by position. The last five items are url,
        // duration, file_size, file_class and a number, feeding low_url, low_duration,
        // low_file_size, low_file_class and update_timestamp. The number is computed once in Java
        // by integer division, which truncates: 5,999 ms becomes 5. It is embedded as a literal,
        // so every row gets the same value.
        db.execSQL("INSERT INTO episodes_TEMP ("
                + COLUMN_ITEM_ROWID + " , "
                + COLUMN_ITEM_ID + ", "
                + COLUMN_ITEM_DEST_ID + ", "
                + COLUMN_ITEM_TITLE + ", "
                + COLUMN_ITEM_BODY + ", "
                + COLUMN_ITEM_BODY_DIRTY + ", "
                + COLUMN_ITEM_URL + ", "
                + COLUMN_ITEM_FILE_CLASS + ", "
                + COLUMN_ITEM_PERMALINK + ", "
                + COLUMN_ITEM_BGIMAGE + ", "
                + COLUMN_ITEM_THUMB + ", "
                + COLUMN_ITEM_BONUS + ", "
                + COLUMN_ITEM_PDF + ", "
                + COLUMN_ITEM_WALLPAPER + ", "
                + COLUMN_ITEM_DURATION + ", "
                + COLUMN_ITEM_FILE_SIZE + ", "
                + COLUMN_ITEM_STAR + ", "
                + COLUMN_ITEM_IS_LOCKED + ", "
                + COLUMN_ITEM_DOWNLOADED + ", "
                + COLUMN_ITEM_RELEASED + ", "
                + COLUMN_ITEM_TIMESTAMP + ", "
                + COLUMN_ITEM_LAST_PLAYED + ", "
                + COLUMN_ITEM_LOW_URL + ", "
                + COLUMN_ITEM_LOW_DURATION + ", "
                + COLUMN_ITEM_LOW_FILE_SIZE + ", "
                + COLUMN_ITEM_LOW_FILE_CLASS + ", "
                + COLUMN_ITEM_UPDATE_TIMESTAMP
                + ")"
                + "SELECT " + COLUMN_ITEM_ROWID + " , "
                + COLUMN_ITEM_ID + ", "
                + COLUMN_ITEM_DEST_ID + ", "
                + COLUMN_ITEM_TITLE + ", "
                + COLUMN_ITEM_BODY + ","
                + COLUMN_ITEM_BODY_DIRTY + ","
                + COLUMN_ITEM_URL + ", "
                + COLUMN_ITEM_FILE_CLASS + ","
                + COLUMN_ITEM_PERMALINK + ","
                + COLUMN_ITEM_BGIMAGE + ","
                + COLUMN_ITEM_THUMB + ","
                + COLUMN_ITEM_BONUS + ","
                + COLUMN_ITEM_PDF + ","
                + COLUMN_ITEM_WALLPAPER + ","
                + COLUMN_ITEM_DURATION + ","
                + COLUMN_ITEM_FILE_SIZE + ","
                + COLUMN_ITEM_STAR + ","
                + COLUMN_ITEM_IS_LOCKED + ","
                + COLUMN_ITEM_DOWNLOADED + ","
                + COLUMN_ITEM_RELEASED + ", "
                + COLUMN_ITEM_TIMESTAMP + ","
                + COLUMN_ITEM_LAST_PLAYED + ", "
                + COLUMN_ITEM_URL + ", "
                + COLUMN_ITEM_DURATION + ","
                + COLUMN_ITEM_FILE_SIZE + ","
                + COLUMN_ITEM_FILE_CLASS + ", "
                + (System.currentTimeMillis() / 1000)
                + " FROM episodes;");
        // The drop must come first, because SQLite refuses to rename a table to a name that
        // already exists. Dropping also removes any indexes or triggers attached to the old table;
        // this method creates none on the new one.
        db.execSQL("DROP TABLE " + "episodes" + ";");
        // All later steps read from "episodes", so the rebuilt table has to take that name before
        // the next step runs.
        db.execSQL("ALTER TABLE episodes_TEMP RENAME TO " + "episodes" + ";");
    }

    /**
     * Same rebuild as migrateToVersion9 but from its 27-column layout. Each existing column is
     * copied one-to-one, and a 28th column, is_played, is appended and set to 0.
     */
    public static void migrateToVersion10(SQLiteDatabase db) {
        // Identical to the version 9 table apart from the trailing is_played column.
        db.execSQL("create table episodes_TEMP (_id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER NOT NULL, destination INTEGER NOT NULL, title TEXT NOT NULL, body TEXT NULL, body_dirty TEXT NULL, url TEXT NOT NULL, file_class TEXT NULL, permalink_url TEXT NULL, bg_image TEXT NULL, thumb_image TEXT NULL, bonus_url TEXT NULL, pdf_url TEXT NULL, wallpaper_url TEXT NULL, duration INTEGER NOT NULL DEFAULT 0, file_size INTEGER NOT NULL DEFAULT 0, is_starred INTEGER NOT NULL DEFAULT 0, is_premium_locked INTEGER NOT NULL DEFAULT 0, downloaded_path TEXT NULL DEFAULT NULL, release_date TEXT NOT NULL, release_timestamp INTEGER NOT NULL, last_played_pos INTEGER NOT NULL DEFAULT 0, low_url TEXT NOT NULL, low_duration INTEGER NOT NULL DEFAULT 0, low_file_size INTEGER NOT NULL DEFAULT 0, low_file_class TEXT NULL, update_timestamp INTEGER NOT NULL, is_played INTEGER NOT NULL DEFAULT 0);");
        // Both lists have 28 entries. The final literal "0" fills is_played; the column's default
        // is also 0, so the explicit value changes nothing but keeps the two lists the same
        // length.
        db.execSQL("INSERT INTO episodes_TEMP ("
                + COLUMN_ITEM_ROWID + " , "
                + COLUMN_ITEM_ID + ", "
                + COLUMN_ITEM_DEST_ID + ", "
                + COLUMN_ITEM_TITLE + ", "
                + COLUMN_ITEM_BODY + ", "
                + COLUMN_ITEM_BODY_DIRTY + ", "
                + COLUMN_ITEM_URL + ", "
                + COLUMN_ITEM_FILE_CLASS + ", "
                + COLUMN_ITEM_PERMALINK + ", "
                + COLUMN_ITEM_BGIMAGE + ", "
                + COLUMN_ITEM_THUMB + ", "
                + COLUMN_ITEM_BONUS + ", "
                + COLUMN_ITEM_PDF + ", "
                + COLUMN_ITEM_WALLPAPER + ", "
                + COLUMN_ITEM_DURATION + ", "
                + COLUMN_ITEM_FILE_SIZE + ", "
                + COLUMN_ITEM_STAR + ", "
                + COLUMN_ITEM_IS_LOCKED + ", "
                + COLUMN_ITEM_DOWNLOADED + ", "
                + COLUMN_ITEM_RELEASED + ", "
                + COLUMN_ITEM_TIMESTAMP + ", "
                + COLUMN_ITEM_LAST_PLAYED + ", "
                + COLUMN_ITEM_LOW_URL + ", "
                + COLUMN_ITEM_LOW_DURATION + ", "
                + COLUMN_ITEM_LOW_FILE_SIZE + ", "
                + COLUMN_ITEM_LOW_FILE_CLASS + ", "
                + COLUMN_ITEM_UPDATE_TIMESTAMP + ", "
                + COLUMN_ITEM_IS_PLAYED
                + ")"
                + "SELECT " + COLUMN_ITEM_ROWID + " , "
                + COLUMN_ITEM_ID + ", "
                + COLUMN_ITEM_DEST_ID + ", "
                + COLUMN_ITEM_TITLE + ", "
                + COLUMN_ITEM_BODY + ","
                + COLUMN_ITEM_BODY_DIRTY + ","
                + COLUMN_ITEM_URL + ", "
                + COLUMN_ITEM_FILE_CLASS + ","
                + COLUMN_ITEM_PERMALINK + ","
                + COLUMN_ITEM_BGIMAGE + ","
                + COLUMN_ITEM_THUMB + ","
                + COLUMN_ITEM_BONUS + ","
                + COLUMN_ITEM_PDF + ","
                + COLUMN_ITEM_WALLPAPER + ","
                + COLUMN_ITEM_DURATION + ","
                + COLUMN_ITEM_FILE_SIZE + ","
                + COLUMN_ITEM_STAR + ","
                + COLUMN_ITEM_IS_LOCKED + ","
                + COLUMN_ITEM_DOWNLOADED + ","
                + COLUMN_ITEM_RELEASED + ", "
                + COLUMN_ITEM_TIMESTAMP + ","
                + COLUMN_ITEM_LAST_PLAYED + ", "
                + COLUMN_ITEM_LOW_URL + ", "
                + COLUMN_ITEM_LOW_DURATION + ","
                + COLUMN_ITEM_LOW_FILE_SIZE + ","
                + COLUMN_ITEM_LOW_FILE_CLASS + ", "
                + COLUMN_ITEM_UPDATE_TIMESTAMP + ","
                + "0"
                + " FROM episodes;");

        // The same drop-then-rename swap as in migrateToVersion9, for the same reason.
        db.execSQL("DROP TABLE " + "episodes" + ";");
        // After this, "episodes" has the 28-column layout that migrateToVersion11 expects.
        db.execSQL("ALTER TABLE episodes_TEMP RENAME TO " + "episodes" + ";");
    }

    /**
     * Appends sort_date and star_sort_date to the 28-column layout and seeds both from
     * release_timestamp. A row whose release_timestamp is 1000 ends up with sort_date 1000 and
     * star_sort_date 1000.
     */
    public static void migrateToVersion11(SQLiteDatabase db) {
        // This 30-column layout is the one ITEM_12 repeats, and migrateToVersion13 relies on that
        // match.
        db.execSQL("create table episodes_TEMP (_id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER NOT NULL, destination INTEGER NOT NULL, title TEXT NOT NULL, body TEXT NULL, body_dirty TEXT NULL, url TEXT NOT NULL, file_class TEXT NULL, permalink_url TEXT NULL, bg_image TEXT NULL, thumb_image TEXT NULL, bonus_url TEXT NULL, pdf_url TEXT NULL, wallpaper_url TEXT NULL, duration INTEGER NOT NULL DEFAULT 0, file_size INTEGER NOT NULL DEFAULT 0, is_starred INTEGER NOT NULL DEFAULT 0, is_premium_locked INTEGER NOT NULL DEFAULT 0, downloaded_path TEXT NULL DEFAULT NULL, release_date TEXT NOT NULL, release_timestamp INTEGER NOT NULL, last_played_pos INTEGER NOT NULL DEFAULT 0, low_url TEXT NOT NULL, low_duration INTEGER NOT NULL DEFAULT 0, low_file_size INTEGER NOT NULL DEFAULT 0, low_file_class TEXT NULL, update_timestamp INTEGER NOT NULL, is_played INTEGER NOT NULL DEFAULT 0, sort_date INTEGER NOT NULL, star_sort_date INTEGER NOT NULL);");
        // release_timestamp appears three times in the SELECT: once for its own column, then for
        // the two new sort columns. It is NOT NULL in the source layout, so neither new NOT NULL
        // column can receive NULL.
        db.execSQL("INSERT INTO episodes_TEMP ("
                + COLUMN_ITEM_ROWID + " , "
                + COLUMN_ITEM_ID + ", "
                + COLUMN_ITEM_DEST_ID + ", "
                + COLUMN_ITEM_TITLE + ", "
                + COLUMN_ITEM_BODY + ", "
                + COLUMN_ITEM_BODY_DIRTY + ", "
                + COLUMN_ITEM_URL + ", "
                + COLUMN_ITEM_FILE_CLASS + ", "
                + COLUMN_ITEM_PERMALINK + ", "
                + COLUMN_ITEM_BGIMAGE + ", "
                + COLUMN_ITEM_THUMB + ", "
                + COLUMN_ITEM_BONUS + ", "
                + COLUMN_ITEM_PDF + ", "
                + COLUMN_ITEM_WALLPAPER + ", "
                + COLUMN_ITEM_DURATION + ", "
                + COLUMN_ITEM_FILE_SIZE + ", "
                + COLUMN_ITEM_STAR + ", "
                + COLUMN_ITEM_IS_LOCKED + ", "
                + COLUMN_ITEM_DOWNLOADED + ", "
                + COLUMN_ITEM_RELEASED + ", "
                + COLUMN_ITEM_TIMESTAMP + ", "
                + COLUMN_ITEM_LAST_PLAYED + ", "
                + COLUMN_ITEM_LOW_URL + ", "
                + COLUMN_ITEM_LOW_DURATION + ", "
                + COLUMN_ITEM_LOW_FILE_SIZE + ", "
                + COLUMN_ITEM_LOW_FILE_CLASS + ", "
                + COLUMN_ITEM_UPDATE_TIMESTAMP + ", "
                + COLUMN_ITEM_IS_PLAYED + ", "
                + COLUMN_ITEM_SORT_DATE + ", "
                + COLUMN_ITEM_STAR_SORT_DATE
                + ")"
                + "SELECT " + COLUMN_ITEM_ROWID + " , "
                + COLUMN_ITEM_ID + ", "
                + COLUMN_ITEM_DEST_ID + ", "
                + COLUMN_ITEM_TITLE + ", "
                + COLUMN_ITEM_BODY + ","
                + COLUMN_ITEM_BODY_DIRTY + ","
                + COLUMN_ITEM_URL + ", "
                + COLUMN_ITEM_FILE_CLASS + ","
                + COLUMN_ITEM_PERMALINK + ","
                + COLUMN_ITEM_BGIMAGE + ","
                + COLUMN_ITEM_THUMB + ","
                + COLUMN_ITEM_BONUS + ","
                + COLUMN_ITEM_PDF + ","
                + COLUMN_ITEM_WALLPAPER + ","
                + COLUMN_ITEM_DURATION + ","
                + COLUMN_ITEM_FILE_SIZE + ","
                + COLUMN_ITEM_STAR + ","
                + COLUMN_ITEM_IS_LOCKED + ","
                + COLUMN_ITEM_DOWNLOADED + ","
                + COLUMN_ITEM_RELEASED + ", "
                + COLUMN_ITEM_TIMESTAMP + ","
                + COLUMN_ITEM_LAST_PLAYED + ", "
                + COLUMN_ITEM_LOW_URL + ", "
                + COLUMN_ITEM_LOW_DURATION + ","
                + COLUMN_ITEM_LOW_FILE_SIZE + ","
                + COLUMN_ITEM_LOW_FILE_CLASS + ", "
                + COLUMN_ITEM_UPDATE_TIMESTAMP + ","
                + COLUMN_ITEM_IS_PLAYED + ", "
                + COLUMN_ITEM_TIMESTAMP + ", "
                + COLUMN_ITEM_TIMESTAMP
                + " FROM episodes;");

        // Swap the rebuilt table in; the source must be gone before the rename.
        db.execSQL("DROP TABLE " + "episodes" + ";");
        // "episodes" now matches ITEM_12 exactly.
        db.execSQL("ALTER TABLE episodes_TEMP RENAME TO " + "episodes" + ";");
    }



    /**
     * First step driven by TableColumn arrays. It goes from the ITEM_12 layout to ITEM_13 and
     * appends six columns. The target and source column lists come from SqlHelper, so they stay in
     * step with the arrays rather than with hand-typed SQL.
     */
    static void migrateToVersion13(SQLiteDatabase db) {

        // Used only for its column list on the SELECT side. It is never given a table name,
        // because the source table is named directly as "episodes".
        SqlHelper old = new SqlHelper(ITEM_12);
        // Describes the target layout; it produces both the CREATE statement and the INSERT column
        // list.
        SqlHelper sql = new SqlHelper(ITEM_13);

        // Gives "items_13". Each step uses its own scratch name, so a leftover table from one step
        // does not clash with another step's CREATE.
        String table = "items_" + 13;
        // The INSERT and RENAME below address the table by this name, so it is set before the
        // CREATE statement is generated.
        sql.setTableName(table);
        db.execSQL(sql.getCreateSql());

        // The 30 old columns are followed by six literals, matching the six columns ITEM_13
        // appends in order: 0 for is_lockable, an empty string for each of bonus_file_class,
        // bonus_title, bonus_pdf_title and bonus_walpaper_title, and 0 for is_auto_download. That
        // makes 36 values for 36 columns. Adding a column to ITEM_13 without a matching literal
        // here would make the counts differ and the statement fail.
        db.execSQL("INSERT INTO " + table + " (" + sql.getColumns() + ")" +
                "SELECT " + old.getColumns() +
                " , " + 0 +
                " , '' " +
                " , '' " +
                " , '' " +
                " , '' " +
                " , " + 0 +
                " FROM " + "episodes" + ";");
        // Drop the old table so the name "episodes" is free for the rename.
        db.execSQL("DROP TABLE " + "episodes" + ";");
        // Renaming means "episodes" now has the 36-column ITEM_13 layout that migrateToVersion14
        // reads.
        db.execSQL("ALTER TABLE " + table + " RENAME TO " + "episodes" + ";");
    }

    /**
     * Goes from ITEM_13 to ITEM_14: 36 copied columns plus is_playing, set to 0 for every existing
     * row.
     */
    static void migrateToVersion14(SQLiteDatabase db) {

        // The source layout must be exactly what migrateToVersion13 produced, or the SELECT list
        // will not match the table.
        SqlHelper old = new SqlHelper(ITEM_13);
        // Target layout, one column longer than the source.
        SqlHelper sql = new SqlHelper(ITEM_14);

        // Gives "items_14".
        String table = "items_" + 14;
        sql.setTableName(table);
        // Creates the empty 37-column table before the copy.
        db.execSQL(sql.getCreateSql());

        // The single appended 0 fills is_playing, the only column ITEM_14 adds.
        db.execSQL("INSERT INTO " + table + " (" + sql.getColumns() + ")" +
                "SELECT " + old.getColumns() +
                " , " + 0 +
                " FROM " + "episodes" + ";");
        // Drop the old table so the name is free.
        db.execSQL("DROP TABLE " + "episodes" + ";");
        // "episodes" now has the 37-column ITEM_14 layout.
        db.execSQL("ALTER TABLE " + table + " RENAME TO " + "episodes" + ";");

    }

    /**
     * Goes from ITEM_14 to ITEM_16 and appends item_category_id. That column is NOT NULL without a
     * default, so the literal 0 in the copy is required, not optional.
     */
    static void migrateToVersion16(SQLiteDatabase db) {

        // The source is the layout left by migrateToVersion14.
        SqlHelper old = new SqlHelper(ITEM_14);
        // Target layout with 38 columns.
        SqlHelper sql = new SqlHelper(ITEM_16);

        // Gives "items_16".
        String table = "items_" + 16;
        sql.setTableName(table);
        // Creates the empty 38-column table.
        db.execSQL(sql.getCreateSql());

        // 37 copied values plus 0 for item_category_id.
        db.execSQL("INSERT INTO " + table + " (" + sql.getColumns() + ")" +
                "SELECT " + old.getColumns() +
                " , " + 0 +
                " FROM " + "episodes" + ";");
        // Drop the old table so the name is free.
        db.execSQL("DROP TABLE " + "episodes" + ";");
        // "episodes" now has the 38-column ITEM_16 layout.
        db.execSQL("ALTER TABLE " + table + " RENAME TO " + "episodes" + ";");

    }

    /**
     * Goes from ITEM_16 to ITEM_20 and appends is_new. Every existing row gets 0, the same as the
     * column's default.
     */
    static void migrateToVersion20(SQLiteDatabase db) {

        // The source is the layout left by migrateToVersion16.
        SqlHelper old = new SqlHelper(ITEM_16);
        // Target layout with 39 columns.
        SqlHelper sql = new SqlHelper(ITEM_20);

        // Gives "items_20".
        String table = "items_" + 20;
        sql.setTableName(table);
        // Creates the empty 39-column table.
        db.execSQL(sql.getCreateSql());

        // 38 copied values plus 0 for is_new.
        db.execSQL("INSERT INTO " + table + " (" + sql.getColumns() + ")" +
                "SELECT " + old.getColumns() +
                " , " + 0 +
                " FROM " + "episodes" + ";");
        // Drop the old table so the name is free.
        db.execSQL("DROP TABLE " + "episodes" + ";");
        // "episodes" now has the 39-column ITEM_20 layout read by migrateToVersion23.
        db.execSQL("ALTER TABLE " + table + " RENAME TO " + "episodes" + ";");

    }

    /**
     * Goes from ITEM_20 to ITEM_23 and appends comment_url. Unlike the earlier steps, the appended
     * literal is text, an empty string, because the new column is TEXT.
     */
    static void migrateToVersion23(SQLiteDatabase db) {

        // The source is the layout left by migrateToVersion20.
        SqlHelper old = new SqlHelper(ITEM_20);
        // Target layout with 40 columns.
        SqlHelper sql = new SqlHelper(ITEM_23);

        // Gives "items_23".
        String table = "items_" + 23;
        sql.setTableName(table);
        // Creates the empty 40-column table.
        db.execSQL(sql.getCreateSql());

        // 39 copied values plus an empty string for comment_url. Existing rows therefore hold ''
        // rather than NULL in that column, although the column itself allows NULL.
        db.execSQL("INSERT INTO " + table + " (" + sql.getColumns() + ")" +
                "SELECT " + old.getColumns() +
                " , '' " +
                " FROM " + "episodes" + ";");
        // Drop the old table so the name is free.
        db.execSQL("DROP TABLE " + "episodes" + ";");
        // "episodes" ends in the 40-column ITEM_23 layout.
        db.execSQL("ALTER TABLE " + table + " RENAME TO " + "episodes" + ";");

    }
}
