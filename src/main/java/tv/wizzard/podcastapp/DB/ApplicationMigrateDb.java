/*
 * Upgrades the application table one schema step at a time by rebuilding it. Each APP_TABLE_N
 * array is the column list at schema version N. Each migrateToVersionN method creates
 * application_N from the new list, copies every row using the old column list plus one literal for
 * the added column, drops the old table and renames the new one to application. Each step reads
 * the previous step's columns, so the steps only work when applied in the order 18, 21, 22, 24.
 */
package tv.wizzard.podcastapp.DB;

import android.database.sqlite.SQLiteDatabase;

public class ApplicationMigrateDb {

	/**
	 * The same column names as ApplicationDatabase, whose constants are private; they must stay
	 * equal, or the copies and later queries name different columns.
	 */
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
	 * Schema before version 18: eleven columns, ending with enable_categories.
	 */
	private static final SqlHelper.TableColumn[] APP_TABLE_17 = new SqlHelper.TableColumn[]{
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
	};

	/**
	 * Version 18 adds topbar_main_image at the end. Each later array is its predecessor plus one
	 * trailing column, and the copy statements depend on this because they match values by
	 * position.
	 */
	private static final SqlHelper.TableColumn[] APP_TABLE_18 = new SqlHelper.TableColumn[]{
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
	};

    /**
     * Version 21 adds categories_state as the thirteenth column.
     */
    private static final SqlHelper.TableColumn[] APP_TABLE_21 = new SqlHelper.TableColumn[]{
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
    };

    /**
     * Version 22 adds has_alerts as an INTEGER with default 0, the fourteenth column.
     */
    private static final SqlHelper.TableColumn[] APP_TABLE_22 = new SqlHelper.TableColumn[]{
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
    };

    /**
     * Version 24 adds show_sort, giving fifteen columns in the same order as
     * ApplicationDatabase.APP_TABLE.
     */
    private static final SqlHelper.TableColumn[] APP_TABLE_24 = new SqlHelper.TableColumn[]{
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
            new SqlHelper.TableColumn(COLUMN_APP_SHOW_SORT, " TEXT NULL "),
    };

	/**
	 * INSERT names the twelve new columns, and SELECT supplies the eleven old ones followed by '',
	 * so topbar_main_image starts as an empty string. _id is copied too, so row ids are kept.
	 */
	static void migrateToVersion18(SQLiteDatabase db) {
		SqlHelper oldTable = new SqlHelper(APP_TABLE_17);
		SqlHelper newTable = new SqlHelper(APP_TABLE_18);
		newTable.setTableName("application_18");
		// The new table is created and filled while the old one still exists. The old table is
		// dropped only after the copy, and the rename gives back the name application that the
		// queries use.
		db.execSQL(newTable.getCreateSql());
		db.execSQL("INSERT INTO application_18 (" + newTable.getColumns() + ")" + "SELECT " + oldTable.getColumns() + " , '' FROM application;");
		db.execSQL("DROP TABLE application;");
		db.execSQL("ALTER TABLE application_18 RENAME TO application;");
	}

    /**
     * Same rebuild for version 21: twelve old columns plus '' fill the thirteen new ones, so
     * categories_state starts empty.
     */
    static void migrateToVersion21(SQLiteDatabase db) {
        SqlHelper oldTable = new SqlHelper(APP_TABLE_18);
        SqlHelper newTable = new SqlHelper(APP_TABLE_21);
        newTable.setTableName("application_21");
        db.execSQL(newTable.getCreateSql());
        db.execSQL("INSERT INTO application_21 (" + newTable.getColumns() + ")" + "SELECT " + oldTable.getColumns() + " , '' FROM application;");
        db.execSQL("DROP TABLE application;");
        db.execSQL("ALTER TABLE application_21 RENAME TO application;");
    }

	/**
	 * Adds has_alerts. The literal here is 0 rather than '', matching the INTEGER column and its
	 * default, so every copied row starts with has_alerts false.
	 */
	public static void migrateToVersion22(SQLiteDatabase db) {
		SqlHelper oldTable = new SqlHelper(APP_TABLE_21);
		SqlHelper newTable = new SqlHelper(APP_TABLE_22);
		newTable.setTableName("application_22");
		db.execSQL(newTable.getCreateSql());
		db.execSQL("INSERT INTO application_22 (" + newTable.getColumns() + ")" + "SELECT " + oldTable.getColumns() + " , 0 FROM application;");
		db.execSQL("DROP TABLE application;");
		db.execSQL("ALTER TABLE application_22 RENAME TO application;");
	}

    /**
     * Copies fourteen columns and adds '' for show_sort, giving the fifteen-column table that
     * ApplicationDatabase reads.
     */
    public static void migrateToVersion24(SQLiteDatabase db) {
        SqlHelper oldTable = new SqlHelper(APP_TABLE_22);
        SqlHelper newTable = new SqlHelper(APP_TABLE_24);
        newTable.setTableName("application_24");
        db.execSQL(newTable.getCreateSql());
        db.execSQL("INSERT INTO application_24 (" + newTable.getColumns() + ")" + "SELECT " + oldTable.getColumns() + " , '' FROM application;");
        db.execSQL("DROP TABLE application;");
        db.execSQL("ALTER TABLE application_24 RENAME TO application;");
    }

}
