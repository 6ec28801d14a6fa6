/*
 * Keeps podcast show records in one SQLite table: SHOW_TABLE lists the columns, create builds the
 * table through SqlHelper, and migrateToVersion hands schema upgrades to ShowMigrateDb. Writes go
 * through updateShow, which turns a Show into ContentValues and then either updates the row with
 * that dest_id or inserts a new one. Reads return a ShowCursor, whose getShow maps the current row
 * back into a Show. dest_id is the key for reading and writing a single show, and an
 * install_position of 0 or more marks the rows that the "my shows" queries return. Dates are
 * stored as whole seconds and booleans as 0/1 integers.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class ShowDatabase {
	public static final String TABLE_SHOW = "shows";
	private static final String COLUMN_SHOW_ROWID = "_id";
	/**
	 * Public because other code refers to the lookup key; every single-show read and write in this
	 * class matches on this column.
	 */
	public static final String COLUMN_SHOW_DEST_ID = "dest_id";
	private static final String COLUMN_SHOW_APPID = "app_id";
	private static final String COLUMN_SHOW_TITLE = "title";
	private static final String COLUMN_SHOW_PHONE = "phone";
	private static final String COLUMN_SHOW_TWITTER = "twitter";
	private static final String COLUMN_SHOW_WEBSITE = "website";
	private static final String COLUMN_SHOW_FACEBOOK = "facebook";
	private static final String COLUMN_SHOW_EMAIL = "email";
	private static final String COLUMN_SHOW_ARCHIVES_STATE = "archives_state";
	private static final String COLUMN_SHOW_URL = "url";
	private static final String COLUMN_SHOW_SELECTED_POSITION = "selected_position";
	private static final String COLUMN_SHOW_THUMBNAIL = "thumbnail";
	private static final String COLUMN_SHOW_LAST_UPDATED = "last_updated";
	private static final String COLUMN_SHOW_SPLASH_URL = "splash_url";
	private static final String COLUMN_SHOW_ICON_URL = "icon_url";
	private static final String COLUMN_SHOW_BG_URL = "bg_url";
	private static final String COLUMN_SHOW_POSITION = "position";
	/**
	 * Defaults to -1, which keeps a new row out of every "my shows" query until a value of 0 or
	 * more is written here.
	 */
	private static final String COLUMN_SHOW_INSTALL_POSITION = "install_position";
	private static final String COLUMN_SHOW_PRODUCT_ID = "product_id";
	private static final String COLUMN_SHOW_PURCHASE_REQUEST_ID = "purchase_request_id";
	private static final String COLUMN_SHOW_CUTOFF_DATE = "cutoff_date";
	private static final String COLUMN_SHOW_LAST_SEARCH_TERM = "last_search_term";
	private static final String COLUMN_SHOW_WALLPAPER_URL = "wallpaper_url";				
	private static final String COLUMN_SHOW_PDF_URL = "pdf_url";
	private static final String COLUMN_SHOW_BONUS_URL = "bonus_url";
	private static final String COLUMN_SHOW_TROUBLESHOOTING_URL = "troubleshooting_url";
	private static final String COLUMN_SHOW_HAS_AUDIO = "has_audio";
	private static final String COLUMN_SHOW_HAS_VIDEO = "has_video";
	private static final String COLUMN_SHOW_HAS_TEXT = "has_text";	
	private static final String COLUMN_SHOW_HAS_PDF = "has_pdf";
	private static final String COLUMN_SHOW_HAS_BONUS = "has_bonus";
	private static final String COLUMN_SHOW_HAS_PREMIUM = "has_premium";
	private static final String COLUMN_SHOW_WALLPAPER_TITLE = "wallpaper_title";
	private static final String COLUMN_SHOW_PDF_TITLE = "pdf_title";	
	private static final String COLUMN_SHOW_BONUS_TITLE = "bonus_title";
	private static final String COLUMN_SHOW_ITEM_COUNT = "item_count";
	private static final String COLUMN_SHOW_HAS_ALERTS = "has_alerts";
	private static final String COLUMN_SHOW_APP_ROWID = "app_rowid";
	private static final String COLUMN_SHOW_DESCRIPTION = "description";
	private static final String COLUMN_SHOW_ID = "show_id";
	private static final String COLUMN_SHOW_CATEGORIES_STATE = "categories_state";
	private static final String COLUMN_SHOW_TOPBAR_MAIN_IMAGE = "topbar_main_image";
	private static final String COLUMN_SHOW_ITEMS_URL = "items_url";
	private static final String COLUMN_SHOW_IS_AUTHORIZIED = "is_authorized";
	private static final String COLUMN_SHOW_SNS_SUBSCRIPTION_ARN = "sns_subscription_arn";

	/**
	 * Wraps any query result on the shows table; the caller owns the cursor and must close it.
	 */
	public static class ShowCursor extends CursorWrapper {
		
		public ShowCursor(Cursor c) {
			super(c);
		}

		/**
		 * Reads only the current row, so a fresh cursor gives null until moveToFirst or moveToNext
		 * succeeds.
		 */
		public Show getShow() {
			if (isBeforeFirst() || isAfterLast())
				return null;
			
			long destId = getInt(getColumnIndex(COLUMN_SHOW_DEST_ID));
			Show show = new Show(destId);
			
			show.setId(getLong(getColumnIndex(COLUMN_SHOW_ROWID)));
			show.setAppId(getString(getColumnIndex(COLUMN_SHOW_APPID)));
			show.setTitle(getString(getColumnIndex(COLUMN_SHOW_TITLE)));
			show.setPhone(getString(getColumnIndex(COLUMN_SHOW_PHONE)));
			show.setTwitter(getString(getColumnIndex(COLUMN_SHOW_TWITTER)));
			show.setWebsite(getString(getColumnIndex(COLUMN_SHOW_WEBSITE)));
			show.setFacebook(getString(getColumnIndex(COLUMN_SHOW_FACEBOOK)));
			show.setEmail(getString(getColumnIndex(COLUMN_SHOW_EMAIL)));
			show.setArchivesState(getString(getColumnIndex(COLUMN_SHOW_ARCHIVES_STATE)));
			show.setUrl(getString(getColumnIndex(COLUMN_SHOW_URL)));
			show.setSelectedPosition(getInt(getColumnIndex(COLUMN_SHOW_SELECTED_POSITION)));
			show.setThumbnail(getInt(getColumnIndex(COLUMN_SHOW_THUMBNAIL)));
			// Stored seconds become Java milliseconds, e.g. 90 becomes 90000; the column default
			// of 0 comes back as Date(0) rather than null.
			long last_updated = getLong(getColumnIndex(COLUMN_SHOW_LAST_UPDATED));
			show.setLastUpdated(new Date(last_updated * 1000));
			show.setSplashUrl(getString(getColumnIndex(COLUMN_SHOW_SPLASH_URL)));
			show.setIconUrl(getString(getColumnIndex(COLUMN_SHOW_ICON_URL)));
			show.setBgUrl(getString(getColumnIndex(COLUMN_SHOW_BG_URL)));
			show.setPosition(getInt(getColumnIndex(COLUMN_SHOW_POSITION)));
			show.setInstallPosition(getInt(getColumnIndex(COLUMN_SHOW_INSTALL_POSITION)));
			show.setProductId(getString(getColumnIndex(COLUMN_SHOW_PRODUCT_ID)));			
			show.setPurchaseRequestId(getString(getColumnIndex(COLUMN_SHOW_PURCHASE_REQUEST_ID)));
			long cutoffDate = getLong(getColumnIndex(COLUMN_SHOW_CUTOFF_DATE));
			show.setCutoffDate(new Date(cutoffDate * 1000));
			show.setLastSearchTerm(getString(getColumnIndex(COLUMN_SHOW_LAST_SEARCH_TERM)));
			show.setWallpaperUrl(getString(getColumnIndex(COLUMN_SHOW_WALLPAPER_URL)));			
			show.setPdfUrl(getString(getColumnIndex(COLUMN_SHOW_PDF_URL)));
			show.setBonusUrl(getString(getColumnIndex(COLUMN_SHOW_BONUS_URL)));
			show.setTroubleshootingUrl(getString(getColumnIndex(COLUMN_SHOW_TROUBLESHOOTING_URL)));
			// Any nonzero value reads as true, so 0/1 integers written from booleans round-trip.
			show.setHasAudio(getInt(getColumnIndex(COLUMN_SHOW_HAS_AUDIO)) == 0 ? false : true);
			show.setHasVideo(getInt(getColumnIndex(COLUMN_SHOW_HAS_VIDEO)) == 0 ? false : true);
			show.setHasPdf(getInt(getColumnIndex(COLUMN_SHOW_HAS_PDF)) == 0 ? false : true);
			show.setHasText(getInt(getColumnIndex(COLUMN_SHOW_HAS_TEXT)) == 0 ? false : true);
			show.setHasBonus(getInt(getColumnIndex(COLUMN_SHOW_HAS_BONUS)) == 0 ? false : true);
			show.setHasPremium(getInt(getColumnIndex(COLUMN_SHOW_HAS_PREMIUM)) == 0 ? false : true);
			show.setWallpaperTitle(getString(getColumnIndex(COLUMN_SHOW_WALLPAPER_TITLE)));
			show.setPdfTitle(getString(getColumnIndex(COLUMN_SHOW_PDF_TITLE)));
			show.setBonusTitle(getString(getColumnIndex(COLUMN_SHOW_BONUS_TITLE)));
			show.setItemCount(getInt(getColumnIndex(COLUMN_SHOW_ITEM_COUNT)));
			show.setHasAlerts(getInt(getColumnIndex(COLUMN_SHOW_HAS_ALERTS)) == 0 ? false : true);
			show.setAppRowId(getLong(getColumnIndex(COLUMN_SHOW_APP_ROWID)));
			show.setDescription(getString(getColumnIndex(COLUMN_SHOW_DESCRIPTION)));
			show.setShowId(getInt(getColumnIndex(COLUMN_SHOW_ID)));
			show.setCategoriesState(getString(getColumnIndex(COLUMN_SHOW_CATEGORIES_STATE)));
			show.setTopbarMainImageUrl(getString(getColumnIndex(COLUMN_SHOW_TOPBAR_MAIN_IMAGE)));
			show.setItemsUrl(getString(getColumnIndex(COLUMN_SHOW_ITEMS_URL)));
			show.setIsAuthorized(getInt(getColumnIndex(COLUMN_SHOW_IS_AUTHORIZIED)) == 0 ? false : true);
			show.setSNSSubscriptionArn(getString(getColumnIndex(COLUMN_SHOW_SNS_SUBSCRIPTION_ARN)));
			return show;
		}
	}
	
	/**
	 * Array order becomes column order in the created table; _id must stay first because
	 * updateShow reads the row id from column index 0.
	 */
	private static final SqlHelper.TableColumn[] SHOW_TABLE = {
		new SqlHelper.TableColumn(COLUMN_SHOW_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),//0
		new SqlHelper.TableColumn(COLUMN_SHOW_DEST_ID, " INTEGER NOT NULL "),//1
		new SqlHelper.TableColumn(COLUMN_SHOW_APPID, " TEXT NOT NULL "),//2
		new SqlHelper.TableColumn(COLUMN_SHOW_TITLE, " TEXT NULL "),//3
		new SqlHelper.TableColumn(COLUMN_SHOW_PHONE, " TEXT NULL "),//4
		new SqlHelper.TableColumn(COLUMN_SHOW_TWITTER, " TEXT NULL "),//5
		new SqlHelper.TableColumn(COLUMN_SHOW_WEBSITE, " TEXT NULL "),//6
		new SqlHelper.TableColumn(COLUMN_SHOW_FACEBOOK, " TEXT NULL "),//7
		new SqlHelper.TableColumn(COLUMN_SHOW_EMAIL, " TEXT NULL "),//8
		new SqlHelper.TableColumn(COLUMN_SHOW_ARCHIVES_STATE, " TEXT NULL "),//9
		new SqlHelper.TableColumn(COLUMN_SHOW_URL, " TEXT NULL "),//10
		new SqlHelper.TableColumn(COLUMN_SHOW_SELECTED_POSITION, " INTEGER NULL DEFAULT 0 "),//11
		new SqlHelper.TableColumn(COLUMN_SHOW_THUMBNAIL, " INTEGER NULL DEFAULT 0 "),//12
		new SqlHelper.TableColumn(COLUMN_SHOW_LAST_UPDATED, " INTEGER NULL DEFAULT 0 "),//13
		new SqlHelper.TableColumn(COLUMN_SHOW_SPLASH_URL, " TEXT NULL "),//14
		new SqlHelper.TableColumn(COLUMN_SHOW_ICON_URL, " TEXT NULL "),//15
		new SqlHelper.TableColumn(COLUMN_SHOW_BG_URL, " TEXT NULL "),//16
		new SqlHelper.TableColumn(COLUMN_SHOW_POSITION, " INTEGER NULL DEFAULT -1 "),//17
		new SqlHelper.TableColumn(COLUMN_SHOW_INSTALL_POSITION, " INTEGER NULL DEFAULT -1 "),//18
		new SqlHelper.TableColumn(COLUMN_SHOW_PRODUCT_ID, " TEXT NULL "),//19
		new SqlHelper.TableColumn(COLUMN_SHOW_PURCHASE_REQUEST_ID, " TEXT NULL "),//20
		new SqlHelper.TableColumn(COLUMN_SHOW_CUTOFF_DATE, " INTEGER NULL DEFAULT 0 "),//21
		new SqlHelper.TableColumn(COLUMN_SHOW_LAST_SEARCH_TERM, " TEXT NULL "),//22
		new SqlHelper.TableColumn(COLUMN_SHOW_WALLPAPER_URL, " TEXT NULL "),//23		
		new SqlHelper.TableColumn(COLUMN_SHOW_PDF_URL, " TEXT NULL "),//24
		new SqlHelper.TableColumn(COLUMN_SHOW_BONUS_URL, " TEXT NULL "),//25
		new SqlHelper.TableColumn(COLUMN_SHOW_TROUBLESHOOTING_URL, " TEXT NULL "),//26
		new SqlHelper.TableColumn(COLUMN_SHOW_HAS_AUDIO, " INTEGER NULL DEFAULT 0 "),//27
		new SqlHelper.TableColumn(COLUMN_SHOW_HAS_VIDEO, " INTEGER NULL DEFAULT 0 "),//28
		new SqlHelper.TableColumn(COLUMN_SHOW_HAS_TEXT, " INTEGER NULL DEFAULT 0 "),//29
		new SqlHelper.TableColumn(COLUMN_SHOW_HAS_PDF, " INTEGER NULL DEFAULT 0 "),//30
		new SqlHelper.TableColumn(COLUMN_SHOW_HAS_BONUS, " INTEGER NULL DEFAULT 0 "),//31
		new SqlHelper.TableColumn(COLUMN_SHOW_HAS_PREMIUM, " INTEGER NULL DEFAULT 0 "),//32
		new SqlHelper.TableColumn(COLUMN_SHOW_WALLPAPER_TITLE, " TEXT NULL "),//33
		new SqlHelper.TableColumn(COLUMN_SHOW_PDF_TITLE, " TEXT NULL "),//34
		new SqlHelper.TableColumn(COLUMN_SHOW_BONUS_TITLE, " TEXT NULL "),//35
		new SqlHelper.TableColumn(COLUMN_SHOW_ITEM_COUNT, " INTEGER NOT NULL DEFAULT 0 "),//36
		new SqlHelper.TableColumn(COLUMN_SHOW_HAS_ALERTS, " INTEGER NULL DEFAULT 0 "),//37
		new SqlHelper.TableColumn(COLUMN_SHOW_APP_ROWID, " INTEGER NOT NULL "),//38
		new SqlHelper.TableColumn(COLUMN_SHOW_DESCRIPTION, " TEXT NULL "),//39
		new SqlHelper.TableColumn(COLUMN_SHOW_ID, " INTEGER NOT NULL DEFAULT 0 "),//40
		new SqlHelper.TableColumn(COLUMN_SHOW_CATEGORIES_STATE, " TEXT NULL "),//41
		new SqlHelper.TableColumn(COLUMN_SHOW_TOPBAR_MAIN_IMAGE, " TEXT NULL "),//42
		new SqlHelper.TableColumn(COLUMN_SHOW_ITEMS_URL, " TEXT NULL "),//43
		new SqlHelper.TableColumn(COLUMN_SHOW_IS_AUTHORIZIED, " INTEGER NULL DEFAULT 0 "),//44
		new SqlHelper.TableColumn(COLUMN_SHOW_SNS_SUBSCRIPTION_ARN, " TEXT NULL ")//45
	};
	
	/**
	 * Builds only the full current schema; an existing table is changed by migrateToVersion
	 * instead.
	 */
	public void create(SQLiteDatabase db) {
		SqlHelper sqlHelper = new SqlHelper(SHOW_TABLE);
		sqlHelper.setTableName(TABLE_SHOW);
		
		db.execSQL(sqlHelper.getCreateSql());		
	}

	/**
	 * Runs the step for exactly one target version; a version with no case here, such as 11 or 16,
	 * leaves this table unchanged.
	 */
	public void migrateToVersion(SQLiteDatabase db, int newVersion) {
		switch(newVersion) {
			case 9:
				ShowMigrateDb.migrateToVersion9(db);
				break;
			case 10:
				ShowMigrateDb.migrateToVersion10(db);
				break;
			case 12:
				ShowMigrateDb.migrateToVersion12(db);
				break;
			case 13:
				ShowMigrateDb.migrateToVersion13(db);
				break;
			case 14:
				ShowMigrateDb.migrateToVersion14(db);
				break;
			case 15:
				ShowMigrateDb.migrateToVersion15(db);
				break;
			case 17:
				ShowMigrateDb.migrateToVersion17(db);
				break;
			case 18:
				ShowMigrateDb.migrateToVersion18(db);
				break;
			case 19:
				ShowMigrateDb.migrateToVersion19(db);
				break;
			case 22:
				ShowMigrateDb.migrateToVersion22(db);
				break;
		}
	}
	
	/**
	 * Matches on dest_id even though the parameter is named showId; it returns true when at least
	 * one row changed.
	 */
	public boolean updateInstallPositionForShow(long showId, int position, SQLiteOpenHelper openHelper) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_SHOW_INSTALL_POSITION, position);

		return db.update(TABLE_SHOW, contentValues, COLUMN_SHOW_DEST_ID + "=?", new String[] {showId + ""}) != 0;
	}
	
	/**
	 * Acts as an upsert keyed on dest_id: the row is updated if it exists and inserted if it does
	 * not, and either way the row id is returned.
	 */
	public long updateShow(SQLiteDatabase readableDb, SQLiteDatabase writableDb, Show show) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_SHOW_DEST_ID, show.getDestId());
		contentValues.put(COLUMN_SHOW_APPID, show.getAppId());
		contentValues.put(COLUMN_SHOW_TITLE, show.getTitle());
		contentValues.put(COLUMN_SHOW_PHONE, show.getPhone());
		contentValues.put(COLUMN_SHOW_TWITTER, show.getTwitter());
		contentValues.put(COLUMN_SHOW_WEBSITE, show.getWebsite());
		contentValues.put(COLUMN_SHOW_FACEBOOK, show.getFacebook());
		contentValues.put(COLUMN_SHOW_EMAIL, show.getEmail());
		contentValues.put(COLUMN_SHOW_ARCHIVES_STATE, show.getArchivesState());
		contentValues.put(COLUMN_SHOW_URL, show.getUrl());
		contentValues.put(COLUMN_SHOW_SELECTED_POSITION, show.getSelectedPosition());
		contentValues.put(COLUMN_SHOW_THUMBNAIL, show.getThumbnail());
		// A null date is stored as 0, e.g. 90000 ms becomes 90; on read, getShow turns 0 into
		// Date(0), not back into null.
		contentValues.put(COLUMN_SHOW_LAST_UPDATED, show.getLastUpdated() == null ? 0 : show.getLastUpdated().getTime() / 1000);//all java date are in mils and sqlite date are in seconds
		contentValues.put(COLUMN_SHOW_SPLASH_URL, show.getSplashUrl());
		contentValues.put(COLUMN_SHOW_ICON_URL, show.getIconUrl());
		contentValues.put(COLUMN_SHOW_BG_URL, show.getBgUrl());
		// install_position is never written here, so an update keeps the current value and an
		// insert gets the default -1.
		contentValues.put(COLUMN_SHOW_POSITION, show.getPosition());
		contentValues.put(COLUMN_SHOW_PRODUCT_ID, show.getProductId());
		contentValues.put(COLUMN_SHOW_PURCHASE_REQUEST_ID, show.getPurchaseRequestId());
		contentValues.put(COLUMN_SHOW_CUTOFF_DATE, (show.getCutoffDate() != null ? show.getCutoffDate().getTime() / 1000 : 0));//all java date are in mils and sqlite date are in seconds
		contentValues.put(COLUMN_SHOW_LAST_SEARCH_TERM, show.getLastSearchTerm());
		contentValues.put(COLUMN_SHOW_WALLPAPER_URL, show.getWallpaperUrl());
		contentValues.put(COLUMN_SHOW_PDF_URL, show.getPdfUrl());
		contentValues.put(COLUMN_SHOW_BONUS_URL, show.getBonusUrl());
		contentValues.put(COLUMN_SHOW_TROUBLESHOOTING_URL, show.getTroubleshootingUrl());
		contentValues.put(COLUMN_SHOW_HAS_AUDIO, show.hasAudio());
		contentValues.put(COLUMN_SHOW_HAS_VIDEO, show.hasVideo());
		contentValues.put(COLUMN_SHOW_HAS_TEXT, show.hasText());
		contentValues.put(COLUMN_SHOW_HAS_PDF, show.hasPdf());
		contentValues.put(COLUMN_SHOW_HAS_BONUS, show.hasBonus());
		contentValues.put(COLUMN_SHOW_HAS_PREMIUM, show.hasPremium());
		contentValues.put(COLUMN_SHOW_WALLPAPER_TITLE, show.getWallpaperTitle());
		contentValues.put(COLUMN_SHOW_PDF_TITLE, show.getPdfTitle());
		contentValues.put(COLUMN_SHOW_BONUS_TITLE, show.getBonusTitle());
		contentValues.put(COLUMN_SHOW_ITEM_COUNT, show.getItemCount());
		contentValues.put(COLUMN_SHOW_HAS_ALERTS, show.hasAlerts());
		contentValues.put(COLUMN_SHOW_APP_ROWID, show.getAppRowId());
		contentValues.put(COLUMN_SHOW_DESCRIPTION, show.getDescription());
		contentValues.put(COLUMN_SHOW_ID, show.getShowId());
		contentValues.put(COLUMN_SHOW_CATEGORIES_STATE, show.getCategoriesState());
		contentValues.put(COLUMN_SHOW_TOPBAR_MAIN_IMAGE, show.getTopbarMainImageUrl());
		contentValues.put(COLUMN_SHOW_ITEMS_URL, show.getItemsUrl());
		contentValues.put(COLUMN_SHOW_IS_AUTHORIZIED, show.isAuthorized());
		contentValues.put(COLUMN_SHOW_SNS_SUBSCRIPTION_ARN, show.getSNSSubscriptionArn());
		
		// Looks the row up before writing, so an existing dest_id is updated instead of gaining a
		// duplicate row.
		ShowCursor c = queryShow(readableDb, show.getDestId());
		long rowId;
		if (c.moveToFirst()) {
			// The query selects every column, and _id is the first of them.
			rowId = c.getLong(0);
			writableDb.update(TABLE_SHOW, contentValues, COLUMN_SHOW_DEST_ID + "=?", new String[] {show.getDestId() + ""});
		} else {
			// Only a new row can be marked authorized from the stored set of valid ids; on an
			// update the Show's own value is kept.
			if (Utils.readStringSetPreference("LibsynValidShows").contains(String.valueOf(show.getDestId())))
				contentValues.put(COLUMN_SHOW_IS_AUTHORIZIED, true);
			// SQLiteDatabase.insert returns -1 if the insert fails, and that value is passed on to
			// the caller.
			rowId = writableDb.insert(TABLE_SHOW, null, contentValues);
		}
		// This cursor is used only inside this method, so it is closed here, before the return.
		c.close();
		return rowId;
	}

	public long updateShow(Show show, SQLiteOpenHelper openHelper) {
		return updateShow(openHelper.getReadableDatabase(), openHelper.getWritableDatabase(), show);
	}

	/**
	 * The limit of "1" means the cursor holds at most one row; the caller must move it before
	 * calling getShow.
	 */
	public ShowCursor queryShow(SQLiteDatabase db, long destId) {
		Cursor cursor = db.query(
				TABLE_SHOW,
				null,
				COLUMN_SHOW_DEST_ID + " = ?",
				new String[] { String.valueOf(destId) },
				null, // groupBy
				null, // having
				null, // orderBy
				"1" // limit 1 row
				);

		return new ShowCursor(cursor);
	}

	public ShowCursor queryShow(long destId, SQLiteOpenHelper openHelper) {
		return queryShow(openHelper.getReadableDatabase(), destId);
	}
	
	public void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHOW);
	}

	/**
	 * Returns every row in storage order with no filter.
	 */
	public ShowCursor queryShows(SQLiteDatabase db, SQLiteOpenHelper openHelper) {
		return new ShowCursor(db.query(TABLE_SHOW, null, null, null, null, null, null, null));
	}

	public ShowCursor queryShows(PodcastAppDatabaseHelper openHelper) {
		return queryShows(openHelper.getReadableDatabase(), openHelper);
	}

	public ShowCursor queryMyShowsWithAudio(PodcastAppDatabaseHelper openHelper) {
		SQLiteDatabase db = openHelper.getReadableDatabase();
		// has_audio = 1 matches rows where a true boolean was stored, since booleans are saved as
		// 1.
		String selection = new StringBuilder().append(COLUMN_SHOW_INSTALL_POSITION).append(" >= 0")
				.append(" AND (")
				.append(COLUMN_SHOW_HAS_AUDIO).append(" = 1)")
				.toString();
		return new ShowCursor(db.query(TABLE_SHOW, null, selection, null, null, null, null, null));		
	}

	public ShowCursor queryMyShows(PodcastAppDatabaseHelper openHelper, String searchTerm) {
		SQLiteDatabase db = openHelper.getReadableDatabase();
		Cursor cursor;
		// An empty or null term skips the text filter and returns every row with install_position
		// of 0 or more.
		if (!Utils.empty(searchTerm)) {
			String selection = new StringBuilder().append(COLUMN_SHOW_INSTALL_POSITION).append(" >= 0")
					.append(" AND (")
					.append(ShowDatabase.TABLE_SHOW).append(".").append(ShowDatabase.COLUMN_SHOW_TITLE).append(" LIKE ? or ")
					.append(ShowDatabase.TABLE_SHOW).append(".").append(ShowDatabase.COLUMN_SHOW_DESCRIPTION).append(" LIKE ?)")
					.toString();
			// The term is wrapped in % on both sides, so "news" becomes "%news%" and matches a
			// title or description containing it anywhere.
			cursor = db.query(TABLE_SHOW, null, selection, new String[] { "%" + searchTerm + "%" , "%" + searchTerm + "%" }, null, null, null, null);
		} else {
			String selection = new StringBuilder().append(COLUMN_SHOW_INSTALL_POSITION).append(" >= 0").toString();
			cursor = db.query(TABLE_SHOW, null, selection, null, null, null, null, null);
		}
		return new ShowCursor(cursor);		
	}

	/**
	 * Returns rows with install_position of 0 or more where has_alerts was stored as true.
	 */
	public ShowCursor queryMyPushShows(PodcastAppDatabaseHelper openHelper) {
		SQLiteDatabase db = openHelper.getReadableDatabase();
		String selection = new StringBuilder().append(COLUMN_SHOW_INSTALL_POSITION).append(" >= 0")
				.append(" AND ")
				.append(COLUMN_SHOW_HAS_ALERTS).append(" = 1")
				.toString();
		return new ShowCursor(db.query(TABLE_SHOW, null, selection, null, null, null, null, null));
	}

	/**
	 * Moves rows from the previous dest_id to the new one, as set in string resources, and marks
	 * them installed. It returns early unless both ids are set.
	 */
	public void checkStandaloneUpgrade(SQLiteDatabase db) {
		String previousDestinationId = LibsynApp.getContext().getResources().getString(R.string.previous_destination_id);
		String newDestinationId = LibsynApp.getContext().getResources().getString(R.string.new_destination_id);
		// Both resource strings must be non-empty, otherwise no rows change.
		if (Utils.empty(previousDestinationId) || Utils.empty(newDestinationId))
			return;
		
		// dest_id is rewritten first so that the next update finds the moved rows under the new
		// id.
		db.execSQL("UPDATE " + TABLE_SHOW + " SET " + COLUMN_SHOW_DEST_ID + " = " + newDestinationId + " WHERE " + COLUMN_SHOW_DEST_ID + " = " + previousDestinationId);
		ContentValues contentValues = new ContentValues();
		// A value of 1 is at least 0, so the moved rows appear in the "my shows" queries; any row
		// that already used the new id is marked too.
		contentValues.put(COLUMN_SHOW_INSTALL_POSITION, 1);
		db.update(TABLE_SHOW, contentValues, COLUMN_SHOW_DEST_ID + "=?", new String[] {newDestinationId  + ""});
	}

}
