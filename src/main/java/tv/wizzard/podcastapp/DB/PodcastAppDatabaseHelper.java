/*
 * Keeps the app's local SQLite database as a lazily created singleton helper that owns one table
 * helper per table and passes them either the open database or itself. On first creation every
 * table is built, and when an app dest id is configured two default playlists are seeded. On a
 * version change the tables are migrated one version at a time, or dropped and rebuilt when the
 * old schema is too old or a migration throws. After open, a standalone upgrade check runs against
 * three of the tables. The rest of the class is a facade whose methods forward to the matching
 * table helper, with a few that unwrap a single row from a cursor.
 */
package tv.wizzard.podcastapp.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;

public class PodcastAppDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "data";
    /**
     * Raising this number makes existing installs go through onUpgrade, which steps each table
     * helper through every version up to this one.
     */
    private final static int VERSION = 25;

    /**
     * One helper per table, built in the constructor and kept for the life of the singleton; they
     * take either an open database or this helper on each call.
     */
    private final ShowDatabase mShowDb;
    private final ItemDatabase mItemDb;
    private final AlertDatabase mAlertDb;
    private final CategoryDatabase mCategoryDb;
    private final DownloadsDatabase mDownloadsDb;
    private final PlaylistOrderDatabase mPlaylistOrderDb;
    private final PlaylistDatabase mPlaylistDb;
    private final ApplicationDatabase mAppDb;
    private final ItemCategoryDatabase mItemCategoryDb;
    private final ExternalShowDatabase mExternalShowDb;
    private final ExternalItemDatabase mExternalItemDb;

    /**
     * Created on the first call to get() and then reused for the whole process.
     */
    private static PodcastAppDatabaseHelper sPodcastAppDatabaseHelper;

    private PodcastAppDatabaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);

        mShowDb = new ShowDatabase();
        mItemDb = new ItemDatabase();
        mAlertDb = new AlertDatabase();
        mCategoryDb = new CategoryDatabase();
        mDownloadsDb = new DownloadsDatabase();
        mPlaylistOrderDb = new PlaylistOrderDatabase();
        mPlaylistDb = new PlaylistDatabase();
        mAppDb = new ApplicationDatabase();
        mItemCategoryDb = new ItemCategoryDatabase();
        mExternalShowDb = new ExternalShowDatabase();
        mExternalItemDb = new ExternalItemDatabase();
    }

    /**
     * Builds the helper from the application context held by LibsynApp, so callers never need to
     * supply a Context.
     */
    public static PodcastAppDatabaseHelper get() {
        if (sPodcastAppDatabaseHelper == null) {
            sPodcastAppDatabaseHelper = new PodcastAppDatabaseHelper(LibsynApp.getContext());
        }

        return sPodcastAppDatabaseHelper;
    }

    @Override
    public void onOpen(SQLiteDatabase sqLiteDatabase) {
        // The standalone upgrade check writes to the database, so it is skipped when the
        // connection is read-only.
        if (sqLiteDatabase.isReadOnly()){
            return;
        }

        // check for standalone migration to new version
        checkStandaloneUpgrade(sqLiteDatabase);
    }

    /**
     * Runs on every writable open, not just once, so the show, item and playlist checks are
     * reached each time the app opens its database without an app dest id.
     */
    private void checkStandaloneUpgrade(SQLiteDatabase sqLiteDatabase) {
        // only runs when no app dest id is configured
        if (!Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id))) {
            return;
        }

        mShowDb.checkStandaloneUpgrade(sqLiteDatabase);
        mItemDb.checkStandaloneUpgrade(sqLiteDatabase);
        mPlaylistDb.checkStandaloneUpgrade(sqLiteDatabase);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // All eleven tables are created here; dropDBs also calls this method to rebuild the schema
        // after dropping everything.
        mShowDb.create(sqLiteDatabase);
        mItemDb.create(sqLiteDatabase);
        mAlertDb.create(sqLiteDatabase);
        mCategoryDb.create(sqLiteDatabase);
        mDownloadsDb.create(sqLiteDatabase);
        mPlaylistOrderDb.create(sqLiteDatabase);
        mPlaylistDb.create(sqLiteDatabase);
        mAppDb.create(sqLiteDatabase);
        mItemCategoryDb.create(sqLiteDatabase);
        mExternalShowDb.create(sqLiteDatabase);
        mExternalItemDb.create(sqLiteDatabase);

        // createInitialRecords parses app_dest_id as an integer, so seeding only happens when that
        // resource holds a value.
        if (!Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id))) {
            createInitialRecords(sqLiteDatabase);
        }
    }

    /**
     * Seeds a starred-only playlist and a downloaded-only playlist for the configured dest id.
     * Every write uses the database passed into onCreate, because calling getWritableDatabase
     * while onCreate is still running would reopen the helper recursively, which SQLiteOpenHelper
     * rejects.
     */
    private void createInitialRecords(SQLiteDatabase sqLiteDatabase) {
        // starred episodes
        Playlist newPlaylist = new Playlist();
        newPlaylist.setTimeStamp(new Date(System.currentTimeMillis()));
        newPlaylist.setIncludeStarredOnly(true);
        newPlaylist.setDestId(Integer.parseInt(LibsynApp.getContext().getResources().getString(R.string.app_dest_id)));
        // The value returned by updatePlaylist is used as the new playlist's id for filling its
        // order rows and for the saved preference.
        long starPlaylistId = mPlaylistDb.updatePlaylist(newPlaylist, sqLiteDatabase);

        ArrayList<String> selectionArgList = new ArrayList<>();
        ListDescriptor listDescriptor = newPlaylist.determineListDescriptor();
        // Converts the playlist's filter into a SQL selection and fills selectionArgList with the
        // matching arguments, which are passed on together to fill the playlist order.
        String selectionString = mItemDb.getQuerySelection(listDescriptor, selectionArgList);
        mPlaylistOrderDb.determinePlaylist(sqLiteDatabase, starPlaylistId, selectionString, selectionArgList, false);

        // Stores the starred playlist's id as a long preference under this key.
        Utils.saveLongPreference(starPlaylistId, "LibsynStarPlaylist");

        // downloaded episodes
        newPlaylist = new Playlist();
        newPlaylist.setTimeStamp(new Date(System.currentTimeMillis()));
        newPlaylist.setIncludeDownloadedOnly(true);
        newPlaylist.setDestId(Integer.parseInt(LibsynApp.getContext().getResources().getString(R.string.app_dest_id)));
        long downloadPlaylistId = mPlaylistDb.updatePlaylist(newPlaylist, sqLiteDatabase);

        selectionArgList = new ArrayList<>();
        listDescriptor = newPlaylist.determineListDescriptor();
        selectionString = mItemDb.getQuerySelection(listDescriptor, selectionArgList);
        mPlaylistOrderDb.determinePlaylist(sqLiteDatabase, downloadPlaylistId, selectionString, selectionArgList, false);

        // Stores the downloaded playlist's id as a long preference under this key, alongside the
        // starred one.
        Utils.saveLongPreference(downloadPlaylistId, "LibsynDownloadPlaylist");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        try {
            // Any install older than the libsyn_min_db_version resource is not migrated at all.
            // For example, with a minimum of 10 and an old version of 9, every table is dropped
            // and recreated.
            if (oldVersion < Integer.valueOf(LibsynApp.getContext().getResources().getString(R.string.libsyn_min_db_version))) {
                dropDBs(sqLiteDatabase);
                return;
            }

            boolean updateDownloadedItems = false;
            // Version 8 is a second, fixed floor. Anything below it is also dropped in the else
            // branch, even when the resource minimum is lower.
            if (oldVersion >= 8) {
                // The pre-increment passes each helper the version being reached, not the one
                // being left. For example, going from 12 to 25 calls every helper with 13, then
                // 14, and so on up to 25, always in the same table order within each step.
                while (oldVersion < newVersion) {
                    mShowDb.migrateToVersion(sqLiteDatabase, ++oldVersion);
                    mItemDb.migrateToVersion(sqLiteDatabase, oldVersion);
                    mAlertDb.migrateToVersion(sqLiteDatabase, oldVersion);
                    mCategoryDb.migrateToVersion(sqLiteDatabase, oldVersion);
                    mDownloadsDb.migrateToVersion(sqLiteDatabase, oldVersion);
                    mPlaylistOrderDb.migrateToVersion(sqLiteDatabase, oldVersion);
                    mPlaylistDb.migrateToVersion(sqLiteDatabase, oldVersion);
                    mAppDb.migrateToVersion(sqLiteDatabase, oldVersion);
                    mItemCategoryDb.migrateToVersion(sqLiteDatabase, oldVersion);
                    mExternalShowDb.migrateToVersion(sqLiteDatabase, oldVersion);
                    mExternalItemDb.migrateToVersion(sqLiteDatabase, oldVersion);

                    // This becomes true only when the step reaching 13 runs, that is when
                    // oldVersion < 13 <= newVersion.
                    if (oldVersion == 13) {
                        updateDownloadedItems = true;
                    }
                }

                // The download fix-up runs once, after every step has finished, so it works on the
                // final item and show schema.
                if (updateDownloadedItems) {
                    doDownloadMigration(sqLiteDatabase);
                }
            }
            else {
                dropDBs(sqLiteDatabase);
            }
        }
        catch (Exception e) {
            // if upgrade fails, start from scratch
            dropDBs(sqLiteDatabase);
        }
    }

    /**
     * Drops all eleven tables, recreates them through onCreate, which may seed the default
     * playlists again, and then tells the user that local data was lost.
     */
    private void dropDBs(SQLiteDatabase sqLiteDatabase) {
        mItemDb.dropTable(sqLiteDatabase);
        mShowDb.dropTable(sqLiteDatabase);
        mCategoryDb.dropTable(sqLiteDatabase);
        mAlertDb.dropTable(sqLiteDatabase);
        mDownloadsDb.dropTable(sqLiteDatabase);
        mPlaylistOrderDb.dropTable(sqLiteDatabase);
        mPlaylistDb.dropTable(sqLiteDatabase);
        mAppDb.dropTable(sqLiteDatabase);
        mItemCategoryDb.dropTable(sqLiteDatabase);
        mExternalShowDb.dropTable(sqLiteDatabase);
        mExternalItemDb.dropTable(sqLiteDatabase);
        onCreate(sqLiteDatabase);
        // The notice is posted to the main looper with a 5000 ms delay, so the broadcast is sent
        // on the main thread after the upgrade has returned, not during the database open.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Bundle info = new Bundle();
                info.putString("title", "Unable to upgrade");
                info.putString("message", "Saved items such as played episodes, starred and downloaded episodes cannot be retained.  Previous app version was too old to recover.");
                // The notice goes out as a broadcast with the SYSTEM_MESSAGE action and carries
                // title and message extras.
                new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", info);
            }
        }, 5000);
    }

    /**
     * For every item, looks up the show with the item's dest id and, when one exists, lets the
     * item re-check its downloaded state against that show's app id, then writes the item back.
     * Items without a matching show are left unchanged.
     */
    private void doDownloadMigration(SQLiteDatabase sqLiteDatabase) {
        // migrate download items to have show app ids
        ItemDatabase.ItemCursor itemCursor = mItemDb.queryItems(sqLiteDatabase, null);
        itemCursor.moveToFirst();
        // The loop below stops only when getItem yields null, so it relies on the cursor returning
        // no item once it has moved past the last row.
        Item item = itemCursor.getItem();

        while (item != null) {
            ShowDatabase.ShowCursor showCursor = mShowDb.queryShow(sqLiteDatabase, item.getDestId());
            showCursor.moveToFirst();
            Show show = showCursor.getShow();
            if (show != null) {
                item.checkAlreadyDownloaded(show.getAppId());
                mItemDb.updateItem(sqLiteDatabase, item);
            }
            itemCursor.moveToNext();
            item = itemCursor.getItem();
            // A separate show cursor is opened on each pass, so it is closed at the end of every
            // iteration rather than once after the loop.
            showCursor.close();
        }

        itemCursor.close();
    }

    /**
     * Takes an already open database instead of this helper, for callers that hold a database
     * handle. Other methods, such as the overload below, pass this helper instead.
     */
    public long updateShow(SQLiteDatabase sqLiteDatabase, Show show) {
        return mShowDb.updateShow(sqLiteDatabase, sqLiteDatabase, show);
    }

    public long updateShow(Show show) {
        return mShowDb.updateShow(show, this);
    }

    public ShowDatabase.ShowCursor queryShow(long destId) {
        return mShowDb.queryShow(destId, this);
    }

    public long updateItem(Item item) {
        return mItemDb.updateItem(item, this);
    }

    public boolean removeItem(long itemId) {
        return mItemDb.removeItem(itemId, this);
    }

    public ItemDatabase.ItemCursor queryItem(long itemId) {
        return mItemDb.queryItem(itemId, this);
    }

    public ItemDatabase.ItemCursor queryNewestAudioItem(long destId) {
        return mItemDb.queryNewestAudioItem(destId, this);
    }

    public ItemDatabase.ItemCursor queryMarkDateRange(Date startDate, Date endDate, long destId) {
        return mItemDb.queryMarkDateRange(this, startDate, endDate, destId);
    }

    public ItemDatabase.ItemCursor queryUnupdatedItems(Date markDate, long destId) {
        return mItemDb.queryUnupdatedItems(this, markDate, destId);
    }

    public ItemDatabase.ItemCursor queryShowNewOrAutoDownloadItems(Date markDate, long destId) {
        return mItemDb.queryShowNewOrAutoDownloadItems(this, markDate, destId);
    }

    public ItemDatabase.ItemCursor queryAutoDownloadedItems(long destId) {
        return mItemDb.queryAutoDownloadedItems(this, destId);
    }

    public ItemDatabase.ItemCursor queryItems(ListDescriptor listDescriptor) {
        return mItemDb.queryItems(this, listDescriptor);
    }

    public Cursor queryPlaylistInfo(long playlistId) {
        return mItemDb.queryPlaylistInfo(this, playlistId);
    }

    public long updateCategory(Category category) {
        return mCategoryDb.updateCategory(category, this);
    }

    public CategoryDatabase.CategoryCursor queryCategory(long categoryId) {
        return mCategoryDb.queryCategory(categoryId, this);
    }

    public long updateDownloads(Downloads downloads) {
        return mDownloadsDb.updateDownloads(downloads, this);
    }

    public boolean removeDownloads(long downloadsId) {
        return mDownloadsDb.removeDownloads(downloadsId, this);
    }

    public DownloadsDatabase.DownloadsCursor queryAllDownloads() {
        return mDownloadsDb.queryAllDownloads(this);
    }

    public DownloadsDatabase.DownloadsCursor queryDownload(long downloadsId) {
        return mDownloadsDb.queryDownload(downloadsId, this);
    }

    public DownloadsDatabase.DownloadsCursor queryDownload(long itemId, int type) {
        return mDownloadsDb.queryDownload(itemId, type, this);
    }

    public boolean updateProgressForItem(long itemId, int progress) {
        return mItemDb.updateProgressForItem(itemId, progress, this);
    }

    public boolean updateInstallPositionForShow(long destId, int installPosition) {
        return mShowDb.updateInstallPositionForShow(destId, installPosition, this);
    }

    public long updatePlaylistOrder(PlaylistOrder listOrder)  {
        return mPlaylistOrderDb.updatePlaylistOrder(listOrder, this);
    }

    public PlaylistOrderDatabase.PlaylistOrderCursor queryPlaylistOrder(long rowId) {
        return mPlaylistOrderDb.queryPlaylistOrder(rowId, this);
    }

    public PlaylistOrderDatabase.PlaylistOrderCursor queryPlaylistOrderByItemIdAndList(long itemId, long listId) {
        return mPlaylistOrderDb.queryPlaylistOrder(itemId, listId, this);
    }

    public long updatePlaylist(Playlist playlist) {
        return mPlaylistDb.updatePlaylist(playlist, this);
    }

    public PlaylistDatabase.PlaylistCursor queryPlaylist(long playlistId) {
        return mPlaylistDb.queryPlaylist(playlistId, this);
    }

    public PlaylistDatabase.PlaylistCursor queryPlaylist(long destId, boolean starOnly, boolean downloadOnly) {
        return mPlaylistDb.queryPlaylist(destId, starOnly, downloadOnly, this);
    }

    public PlaylistDatabase.PlaylistCursor queryPlaylists(boolean includeHidden) {
        return mPlaylistDb.queryPlaylists(this, includeHidden);
    }

    public int queryMaxPlaylistOrder() {
        return mPlaylistDb.queryMaxPlaylistOrder(this);
    }

    /**
     * Rebuilds a playlist's order rows from its filter on the writable database, then reads the
     * matching items back and numbers them 1..n in cursor order. For example, three matching items
     * get display orders 1, 2 and 3 for this descriptor.
     */
    public void determinePlaylist(Playlist playlist) {
        ArrayList<String> selArgs = new ArrayList<>();
        ListDescriptor listDescriptor = playlist.determineListDescriptor();
        String selectionString = mItemDb.getQuerySelection(listDescriptor, selArgs);
        // This call passes true where createInitialRecords passes false. It uses
        // getWritableDatabase because it runs outside the helper's create and upgrade callbacks.
        mPlaylistOrderDb.determinePlaylist(getWritableDatabase(), playlist.getId(), selectionString, selArgs,true);

        ItemDatabase.ItemCursor cursor = ItemManager.get().queryItems(listDescriptor);
        cursor.moveToFirst();
        int displayOrder = 0;

        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop body
        // never runs.
        while (!cursor.isAfterLast()) {
            Item item = cursor.getItem();
            item.setDisplayOrder(++displayOrder, listDescriptor);
            cursor.moveToNext();
        }

        cursor.close();
    }

    public int getMaxOrderForPlaylistId(long playlistId) {
        return mPlaylistOrderDb.getMaxOrderForPlaylistId(playlistId, this);
    }

    public boolean setOrderForEpisode(long playlistId, long itemId, int displayOrder) {
        return mPlaylistOrderDb.setOrderForEpisode(playlistId, itemId, displayOrder, this);
    }

    public ItemDatabase.ItemCursor queryNextItems(ListDescriptor listDescriptor, long itemId, boolean isPlayNext) {
        return mItemDb.queryNextItems(this, listDescriptor, itemId, isPlayNext);
    }

    public int queryItemCountForPremium(long destId) {
        return mItemDb.queryItemCountForPremium(destId, this);
    }

    public int queryItemCountForBonus(long destId) {
        return mItemDb.queryItemCountForBonus(destId, this);
    }

    public int queryItemCountForFileClass(long destId, String fileClass) {
        return mItemDb.queryItemCountForFileClass(destId, fileClass, this);
    }

    public int queryItemCount(long destId) {
        return mItemDb.queryItemCount(destId, this);
    }

    public int queryNewItemCount(long destId) {
        return mItemDb.queryNewItemCount(destId, this);
    }

    public int queryFavoritedCount(long destId) {
        return mItemDb.queryFavoritedCount(destId, this);
    }

    public int queryDownloadedCount(long destId) {
        return mItemDb.queryDownloadedCount(destId, this);
    }

    /**
     * This overload writes a numeric value into the given column for every episode of the dest id.
     * The next overload writes a boolean instead.
     */
    public int setAllEpisodesUpdated(long destId, String column, long value) {
        return mItemDb.setAllEpisodesUpdated(destId, column, value, this);
    }

    public int setAllEpisodesUpdated(long destId, String column, boolean boolValue) {
        return mItemDb.setAllEpisodesUpdated(destId, column, boolValue, this);
    }

    public AlertDatabase.AlertsCursor queryAlert(long alertId) {
        return mAlertDb.queryAlert(alertId, this);
    }

    public long updateAlert(Alert alert) {
        return mAlertDb.updateAlert(alert, this);
    }

    public AlertDatabase.AlertsCursor queryAlerts(long destId) {
        return mAlertDb.queryAlerts(destId, this);
    }

    public AlertDatabase.AlertsCursor queryUnupdatedAlerts(Date markDate) {
        return mAlertDb.queryUnupdatedAlerts(this, markDate);
    }

    public boolean removeAlert(long alertId) {
        return mAlertDb.removeAlert(alertId, this);
    }

    public long updateApplication(Application appInfo) {
        return mAppDb.updateApplication(appInfo, this);
    }

    public ApplicationDatabase.AppCursor queryApplication() {
        return mAppDb.queryApp(this);
    }

    public CategoryDatabase.CategoryCursor queryUnupdatedCategories(Date startDate) {
        return mCategoryDb.queryUnupdatedCategories(this, startDate);
    }

    public boolean removeCategory(long categoryId) {
        return mCategoryDb.removeCategory(categoryId, this);
    }

    public CategoryDatabase.CategoryCursor queryCategories() {
        return mCategoryDb.queryCategories(this);
    }

    public ShowDatabase.ShowCursor queryMyShowsWithAudio() {
        return mShowDb.queryMyShowsWithAudio(this);
    }

    public ShowDatabase.ShowCursor queryMyShows(String searchTerm) {
        return mShowDb.queryMyShows(this, searchTerm);
    }

    public ShowDatabase.ShowCursor queryMyPushShows() {
        return mShowDb.queryMyPushShows(this);
    }

    public ShowDatabase.ShowCursor queryShows(SQLiteDatabase db) {
        return mShowDb.queryShows(db, this);
    }

    public ShowDatabase.ShowCursor queryShows() {
        return mShowDb.queryShows(this);
    }

    public void removePlaylist(long playlistId) {
        // The playlist's order rows are removed before the playlist row itself.
        mPlaylistOrderDb.removeAllPlaylistOrder(playlistId, this);
        mPlaylistDb.removePlaylist(playlistId, this);
    }

    public ItemCategoryDatabase.ItemCategoryCursor queryCategoryByName(String categoryName)  {
        return mItemCategoryDb.queryCategoryByName(this, categoryName);
    }

    public long updateItemCategory(ItemCategory itemCategory) {
        return mItemCategoryDb.updateItemCategory(itemCategory, this);
    }

    public int countItemCatagories() {
        return mItemCategoryDb.countItemCatagories(this);
    }

    public ItemCategoryDatabase.ItemCategoryCursor queryItemCategories() {
        return mItemCategoryDb.queryItemCategories(this);
    }

    public int queryItemsForCategoryCount(long itemCategoryId) {
        return mItemDb.queryItemsForCategoryCount(itemCategoryId, this);
    }

    public boolean removeItemCategory(long categoryId) {
        return mItemCategoryDb.removeItemCategory(categoryId, this);
    }

    /**
     * Returns the dest id stored for the feed URL, or -1 when no external show row matches. The
     * row is read into an object before the cursor is closed, so the id is still available
     * afterwards.
     */
    public long queryExternalShow(String feedUrl) {
        long externalDestId = -1;
        ExternalShowDatabase.ExternalShowCursor cursor = mExternalShowDb.queryExternalShow(feedUrl, this);
        cursor.moveToFirst();
        ExternalShow externalShow = null;

        if (!cursor.isAfterLast()) {
            externalShow = cursor.getExternalShow();
        }

        cursor.close();

        if (externalShow != null) {
            externalDestId = externalShow.getDestId();
        }

        return externalDestId;
    }

    /**
     * Reads the row that queryExternalLastDestId returns and yields its dest id, or -1 when the
     * table has no rows.
     */
    public long queryExternalLastDestId() {
        long externalDestId = -1;
        ExternalShowDatabase.ExternalShowCursor cursor = mExternalShowDb.queryExternalLastDestId(this);
        cursor.moveToFirst();
        ExternalShow externalShow = null;

        if (!cursor.isAfterLast()) {
            externalShow = cursor.getExternalShow();
        }

        cursor.close();

        if (externalShow != null) {
            externalDestId = externalShow.getDestId();
        }

        return externalDestId;
    }

    public long updateExternalShow(ExternalShow externalShow) {
        return mExternalShowDb.updateExternalShow(externalShow, this);
    }

    /**
     * Returns the feed URL for the dest id, or null when no external show row exists for it.
     */
    public String queryExternalShowFeed(long destId) {
        String feedUrl;
        ExternalShowDatabase.ExternalShowCursor cursor = mExternalShowDb.queryExternalShow(destId, this);
        cursor.moveToFirst();
        ExternalShow externalShow = null;

        if (!cursor.isAfterLast()) {
            externalShow = cursor.getExternalShow();
        }

        cursor.close();

        if (externalShow != null) {
            feedUrl = externalShow.getFeedUrl();
        } else {
            feedUrl = null;
        }

        return feedUrl;
    }

    public ExternalItemDatabase.ExternalItemCursor queryExternalItemByField(String column, String value) {
        return mExternalItemDb.queryExternalItemByField(column, value, this);
    }

    public long updateExternalItem(ExternalItem newItem) {
        return mExternalItemDb.updateExternalItem(newItem, this);
    }

    /**
     * Reads the row that queryExternalLastItemId returns and yields its item id, or -1 when there
     * are no external items.
     */
    public long queryExternalLastItemId() {
        long externalItemId = -1;
        ExternalItemDatabase.ExternalItemCursor cursor = mExternalItemDb.queryExternalLastItemId(this);
        cursor.moveToFirst();
        ExternalItem externalItem = null;

        if (!cursor.isAfterLast()) {
            externalItem = cursor.getExternalItem();
        }

        cursor.close();

        if (externalItem != null) {
            externalItemId = externalItem.getItemId();
        }

        return externalItemId;
    }
}
