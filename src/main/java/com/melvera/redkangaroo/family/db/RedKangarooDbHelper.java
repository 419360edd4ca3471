/*
 * Defines the SQLite schema for the app's local store as SQL strings and applies it through
 * Android's SQLiteOpenHelper. One shared helper is handed out by getInstance. The framework then
 * calls onCreate on a fresh database file, or onUpgrade when the stored version is below
 * DATABASE_VERSION. onCreate runs every CREATE TABLE statement before createIndexes, so each index
 * finds its table. onUpgrade steps an old database forward one version at a time; if a step throws
 * an SQLiteException, recreateTables drops all twelve tables and rebuilds them through onCreate,
 * discarding their rows.
 */
package com.melvera.redkangaroo.family.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class RedKangarooDbHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "redkangaroo.db";

	/**
	 * SQLiteOpenHelper stores this number in the database file. Raising it makes the framework
	 * call onUpgrade with the old value, where each step is guarded by a check against a version
	 * below this one.
	 */
	private static final int DATABASE_VERSION = 3;

	/**
	 * Every CREATE statement uses IF NOT EXISTS, so running onCreate on a file that already holds
	 * some tables only creates the missing ones. bk_book_id is made unique by INDEX_BOOK_ID, not
	 * by this definition.
	 */
	private static final String CREATE_TABLE_BOOK = "CREATE TABLE IF NOT EXISTS tb_book ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "bk_book_id TEXT NOT NULL, "
			+ "bk_name TEXT NOT NULL, "
			+ "bk_author TEXT NOT NULL, "
			+ "bk_category_id TEXT, "
			+ "bk_category TEXT, "
			+ "bk_cover TEXT, "
			+ "bk_abstract TEXT, "
			+ "bk_on_sale_time INTEGER DEFAULT 0, "
			+ "bk_issn TEXT NOT NULL, "
			+ "bk_add_time INTEGER DEFAULT 0, "
			+ "bk_page_number INTEGER DEFAULT 0, "
			+ "bk_age TEXT, "
			+ "bk_year INTEGER DEFAULT 0, "
			+ "bk_month INTEGER DEFAULT 0, "
			+ "bk_url TEXT, "
			+ "bk_price REAL, "
			+ "bk_publisher TEXT, "
			+ "bk_publish_date TEXT, "
			+ "bk_favorite INTEGER DEFAULT 0, "
			+ "c_good INTEGER DEFAULT 0, "
			+ "c_bad INTEGER DEFAULT 0, "
			+ "c_vote INTEGER DEFAULT 0, "
			+ "bk_check_time INTEGER DEFAULT 0"
			+ ");";

	private static final String CREATE_TABLE_READING_HISTORY = "CREATE TABLE IF NOT EXISTS tb_reading_history ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "rh_type INTEGER DEFAULT 0, "
			+ "rh_read_time INTEGER DEFAULT 0, "
			+ "rh_book_id TEXT NOT NULL, "
			+ "rh_start_page INTEGER DEFAULT 1"
			+ ");";

	private static final String CREATE_TABLE_DOWNLOAD = "CREATE TABLE IF NOT EXISTS tb_download ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "dl_task_name TEXT NOT NULL, "
			+ "dl_task_type INTEGER DEFAULT 0, "
			+ "dl_file_name TEXT NOT NULL, "
			+ "dl_icon_addr TEXT, "
			+ "dl_file_type INTEGER DEFAULT 0, "
			+ "dl_file_size INTEGER DEFAULT 0, "
			+ "dl_url TEXT NOT NULL, "
			+ "dl_md5 TEXT NOT NULL, "
			+ "dl_status INTEGER DEFAULT 0, "
			+ "dl_offset INTEGER DEFAULT 0, "
			+ "dl_percentage INTEGER DEFAULT 0, "
			+ "dl_start_time INTEGER DEFAULT 0"
			+ ");";

	private static final String CREATE_TABLE_SEARCH_HISTORY = "CREATE TABLE IF NOT EXISTS tb_search_history ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "sh_type INTEGER DEFAULT 0, "
			+ "sh_keyword TEXT NOT NULL, "
			+ "sh_add_time INTEGER DEFAULT 0"
			+ ");";

	/**
	 * Existing installs pick up column changes here only when an onUpgrade step drops and
	 * recreates this table, as both the version 2 and version 3 steps do. c_server_id defaults to
	 * the text '-1' and may not be NULL.
	 */
	private static final String CREATE_TABLE_COURSEWARE = "CREATE TABLE IF NOT EXISTS tb_courseware (_id INTEGER PRIMARY KEY AUTOINCREMENT, c_server_id TEXT DEFAULT '-1' NOT NULL,"
			+ "c_uuid TEXT,"
			+ "c_title TEXT NOT NULL, c_tag TEXT, c_category TEXT, c_second_category TEXT, c_type INTEGER DEFAULT 0,"
			+ "c_cover TEXT, c_abstract TEXT, c_share INTEGER DEFAULT 1 ,c_author TEXT, c_author_id TEXT, c_create_time INTEGER DEFAULT 0, c_sync_time INTEGER DEFAULT 0 ,c_size INTEGER DEFAULT 0,c_url TEXT, c_md5 TEXT, c_collected INTEGER DEFAULT 0, c_good INTEGER DEFAULT 0, c_bad INTEGER DEFAULT 0, c_vote INTEGER DEFAULT 0, c_check_time INTEGER DEFAULT 0, c_competitive INTEGER DEFAULT 0)";

	private static final String CREATE_TABLE_DIARY = "CREATE TABLE IF NOT EXISTS tb_diary ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "d_title TEXT NOT NULL,"
			+ "d_create_time TEXT NOT NULL, "
			+ "d_content TEXT NOT NULL, "
			+ "d_server_id TEXT DEFAULT '-1', "
			+ "d_sync_time INTEGER DEFAULT 0,"
			+ "d_teacher_id TEXT, "
			+ "d_sync_status INTEGER DEFAULT 0)";

	private static final String CREATE_TABLE_SHARE = "CREATE TABLE IF NOT EXISTS tb_share ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "s_author TEXT NOT NULL,"
			+ "s_content TEXT, "
			+ "s_cover TEXT, "
			+ "s_server_id INTEGER, "
			+ "s_time TEXT, "
			+ "s_title TEXT, "
			+ "s_type INTEGER, "
			+ "s_isbn TEXT, "
			+ "s_reason TEXT)";

	private static final String CREATE_TABLE_USER = "CREATE TABLE IF NOT EXISTS tb_user ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "u_token TEXT NOT NULL, "
			+ "u_token_valid INTEGER DEFAULT 0, "
			+ "u_user_id TEXT NOT NULL, "
			+ "u_password TEXT, "
			+ "u_name TEXT, "
			+ "u_nick_name TEXT, "
			+ "u_avatar TEXT, "
			+ "u_gender INTEGER DEFAULT 0, "
			+ "u_born_in INTEGER DEFAULT 0, "
			+ "u_email TEXT, "
			+ "u_province TEXT, "
			+ "u_city TEXT, "
			+ "u_district TEXT, "
			+ "u_type INTEGER DEFAULT 0, "
			+ "u_qq_open_id TEXT, "
			+ "u_qq_access_token TEXT, "
			+ "u_qq_auth_time  INTEGER DEFAULT 0, "
			+ "u_qq_expires_in  INTEGER DEFAULT 0, "
			+ "u_qq_nick_name TEXT, "
			+ "u_weixin_open_id TEXT, "
			+ "u_wexin_access_token TEXT, "
			+ "u_weixin_auth_time  INTEGER DEFAULT 0, "
			+ "u_weixin_refresh_token TEXT, "
			+ "u_weixin_expires_in INTEGER DEFAULT 0, "
			+ "u_weixin_nick_name TEXT, "
			+ "u_weibo_user_id TEXT, "
			+ "u_weibo_access_token TEXT, "
			+ "u_weibo_auth_time  INTEGER DEFAULT 0, "
			+ "u_weibo_expires_in INTEGER DEFAULT 0, "
			+ "u_weibo_nick_name TEXT,"
			+ "u_user_point INTEGER DEFAULT 0"
			+ ");";

	private static final String CREATE_TABLE_PROVINCE = "CREATE TABLE IF NOT EXISTS tb_province ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "p_province_id TEXT NOT NULL, "
			+ "p_name TEXT NOT NULL, "
			+ "p_order_id TEXT NOT NULL)";

	private static final String CREATE_TABLE_CITY = "CREATE TABLE IF NOT EXISTS tb_city ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "ct_city_id TEXT NOT NULL, "
			+ "ct_province_id TEXT NOT NULL, "
			+ "ct_name TEXT NOT NULL, "
			+ "ct_area_code  TEXT NOT NULL)";

	private static final String CREATE_TABLE_DISTRICT = "CREATE TABLE IF NOT EXISTS tb_district ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "dt_district_id TEXT NOT NULL, "
			+ "dt_city_id TEXT NOT NULL, "
			+ "dt_name TEXT NOT NULL, "
			+ "dt_post_code TEXT NOT NULL)";

	private static final String CREATE_TABLE_READING_FINGERPRINT = "CREATE TABLE IF NOT EXISTS tb_reading_fingerprint ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "rf_token TEXT NOT NULL, "
			+ "rf_isbn TEXT NOT NULL, "
			+ "rf_starttime TEXT, "
			+ "rf_duration INTEGER, "
			+ "rf_startpos INTEGER, "
			+ "rf_endpos INTEGER, "
			+ "rf_pagecount INTEGER, "
			+ "rf_pagetimes TEXT, "
			+ "rf_is_upload INTEGER DEFAULT 0"
			+ ");";

	/**
	 * A unique index makes SQLite reject a second row with the same key value. That key is
	 * bk_book_id here, and below it is dl_url, sh_keyword, u_email, p_province_id, ct_city_id and
	 * dt_district_id. An insert that repeats one of these values fails unless the caller picks a
	 * conflict strategy.
	 */
	private static final String INDEX_BOOK_ID = "CREATE UNIQUE INDEX IF NOT EXISTS idx_book_id ON tb_book(bk_book_id);";

	private static final String INDEX_BOOK_TITLE = "CREATE INDEX IF NOT EXISTS idx_book_title ON tb_book(bk_name);";

	private static final String INDEX_DOWNLOAD_FILE_NAME = "CREATE INDEX IF NOT EXISTS idx_download_fn ON tb_download(dl_file_name);";

	private static final String INDEX_DOWNLOAD_URL = "CREATE UNIQUE INDEX IF NOT EXISTS idx_download_url ON tb_download(dl_url);";

	/**
	 * A keyword already in the search history cannot be stored as a second row.
	 */
	private static final String INDEX_SEARCH_HISTORY_KEYWORD = "CREATE UNIQUE INDEX IF NOT EXISTS idx_search_history_keyword ON tb_search_history(sh_keyword);";

	private static final String INDEX_COURSEWARE_SERVER_ID = "CREATE INDEX IF NOT EXISTS idx_courseware_server_id ON tb_courseware(c_server_id);";

	private static final String INDEX_COURSEWARE_UUID = "CREATE INDEX IF NOT EXISTS idx_courseware_uuid ON tb_courseware(c_uuid);";

	private static final String INDEX_DIARY_SERVER_ID = "CREATE INDEX IF NOT EXISTS idx_diary_server_id ON tb_diary(d_server_id);";

	/**
	 * u_email may be NULL, and SQLite treats NULLs as distinct in a unique index, so any number of
	 * users without an email can coexist.
	 */
	private static final String INDEX_USER_EMAIL = "CREATE UNIQUE INDEX IF NOT EXISTS idx_user_email ON tb_user(u_email);";

	private static final String INDEX_PROVINCE_ID = "CREATE UNIQUE INDEX IF NOT EXISTS idx_provice_pid ON tb_province(p_province_id);";

	private static final String INDEX_CITY_CODE = "CREATE UNIQUE INDEX IF NOT EXISTS idx_city_cid ON tb_city(ct_city_id);";

	private static final String INDEX_CITY_PROVINCE_ID = "CREATE INDEX IF NOT EXISTS idx_city_pid ON tb_city(ct_province_id);";

	private static final String INDEX_DISTRICT_ID = "CREATE UNIQUE INDEX IF NOT EXISTS idx_district_did ON tb_district(dt_district_id);";

	private static final String INDEX_DISTRICT_CITY_ID = "CREATE INDEX IF NOT EXISTS idx_district_cid ON tb_district(dt_city_id);";

	/**
	 * volatile so that a thread which sees a non-null reference outside the lock also sees the
	 * fully constructed helper.
	 */
	private static volatile RedKangarooDbHelper instance = null;

	private RedKangarooDbHelper(Context context) {
		// Fixes the file name and version; a null cursor factory means the default cursor is used.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	private RedKangarooDbHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * Double-checked locking: the unlocked test skips the lock once the helper exists, and the
	 * second test inside the lock stops two threads that both saw null from each building one.
	 * Only the context from the first call is used; later arguments are ignored.
	 */
	public final static RedKangarooDbHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (RedKangarooDbHelper.class) {
				if (instance == null) {
					// SQLiteOpenHelper opens the file lazily, so onCreate or onUpgrade runs on the
					// first getReadableDatabase or getWritableDatabase call, not here.
					instance = new RedKangarooDbHelper(context);
				}
			}
		}
		return instance;
	}

	/**
	 * 创建数据表与索引
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Reached from the framework when the file has no schema version yet, and from
		// recreateTables after everything is dropped.
		db.execSQL(CREATE_TABLE_BOOK);
		db.execSQL(CREATE_TABLE_READING_HISTORY);
		db.execSQL(CREATE_TABLE_DOWNLOAD);
		db.execSQL(CREATE_TABLE_SEARCH_HISTORY);
		db.execSQL(CREATE_TABLE_COURSEWARE);
		db.execSQL(CREATE_TABLE_DIARY);
		db.execSQL(CREATE_TABLE_SHARE);
		db.execSQL(CREATE_TABLE_USER);
		db.execSQL(CREATE_TABLE_PROVINCE);
		db.execSQL(CREATE_TABLE_CITY);
		db.execSQL(CREATE_TABLE_DISTRICT);
		db.execSQL(CREATE_TABLE_READING_FINGERPRINT);

		// Must come after the tables, because each index names one of them.
		createIndexes(db);

	}

	/**
	 * 版本升级
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// A version 1 database gets a fresh tb_courseware; its rows are dropped, not migrated.
			if (oldVersion < 2) {
				recreateCoursewareTable(db);
				// Records that the version 2 step is done, so the message below reports the
				// stepped value. For example, starting from 1, a failure in the version 3 step
				// logs oldVersion as 2.
				oldVersion = 2;
			}

			// True for both version 1 and version 2 databases. A version 1 database therefore has
			// tb_courseware dropped and recreated once by each step.
			if (oldVersion < 3) {
				upgradeToVersion3(db);
			}
		} catch (SQLiteException ex) {
			// Only SQLiteException is caught; any other exception leaves this method.
			Log.e("rk", "SQLiteException -> onUpgrade, "
					+ "recreating db. (oldVersion was " + oldVersion + ")", ex);
			// After a failed upgrade the database has the current schema, but every table's rows
			// are lost.
			recreateTables(db);
		}
	}

	/**
	 * IF EXISTS lets this run on a partly built database. Dropping a table also drops its indexes,
	 * so the createIndexes call inside onCreate starts from none.
	 */
	private final void recreateTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS tb_book");
		db.execSQL("DROP TABLE IF EXISTS tb_reading_history");
		db.execSQL("DROP TABLE IF EXISTS tb_download");
		db.execSQL("DROP TABLE IF EXISTS tb_search_history");

		db.execSQL("DROP TABLE IF EXISTS tb_courseware");
		db.execSQL("DROP TABLE IF EXISTS tb_diary");
		db.execSQL("DROP TABLE IF EXISTS tb_share");
		db.execSQL("DROP TABLE IF EXISTS tb_user");
		db.execSQL("DROP TABLE IF EXISTS tb_province");
		db.execSQL("DROP TABLE IF EXISTS tb_city");
		db.execSQL("DROP TABLE IF EXISTS tb_district");
		db.execSQL("DROP TABLE IF EXISTS tb_reading_fingerprint");

		onCreate(db);
	}

	/**
	 * IF NOT EXISTS lets this run again on a database that already has some indexes, as
	 * upgradeToVersion3 does; any index that already exists is left as is. If a table already
	 * holds duplicate keys, building its unique index makes execSQL throw, which onUpgrade turns
	 * into a full rebuild.
	 */
	private final void createIndexes(SQLiteDatabase db) {
		db.execSQL(INDEX_BOOK_ID);
		db.execSQL(INDEX_BOOK_TITLE);
		db.execSQL(INDEX_DOWNLOAD_FILE_NAME);
		db.execSQL(INDEX_DOWNLOAD_URL);
		db.execSQL(INDEX_SEARCH_HISTORY_KEYWORD);
		db.execSQL(INDEX_COURSEWARE_SERVER_ID);
		db.execSQL(INDEX_COURSEWARE_UUID);
		db.execSQL(INDEX_DIARY_SERVER_ID);
		db.execSQL(INDEX_USER_EMAIL);
		db.execSQL(INDEX_PROVINCE_ID);
		db.execSQL(INDEX_CITY_CODE);
		db.execSQL(INDEX_CITY_PROVINCE_ID);
		db.execSQL(INDEX_DISTRICT_ID);
		db.execSQL(INDEX_DISTRICT_CITY_ID);
	}

	/**
	 * Its indexes go with the dropped table and are not rebuilt here. The version 3 step that
	 * follows in onUpgrade calls createIndexes.
	 */
	private final void recreateCoursewareTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS tb_courseware");
		db.execSQL(CREATE_TABLE_COURSEWARE);
	}

	/**
	 * Rebuilds tb_courseware and tb_user empty from the current definitions, which clears stored
	 * user rows. It then restores the indexes lost with the dropped tables.
	 */
	private final void upgradeToVersion3(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS tb_courseware");
		db.execSQL(CREATE_TABLE_COURSEWARE);
		db.execSQL("DROP TABLE IF EXISTS tb_user");
		db.execSQL(CREATE_TABLE_USER);
		// Needed because the drops removed idx_courseware_server_id, idx_courseware_uuid and
		// idx_user_email; the other indexes already exist and are skipped.
		createIndexes(db);
	}

}
