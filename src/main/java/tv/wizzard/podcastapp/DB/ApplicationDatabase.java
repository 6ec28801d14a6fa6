/*
 * Keeps app-wide settings in the SQLite "application" table and maps its row to an Application.
 * create builds the current schema from APP_TABLE. migrateToVersion creates the table at version
 * 14 and hands later schema steps to ApplicationMigrateDb, which rebuilds the table with one more
 * column at each step. updateApplication reads the first row through queryApp and updates it,
 * inserting only when the table is empty, so writes through this class never produce a second row;
 * AppCursor turns that row back into an Application.
 */
package tv.wizzard.podcastapp.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ApplicationDatabase {

	private static final String TABLE_APP = "application";

	private static final String COLUMN_APP_ROWID = "_id";
	private static final String COLUMN_APP_TITLE = "title";
	private static final String COLUMN_APP_PHONE = "phone";
	private static final String COLUMN_APP_TWITTER = "twitter";
	private static final String COLUMN_APP_WEBSITE = "website";
	private static final String COLUMN_APP_FACEBOOK = "facebook";
	private static final String COLUMN_APP_EMAIL = "email";
	private static final String COLUMN_APP_URL = "url";
	private static final String COLUMN_APP_TROUBLESHOOTING_URL = "troubleshooting_url";

	private static final String COLUMN_APP_BG_URL = "bg_url";

	private static final String COLUMN_APP_ENABLE_CATEGORIES = "enable_categories";

	private static final String COLUMN_APP_TOPBAR_MAIN_IMAGE = "topbar_main_image";

	private static final String COLUMN_APP_CATEGORIES_STATE = "categories_state";

	private static final String COLUMN_APP_HAS_ALERTS = "has_alerts";

	private static final String COLUMN_APP_SHOW_SORT = "show_sort";

	/**
	 * Current schema, which has the same columns in the same order as APP_TABLE_24 in
	 * ApplicationMigrateDb, so a freshly created table matches one reached by migration.
	 */
	private static final SqlHelper.TableColumn[] APP_TABLE = new SqlHelper.TableColumn[]{
			new SqlHelper.TableColumn(COLUMN_APP_ROWID, " INTEGER PRIMARY KEY AUTOINCREMENT "),
			new SqlHelper.TableColumn(COLUMN_APP_TITLE, " TEXT NULL "),
			new SqlHelper.TableColumn(COLUMN_APP_PHONE, " TEXT NULL "),
			new SqlHelper.TableColumn(COLUMN_APP_TWITTER, " TEXT NULL "),
			new SqlHelper.TableColumn(COLUMN_APP_WEBSITE, " TEXT NULL "),
			new SqlHelper.TableColumn(COLUMN_APP_FACEBOOK, " TEXT NULL "),
			new SqlHelper.TableColumn(COLUMN_APP_EMAIL, " TEXT NULL "),
			new SqlHelper.TableColumn(COLUMN_APP_URL, " TEXT NULL "),
			new SqlHelper.TableColumn(COLUMN_APP_TROUBLESHOOTING_URL, " TEXT NULL "),
			new SqlHelper.TableColumn(COLUMN_APP_BG_URL, " TEXT NULL "),
			new SqlHelper.TableColumn(COLUMN_APP_ENABLE_CATEGORIES, " INTEGER NOT NULL DEFAULT 0 "),
			new SqlHelper.TableColumn(COLUMN_APP_TOPBAR_MAIN_IMAGE, " TEXT NULL "),
			new SqlHelper.TableColumn(COLUMN_APP_CATEGORIES_STATE, " TEXT NULL "),
			new SqlHelper.TableColumn(COLUMN_APP_HAS_ALERTS, " INTEGER NULL DEFAULT 0 "),
			new SqlHelper.TableColumn(COLUMN_APP_SHOW_SORT, " TEXT NULL ")
	};

	public static class AppCursor extends CursorWrapper {
		public AppCursor(Cursor c) {
			super(c);
		}

		/**
		 * Returns null when the cursor is not on a row. Otherwise it fills an Application from
		 * every column and turns the two INTEGER flags into booleans by testing for non-zero, so 0
		 * gives false and 1 gives true.
		 */
		public Application getApp() {
			if (isBeforeFirst() || isAfterLast())
				return null;

			long rowId = getInt(getColumnIndex(COLUMN_APP_ROWID));
			Application app = new Application(rowId);
			app.setTitle(getString(getColumnIndex(COLUMN_APP_TITLE)));
			app.setPhone(getString(getColumnIndex(COLUMN_APP_PHONE)));
			app.setTwitter(getString(getColumnIndex(COLUMN_APP_TWITTER)));
			app.setWebsite(getString(getColumnIndex(COLUMN_APP_WEBSITE)));
			app.setFacebook(getString(getColumnIndex(COLUMN_APP_FACEBOOK)));
			app.setEmail(getString(getColumnIndex(COLUMN_APP_EMAIL)));
			app.setUrl(getString(getColumnIndex(COLUMN_APP_URL)));
			app.setTroubleshootingUrl(getString(getColumnIndex(COLUMN_APP_TROUBLESHOOTING_URL)));
			app.setBgUrl(getString(getColumnIndex(COLUMN_APP_BG_URL)));
			app.setEnableCategories(getInt(getColumnIndex(COLUMN_APP_ENABLE_CATEGORIES)) != 0);
			app.setTopbarMainImageUrl(getString(getColumnIndex(COLUMN_APP_TOPBAR_MAIN_IMAGE)));
			app.setCategoriesState(getString(getColumnIndex(COLUMN_APP_CATEGORIES_STATE)));
			app.setHasAlerts(getInt(getColumnIndex(COLUMN_APP_HAS_ALERTS)) != 0);
			app.setShowSort(getString(getColumnIndex(COLUMN_APP_SHOW_SORT)));

			return app;
		}
	}

	public ApplicationDatabase() {
	}

	public void create(SQLiteDatabase db) {
		SqlHelper sqlHelper = new SqlHelper(APP_TABLE);
		sqlHelper.setTableName(TABLE_APP);
		db.execSQL(sqlHelper.getCreateSql());
	}

	/**
	 * Each case is one schema step: 14 creates the table with the full current schema, and 18, 21,
	 * 22 and 24 rebuild it through ApplicationMigrateDb to add a column. Any other version leaves
	 * this table unchanged.
	 */
	public void migrateToVersion(SQLiteDatabase db, int version) {
		switch (version) {
			case 14:
				create(db);
				break;
			case 18:
                ApplicationMigrateDb.migrateToVersion18(db);
                break;
            case 21:
                ApplicationMigrateDb.migrateToVersion21(db);
                break;
			case 22:
				ApplicationMigrateDb.migrateToVersion22(db);
				break;
			case 24:
				ApplicationMigrateDb.migrateToVersion24(db);
				break;
		}
	}

	/**
	 * Saves the settings row. If queryApp finds a row, its id from the first column selects the
	 * row to update; otherwise a new row is inserted. Either id is also written back into the
	 * Application.
	 */
	public long updateApplication(Application application, SQLiteOpenHelper openHelper) {
		ContentValues initialValues = new ContentValues();

		initialValues.put(COLUMN_APP_TITLE, application.getTitle());
		initialValues.put(COLUMN_APP_PHONE, application.getPhone());
		initialValues.put(COLUMN_APP_TWITTER, application.getTwitter());
		initialValues.put(COLUMN_APP_WEBSITE, application.getWebsite());
		initialValues.put(COLUMN_APP_FACEBOOK, application.getFacebook());
		initialValues.put(COLUMN_APP_EMAIL, application.getEmail());
		initialValues.put(COLUMN_APP_URL, application.getUrl());
		initialValues.put(COLUMN_APP_TROUBLESHOOTING_URL, application.getTroubleshootingUrl());
		initialValues.put(COLUMN_APP_BG_URL, application.getBgUrl());
		// The category flag is stored as 1 or 0; has_alerts is put as a Boolean, which SQLite also
		// receives as 1 or 0. getApp reads both back with != 0.
		initialValues.put(COLUMN_APP_ENABLE_CATEGORIES, application.getEnableCategories() ? 1 : 0);
		initialValues.put(COLUMN_APP_TOPBAR_MAIN_IMAGE, application.getTopbarMainImageUrl());
		initialValues.put(COLUMN_APP_CATEGORIES_STATE, application.getCategoriesState());
        initialValues.put(COLUMN_APP_HAS_ALERTS, application.hasAlerts());
        initialValues.put(COLUMN_APP_SHOW_SORT, application.getShowSort());

		long id;
		ApplicationDatabase.AppCursor appCursor = queryApp(openHelper);
		if (appCursor.moveToFirst()) {
			id = appCursor.getLong(0);
			String[] whereArgs = new String[]{id + ""};
			openHelper.getWritableDatabase().update(TABLE_APP, initialValues, COLUMN_APP_ROWID + "=?", whereArgs);
		} else {
			id = openHelper.getWritableDatabase().insert(TABLE_APP, null, initialValues);
		}
		// The cursor is closed only after its id has been read. The id, which is -1 if the insert
		// failed, is copied into the application before it is returned.
		appCursor.close();
		application.setId(id);
		return id;
	}

	/**
	 * Reads the first row with no filter or ordering, so if several rows existed, SQLite would
	 * decide which one comes back. This overload takes an already open database instead of a
	 * helper.
	 */
	public AppCursor queryApp(SQLiteDatabase db) {
		Cursor cursor = db.query(
				TABLE_APP,
				null, // Columns - null selects all columns
				null,
				null,
				null, // groupBy
				null, // having
				null, // orderBy
				"1" // limit
		);
		return new AppCursor(cursor);
	}

    /**
     * Opens the database for reading through the helper and delegates to the overload above.
     */
    public AppCursor queryApp(SQLiteOpenHelper openHelper) {
        return queryApp(openHelper.getReadableDatabase());
    }

	/**
	 * IF EXISTS means the call does not fail when the table was never created.
	 */
	public void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP);
	}
}
