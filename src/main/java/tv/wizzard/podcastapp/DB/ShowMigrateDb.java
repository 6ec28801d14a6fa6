/*
 * Moves the SQLite shows table forward one schema version at a time, one static method per target
 * version. Each method builds a new table with the wider layout, copies every row across, drops
 * the old table and renames the new one to shows. The copy reads each existing column by name and
 * adds constant values for the columns the step introduces. The earlier steps write out their
 * CREATE and INSERT statements by hand. The later steps build theirs through SqlHelper from the
 * SHOW_n arrays: the source version's array gives the SELECT list and the target's gives the
 * CREATE and INSERT list.
 */
package tv.wizzard.podcastapp.DB;

import android.database.sqlite.SQLiteDatabase;

import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.LoginFragment;

/**
 * Every member is static and no field changes after class loading, so the class carries nothing
 * between calls. Each step works only on the SQLiteDatabase it is given, apart from the preference
 * write in migrateToVersion19. Each step expects shows to have exactly the columns the step before
 * it produced, so callers must run them in ascending version order.
 */
public class ShowMigrateDb {
    /**
     * Adds cutoff_date and last_search_term after purchase_request_id, taking the table to 23
     * columns. The SELECT reads the 21 columns that exist before this step by name and appends the
     * literals 0 and ''. Every existing row therefore starts with a cutoff of 0 and an empty
     * search term instead of NULL. Worked count: 21 names plus 2 literals give the 23 values that
     * the 23-name INSERT list expects.
     */
    public static void migrateToVersion9(SQLiteDatabase db) {
        // The replacement is built under the temporary name shows_TEMP, so shows is left untouched
        // until the copy has run. If this CREATE or the INSERT throws, the old table and its rows
        // are still in place. The DEFAULT clauses never apply to the copied rows, because the
        // INSERT gives every column an explicit value. They only take effect for rows inserted
        // later that leave those columns out.
        db.execSQL("create table shows_TEMP (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "dest_id INTEGER NOT NULL, " +
                "app_id TEXT NOT NULL," +
                "title TEXT NULL, " +
                "phone TEXT NULL, " +
                "twitter TEXT NULL, " +
                "website TEXT NULL, " +
                "facebook TEXT NULL, " +
                "email TEXT NULL, " +
                "archives_state TEXT NULL, " +
                "url TEXT NULL, " +
                "selected_position INTEGER NULL DEFAULT 0, " +
                "thumbnail INTEGER NULL DEFAULT 0, " +
                "last_updated INTEGER NULL DEFAULT 0, " +
                "splash_url TEXT NULL, " +
                "icon_url TEXT NULL, " +
                "bg_url TEXT NULL, " +
                "position INTEGER NULL DEFAULT -1, " +
                "install_position INTEGER NULL DEFAULT -1, " +
                "product_id TEXT NULL, " +
                "purchase_request_id TEXT NULL, " +
                "cutoff_date INTEGER NULL DEFAULT 0, " +
                "last_search_term TEXT NULL " +
                ");" );
        // _id is listed explicitly on both sides, so every row keeps the row id it had in the old
        // table rather than getting a fresh one. SQLite pairs INSERT columns with SELECT
        // expressions by position, not by name, so the two lists must stay the same length and in
        // the same order. If shows is empty, this copies no rows and the drop and rename still
        // run, leaving an empty table with the new layout.
        db.execSQL("INSERT INTO shows_TEMP " +
                "(_id , dest_id, app_id, title, phone, twitter, website, facebook, email, archives_state, url, selected_position, thumbnail, last_updated, splash_url, icon_url, bg_url, position, install_position, product_id, purchase_request_id, cutoff_date, last_search_term)" +
                "SELECT _id , dest_id, app_id, title, phone, twitter, website, facebook, email, archives_state, url, selected_position, thumbnail, last_updated, splash_url, icon_url, bg_url, position, install_position, product_id, purchase_request_id, 0, '' " +
                "FROM shows;");
        // The drop has to come after the copy, because the copy reads from shows. It also has to
        // come before the rename, because SQLite will not rename a table onto a name that another
        // table still holds.
        db.execSQL("DROP TABLE shows;");
        // After the rename, the table carries the name the rest of the code queries. The name
        // shows_TEMP is free again, which lets the next hand-written step reuse it.
        db.execSQL("ALTER TABLE shows_TEMP RENAME TO shows;");
    }

    /**
     * Adds wallpaper_url, pdf_url and bonus_url, taking the table to 26 columns. As in
     * migrateToVersion9, the SELECT reads the first 21 columns by name and fills the rest from
     * literals. Worked count: 21 names plus the five literals 0, '', '', '', '' give the 26 values
     * the INSERT list names. The three new URL columns therefore start as empty strings.
     */
    public static void migrateToVersion10(SQLiteDatabase db) {
        // The temporary name shows_TEMP is the same as in migrateToVersion9. This works only
        // because that step renamed its temporary table to shows, so nothing holds the name when
        // this CREATE runs.
        db.execSQL("create table shows_TEMP (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "dest_id INTEGER NOT NULL, " +
                "app_id TEXT NOT NULL," +
                "title TEXT NULL, " +
                "phone TEXT NULL, " +
                "twitter TEXT NULL, " +
                "website TEXT NULL, " +
                "facebook TEXT NULL, " +
                "email TEXT NULL, " +
                "archives_state TEXT NULL, " +
                "url TEXT NULL, " +
                "selected_position INTEGER NULL DEFAULT 0, " +
                "thumbnail INTEGER NULL DEFAULT 0, " +
                "last_updated INTEGER NULL DEFAULT 0, " +
                "splash_url TEXT NULL, " +
                "icon_url TEXT NULL, " +
                "bg_url TEXT NULL, " +
                "position INTEGER NULL DEFAULT -1, " +
                "install_position INTEGER NULL DEFAULT -1, " +
                "product_id TEXT NULL, " +
                "purchase_request_id TEXT NULL, " +
                "cutoff_date INTEGER NULL DEFAULT 0, " +
                "last_search_term TEXT NULL, " +
                "wallpaper_url TEXT NULL, " +
                "pdf_url TEXT NULL, " +
                "bonus_url TEXT NULL " +
                ");" );
        // Adding a column to the CREATE above without adding a literal to this SELECT would leave
        // SQLite one value short. It would then reject the whole statement and leave shows as it
        // was.
        db.execSQL("INSERT INTO shows_TEMP " +
                "(_id , dest_id, app_id, title, phone, twitter, website, facebook, email, archives_state, url, selected_position, thumbnail, last_updated, splash_url, icon_url, bg_url, position, install_position, product_id, purchase_request_id, cutoff_date, last_search_term, wallpaper_url, pdf_url, bonus_url)" +
                "SELECT _id , dest_id, app_id, title, phone, twitter, website, facebook, email, archives_state, url, selected_position, thumbnail, last_updated, splash_url, icon_url, bg_url, position, install_position, product_id, purchase_request_id, 0, '', '', '', '' " +
                "FROM shows;");
        // Same ordering need as in migrateToVersion9: drop only after the copy has read every row,
        // and before the rename needs the name shows.
        db.execSQL("DROP TABLE shows;");
        // Frees shows_TEMP again for migrateToVersion12.
        db.execSQL("ALTER TABLE shows_TEMP RENAME TO shows;");
    }

    /**
     * Adds troubleshooting_url, taking the table to 27 columns. Worked count: 21 names plus six
     * literals, 0 followed by five empty strings, give 27 values. The new column starts as an
     * empty string. The resulting column names are exactly those listed in SHOW_12, and
     * migrateToVersion13 relies on that when it reads shows through SHOW_12's column list.
     */
    public static void migrateToVersion12(SQLiteDatabase db) {
        // The column names here must match SHOW_12 one for one. The next step selects from this
        // table by those names, and a name that differed would make that SELECT fail with an
        // unknown column.
        db.execSQL("create table shows_TEMP (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "dest_id INTEGER NOT NULL, " +
                "app_id TEXT NOT NULL," +
                "title TEXT NULL, " +
                "phone TEXT NULL, " +
                "twitter TEXT NULL, " +
                "website TEXT NULL, " +
                "facebook TEXT NULL, " +
                "email TEXT NULL, " +
                "archives_state TEXT NULL, " +
                "url TEXT NULL, " +
                "selected_position INTEGER NULL DEFAULT 0, " +
                "thumbnail INTEGER NULL DEFAULT 0, " +
                "last_updated INTEGER NULL DEFAULT 0, " +
                "splash_url TEXT NULL, " +
                "icon_url TEXT NULL, " +
                "bg_url TEXT NULL, " +
                "position INTEGER NULL DEFAULT -1, " +
                "install_position INTEGER NULL DEFAULT -1, " +
                "product_id TEXT NULL, " +
                "purchase_request_id TEXT NULL, " +
                "cutoff_date INTEGER NULL DEFAULT 0, " +
                "last_search_term TEXT NULL, " +
                "wallpaper_url TEXT NULL, " +
                "pdf_url TEXT NULL, " +
                "bonus_url TEXT NULL, " +
                "troubleshooting_url TEXT NULL" +
                ");" );
        // Worked count: 21 names plus 0 and five '' give 27 values for the 27 names in the INSERT
        // list. Any mismatch makes SQLite refuse the statement.
        db.execSQL("INSERT INTO shows_TEMP " +
                "(_id , dest_id, app_id, title, phone, twitter, website, facebook, email, archives_state, url, selected_position, thumbnail, last_updated, splash_url, icon_url, bg_url, position, install_position, product_id, purchase_request_id, cutoff_date, last_search_term, wallpaper_url, pdf_url, bonus_url, troubleshooting_url)" +
                "SELECT _id , dest_id, app_id, title, phone, twitter, website, facebook, email, archives_state, url, selected_position, thumbnail, last_updated, splash_url, icon_url, bg_url, position, install_position, product_id, purchase_request_id, 0, '', '', '', '', '' " +
                "FROM shows;");
        // Drops the old table only after all its rows are in shows_TEMP; shows must be gone before
        // the rename can take its name.
        db.execSQL("DROP TABLE shows;");
        // Leaves the 27-column shows that SHOW_12 describes, which is where the SqlHelper-based
        // steps start.
        db.execSQL("ALTER TABLE shows_TEMP RENAME TO shows;");
    }

    /**
     * Column names shared by every SHOW_n array, so each name is written once and all versions
     * refer to the same string. The older arrays are used to name columns in tables that already
     * exist on a device. Changing one of these values would make those SELECTs ask for a column
     * the existing table does not have.
     */
    private static final String COLUMN_SHOW_ROWID = "_id";
    private static final String COLUMN_SHOW_DEST_ID = "dest_id";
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
    private static final String COLUMN_SHOW_INSTALL_POSITION = "install_position";
    private static final String COLUMN_SHOW_PRODUCT_ID = "product_id";
    private static final String COLUMN_SHOW_PURCHASE_REQUEST_ID = "purchase_request_id";
    private static final String COLUMN_SHOW_CUTOFF_DATE = "cutoff_date";
    private static final String COLUMN_SHOW_LAST_SEARCH_TERM = "last_search_term";
    private static final String COLUMN_SHOW_WALLPAPER_URL = "wallpaper_url";
    private static final String COLUMN_SHOW_PDF_URL = "pdf_url";
    private static final String COLUMN_SHOW_BONUS_URL = "bonus_url";
    private static final String COLUMN_SHOW_TROUBLESHOOTING_URL = "troubleshooting_url";
    /**
     * The six has_ flags first appear in SHOW_13, where migrateToVersion13 starts each at 0.
     */
    private static final String COLUMN_SHOW_HAS_AUDIO = "has_audio";
    private static final String COLUMN_SHOW_HAS_VIDEO = "has_video";
    private static final String COLUMN_SHOW_HAS_TEXT = "has_text";
    private static final String COLUMN_SHOW_HAS_PDF = "has_pdf";
    private static final String COLUMN_SHOW_HAS_BONUS = "has_bonus";
    private static final String COLUMN_SHOW_HAS_PREMIUM = "has_premium";
    /**
     * The three title columns first appear in SHOW_13 and start as empty strings after the copy.
     */
    private static final String COLUMN_SHOW_WALLPAPER_TITLE = "wallpaper_title";
    private static final String COLUMN_SHOW_PDF_TITLE  = "pdf_title";
    private static final String COLUMN_SHOW_BONUS_TITLE  = "bonus_title";
    /**
     * First appears in SHOW_13 as NOT NULL with a default of 0; migrateToVersion13 still writes 0
     * into it explicitly.
     */
    private static final String COLUMN_SHOW_ITEM_COUNT  = "item_count";
    private static final String COLUMN_SHOW_HAS_ALERTS  = "has_alerts";
    /**
     * First appears in SHOW_14 as NOT NULL without a default, so migrateToVersion14 has to supply
     * a value, 0, for every copied row.
     */
    private static final String COLUMN_SHOW_APP_ROWID  = "app_rowid";
    private static final String COLUMN_SHOW_DESCRIPTION  = "description";
    /**
     * First appears in SHOW_15, filled with 0 by migrateToVersion15.
     */
    private static final String COLUMN_SHOW_ID  = "show_id";
    /**
     * categories_state first appears in SHOW_17 and topbar_main_image in SHOW_18, each starting as
     * an empty string.
     */
    private static final String COLUMN_SHOW_CATEGORIES_STATE  = "categories_state";
    private static final String COLUMN_SHOW_TOPBAR_MAIN_IMAGE  = "topbar_main_image";
    /**
     * items_url and is_authorized first appear together in SHOW_19, starting as '' and 0.
     */
    private static final String COLUMN_SHOW_ITEMS_URL  = "items_url";
    private static final String COLUMN_SHOW_IS_AUTHORIZIED  = "is_authorized";
    /**
     * Appears only in SHOW_22, the newest layout here, and starts as an empty string.
     */
    private static final String COLUMN_SHOW_SNS_SUBSCRIPTION_ARN  = "sns_subscription_arn";

    /**
     * Describes shows as migrateToVersion12 leaves it: 27 columns, each a name paired with the
     * type and constraint text that follows it in a CREATE statement. It is read only by
     * migrateToVersion13, which uses its names as the SELECT list against the existing table. Its
     * type text is never executed, since that step does not build a table from it.
     */
    private static final SqlHelper.TableColumn[] SHOW_12 = {
            new SqlHelper.TableColumn(COLUMN_SHOW_ROWID," INTEGER PRIMARY KEY AUTOINCREMENT ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_DEST_ID, " INTEGER NOT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_APPID, " TEXT NOT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PHONE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TWITTER, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_WEBSITE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_FACEBOOK, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_EMAIL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ARCHIVES_STATE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_SELECTED_POSITION, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_THUMBNAIL, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_LAST_UPDATED, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_SPLASH_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ICON_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_BG_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_POSITION, " INTEGER NULL DEFAULT -1 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_INSTALL_POSITION, " INTEGER NULL DEFAULT -1 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PRODUCT_ID, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PURCHASE_REQUEST_ID, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_CUTOFF_DATE, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_LAST_SEARCH_TERM, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_WALLPAPER_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PDF_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_BONUS_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TROUBLESHOOTING_URL, " TEXT NULL ")
    };

    /**
     * Repeats SHOW_12 in full and appends 11 columns, for 38 in all: the six has_ flags, the three
     * titles, item_count and has_alerts. New columns are appended at the end because the copy
     * places their literals after the old column list. A column placed in the middle would shift
     * every later value by one. This array is the target of migrateToVersion13 and the source of
     * migrateToVersion14.
     */
    private static final SqlHelper.TableColumn[] SHOW_13 = {
            new SqlHelper.TableColumn(COLUMN_SHOW_ROWID," INTEGER PRIMARY KEY AUTOINCREMENT ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_DEST_ID, " INTEGER NOT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_APPID, " TEXT NOT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PHONE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TWITTER, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_WEBSITE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_FACEBOOK, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_EMAIL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ARCHIVES_STATE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_SELECTED_POSITION, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_THUMBNAIL, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_LAST_UPDATED, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_SPLASH_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ICON_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_BG_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_POSITION, " INTEGER NULL DEFAULT -1 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_INSTALL_POSITION, " INTEGER NULL DEFAULT -1 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PRODUCT_ID, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PURCHASE_REQUEST_ID, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_CUTOFF_DATE, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_LAST_SEARCH_TERM, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_WALLPAPER_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PDF_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_BONUS_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TROUBLESHOOTING_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_AUDIO, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_VIDEO, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_TEXT, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_PDF, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_BONUS, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_PREMIUM, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_WALLPAPER_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PDF_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_BONUS_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ITEM_COUNT, " INTEGER NOT NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_ALERTS, " INTEGER NULL DEFAULT 0 ")
    };

    /**
     * SHOW_13 plus app_rowid and description, for 40 columns. app_rowid is the first added column
     * that is NOT NULL without a default, so the step that creates it cannot leave it out. This
     * array is the target of migrateToVersion14 and the source of migrateToVersion15.
     */
    private static final SqlHelper.TableColumn[] SHOW_14 = {
            new SqlHelper.TableColumn(COLUMN_SHOW_ROWID," INTEGER PRIMARY KEY AUTOINCREMENT ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_DEST_ID, " INTEGER NOT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_APPID, " TEXT NOT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PHONE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TWITTER, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_WEBSITE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_FACEBOOK, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_EMAIL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ARCHIVES_STATE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_SELECTED_POSITION, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_THUMBNAIL, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_LAST_UPDATED, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_SPLASH_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ICON_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_BG_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_POSITION, " INTEGER NULL DEFAULT -1 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_INSTALL_POSITION, " INTEGER NULL DEFAULT -1 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PRODUCT_ID, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PURCHASE_REQUEST_ID, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_CUTOFF_DATE, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_LAST_SEARCH_TERM, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_WALLPAPER_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PDF_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_BONUS_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TROUBLESHOOTING_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_AUDIO, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_VIDEO, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_TEXT, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_PDF, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_BONUS, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_PREMIUM, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_WALLPAPER_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PDF_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_BONUS_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ITEM_COUNT, " INTEGER NOT NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_ALERTS, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_APP_ROWID, " INTEGER NOT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_DESCRIPTION, " TEXT NULL ")
    };

    /**
     * SHOW_14 plus show_id, for 41 columns. This array is the target of migrateToVersion15 and the
     * source of migrateToVersion17.
     */
    private static final SqlHelper.TableColumn[] SHOW_15 = {
            new SqlHelper.TableColumn(COLUMN_SHOW_ROWID," INTEGER PRIMARY KEY AUTOINCREMENT ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_DEST_ID, " INTEGER NOT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_APPID, " TEXT NOT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PHONE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TWITTER, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_WEBSITE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_FACEBOOK, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_EMAIL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ARCHIVES_STATE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_SELECTED_POSITION, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_THUMBNAIL, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_LAST_UPDATED, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_SPLASH_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ICON_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_BG_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_POSITION, " INTEGER NULL DEFAULT -1 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_INSTALL_POSITION, " INTEGER NULL DEFAULT -1 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PRODUCT_ID, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PURCHASE_REQUEST_ID, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_CUTOFF_DATE, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_LAST_SEARCH_TERM, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_WALLPAPER_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PDF_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_BONUS_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TROUBLESHOOTING_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_AUDIO, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_VIDEO, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_TEXT, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_PDF, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_BONUS, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_PREMIUM, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_WALLPAPER_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PDF_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_BONUS_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ITEM_COUNT, " INTEGER NOT NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_ALERTS, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_APP_ROWID, " INTEGER NOT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_DESCRIPTION, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ID, " INTEGER NOT NULL DEFAULT 0 ")
    };

    /**
     * SHOW_15 plus categories_state, for 42 columns. This array is the target of
     * migrateToVersion17 and the source of migrateToVersion18.
     */
    private static final SqlHelper.TableColumn[] SHOW_17 = {
            new SqlHelper.TableColumn(COLUMN_SHOW_ROWID," INTEGER PRIMARY KEY AUTOINCREMENT ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_DEST_ID, " INTEGER NOT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_APPID, " TEXT NOT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PHONE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TWITTER, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_WEBSITE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_FACEBOOK, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_EMAIL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ARCHIVES_STATE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_SELECTED_POSITION, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_THUMBNAIL, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_LAST_UPDATED, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_SPLASH_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ICON_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_BG_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_POSITION, " INTEGER NULL DEFAULT -1 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_INSTALL_POSITION, " INTEGER NULL DEFAULT -1 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PRODUCT_ID, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PURCHASE_REQUEST_ID, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_CUTOFF_DATE, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_LAST_SEARCH_TERM, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_WALLPAPER_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PDF_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_BONUS_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TROUBLESHOOTING_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_AUDIO, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_VIDEO, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_TEXT, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_PDF, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_BONUS, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_PREMIUM, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_WALLPAPER_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PDF_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_BONUS_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ITEM_COUNT, " INTEGER NOT NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_ALERTS, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_APP_ROWID, " INTEGER NOT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_DESCRIPTION, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ID, " INTEGER NOT NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_CATEGORIES_STATE, " TEXT NULL ")
    };

    /**
     * SHOW_17 plus topbar_main_image, for 43 columns. This array is the target of
     * migrateToVersion18 and the source of migrateToVersion19.
     */
    private static final SqlHelper.TableColumn[] SHOW_18 = {
            new SqlHelper.TableColumn(COLUMN_SHOW_ROWID," INTEGER PRIMARY KEY AUTOINCREMENT ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_DEST_ID, " INTEGER NOT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_APPID, " TEXT NOT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PHONE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TWITTER, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_WEBSITE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_FACEBOOK, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_EMAIL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ARCHIVES_STATE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_SELECTED_POSITION, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_THUMBNAIL, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_LAST_UPDATED, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_SPLASH_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ICON_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_BG_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_POSITION, " INTEGER NULL DEFAULT -1 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_INSTALL_POSITION, " INTEGER NULL DEFAULT -1 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PRODUCT_ID, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PURCHASE_REQUEST_ID, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_CUTOFF_DATE, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_LAST_SEARCH_TERM, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_WALLPAPER_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PDF_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_BONUS_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TROUBLESHOOTING_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_AUDIO, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_VIDEO, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_TEXT, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_PDF, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_BONUS, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_PREMIUM, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_WALLPAPER_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PDF_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_BONUS_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ITEM_COUNT, " INTEGER NOT NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_ALERTS, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_APP_ROWID, " INTEGER NOT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_DESCRIPTION, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ID, " INTEGER NOT NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_CATEGORIES_STATE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TOPBAR_MAIN_IMAGE, " TEXT NULL ")
    };

    /**
     * SHOW_18 plus items_url and is_authorized, for 45 columns. This array is the target of
     * migrateToVersion19 and the source of migrateToVersion22.
     */
    private static final SqlHelper.TableColumn[] SHOW_19 = {
            new SqlHelper.TableColumn(COLUMN_SHOW_ROWID," INTEGER PRIMARY KEY AUTOINCREMENT ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_DEST_ID, " INTEGER NOT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_APPID, " TEXT NOT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PHONE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TWITTER, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_WEBSITE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_FACEBOOK, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_EMAIL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ARCHIVES_STATE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_SELECTED_POSITION, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_THUMBNAIL, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_LAST_UPDATED, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_SPLASH_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ICON_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_BG_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_POSITION, " INTEGER NULL DEFAULT -1 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_INSTALL_POSITION, " INTEGER NULL DEFAULT -1 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PRODUCT_ID, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PURCHASE_REQUEST_ID, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_CUTOFF_DATE, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_LAST_SEARCH_TERM, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_WALLPAPER_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PDF_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_BONUS_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TROUBLESHOOTING_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_AUDIO, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_VIDEO, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_TEXT, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_PDF, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_BONUS, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_PREMIUM, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_WALLPAPER_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PDF_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_BONUS_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ITEM_COUNT, " INTEGER NOT NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_ALERTS, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_APP_ROWID, " INTEGER NOT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_DESCRIPTION, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ID, " INTEGER NOT NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_CATEGORIES_STATE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TOPBAR_MAIN_IMAGE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ITEMS_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_IS_AUTHORIZIED, " INTEGER NULL DEFAULT 0 ")
    };

    /**
     * SHOW_19 plus sns_subscription_arn, for 46 columns. This array serves only as a target, in
     * migrateToVersion22; no step in this class reads a table through it. A later step would use
     * it as its source list and append after its last column.
     */
    private static final SqlHelper.TableColumn[] SHOW_22 = {
            new SqlHelper.TableColumn(COLUMN_SHOW_ROWID," INTEGER PRIMARY KEY AUTOINCREMENT ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_DEST_ID, " INTEGER NOT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_APPID, " TEXT NOT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PHONE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TWITTER, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_WEBSITE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_FACEBOOK, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_EMAIL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ARCHIVES_STATE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_SELECTED_POSITION, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_THUMBNAIL, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_LAST_UPDATED, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_SPLASH_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ICON_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_BG_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_POSITION, " INTEGER NULL DEFAULT -1 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_INSTALL_POSITION, " INTEGER NULL DEFAULT -1 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PRODUCT_ID, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PURCHASE_REQUEST_ID, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_CUTOFF_DATE, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_LAST_SEARCH_TERM, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_WALLPAPER_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PDF_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_BONUS_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TROUBLESHOOTING_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_AUDIO, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_VIDEO, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_TEXT, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_PDF, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_BONUS, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_PREMIUM, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_WALLPAPER_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_PDF_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_BONUS_TITLE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ITEM_COUNT, " INTEGER NOT NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_HAS_ALERTS, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_APP_ROWID, " INTEGER NOT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_DESCRIPTION, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ID, " INTEGER NOT NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_CATEGORIES_STATE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_TOPBAR_MAIN_IMAGE, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_ITEMS_URL, " TEXT NULL ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_IS_AUTHORIZIED, " INTEGER NULL DEFAULT 0 ")
            ,new SqlHelper.TableColumn(COLUMN_SHOW_SNS_SUBSCRIPTION_ARN, " TEXT NULL ")
    };

    /**
     * Adds the eleven SHOW_13 columns. The literals after SHOW_12's 27 names line up by position
     * as follows: six 0s for has_audio through has_premium, three '' for the wallpaper, pdf and
     * bonus titles, then 0 for item_count and 0 for has_alerts. Worked count: 27 plus 11 gives the
     * 38 values SHOW_13's list names.
     */
    static void migrateToVersion13(SQLiteDatabase db) {
        // The old layout supplies only column names for the SELECT. The new layout supplies both
        // the CREATE statement and the INSERT column list, so the two can never disagree about the
        // target table.
        SqlHelper showSql12 = new SqlHelper(SHOW_12);
        SqlHelper showSql13 = new SqlHelper(SHOW_13);
        // The INSERT and the rename below write shows_13 directly, so this must be exactly the
        // same string. A per-version name also keeps this step's temporary table apart from the
        // others.
        showSql13.setTableName("shows_13");
        db.execSQL(showSql13.getCreateSql());
        // SQLite pairs the INSERT list and the SELECT list by position. The literals therefore
        // have to appear in the same order as the columns SHOW_13 appends after SHOW_12's last
        // entry.
        db.execSQL("INSERT INTO shows_13 ("+showSql13.getColumns()+")"+
                "SELECT "+showSql12.getColumns()+" , 0 "+" , 0 "+" , 0 "+" , 0 "+" , 0 "+" , 0 "+" , '' , '' , '' , 0 "+" , 0 "+
                "FROM shows;");
        // Removes the old table only after the copy; the rename needs the name shows to be free.
        db.execSQL("DROP TABLE shows;");
        // Leaves shows in exactly the SHOW_13 layout, which is what migrateToVersion14 reads.
        db.execSQL("ALTER TABLE shows_13 RENAME TO shows;");
    }

    /**
     * Adds app_rowid and description, going from 38 to 40 columns. The literal 0 is required, not
     * optional: app_rowid is NOT NULL with no default, so any existing row given no value would
     * make SQLite reject the insert. Every copied show therefore gets app_rowid 0 and an empty
     * description.
     */
    static void migrateToVersion14(SQLiteDatabase db) {
        SqlHelper showSql13 = new SqlHelper(SHOW_13);
        SqlHelper showSql14 = new SqlHelper(SHOW_14);
        showSql14.setTableName("shows_14");
        db.execSQL(showSql14.getCreateSql());
        // Worked count: SHOW_13's 38 names, then 0 for app_rowid and '' for description, give the
        // 40 values SHOW_14 lists. The order of the two literals follows the order in which
        // SHOW_14 appends the two columns.
        db.execSQL("INSERT INTO shows_14 ("+showSql14.getColumns()+")"+
                "SELECT "+showSql13.getColumns()+" , 0 "+" , '' "+
                "FROM shows;");
        // The drop follows the copy so every row has been read; the rename below needs shows gone.
        db.execSQL("DROP TABLE shows;");
        db.execSQL("ALTER TABLE shows_14 RENAME TO shows;");
    }

    /**
     * Adds show_id, going from 40 to 41 columns. Each copied row gets show_id 0, the same value
     * the column's DEFAULT would give a later insert that leaves it out.
     */
    static void migrateToVersion15(SQLiteDatabase db) {
        SqlHelper showSql14 = new SqlHelper(SHOW_14);
        SqlHelper showSql15 = new SqlHelper(SHOW_15);

        showSql15.setTableName("shows_15");
        db.execSQL(showSql15.getCreateSql());
        // Worked count: 40 names from SHOW_14 plus one literal give the 41 values SHOW_15 lists.
        db.execSQL("INSERT INTO shows_15 ("+showSql15.getColumns()+")"+
                "SELECT "+showSql14.getColumns()+" , 0 "+
                "FROM shows;");
        // Drop and rename follow the same order as every other step: copy, drop, then rename into
        // the freed name.
        db.execSQL("DROP TABLE shows;");
        db.execSQL("ALTER TABLE shows_15 RENAME TO shows;");
    }

    /**
     * Adds categories_state, going from 41 to 42 columns, with every copied row starting as an
     * empty string. This step reads the table through SHOW_15, so it expects shows to be in the
     * layout migrateToVersion15 leaves.
     */
    static void migrateToVersion17(SQLiteDatabase db) {
        SqlHelper showSql15 = new SqlHelper(SHOW_15);
        SqlHelper showSql17 = new SqlHelper(SHOW_17);

        showSql17.setTableName("shows_17");
        db.execSQL(showSql17.getCreateSql());
        // Worked count: SHOW_15's 41 names plus one '' give the 42 values SHOW_17 lists.
        db.execSQL("INSERT INTO shows_17 ("+showSql17.getColumns()+")"+
                "SELECT "+showSql15.getColumns()+", '' "+
                "FROM shows;");
        // Old table goes only once its rows are in shows_17.
        db.execSQL("DROP TABLE shows;");
        db.execSQL("ALTER TABLE shows_17 RENAME TO shows;");
    }

    /**
     * Adds topbar_main_image, going from 42 to 43 columns, with every copied row starting as an
     * empty string.
     */
    static void migrateToVersion18(SQLiteDatabase db) {
        SqlHelper showSql17 = new SqlHelper(SHOW_17);
        SqlHelper showSql18 = new SqlHelper(SHOW_18);

        showSql18.setTableName("shows_18");
        db.execSQL(showSql18.getCreateSql());
        // Worked count: SHOW_17's 42 names plus one '' give the 43 values SHOW_18 lists.
        db.execSQL("INSERT INTO shows_18 ("+showSql18.getColumns()+")"+
                "SELECT "+showSql17.getColumns()+" , '' "+
                "FROM shows;");
        // Same drop-then-rename order as the other steps.
        db.execSQL("DROP TABLE shows;");
        db.execSQL("ALTER TABLE shows_18 RENAME TO shows;");
    }

    /**
     * Adds items_url and is_authorized, going from 43 to 45 columns. It is the only step in this
     * class that writes anything outside the database.
     */
    static void migrateToVersion19(SQLiteDatabase db) {
        // This logs the user out: the stored token is cleared here, and every show comes out of
        // the copy below unauthorized.
        Utils.saveStringPreference("", LoginFragment.authTokenPref);
        // The preference has already been cleared at this point, before any statement below has
        // run. Nothing in this method restores it if the table work then throws.
        SqlHelper showSql18 = new SqlHelper(SHOW_18);
        SqlHelper showSql19 = new SqlHelper(SHOW_19);

        showSql19.setTableName("shows_19");
        db.execSQL(showSql19.getCreateSql());
        // Worked count: SHOW_18's 43 names, then '' for items_url and 0 for is_authorized, give
        // the 45 values SHOW_19 lists. The literals follow the order in which SHOW_19 appends the
        // two columns.
        db.execSQL("INSERT INTO shows_19 ("+showSql19.getColumns()+")"+
                "SELECT "+showSql18.getColumns()+" , '' "+" , 0 "+
                "FROM shows;");
        // Drops the 43-column table only after its rows are in shows_19.
        db.execSQL("DROP TABLE shows;");
        db.execSQL("ALTER TABLE shows_19 RENAME TO shows;");
    }

    /**
     * Adds sns_subscription_arn, going from 45 to 46 columns, with every copied row starting as an
     * empty string. This step reads through SHOW_19, so it expects shows to be in the layout
     * migrateToVersion19 leaves.
     */
    static void migrateToVersion22(SQLiteDatabase db) {
        SqlHelper showSql19 = new SqlHelper(SHOW_19);
        SqlHelper showSql22 = new SqlHelper(SHOW_22);

        showSql22.setTableName("shows_22");
        db.execSQL(showSql22.getCreateSql());
        // Worked count: SHOW_19's 45 names plus one '' give the 46 values SHOW_22 lists.
        db.execSQL("INSERT INTO shows_22 ("+showSql22.getColumns()+")"+
                "SELECT "+showSql19.getColumns()+" , '' "+
                "FROM shows;");
        // Old table goes only after the copy; the rename needs the name shows.
        db.execSQL("DROP TABLE shows;");
        // Leaves shows in the SHOW_22 layout, the newest one defined here.
        db.execSQL("ALTER TABLE shows_22 RENAME TO shows;");
    }
}
