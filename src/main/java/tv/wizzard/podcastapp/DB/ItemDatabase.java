/*
 * Stores podcast episodes as rows of a single SQLite table named "episodes", converts Item objects
 * to rows and back, and builds the filtered and ordered queries that episode lists, playlists and
 * next/previous navigation read from. The schema is declared once in ITEM_TABLE and turned into
 * CREATE SQL by SqlHelper, while upgrades are sent one version at a time to ItemMigrateDb. Writes
 * go through updateItem, which inserts or updates keyed on item_id. Reads return ItemCursor, whose
 * getItem rebuilds an Item from the current row. Dates are stored as whole seconds since the epoch
 * and multiplied back by 1000 on read. List queries share getQueryStrings, which fills selection,
 * join, order and argument builders from a ListDescriptor, so each placeholder's argument must be
 * appended in the same order its "?" appears.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.PlaylistManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Stateless apart from its constants: every method receives the database or open helper it works
 * on, so one instance can serve any helper.
 */
public class ItemDatabase {
    private static final String TAG = "ItemDatabase";

    private static final String TABLE_ITEM = "episodes";
    private static final String COLUMN_ITEM_ROWID = "_id";
    /**
     * External episode id used by every lookup, update and delete here; it is separate from the
     * autoincrement _id row id.
     */
    public static final String COLUMN_ITEM_ID = "item_id";
    private static final String COLUMN_ITEM_DEST_ID = "destination";
    private static final String COLUMN_ITEM_TITLE = "title";
    private static final String COLUMN_ITEM_BODY = "body";
    private static final String COLUMN_ITEM_BODY_DIRTY = "body_dirty";
    private static final String COLUMN_ITEM_URL = "url";
    private static final String COLUMN_ITEM_FILE_CLASS = "file_class";
    private static final String COLUMN_ITEM_PERMALINK = "permalink_url";
    private static final String COLUMN_ITEM_BGIMAGE = "bg_image";
    private static final String COLUMN_ITEM_THUMB = "thumb_image";
    private static final String COLUMN_ITEM_BONUS = "bonus_url";
    private static final String COLUMN_ITEM_PDF = "pdf_url";
    private static final String COLUMN_ITEM_WALLPAPER = "wallpaper_url";
    private static final String COLUMN_ITEM_DURATION = "duration";
    private static final String COLUMN_ITEM_FILE_SIZE = "file_size";
    private static final String COLUMN_ITEM_STAR = "is_starred";
    private static final String COLUMN_ITEM_DOWNLOADED = "downloaded_path";
    private static final String COLUMN_ITEM_RELEASED = "release_date";
    /**
     * Release time in whole seconds since the epoch; all list ordering and date-range filters
     * compare against this column.
     */
    private static final String COLUMN_ITEM_TIMESTAMP = "release_timestamp";
    private static final String COLUMN_ITEM_LAST_PLAYED = "last_played_pos";
    private static final String COLUMN_ITEM_LOW_URL = "low_url";
    private static final String COLUMN_ITEM_LOW_DURATION = "low_duration";
    private static final String COLUMN_ITEM_LOW_FILE_SIZE = "low_file_size";
    private static final String COLUMN_ITEM_LOW_FILE_CLASS = "low_file_class";
    /**
     * Seconds value written on every updateItem call; queryUnupdatedItems compares it with a sync
     * time to find rows that were not refreshed by that sync.
     */
    public static final String COLUMN_ITEM_UPDATE_TIMESTAMP = "update_timestamp";
    private static final String COLUMN_ITEM_IS_PLAYED = "is_played";
    private static final String COLUMN_ITEM_SORT_DATE = "sort_date";
    private static final String COLUMN_ITEM_STAR_SORT_DATE = "star_sort_date";
    public static final String COLUMN_ITEM_LOCKABLE = "is_lockable";
    private static final String COLUMN_ITEM_BONUS_FILECLASS = "bonus_file_class";
    private static final String COLUMN_ITEM_BONUS_TITLE = "bonus_title";
    private static final String COLUMN_ITEM_BONUS_PDF_TITLE = "bonus_pdf_title";
    private static final String COLUMN_ITEM_BONUS_WALLPAPER_TITLE = "bonus_walpaper_title";
    private static final String COLUMN_ITEM_IS_AUTO_DOWNLOAD = "is_auto_download";
    public static final String COLUMN_ITEM_IS_PLAYING = "is_playing";
    private static final String COLUMN_ITEM_CATEGORY_ID = "item_category_id";
    private static final String COLUMN_ITEM_IS_NEW = "is_new";
    private static final String COLUMN_ITEM_COMMENT_URL = "comment_url";
    public static final String COLUMN_ITEM_IS_LOCKED = "is_premium_locked";

    /**
     * Column order matters for updateItem, which reads index 0 of a full-row query and expects it
     * to be _id, the first column declared here; getItem looks columns up by name, so reads do not
     * depend on this order.
     */
    private static final SqlHelper.TableColumn[] ITEM_TABLE = new SqlHelper.TableColumn[] {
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
            new SqlHelper.TableColumn(COLUMN_ITEM_COMMENT_URL, " TEXT NULL "),
    };


    /**
     * Builds the CREATE statement from ITEM_TABLE, so adding a column here also needs a matching
     * migration step for databases that already exist.
     */
    public void create(SQLiteDatabase db) {

        SqlHelper queryBuilder = new SqlHelper(ITEM_TABLE);

        queryBuilder.setTableName(TABLE_ITEM);
        db.execSQL(queryBuilder.getCreateSql());

    }

    /**
     * Runs only the single step for newVersion, and versions with no case do nothing for this
     * table, so moving an older database forward needs one call per intermediate version, in
     * ascending order.
     */
    public void migrateToVersion(SQLiteDatabase db, int newVersion) {

        switch (newVersion) {
            case 23:
                ItemMigrateDb.migrateToVersion23(db);
                break;
            case 20:
                ItemMigrateDb.migrateToVersion20(db);
                break;
            case 16:
                ItemMigrateDb.migrateToVersion16(db);
                break;
            case 14:
                ItemMigrateDb.migrateToVersion14(db);
                break;
            case 13:
                ItemMigrateDb.migrateToVersion13(db);
                break;
            case 11:
                ItemMigrateDb.migrateToVersion11(db);
                break;
            case 10:
                ItemMigrateDb.migrateToVersion10(db);
                break;
            case 9:
                ItemMigrateDb.migrateToVersion9(db);
                break;
        }
    }

    /**
     * Deletes by item_id rather than by row id, and returns true when at least one row was
     * removed; an unknown id returns false.
     */
    public boolean removeItem(long id, SQLiteOpenHelper openHelper) {
        SQLiteDatabase writeableDB = openHelper.getWritableDatabase();

        int rowsDeleted = writeableDB.delete(
                TABLE_ITEM,
                COLUMN_ITEM_ID + "=?",
                new String[]{(id + "")}
        );
        return rowsDeleted != 0;

    }

    /**
     * Upserts without recomputing playlists, for callers that already hold an open database and
     * handle playlists themselves.
     */
    public long updateItem(SQLiteDatabase db, Item item) {
        return updateItem(db, item, false);
    }
    /**
     * Inserts or updates one row keyed on item_id and returns its _id row id, not the item id;
     * playlists are recomputed only when updatePlaylist is set.
     */
    private long updateItem(SQLiteDatabase db, Item item, boolean updatePlaylist) {

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ITEM_ID, item.getItemId());
        cv.put(COLUMN_ITEM_DEST_ID, item.getDestId());
        cv.put(COLUMN_ITEM_TITLE, item.getTitle());
        cv.put(COLUMN_ITEM_BODY, item.getBody());
        cv.put(COLUMN_ITEM_BODY_DIRTY, item.getBodyDirty());
        cv.put(COLUMN_ITEM_URL, item.getUrl());
        cv.put(COLUMN_ITEM_FILE_CLASS, item.getFileClass());
        cv.put(COLUMN_ITEM_PERMALINK, item.getPermalink());
        cv.put(COLUMN_ITEM_BGIMAGE, item.getBgImage());
        cv.put(COLUMN_ITEM_THUMB, item.getThumb());
        cv.put(COLUMN_ITEM_BONUS, item.getBonus());
        cv.put(COLUMN_ITEM_PDF, item.getPdf());
        cv.put(COLUMN_ITEM_WALLPAPER, item.getWallpaper());
        cv.put(COLUMN_ITEM_DURATION, item.getDuration());
        cv.put(COLUMN_ITEM_FILE_SIZE, item.getFileSize());
        cv.put(COLUMN_ITEM_STAR, item.isStar() ? 1:0);
        cv.put(COLUMN_ITEM_DOWNLOADED, item.getDownloaded());
        cv.put(COLUMN_ITEM_RELEASED, item.getReleased());
        // Dates become whole seconds, so 1,500,000,000,123 ms is stored as 1500000000 and the
        // milliseconds are lost; a null date is stored as 0.
        long timestamp = (item.getTimeStamp() == null ? 0 : item.getTimeStamp().getTime() )/1000;
        cv.put(COLUMN_ITEM_TIMESTAMP, timestamp);
        cv.put(COLUMN_ITEM_LAST_PLAYED, item.getLastPlayed());
        cv.put(COLUMN_ITEM_LOW_URL, item.getLowUrl());
        cv.put(COLUMN_ITEM_LOW_DURATION, item.getLowDuration());
        cv.put(COLUMN_ITEM_LOW_FILE_SIZE, item.getLowFileSize());
        cv.put(COLUMN_ITEM_LOW_FILE_CLASS, item.getLowFileClass());
        // Always rewritten with the item's value, which is what queryUnupdatedItems relies on to
        // tell refreshed rows from stale ones.
        cv.put(COLUMN_ITEM_UPDATE_TIMESTAMP, (item.getUpdateTimestamp() == null ? 0 : item.getUpdateTimestamp().getTime() )/1000);
        cv.put(COLUMN_ITEM_IS_PLAYED, item.isPlayed() ? 1 : 0);
        cv.put(COLUMN_ITEM_SORT_DATE, (item.getSortDate() == null ? 0 : item.getSortDate().getTime() )/1000);
        cv.put(COLUMN_ITEM_STAR_SORT_DATE, (item.getStarSortDate() == null ? 0 : item.getStarSortDate().getTime() )/1000);
        // Stored as a Boolean object instead of the explicit 1/0 used for the other flags; getItem
        // still reads it back with getInt.
        cv.put(COLUMN_ITEM_LOCKABLE, item.isLockable());
        cv.put(COLUMN_ITEM_BONUS_FILECLASS, item.getBonusFileClass());
        cv.put(COLUMN_ITEM_BONUS_TITLE, item.getBonusTitle());
        cv.put(COLUMN_ITEM_BONUS_PDF_TITLE, item.getBonusPdfTitle());
        cv.put(COLUMN_ITEM_BONUS_WALLPAPER_TITLE, item.getBonusWallpaperTitle());
        cv.put(COLUMN_ITEM_IS_AUTO_DOWNLOAD, item.isAutoDownload() ? 1 : 0);
        cv.put(COLUMN_ITEM_IS_PLAYING, item.isPlaying() ? 1 : 0);
        cv.put(COLUMN_ITEM_CATEGORY_ID, item.getItemCategoryId());
        cv.put(COLUMN_ITEM_IS_NEW, item.isNew() ? 1: 0);
        cv.put(COLUMN_ITEM_COMMENT_URL, item.getCommentUrl());

        long itemId = 0;
        // Existence check that decides between update and insert, because the table has no unique
        // constraint on item_id that an insert could rely on.
        ItemCursor cursor = queryItem(db, item.getItemId());

        if (cursor.moveToFirst()) {
            // Index 0 is the first column of a full-row query, which ITEM_TABLE declares as _id,
            // so an update still returns the existing row id.
            itemId = cursor.getLong(0);
            db.update(TABLE_ITEM, cv, COLUMN_ITEM_ID + "=?", new String[] {item.getItemId() + ""});
        }
        else {
            // Returns the new row id, or -1 when SQLiteDatabase.insert fails, and that value is
            // passed straight back to the caller.
            itemId = db.insert(TABLE_ITEM, null, cv);
        }

        if (updatePlaylist) {
            // Recomputed after the write so playlist membership sees the new or changed row.
            PlaylistManager.get().determineAllPlaylists();
        }
        cursor.close();

        // An update returns the previously stored _id, so repeated upserts of the same item return
        // the same number.
        return itemId;
    }

    /**
     * Public path that opens the writable database and also recomputes playlists after the write.
     */
    public long updateItem(Item item, SQLiteOpenHelper openHelper) {
        SQLiteDatabase writeableDB = openHelper.getWritableDatabase();

        return updateItem(writeableDB, item, true);

    }

    /**
     * Picks at most one row: the latest release_timestamp among rows of this destination whose
     * file_class is exactly 'audio'; the cursor is empty when none match.
     */
    public ItemCursor queryNewestAudioItem(long destId, SQLiteOpenHelper openHelper) {
        SQLiteDatabase readableDB = openHelper.getReadableDatabase();

        Cursor cursor = readableDB.query(TABLE_ITEM,
                null, "destination = ? " +
                        "AND " +
                        "(file_class = 'audio' )",
                new String[] {String.valueOf(destId) }, null, null, COLUMN_ITEM_TIMESTAMP + " DESC", "1");

        return new ItemCursor(cursor);

    }

    /**
     * Limited to one row, so if duplicate item_id rows exist only the first one the query returns
     * is visible.
     */
    public ItemCursor queryItem(SQLiteDatabase readableDB, long itemId) {

        Cursor cursor = readableDB.query(TABLE_ITEM,
                null, COLUMN_ITEM_ID + " = ?",
                new String[]{String.valueOf(itemId)}, null, null, null, "1");

        return new ItemCursor(cursor);
    }
    public ItemCursor queryItem(long itemId, SQLiteOpenHelper openHelper) {

        SQLiteDatabase readableDB = openHelper.getReadableDatabase();
        return queryItem(readableDB, itemId);
    }

    /**
     * Returns every episode released within the whole UTC days spanned by the two dates, in either
     * order, optionally limited to one destination.
     */
    public ItemCursor queryMarkDateRange(SQLiteOpenHelper openHelper, Date startDate, Date endDate, long destId) {
        SQLiteDatabase db = openHelper.getReadableDatabase();

        Date start;
        Date end;
        // Orders the bounds so callers may pass them reversed; equal dates go through the else
        // branch, which gives the same result.
        if (startDate.before(endDate) ) {
            start = startDate;
            end = endDate;
        }
        else {
            start = endDate;
            end = startDate;
        }
        // Start is moved back to 00:00:00.000 UTC of its day and end forward to 23:59:59.000 UTC
        // of its day, so a range inside one day still covers that entire day.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.setTime(start);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        start = cal.getTime();

        cal.setTime(end);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);
        end = cal.getTime();

        String query =  "(" + COLUMN_ITEM_TIMESTAMP + " >= '" + start.getTime()/1000 + "') AND (" + COLUMN_ITEM_TIMESTAMP + " <= '" + end.getTime()/1000 + "')";
        // destId values 0 and 1 skip the destination filter, so those calls search every
        // destination.
        if (destId != 0 && destId != 1)
            query += " AND (" + COLUMN_ITEM_DEST_ID + " = " + destId + ")";
        Cursor cursor = db.query(
                TABLE_ITEM,
                null,
                query,
                null, null, null, null
        );
        return new ItemCursor(cursor);

    }

    /**
     * Finds rows of one destination whose update_timestamp, in seconds, is older than syncTime,
     * that is, rows updateItem did not touch since that time.
     */
    public ItemCursor queryUnupdatedItems(SQLiteOpenHelper openHelper, Date syncTime, long destId) {
        SQLiteDatabase db = openHelper.getReadableDatabase();

        String query =  "(" + COLUMN_ITEM_UPDATE_TIMESTAMP + " < '" + syncTime.getTime()/1000 + "')";
        query += " AND (destination = " + destId + ")";
        Cursor cursor = db.query(
                TABLE_ITEM,
                null,
                query,
                null, null, null, null
        );
        return new ItemCursor(cursor);


    }

    /**
     * Lists still-new episodes of one destination that were released after syncTime or are flagged
     * for auto-download, newest first.
     */
    public ItemCursor queryShowNewOrAutoDownloadItems(PodcastAppDatabaseHelper openHelper, Date syncTime, long destId) {
        SQLiteDatabase db = openHelper.getReadableDatabase();

        // With no sync time, now is used, so only auto-download rows or rows stamped in the future
        // can match the time branch.
        if (syncTime == null)
            syncTime = new Date(System.currentTimeMillis());

        String query =  "(" + COLUMN_ITEM_TIMESTAMP + " > '" + syncTime.getTime()/1000 + "' OR " + COLUMN_ITEM_IS_AUTO_DOWNLOAD + " = 1) AND " + COLUMN_ITEM_IS_NEW + " = 1 AND " + COLUMN_ITEM_DEST_ID + " = " + destId;
        Cursor cursor = db.query(
                TABLE_ITEM,
                null,
                query,
                null, null, null,
                COLUMN_ITEM_TIMESTAMP + " DESC"
        );
        return new ItemCursor(cursor);

    }

    /**
     * Auto-download episodes of one destination that have a downloaded path, newest first; an
     * empty path is not null, so it still matches.
     */
    public ItemCursor queryAutoDownloadedItems(PodcastAppDatabaseHelper openHelper, long destId) {
        SQLiteDatabase db = openHelper.getReadableDatabase();

        String query =  COLUMN_ITEM_IS_AUTO_DOWNLOAD + " = 1 AND " + COLUMN_ITEM_DOWNLOADED + "  is not null AND " + COLUMN_ITEM_DEST_ID + " = " + destId;
        Cursor cursor = db.query(
                TABLE_ITEM,
                null,
                query,
                null, null, null,
                COLUMN_ITEM_TIMESTAMP + " DESC"
        );
        return new ItemCursor(cursor);

    }

    /**
     * Builds the WHERE fragment for a list, joining clauses with " and " and adding values to arg
     * in the same order as their "?" placeholders.
     */
    public String getQuerySelection(ListDescriptor descriptor, ArrayList<String> arg) {

        String selection = null;

        if (descriptor != null) {

            // A list marked both starred and downloaded gets one combined clause instead of two
            // separately joined ones, so it holds the episodes that are either.
            if (descriptor.isStar() && descriptor.isDownload()) {
                selection = "(is_starred = 1 OR (downloaded_path is not null and downloaded_path!= ''))";
            }
            else if (descriptor.isStar())
                selection = "(is_starred = 1 )";
            else if (descriptor.isDownload()) {
                selection = "(downloaded_path is not null and downloaded_path!= '')";
            }
        }

        // destId 0 means no destination filter; otherwise the id is written straight into the SQL
        // instead of being passed as an argument.
        if (descriptor != null && descriptor.getDestId() != 0) {
            selection = (selection == null ? "" : selection + " and ") + " (destination = " + descriptor.getDestId() + ")";
        }

        // The search text is wrapped in % for a substring LIKE and added twice, once for the title
        // and once for the body placeholder.
        if (descriptor != null && !Utils.empty(descriptor.getSearchText())) {
            selection = (selection == null ? "" : selection + " and ") +
                    " (episodes.title LIKE ? or episodes.body LIKE ?)";
            arg.add("%" + descriptor.getSearchText() + "%");
            arg.add("%" + descriptor.getSearchText() + "%");
        }

        // "All" adds nothing, and each other recognised scope adds one clause, with " and " put in
        // front only when something came before it.
        if (descriptor != null && !Utils.empty(descriptor.getScopeText())) {
            if (!descriptor.getScopeText().equals("All")) {
                String scopeText = descriptor.getScopeText();
                String scopeSel = "";

                if (selection != null) {
                    scopeSel += " and ";
                }
                if (scopeText.equals("Audio")) {
                    scopeSel += " (file_class = 'audio' )";
                } else if (scopeText.equals("Video")) {
                    scopeSel += " (file_class = 'video' )";
                } else if (scopeText.equals("PDF")) {
                    scopeSel += " (file_class = 'pdf' )";
                } else if (scopeText.equals("Text")) {
                    // "Text" matches an empty file_class; rows whose file_class is NULL are not
                    // matched by this comparison.
                    scopeSel += " (file_class = '' )";
                }
                else if (scopeText.equals("Played")) {
                    scopeSel += " (is_played = 1)";
                }
                else if (scopeText.equals("Unplayed")) {
                    scopeSel += " (is_played = 0)";
                }
                else if (scopeText.equals("Bonus")) {
                    // "Bonus" matches rows that have a non-empty bonus, PDF or wallpaper URL.
                    scopeSel += " ((bonus_url IS NOT null and bonus_url != '') or";
                    scopeSel += "  (pdf_url IS NOT null and pdf_url != '') or";
                    scopeSel += "  (wallpaper_url IS NOT null and wallpaper_url != ''))";
                }
                else if (scopeText.equals("Premium")) {
                    scopeSel += " (is_lockable = 1)";
                }

                selection = (selection == null ? "" : selection) + scopeSel;
            }
        }

        // Descriptor types of 1000 and up get the extra release, played, media-type and premium
        // clauses below on top of everything built so far.
        if (descriptor != null && descriptor.getType() >= LibsynListDescriptor.TYPE_PLAYLIST_DETAIL_OFFSET) {
            String localSelection = selection;
            localSelection = (localSelection == null ? "" : localSelection + " and ");
            // getIncludeNewerThan is in milliseconds and release_timestamp in seconds, so a value
            // of 1,700,000,000,000 becomes 1700000000 here.
            localSelection += " ( release_timestamp >= " + descriptor.getIncludeNewerThan()/1000 + ")";
            // Unplayed rows pass, and so does the row currently playing, so it stays listed even
            // after being marked played.
            if (!descriptor.isPlayed())
                localSelection  =  (localSelection == null ? "" : localSelection + " and ") +
                        " ( is_played = 0 or is_playing = 1)";

            // Rows whose low_file_class is 'pdf' or empty are always excluded from these lists.
            localSelection  =  (localSelection == null ? "" : localSelection + " and ") +
                    " ( low_file_class != 'pdf' and low_file_class != '')";

            if (!descriptor.includeVideo())
                localSelection  =  (localSelection == null ? "" : localSelection + " and ") +
                        " ( low_file_class != 'video')";

            if (!descriptor.includeAudio())
                localSelection  =  (localSelection == null ? "" : localSelection + " and ") +
                        " ( low_file_class != 'audio')";

            // The premium exclusion applies only when a premium product is installed and the
            // descriptor does not ask for premium rows.
            if (ShowManager.get().premiumInstalled() && !descriptor.isIncludePremium())
                localSelection  =  (localSelection == null ? "" : localSelection + " and ") +
                        " (is_lockable != 1)";


            selection = localSelection;
        }

        // Appended last, so its argument also goes after any search arguments, matching the order
        // of the placeholders.
        if (descriptor != null && descriptor.getItemCategoryId() > 0) {
            selection = (selection == null ? "" : selection + " and ") + " (item_category_id = ?)";
            arg.add(descriptor.getItemCategoryId() + "");
        }

        // With no filters the result is "(1=1)", which callers can still wrap in parentheses and
        // join with AND.
        if (selection == null) {
            selection = "(1=1)";
        }

        return selection;

    }

    /**
     * Fills the caller's builders for a list query: selection from getQuerySelection, an optional
     * join, the sort column in orderBy and, when order is not null, " asc" or " desc".
     */
    private void getQueryStrings(
            StringBuilder selection,
            StringBuilder order,
            StringBuilder orderBy,
            StringBuilder join,
            ArrayList<String> arg,
            ListDescriptor listDescriptor
    ) {
        // order may be null when the caller picks its own direction, as queryNextItems does.
        if (order != null) {
            if (listDescriptor != null && listDescriptor.isAscending()) {
                order.append(" asc");
            }
            else {
                order.append(" desc");
            }
        }

        // Must run before the playlist clause below, so the arguments for getQuerySelection come
        // before the playlist id in arg.
        selection.append(getQuerySelection(listDescriptor, arg));


        if (listDescriptor != null) {
            long playlistId = listDescriptor.getPlaylistId();
            long categoryId = listDescriptor.getItemCategoryId();

            // True when the app_dest_id string resource is empty; in that case the queries join
            // the shows table.
            boolean appHasDests = Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));

            // Playlist lists join playlist_order on item_id, keep only its unplayed entries and
            // sort by display_order instead of release time.
            if (playlistId > 0) {
                join.append(" INNER JOIN playlist_order USING (item_id) ");
                if (appHasDests)
                    join.append(" INNER JOIN shows ON (shows.dest_id = episodes.destination) ");

                selection.append(" AND ");
                // With the shows join, install_position has to be at least 0, so shows with a
                // negative install position drop out of the playlist.
                if (appHasDests)
                    selection.append("(playlist_order.playlist_id = ? AND playlist_order.played = 0 AND install_position >= 0)");
                else
                    selection.append("(playlist_order.playlist_id = ? AND playlist_order.played = 0 )");
                // Added after the getQuerySelection arguments to match the position of this
                // clause's placeholder.
                arg.add(playlistId + "");

                // Narrows the playlist to the row flagged as playing, which updateProgressForItem
                // keeps unique.
                if (listDescriptor.findCurrentlyPlaying()) {
                    selection.append(" AND ");
                    selection.append("(is_playing =  1)");
                }

                orderBy.append("display_order");
            }
            else {
                // Category lists with the shows join keep only installed shows, whose
                // install_position is 0 or more; both branches sort by release_timestamp.
                if (categoryId > 0) {
                    if (appHasDests) {
                        join.append(" INNER JOIN shows ON (shows.dest_id = episodes.destination) ");
                        selection.append(" AND shows.install_position >= 0");
                    }
                    orderBy.append(COLUMN_ITEM_TIMESTAMP);
                } else {
                    orderBy.append(COLUMN_ITEM_TIMESTAMP);
                }
            }
        }
        else {
            // With no descriptor the list holds every row, sorted by release_timestamp.
            orderBy.append(COLUMN_ITEM_TIMESTAMP);
        }

    }
    /**
     * Opens the readable database and delegates to the SQLiteDatabase overload.
     */
    public ItemCursor queryNextItems(SQLiteOpenHelper openHelper, ListDescriptor activeList, long itemId, boolean isNext) {

        SQLiteDatabase db = openHelper.getReadableDatabase();
        return queryNextItems(db, activeList, itemId, isNext);

    }


    /**
     * Returns the sort-key value (display_order or release_timestamp) of itemId inside the given
     * list, or 0 when the query fails or the item is not in the list.
     */
    private int getCurrentItemOrder(SQLiteDatabase db, ListDescriptor activeList, long itemId) {
        int order = 0;
        try {
            StringBuilder selection = new StringBuilder(500);
            StringBuilder orderBy = new StringBuilder(500);
            StringBuilder ascDesc = new StringBuilder(500);
            StringBuilder join = new StringBuilder(500);
            ArrayList<String> arg = new ArrayList<String>();

            getQueryStrings(selection, ascDesc, orderBy, join, arg, activeList);

            // Added last because the item_id placeholder is the final one in the WHERE clause.
            arg.add(itemId + "");
            Cursor cursor = db.rawQuery("SELECT " + orderBy +
                    " FROM episodes " + join +
                            " WHERE (" + selection + " AND item_id = ?)" +
                            " ORDER BY " +
                            orderBy +
                            ascDesc
                    , arg.toArray(new String[arg.size()]));
            // On an empty result the order stays 0.
            if (cursor.moveToFirst())
                order = cursor.getInt(0);
            cursor.close();
        }
        catch (Exception e) {
            //ignore any problem here
        }
        return order;
    }

    /**
     * Returns the list rows that come after (isNext) or before the given item, nearest first, by
     * comparing the sort key with the value read from getCurrentItemOrder.
     */
    public ItemCursor queryNextItems(SQLiteDatabase db, ListDescriptor activeList, long itemId, boolean isNext) {

        // If the item is not in the list this is 0, so with an ascending list and isNext set,
        // every row with a positive sort key comes back.
        int order = getCurrentItemOrder(db, activeList, itemId);

        StringBuilder selection = new StringBuilder(500);
        StringBuilder orderBy = new StringBuilder(500);
        StringBuilder join = new StringBuilder(500);
        ArrayList<String> arg = new ArrayList<String>();

        // order is null here because the direction depends on isNext as well as on the list.
        getQueryStrings(selection, null, orderBy, join, arg, activeList);

        if (activeList != null) {
            String ascDesc;
            // Next in an ascending list, or previous in a descending one, means larger keys in
            // ascending order; for example, a descending list at timestamp 500 with isNext set
            // selects keys below 500 in descending order, so 499 comes first.
            if (isNext == activeList.isAscending()) {
                ascDesc = " asc";
                selection.append(" AND (" + orderBy + " > ?)");
            }
            else {
                ascDesc = " desc";
                selection.append(" AND (" + orderBy + " < ?)");
            }

            // Added last to match the comparison placeholder appended to the selection just above.
            arg.add(order + "");
            Cursor cursor = db.rawQuery("SELECT episodes.* FROM episodes " + join +
                            " WHERE (" + selection + ")" +
                            " ORDER BY " +
                            orderBy +
                            ascDesc
                    , arg.toArray(new String[arg.size()]));

            return new ItemCursor(cursor);
        }

        // Without a list there is nothing to step through, so callers must handle a null result.
        return null;
    }

    /**
     * Runs the full list query; GROUP BY item_id keeps one row per episode even when a join
     * matches it more than once.
     */
    public ItemCursor queryItems(SQLiteDatabase db, ListDescriptor ld) {

        StringBuilder selection = new StringBuilder(500);
        StringBuilder orderBy = new StringBuilder(500);
        StringBuilder order = new StringBuilder(500);
        StringBuilder join = new StringBuilder(500);
        ArrayList<String> arg = new ArrayList<String>();

        getQueryStrings(selection, order, orderBy, join, arg, ld);

        // Only episodes columns are selected, so getItem can read every column by name without
        // clashing with joined tables.
        Cursor cursor = db.rawQuery("SELECT episodes.* FROM episodes " + join +
                " WHERE (" + selection + ")" +
                " GROUP BY item_id " +
                " ORDER BY " + orderBy + order
            , arg.toArray(new String[arg.size()]));

        return new ItemCursor(cursor);
    }

    /**
     * Opens the readable database and delegates to the SQLiteDatabase overload.
     */
    public ItemCursor queryItems(SQLiteOpenHelper openHelper, ListDescriptor ld) {
        SQLiteDatabase db = openHelper.getReadableDatabase();

        return queryItems(db, ld);
    }

    /**
     * Returns a one-row cursor with the playlist's total duration and its episode count, found by
     * running the playlist's own list query through ItemManager.
     */
    public Cursor queryPlaylistInfo(PodcastAppDatabaseHelper databaseHelper, long playlistId) {
        ListDescriptor descriptor = PlaylistManager.get().getPlaylist(playlistId).determineListDescriptor();
        ItemCursor cursor = ItemManager.get().queryItems(descriptor);
        int count = cursor.getCount();
        // For an empty playlist moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and the row holds 0 and 0.
        cursor.moveToFirst();
        long duration = 0;
        while(!cursor.isAfterLast()) {
            duration += cursor.getItem().getDuration();
            cursor.moveToNext();
        }
        cursor.close();

        String[] columns = new String[] {"playlist_duration", "playlist_count"};
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        matrixCursor.addRow(new Object[] {duration, count});

        return matrixCursor;
    }

    /**
     * Saves the playback position for an item, marks it played and not new once past 90% of its
     * duration, and makes it the only row flagged as playing; it always returns false.
     */
    public boolean updateProgressForItem(long itemId, int progress, SQLiteOpenHelper openHelper) {

        Cursor cursor = null;
        try {
            cursor = openHelper.getReadableDatabase().query(
                    TABLE_ITEM,
                    new String[] {COLUMN_ITEM_DURATION},
                    COLUMN_ITEM_ID + "=?",
                    new String[] {itemId + ""},
                    null,
                    null,
                    null
            );

            int duration = 0;
            cursor.moveToFirst();
            // When no row matches, duration stays 0, so the played test below can never pass.
            if (!cursor.isBeforeFirst() && !cursor.isAfterLast())
                duration = cursor.getInt(cursor.getColumnIndex(COLUMN_ITEM_DURATION));
            cursor.close();

            ContentValues cv = new ContentValues();
            cv.put(COLUMN_ITEM_LAST_PLAYED, progress);
            // past 90% of the duration counts as played
            if (duration > 0 && progress > duration * .9) {
                cv.put(COLUMN_ITEM_IS_PLAYED, 1);
                cv.put(COLUMN_ITEM_IS_NEW, 0);
            }

            // The flag is cleared on every row first, so after the second update only this item
            // has is_playing = 1.
            ContentValues cv2 = new ContentValues();
            cv2.put(COLUMN_ITEM_IS_PLAYING, 0);
            openHelper.getWritableDatabase().update(TABLE_ITEM,
                    cv2, COLUMN_ITEM_IS_PLAYING + " = 1",null);

            cv.put(COLUMN_ITEM_IS_PLAYING, 1);
            openHelper.getWritableDatabase().update(TABLE_ITEM,
                    cv, COLUMN_ITEM_ID + " = ?",new String[] {itemId + ""});

            return false;
        }
        catch (Throwable e) {

        }
        if (cursor != null)
            cursor.close();
        return false;
    }

    /**
     * Counts rows of the show with a non-empty bonus file class; NULL values fail the != ''
     * comparison in SQL and are not counted.
     */
    public int queryItemCountForBonus(long show, PodcastAppDatabaseHelper openHelper) {
        SQLiteDatabase db = openHelper.getReadableDatabase();

        String selection = COLUMN_ITEM_DEST_ID + " = ? AND " + COLUMN_ITEM_BONUS_FILECLASS + " != ''";
        String[] selectionArgs = {show + ""};

        Cursor cursor = db.query(
                TABLE_ITEM,
                null,
                selection,
                selectionArgs,
                null,null,null
        );

        // getCount runs the full-row query to count matches; the cursor is closed right after.
        int count = cursor.getCount();

        cursor.close();
        return count;
    }

    /**
     * Counts the show's rows flagged as lockable.
     */
    public int queryItemCountForPremium(long show, PodcastAppDatabaseHelper openHelper) {
        SQLiteDatabase db = openHelper.getReadableDatabase();

        String selection = COLUMN_ITEM_DEST_ID + " = ? AND " + COLUMN_ITEM_LOCKABLE + " == 1";
        String[] selectionArgs = {show + ""};

        Cursor cursor = db.query(
                TABLE_ITEM,
                null,
                selection,
                selectionArgs,
                null,null,null
        );

        int count = cursor.getCount();

        cursor.close();
        return count;
    }

    /**
     * Counts the show's rows whose file_class equals fileClass exactly; the value goes in as a
     * bound argument.
     */
    public int queryItemCountForFileClass(long show, String fileClass, PodcastAppDatabaseHelper openHelper) {
        SQLiteDatabase db = openHelper.getReadableDatabase();

        String selection = COLUMN_ITEM_DEST_ID + " = ? AND " + COLUMN_ITEM_FILE_CLASS + " = ?";
        String[] selectionArgs = {show + "", fileClass};

        Cursor cursor = db.query(
                TABLE_ITEM,
                null,
                selection,
                selectionArgs,
                null,null,null
        );

        int count = cursor.getCount();

        cursor.close();
        return count;
    }

    /**
     * Counts every row stored for the show.
     */
    public int queryItemCount(long showId, PodcastAppDatabaseHelper openHelper) {
        SQLiteDatabase db = openHelper.getReadableDatabase();

        String selection = COLUMN_ITEM_DEST_ID + " = ?";
        String[] selectionArgs = {showId + ""};

        Cursor cursor = db.query(
                TABLE_ITEM,
                null,
                selection,
                selectionArgs,
                null,null,null
        );

        int count = cursor.getCount();

        cursor.close();
        return count;

    }

    /**
     * Counts the show's rows still flagged as new; updateProgressForItem clears that flag once an
     * item counts as played.
     */
    public int queryNewItemCount(long showId, PodcastAppDatabaseHelper openHelper) {
        SQLiteDatabase db = openHelper.getReadableDatabase();

        String selection = "(" + COLUMN_ITEM_DEST_ID + " = ?)" + " AND " + "(" + COLUMN_ITEM_IS_NEW + " = 1)";
        String[] selectionArgs = {showId + ""};

        Cursor cursor = db.query(
                TABLE_ITEM,
                null,
                selection,
                selectionArgs,
                null,null,null
        );

        int count = cursor.getCount();

        cursor.close();
        return count;

    }

    /**
     * Counts the show's starred rows.
     */
    public int queryFavoritedCount(long showId, PodcastAppDatabaseHelper openHelper) {
        SQLiteDatabase db = openHelper.getReadableDatabase();

        String selection = "(" + COLUMN_ITEM_DEST_ID + " = ? AND " + COLUMN_ITEM_STAR + " = 1)";
        String[] selectionArgs = {showId + ""};

        Cursor cursor = db.query(
                TABLE_ITEM,
                null,
                selection,
                selectionArgs,
                null,null,null
        );

        int count = cursor.getCount();

        cursor.close();
        return count;

    }
    /**
     * Counts the show's rows whose downloaded_path is neither NULL nor empty, the same test used
     * by the download list filter.
     */
    public int queryDownloadedCount(long showId, PodcastAppDatabaseHelper openHelper) {
        SQLiteDatabase db = openHelper.getReadableDatabase();

        String selection = "(" + COLUMN_ITEM_DEST_ID + " = ? AND " + COLUMN_ITEM_DOWNLOADED + " is not null and " + COLUMN_ITEM_DOWNLOADED + "!= '')";
        String[] selectionArgs = {showId + ""};

        Cursor cursor = db.query(
                TABLE_ITEM,
                null,
                selection,
                selectionArgs,
                null,null,null
        );

        int count = cursor.getCount();

        cursor.close();
        return count;

    }


    /**
     * Sets one column to a number on every row of the show and returns how many rows changed; the
     * column name is used as given.
     */
    public int setAllEpisodesUpdated(long showId, String column, long value, PodcastAppDatabaseHelper openHelper) {
        ContentValues cv = new ContentValues();
        cv.put(column, value);

        SQLiteDatabase db = openHelper.getWritableDatabase();

        return db.update(TABLE_ITEM, cv, COLUMN_ITEM_DEST_ID + "=?", new String[] {showId + ""});

    }

    /**
     * Boolean variant; a showId of 0 or below updates every row in the table instead of one show's
     * rows.
     */
    public int setAllEpisodesUpdated(long showId, String column, boolean value, PodcastAppDatabaseHelper openHelper) {
        ContentValues cv = new ContentValues();
        cv.put(column, value);

        SQLiteDatabase db = openHelper.getWritableDatabase();

        if (showId > 0)
            return db.update(TABLE_ITEM, cv, COLUMN_ITEM_DEST_ID + "=?", new String[]{showId + ""});
        else
            return db.update(TABLE_ITEM, cv, null, null);
    }

    /**
     * Used together with create when the table is rebuilt; IF EXISTS makes it a no-op when the
     * table is absent.
     */
    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEM);
    }

    /**
     * Counts rows in one item category across all destinations.
     */
    public int queryItemsForCategoryCount(long categoryId, PodcastAppDatabaseHelper openHelper) {
        SQLiteDatabase db = openHelper.getReadableDatabase();

        String selection = "(" + COLUMN_ITEM_CATEGORY_ID + " = ? )";
        String[] selectionArgs = {categoryId + ""};

        Cursor cursor = db.query(
                TABLE_ITEM,
                null,
                selection,
                selectionArgs,
                null,null,null
        );

        int count = cursor.getCount();

        cursor.close();
        return count;

    }

    /**
     * Runs only when both destination-id string resources are non-empty; rows with the previous
     * destination are moved to the new one in one UPDATE.
     */
    public void checkStandaloneUpgrade(SQLiteDatabase db) {
        String previousDestId = LibsynApp.getContext().getResources().getString(R.string.previous_destination_id);
        String newDestId = LibsynApp.getContext().getResources().getString(R.string.new_destination_id);

        if (!Utils.empty(previousDestId) && !Utils.empty(newDestId)) {
            // move the items of the previous destination id over to the new one
            db.execSQL("UPDATE " + TABLE_ITEM + " SET " + COLUMN_ITEM_DEST_ID + " = " + newDestId  + " WHERE " + COLUMN_ITEM_DEST_ID + " = " + previousDestId);

        }
    }

    /**
     * Cursor over episodes rows that turns the current row into an Item; the query must include
     * every column in ITEM_TABLE, because getItem looks each one up by name.
     */
    public static class ItemCursor extends CursorWrapper {
        public ItemCursor(Cursor cursor) {
            super(cursor);
        }

        public Item getItem() {

            // Returns null when the cursor is not on a row, including on an empty cursor that was
            // never moved.
            if (isBeforeFirst() || isAfterLast())
                return null;

            long itemId = getLong(getColumnIndex(COLUMN_ITEM_ID));
            // The Item is built from item_id, and the _id row id is set separately right after.
            Item item = new Item(itemId);

            item.setId(getLong(getColumnIndex(COLUMN_ITEM_ROWID)));
            item.setDestId(getLong(getColumnIndex(COLUMN_ITEM_DEST_ID)));
            item.setTitle(getString(getColumnIndex(COLUMN_ITEM_TITLE)));
            item.setBody(getString(getColumnIndex(COLUMN_ITEM_BODY)));
            item.setBodyDirty(getString(getColumnIndex(COLUMN_ITEM_BODY_DIRTY)));
            item.setUrl(getString(getColumnIndex(COLUMN_ITEM_URL)));
            item.setFileClass(getString(getColumnIndex(COLUMN_ITEM_FILE_CLASS)));
            item.setPermalink(getString(getColumnIndex(COLUMN_ITEM_PERMALINK)));
            item.setBgImage(getString(getColumnIndex(COLUMN_ITEM_BGIMAGE)));
            item.setThumb(getString(getColumnIndex(COLUMN_ITEM_THUMB)));
            item.setBonus(getString(getColumnIndex(COLUMN_ITEM_BONUS)));
            item.setPdf(getString(getColumnIndex(COLUMN_ITEM_PDF)));
            item.setWallpaper(getString(getColumnIndex(COLUMN_ITEM_WALLPAPER)));
            item.setDuration(getInt(getColumnIndex(COLUMN_ITEM_DURATION)));
            item.setFileSize(getInt(getColumnIndex(COLUMN_ITEM_FILE_SIZE)));
            item.setStar(getInt(getColumnIndex(COLUMN_ITEM_STAR)) != 0);
            item.setDownloaded(getString(getColumnIndex(COLUMN_ITEM_DOWNLOADED)));
            item.setReleased(getString(getColumnIndex(COLUMN_ITEM_RELEASED)));
            // Stored seconds are multiplied by 1000, so 1500000000 becomes 1,500,000,000,000 ms; a
            // stored 0 comes back as the epoch, not as null.
            long timestamp = getInt(getColumnIndex(COLUMN_ITEM_TIMESTAMP));
            item.setTimeStamp(new Date(timestamp * 1000));
            item.setLastPlayed(getInt(getColumnIndex(COLUMN_ITEM_LAST_PLAYED)));
            item.setLowUrl(getString(getColumnIndex(COLUMN_ITEM_LOW_URL)));
            item.setLowDuration(getInt(getColumnIndex(COLUMN_ITEM_LOW_DURATION)));
            item.setLowFileSize(getInt(getColumnIndex(COLUMN_ITEM_LOW_FILE_SIZE)));
            item.setLowFileClass(getString(getColumnIndex(COLUMN_ITEM_LOW_FILE_CLASS)));
            timestamp = getInt(getColumnIndex(COLUMN_ITEM_UPDATE_TIMESTAMP));
            item.setUpdateTimestamp(new Date(timestamp * 1000));
            item.setPlayed(getInt(getColumnIndex(COLUMN_ITEM_IS_PLAYED)) != 0);

            // The sort dates are read with getLong, unlike the two timestamps above, and converted
            // from seconds in the same way.
            timestamp = getLong(getColumnIndex(COLUMN_ITEM_SORT_DATE));
            item.setSortDate(new Date(timestamp * 1000));

            timestamp = getLong(getColumnIndex(COLUMN_ITEM_STAR_SORT_DATE));
            item.setStarSortDate(new Date(timestamp * 1000));

            item.setLockable(getInt(getColumnIndex(COLUMN_ITEM_LOCKABLE)) != 0);

            item.setBonusFileClass(getString(getColumnIndex(COLUMN_ITEM_BONUS_FILECLASS)));
            item.setBonusTitle(getString(getColumnIndex(COLUMN_ITEM_BONUS_TITLE)));
            item.setBonusPdfTitle(getString(getColumnIndex(COLUMN_ITEM_BONUS_PDF_TITLE)));
            item.setBonusWallpaperTitle(getString(getColumnIndex(COLUMN_ITEM_BONUS_WALLPAPER_TITLE)));
            // Flags are stored as integers, and any non-zero value reads back as true.
            item.setAutoDownload(getInt(getColumnIndex(COLUMN_ITEM_IS_AUTO_DOWNLOAD)) != 0);
            item.setIsPlaying(getInt(getColumnIndex(COLUMN_ITEM_IS_PLAYING)) != 0);
            item.setItemCategoryId(getLong(getColumnIndex(COLUMN_ITEM_CATEGORY_ID)));
            item.setIsNew(getInt(getColumnIndex(COLUMN_ITEM_IS_NEW)) != 0);
            item.setCommentUrl(getString(getColumnIndex(COLUMN_ITEM_COMMENT_URL)));

            return item;
        }
    }
}
