package com.melvera.redkangaroo.family.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

public class DataBaseContentProvider extends ContentProvider {

    // Database helper
    private RedKangarooDbHelper dbHelper;

    // //// URI ///////
    // uriCode
    private static final int DOWNLOAD_CODE = 1;
    /**
     * Codes come in pairs: each odd value marks a bare table path and the next even value marks
     * that path followed by one more segment. The only requirement is that every value is distinct
     * and differs from UriMatcher.NO_MATCH (-1).
     */
    private static final int DOWNLOAD_ID_CODE = 2;
    private static final int SEARCH_HISTORY_CODE = 3;
    private static final int SEARCH_HISTORY_ID_CODE = 4;
    private static final int COURSEWARE_CODE = 5;
    private static final int COURSEWARE_ID_CODE = 6;
    private static final int BOOK_CODE = 7;
    private static final int BOOK_ID_CODE = 8;
    private static final int READING_HISTORY_CODE = 9;
    private static final int READING_HISTORY_ID_CODE = 10;
    private static final int FULL_READING_HISTORY_CODE = 11;
    private static final int FULL_READING_HISTORY_ID_CODE = 12;
    private static final int DIARY_CODE = 13;
    private static final int DIARY_ID_CODE = 14;
    private static final int SHARE_CODE = 15;
    private static final int SHARE_ID_CODE = 16;
    private static final int PROVINCE_CODE = 17;
    private static final int PROVINCE_ID_CODE = 18;
    private static final int CITY_CODE = 19;
    private static final int CITY_ID_CODE = 20;
    private static final int DISTRICT_CODE = 21;
    private static final int DISTRICT_ID_CODE = 22;
    private static final int USER_CODE = 23;
    private static final int USER_ID_CODE = 24;
    private static final int READING_FINGERPRINT_CODE = 25;
    private static final int READING_FINGERPRINT_ID_CODE = 26;

    // uri match
    private static final UriMatcher URI_MATCHER;

    static {
        // With NO_MATCH as the root code, any URI not registered below makes match() return -1.
        // Each switch in this class then falls to its default branch.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("com.melvera.redkangaroo.family",
                "download", DOWNLOAD_CODE);
        URI_MATCHER.addURI("com.melvera.redkangaroo.family",
                "download/*", DOWNLOAD_ID_CODE);
        URI_MATCHER.addURI("com.melvera.redkangaroo.family",
                "searchhistory", SEARCH_HISTORY_CODE);
        URI_MATCHER.addURI("com.melvera.redkangaroo.family",
                "searchhistory/*", SEARCH_HISTORY_ID_CODE);
        URI_MATCHER.addURI("com.melvera.redkangaroo.family",
                "courseware", COURSEWARE_CODE);
        URI_MATCHER.addURI("com.melvera.redkangaroo.family",
                "courseware/*", COURSEWARE_ID_CODE);
        URI_MATCHER.addURI("com.melvera.redkangaroo.family",
                "book", BOOK_CODE);
        URI_MATCHER.addURI("com.melvera.redkangaroo.family",
                "book/*", BOOK_ID_CODE);
        URI_MATCHER.addURI("com.melvera.redkangaroo.family",
                "readinghistory", READING_HISTORY_CODE);
        URI_MATCHER.addURI("com.melvera.redkangaroo.family",
                "readinghistory/*", READING_HISTORY_ID_CODE);
        URI_MATCHER.addURI("com.melvera.redkangaroo.family",
                "fullreadinghistory", FULL_READING_HISTORY_CODE);
        URI_MATCHER.addURI("com.melvera.redkangaroo.family",
                "fullreadinghistory/*", FULL_READING_HISTORY_ID_CODE);
        URI_MATCHER.addURI("com.melvera.redkangaroo.family",
                "diary", DIARY_CODE);
        URI_MATCHER.addURI("com.melvera.redkangaroo.family",
                "diary/*", DIARY_ID_CODE);
        URI_MATCHER.addURI("com.melvera.redkangaroo.family",
                "share", SHARE_CODE);
        URI_MATCHER.addURI("com.melvera.redkangaroo.family",
                "share/*", SHARE_ID_CODE);
        URI_MATCHER.addURI("com.melvera.redkangaroo.family",
                "province", PROVINCE_CODE);
        URI_MATCHER.addURI("com.melvera.redkangaroo.family",
                "province/*", PROVINCE_ID_CODE);
        URI_MATCHER.addURI("com.melvera.redkangaroo.family",
                "city", CITY_CODE);
        URI_MATCHER.addURI("com.melvera.redkangaroo.family",
                "city/*", CITY_ID_CODE);
        URI_MATCHER.addURI("com.melvera.redkangaroo.family",
                "district", DISTRICT_CODE);
        URI_MATCHER.addURI("com.melvera.redkangaroo.family",
                "district/*", DISTRICT_ID_CODE);
        URI_MATCHER.addURI("com.melvera.redkangaroo.family",
                "user", USER_CODE);
        URI_MATCHER.addURI("com.melvera.redkangaroo.family",
                "user/*", USER_ID_CODE);
        URI_MATCHER.addURI("com.melvera.redkangaroo.family",
                "readingfingerprint", READING_FINGERPRINT_CODE);
        URI_MATCHER.addURI("com.melvera.redkangaroo.family",
                "readingfingerprint/*", READING_FINGERPRINT_ID_CODE);
    }

    // ///// Projection ///////
    private static HashMap<String, String> BOOK_PROJECTION;
    /**
     * These maps are filled once in the static block below and passed to SQLiteQueryBuilder in
     * query(). Keys are the column names a caller may request and values are the SQL emitted for
     * them. When a caller passes a null projection, the builder selects every value in the map. A
     * requested name that is not a key is refused by the builder with an IllegalArgumentException.
     */
    private static HashMap<String, String> READING_HISTORY_PROJECTION;
    private static HashMap<String, String> FULL_READING_HISTORY_PROJECTION;
    private static HashMap<String, String> DOWNLOAD_PROJECTION;
    private static HashMap<String, String> SEARCH_HISTORY_PROJECTION;
    private static HashMap<String, String> COURSEWARE_PROJECTION;
    private static HashMap<String, String> DIARY_PROJECTION;
    private static HashMap<String, String> SHARE_PROJECTION;
    private static HashMap<String, String> USER_PROJECTION;
    private static HashMap<String, String> PROVINCE_PROJECTION;
    private static HashMap<String, String> CITY_PROJECTION;
    private static HashMap<String, String> DISTRICT_PROJECTION;
    private static HashMap<String, String> READING_FINGERPRINT_PROJECTION;


    static {

        // book projection
        BOOK_PROJECTION = new HashMap<String, String>();
        // Every entry maps a name to itself, so the map only limits which columns are readable; it
        // renames nothing. Adding a column to tb_book without adding it here leaves that column
        // unreadable through this provider.
        BOOK_PROJECTION.put("_id", "_id");
        BOOK_PROJECTION.put("bk_book_id", "bk_book_id");
        BOOK_PROJECTION.put("bk_name", "bk_name");
        BOOK_PROJECTION.put("bk_author", "bk_author");
        BOOK_PROJECTION.put("bk_category_id", "bk_category_id");
        BOOK_PROJECTION.put("bk_category", "bk_category");
        BOOK_PROJECTION.put("bk_cover", "bk_cover");
        BOOK_PROJECTION.put("bk_abstract", "bk_abstract");
        BOOK_PROJECTION.put("bk_on_sale_time", "bk_on_sale_time");
        BOOK_PROJECTION.put("bk_issn", "bk_issn");
        BOOK_PROJECTION.put("bk_add_time", "bk_add_time");
        BOOK_PROJECTION.put("bk_page_number", "bk_page_number");
        BOOK_PROJECTION.put("bk_age", "bk_age");
        BOOK_PROJECTION.put("bk_year", "bk_year");
        BOOK_PROJECTION.put("bk_month", "bk_month");
        BOOK_PROJECTION.put("bk_url", "bk_url");
        BOOK_PROJECTION.put("bk_price", "bk_price");
        BOOK_PROJECTION.put("bk_publisher", "bk_publisher");
        BOOK_PROJECTION.put("bk_publish_date", "bk_publish_date");
        BOOK_PROJECTION.put("bk_favorite", "bk_favorite");
        // These three names also appear in the courseware map. In the book query they resolve
        // against tb_book, because only that table is in the FROM clause for BOOK_CODE.
        BOOK_PROJECTION.put("c_good", "c_good");
        BOOK_PROJECTION.put("c_bad", "c_bad");
        BOOK_PROJECTION.put("c_vote", "c_vote");
        BOOK_PROJECTION.put("bk_check_time", "bk_check_time");

        // reading history projection
        READING_HISTORY_PROJECTION = new HashMap<String, String>();
        // Unlike the full variant below, this map includes _id. A plain reading-history cursor can
        // therefore feed adapters that need an _id column.
        READING_HISTORY_PROJECTION.put("_id", "_id");
        READING_HISTORY_PROJECTION.put("rh_type", "rh_type");
        READING_HISTORY_PROJECTION.put("rh_read_time", "rh_read_time");
        READING_HISTORY_PROJECTION.put("rh_book_id", "rh_book_id");
        READING_HISTORY_PROJECTION.put("rh_start_page", "rh_start_page");

        // full reading history projection
        FULL_READING_HISTORY_PROJECTION = new HashMap<String, String>();
        // This map serves the joined query, so each name must be unambiguous across
        // tb_reading_history and tb_book; the rh_ and bk_ prefixes keep them apart. No _id key is
        // present. A null projection on fullreadinghistory therefore returns no _id column, and
        // asking for _id is refused.
        FULL_READING_HISTORY_PROJECTION.put("rh_type", "rh_type");
        FULL_READING_HISTORY_PROJECTION.put("rh_read_time", "rh_read_time");
        FULL_READING_HISTORY_PROJECTION.put("rh_book_id", "rh_book_id");
        FULL_READING_HISTORY_PROJECTION.put("rh_start_page", "rh_start_page");
        FULL_READING_HISTORY_PROJECTION.put("bk_name", "bk_name");
        FULL_READING_HISTORY_PROJECTION.put("bk_author", "bk_author");
        FULL_READING_HISTORY_PROJECTION.put("bk_category_id", "bk_category_id");
        FULL_READING_HISTORY_PROJECTION.put("bk_category", "bk_category");
        FULL_READING_HISTORY_PROJECTION.put("bk_price", "bk_price");
        FULL_READING_HISTORY_PROJECTION.put("bk_cover", "bk_cover");
        FULL_READING_HISTORY_PROJECTION.put("bk_url", "bk_url");
        FULL_READING_HISTORY_PROJECTION.put("bk_publish_date", "bk_publish_date");

        // download projection
        DOWNLOAD_PROJECTION = new HashMap<String, String>();
        // The download map exposes progress fields such as dl_offset, dl_percentage and dl_status
        // alongside the file description. update() locates a single download by dl_file_name
        // rather than by _id.
        DOWNLOAD_PROJECTION.put("_id", "_id");
        DOWNLOAD_PROJECTION.put("dl_task_name", "dl_task_name");
        DOWNLOAD_PROJECTION.put("dl_task_type", "dl_task_type");
        DOWNLOAD_PROJECTION.put("dl_file_name", "dl_file_name");
        DOWNLOAD_PROJECTION.put("dl_icon_addr", "dl_icon_addr");
        DOWNLOAD_PROJECTION.put("dl_file_type", "dl_file_type");
        DOWNLOAD_PROJECTION.put("dl_file_size", "dl_file_size");
        DOWNLOAD_PROJECTION.put("dl_url", "dl_url");
        DOWNLOAD_PROJECTION.put("dl_md5", "dl_md5");
        DOWNLOAD_PROJECTION.put("dl_status", "dl_status");
        DOWNLOAD_PROJECTION.put("dl_offset", "dl_offset");
        DOWNLOAD_PROJECTION.put("dl_percentage", "dl_percentage");
        DOWNLOAD_PROJECTION.put("dl_start_time", "dl_start_time");

        // search history projection
        SEARCH_HISTORY_PROJECTION = new HashMap<String, String>();
        // update() matches single search-history rows by sh_keyword, so the keyword in the item
        // URI is the lookup key for this table.
        SEARCH_HISTORY_PROJECTION.put("_id", "_id");
        SEARCH_HISTORY_PROJECTION.put("sh_type", "sh_type");
        SEARCH_HISTORY_PROJECTION.put("sh_keyword", "sh_keyword");
        SEARCH_HISTORY_PROJECTION.put("sh_add_time", "sh_add_time");

        // courseware projection
        COURSEWARE_PROJECTION = new HashMap<String, String>();
        // The item form of the courseware URI is matched against c_server_id in update(), not
        // against _id.
        COURSEWARE_PROJECTION.put("_id", "_id");
        COURSEWARE_PROJECTION.put("c_server_id", "c_server_id");
        COURSEWARE_PROJECTION.put("c_uuid", "c_uuid");
        COURSEWARE_PROJECTION.put("c_title", "c_title");
        COURSEWARE_PROJECTION.put("c_tag", "c_tag");
        COURSEWARE_PROJECTION.put("c_category", "c_category");
        COURSEWARE_PROJECTION.put("c_second_category", "c_second_category");
        COURSEWARE_PROJECTION.put("c_type", "c_type");
        COURSEWARE_PROJECTION.put("c_cover", "c_cover");
        COURSEWARE_PROJECTION.put("c_abstract", "c_abstract");
        COURSEWARE_PROJECTION.put("c_share", "c_share");
        COURSEWARE_PROJECTION.put("c_author", "c_author");
        COURSEWARE_PROJECTION.put("c_author_id", "c_author_id");
        COURSEWARE_PROJECTION.put("c_create_time", "c_create_time");
        COURSEWARE_PROJECTION.put("c_sync_time", "c_sync_time");
        COURSEWARE_PROJECTION.put("c_size", "c_size");
        COURSEWARE_PROJECTION.put("c_url", "c_url");
        COURSEWARE_PROJECTION.put("c_md5", "c_md5");
        COURSEWARE_PROJECTION.put("c_collected", "c_collected");
        COURSEWARE_PROJECTION.put("c_good", "c_good");
        COURSEWARE_PROJECTION.put("c_bad", "c_bad");
        COURSEWARE_PROJECTION.put("c_vote", "c_vote");
        COURSEWARE_PROJECTION.put("c_check_time", "c_check_time");
        COURSEWARE_PROJECTION.put("c_competitive", "c_competitive");

        // diary projection
        DIARY_PROJECTION = new HashMap<String, String>();
        // Diary rows are updated by _id in the item form, unlike most tables here, which use a
        // server-side key column.
        DIARY_PROJECTION.put("_id", "_id");
        DIARY_PROJECTION.put("d_title", "d_title");
        DIARY_PROJECTION.put("d_create_time", "d_create_time");
        DIARY_PROJECTION.put("d_content", "d_content");
        DIARY_PROJECTION.put("d_server_id", "d_server_id");
        DIARY_PROJECTION.put("d_sync_time", "d_sync_time");
        DIARY_PROJECTION.put("d_sync_status", "d_sync_status");
        DIARY_PROJECTION.put("d_teacher_id", "d_teacher_id");

        // share projection
        SHARE_PROJECTION = new HashMap<String, String>();
        SHARE_PROJECTION.put("_id", "_id");
        SHARE_PROJECTION.put("s_author", "s_author");
        SHARE_PROJECTION.put("s_content", "s_content");
        SHARE_PROJECTION.put("s_cover", "s_cover");
        SHARE_PROJECTION.put("s_isbn", "s_isbn");
        SHARE_PROJECTION.put("s_reason", "s_reason");
        SHARE_PROJECTION.put("s_server_id", "s_server_id");
        SHARE_PROJECTION.put("s_time", "s_time");
        SHARE_PROJECTION.put("s_title", "s_title");
        SHARE_PROJECTION.put("s_type", "s_type");

        // user projection
        USER_PROJECTION = new HashMap<String, String>();
        // Only names listed here can be read from tb_user through query(). Item updates locate the
        // row by u_user_id.
        USER_PROJECTION.put("_id", "_id");
        USER_PROJECTION.put("u_token", "u_token");
        USER_PROJECTION.put("u_token_valid", "u_token_valid");
        USER_PROJECTION.put("u_user_id", "u_user_id");
        USER_PROJECTION.put("u_password", "u_password");
        USER_PROJECTION.put("u_name", "u_name");
        USER_PROJECTION.put("u_nick_name", "u_nick_name");
        USER_PROJECTION.put("u_avatar", "u_avatar");
        USER_PROJECTION.put("u_gender", "u_gender");
        USER_PROJECTION.put("u_born_in", "u_born_in");
        USER_PROJECTION.put("u_email", "u_email");
        USER_PROJECTION.put("u_province", "u_province");
        USER_PROJECTION.put("u_city", "u_city");
        USER_PROJECTION.put("u_district", "u_district");
        USER_PROJECTION.put("u_type", "u_type");
        USER_PROJECTION.put("u_qq_open_id", "u_qq_open_id");
        USER_PROJECTION.put("u_qq_access_token", "u_qq_access_token");
        USER_PROJECTION.put("u_qq_auth_time", "u_qq_auth_time");
        USER_PROJECTION.put("u_qq_expires_in", "u_qq_expires_in");
        USER_PROJECTION.put("u_qq_nick_name", "u_qq_nick_name");
        USER_PROJECTION.put("u_weixin_open_id", "u_weixin_open_id");
        USER_PROJECTION.put("u_wexin_access_token", "u_wexin_access_token");
        USER_PROJECTION.put("u_weixin_refresh_token", "u_weixin_refresh_token");
        USER_PROJECTION.put("u_weixin_auth_time", "u_weixin_auth_time");
        USER_PROJECTION.put("u_weixin_expires_in", "u_weixin_expires_in");
        USER_PROJECTION.put("u_weixin_nick_name", "u_weixin_nick_name");
        USER_PROJECTION.put("u_weibo_user_id", "u_weibo_user_id");
        USER_PROJECTION.put("u_weibo_access_token", "u_weibo_access_token");
        USER_PROJECTION.put("u_weibo_auth_time", "u_weibo_auth_time");
        USER_PROJECTION.put("u_weibo_expires_in", "u_weibo_expires_in");
        USER_PROJECTION.put("u_weibo_nick_name", "u_weibo_nick_name");
        USER_PROJECTION.put("u_user_point", "u_user_point");

        // province projection
        PROVINCE_PROJECTION = new HashMap<String, String>();
        // The province, city and district maps each carry both their own key and the parent key,
        // for example ct_province_id in the city map. This lets callers filter children by parent
        // through the selection argument.
        PROVINCE_PROJECTION.put("_id", "_id");
        PROVINCE_PROJECTION.put("p_province_id", "p_province_id");
        PROVINCE_PROJECTION.put("p_name", "p_name");
        PROVINCE_PROJECTION.put("p_order_id", "p_order_id");

        // city projection
        CITY_PROJECTION = new HashMap<String, String>();
        CITY_PROJECTION.put("_id", "_id");
        CITY_PROJECTION.put("ct_city_id", "ct_city_id");
        CITY_PROJECTION.put("ct_province_id", "ct_province_id");
        CITY_PROJECTION.put("ct_name", "ct_name");
        CITY_PROJECTION.put("ct_area_code", "ct_area_code");

        // district projection
        DISTRICT_PROJECTION = new HashMap<String, String>();
        DISTRICT_PROJECTION.put("_id", "_id");
        DISTRICT_PROJECTION.put("dt_district_id", "dt_district_id");
        DISTRICT_PROJECTION.put("dt_city_id", "dt_city_id");
        DISTRICT_PROJECTION.put("dt_name", "dt_name");
        DISTRICT_PROJECTION.put("dt_post_code", "dt_post_code");

        // ReadingFingerprint projection
        READING_FINGERPRINT_PROJECTION = new HashMap<String, String>();
        // Reading-fingerprint rows are updated by _id in the item form, as with diary and share.
        READING_FINGERPRINT_PROJECTION.put("_id", "_id");
        READING_FINGERPRINT_PROJECTION.put("rf_token", "rf_token");
        READING_FINGERPRINT_PROJECTION.put("rf_isbn", "rf_isbn");
        READING_FINGERPRINT_PROJECTION.put("rf_starttime", "rf_starttime");
        READING_FINGERPRINT_PROJECTION.put("rf_duration", "rf_duration");
        READING_FINGERPRINT_PROJECTION.put("rf_startpos", "rf_startpos");
        READING_FINGERPRINT_PROJECTION.put("rf_endpos", "rf_endpos");
        READING_FINGERPRINT_PROJECTION.put("rf_pagecount", "rf_pagecount");
        READING_FINGERPRINT_PROJECTION.put("rf_pagetimes", "rf_pagetimes");
        READING_FINGERPRINT_PROJECTION.put("rf_is_upload", "rf_is_upload");
    }

    @Override
    public boolean onCreate() {
        // Only the helper is stored here; no database is requested yet. Each CRUD method asks the
        // helper for a readable or writable database at call time. Returning true reports that the
        // provider loaded.
        dbHelper = RedKangarooDbHelper.getInstance(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {

        String retType = null;
        // Collection codes map to vnd.android.cursor.dir types (many rows) and item codes to
        // vnd.android.cursor.item types (one row). An unmatched URI leaves retType null, and null
        // is returned. The other methods call this only to build log text, so "null" in those logs
        // means the URI matched nothing.
        switch (URI_MATCHER.match(uri)) {
            case DOWNLOAD_CODE:
                retType = "vnd.android.cursor.dir/vnd.redkangaroo.download";
                break;
            case DOWNLOAD_ID_CODE:
                retType = "vnd.android.cursor.item/vnd.redkangaroo.download";
                break;
            case SEARCH_HISTORY_CODE:
                retType = "vnd.android.cursor.dir/vnd.redkangaroo.searchhistory";
                break;
            case SEARCH_HISTORY_ID_CODE:
                retType = "vnd.android.cursor.item/vnd.redkangaroo.searchhistory";
                break;
            case COURSEWARE_CODE:
                retType = "vnd.android.cursor.dir/vnd.redkangaroo.courseware";
                break;
            case COURSEWARE_ID_CODE:
                retType = "vnd.android.cursor.item/vnd.redkangaroo.courseware";
                break;
            case BOOK_CODE:
                retType = "vnd.android.cursor.dir/vnd.redkangaroo.book";
                break;
            case BOOK_ID_CODE:
                retType = "vnd.android.cursor.item/vnd.redkangaroo.book";
                break;
            case READING_HISTORY_CODE:
                retType = "vnd.android.cursor.dir/vnd.redkangaroo.readinghistory";
                break;
            case READING_HISTORY_ID_CODE:
                retType = "vnd.android.cursor.item/vnd.redkangaroo.readinghistory";
                break;
            case FULL_READING_HISTORY_CODE:
                retType = "vnd.android.cursor.dir/vnd.redkangaroo.fullreadinghistory";
                break;
            case FULL_READING_HISTORY_ID_CODE:
                retType = "vnd.android.cursor.item/vnd.redkangaroo.fullreadinghistory";
                break;
            case DIARY_CODE:
                retType = "vnd.android.cursor.dir/vnd.redkangaroo.diary";
                break;
            case DIARY_ID_CODE:
                retType = "vnd.android.cursor.item/vnd.redkangaroo.diary";
                break;
            case SHARE_CODE:
                retType = "vnd.android.cursor.dir/vnd.redkangaroo.share";
                break;
            case SHARE_ID_CODE:
                retType = "vnd.android.cursor.item/vnd.redkangaroo.share";
                break;
            case PROVINCE_CODE:
                retType = "vnd.android.cursor.dir/vnd.redkangaroo.province";
                break;
            case PROVINCE_ID_CODE:
                retType = "vnd.android.cursor.item/vnd.redkangaroo.province";
                break;
            case CITY_CODE:
                retType = "vnd.android.cursor.dir/vnd.redkangaroo.city";
                break;
            case CITY_ID_CODE:
                retType = "vnd.android.cursor.item/vnd.redkangaroo.city";
                break;
            case DISTRICT_CODE:
                retType = "vnd.android.cursor.dir/vnd.redkangaroo.district";
                break;
            case DISTRICT_ID_CODE:
                retType = "vnd.android.cursor.item/vnd.redkangaroo.district";
                break;
            case USER_CODE:
                retType = "vnd.android.cursor.dir/vnd.redkangaroo.user";
                break;
            case USER_ID_CODE:
                retType = "vnd.android.cursor.item/vnd.redkangaroo.user";
                break;
            case READING_FINGERPRINT_CODE:
                retType = "vnd.android.cursor.dir/vnd.redkangaroo.readingfingerprint";
                break;
            case READING_FINGERPRINT_ID_CODE:
                retType = "vnd.android.cursor.item/vnd.redkangaroo.readingfingerprint";
                break;
            default:
                break;
        }
        return retType;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {

        // Each call logs at error level with the MIME type from getType. The logged text is
        // therefore a type string or "null", not the raw URI.
        Log.e("rk", "delete uri match: " + getType(uri));
        int count = 0;
        String realTable = null;
        // Collection and item codes resolve to the same table, and the trailing segment of an item
        // URI plays no part here. Only where and whereArgs choose the rows, so a null where
        // empties the whole table whichever URI form is used.
        switch (URI_MATCHER.match(uri)) {
            case DOWNLOAD_ID_CODE:
            case DOWNLOAD_CODE:
                realTable = "tb_download";
                break;
            case SEARCH_HISTORY_CODE:
            case SEARCH_HISTORY_ID_CODE:
                realTable = "tb_search_history";
                break;
            case COURSEWARE_CODE:
            case COURSEWARE_ID_CODE:
                realTable = "tb_courseware";
                break;
            case BOOK_CODE:
            case BOOK_ID_CODE:
                realTable = "tb_book";
                break;
            case READING_HISTORY_CODE:
            case READING_HISTORY_ID_CODE:
            // Deleting through the fullreadinghistory paths removes rows from tb_reading_history
            // only. The tb_book rows that the join reads are left in place.
            case FULL_READING_HISTORY_CODE:
            case FULL_READING_HISTORY_ID_CODE:
                realTable = "tb_reading_history";
                break;
            case DIARY_CODE:
            case DIARY_ID_CODE:
                realTable = "tb_diary";
                break;
            case SHARE_CODE:
            case SHARE_ID_CODE:
                realTable = "tb_share";
                break;
            case PROVINCE_CODE:
            case PROVINCE_ID_CODE:
                realTable = "tb_province";
                break;
            case CITY_CODE:
            case CITY_ID_CODE:
                realTable = "tb_city";
                break;
            case DISTRICT_CODE:
            case DISTRICT_ID_CODE:
                realTable = "tb_district";
                break;
            case USER_CODE:
            case USER_ID_CODE:
                realTable = "tb_user";
                break;
            case READING_FINGERPRINT_CODE:
            case READING_FINGERPRINT_ID_CODE:
                realTable = "tb_reading_fingerprint";
                break;
            default:
                break;

        }
        // An unmatched URI returns 0 without opening the database or sending any notification. For
        // a matched URI, the notification goes out even when count is 0.
        if (null != realTable) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            count = db.delete(realTable, where, whereArgs);
            // The change is announced on the request URI with no observer excluded. A cursor from
            // query() opened on the same collection path, or on one of its descendants, is told to
            // refresh.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        Log.e("rk", "insert uri match: " + getType(uri));
        Uri insertUri = null;
        String realTable = null;
        // As in delete, the item form behaves exactly like the collection form; the extra segment
        // is ignored. The fullreadinghistory paths write into tb_reading_history and build the
        // returned URI from the reading-history contract URI.
        switch (URI_MATCHER.match(uri)) {
            case DOWNLOAD_CODE:
            case DOWNLOAD_ID_CODE:
                realTable = "tb_download";
                insertUri = FamilyContract.Download.CONTENT_URI;
                break;
            case SEARCH_HISTORY_ID_CODE:
            case SEARCH_HISTORY_CODE:
                realTable = "tb_search_history";
                insertUri = FamilyContract.SearchHistory.CONTENT_URI;
                break;
            case COURSEWARE_ID_CODE:
            case COURSEWARE_CODE:
                realTable = "tb_courseware";
                insertUri = FamilyContract.Courseware.CONTENT_URI;
                break;
            case BOOK_ID_CODE:
            case BOOK_CODE:
                realTable = "tb_book";
                insertUri = FamilyContract.Book.CONTENT_URI;
                break;
            case READING_HISTORY_ID_CODE:
            case READING_HISTORY_CODE:
            case FULL_READING_HISTORY_CODE:
            case FULL_READING_HISTORY_ID_CODE:
                realTable = "tb_reading_history";
                insertUri = FamilyContract.ReadingHistory.CONTENT_URI;
                break;
            case DIARY_ID_CODE:
            case DIARY_CODE:
                realTable = "tb_diary";
                insertUri = FamilyContract.Diary.CONTENT_URI;
                break;
            case SHARE_ID_CODE:
            case SHARE_CODE:
                realTable = "tb_share";
                insertUri = FamilyContract.Share.CONTENT_URI;
                break;
            case PROVINCE_ID_CODE:
            case PROVINCE_CODE:
                realTable = "tb_province";
                insertUri = FamilyContract.Province.CONTENT_URI;
                break;
            case CITY_ID_CODE:
            case CITY_CODE:
                realTable = "tb_city";
                insertUri = FamilyContract.City.CONTENT_URI;
                break;
            case DISTRICT_ID_CODE:
            case DISTRICT_CODE:
                realTable = "tb_district";
                insertUri = FamilyContract.District.CONTENT_URI;
                break;
            case USER_ID_CODE:
            case USER_CODE:
                realTable = "tb_user";
                insertUri = FamilyContract.User.CONTENT_URI;
                break;
            case READING_FINGERPRINT_ID_CODE:
            case READING_FINGERPRINT_CODE:
                realTable = "tb_reading_fingerprint";
                insertUri = FamilyContract.ReadingFingerprint.CONTENT_URI;
                break;
            default:
                break;
        }

        if (null != realTable) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // SQLiteDatabase.insert returns -1 when the row cannot be written, so the rowId > 0
            // test turns a failure into a null result with no notification. An unmatched URI also
            // returns null.
            long rowId = db.insert(realTable, null, values);
            if (rowId > 0) {
                // The new row id is appended as one more path segment; for example, rowId 7 gives
                // the contract URI followed by "/7". update() reads that segment as _id only for
                // diary, share and readingfingerprint. For the other tables it matches the segment
                // against a different key column.
                Uri uriWithId = ContentUris.appendId(insertUri.buildUpon(), rowId).build();
                // The notification names the new row's URI rather than the request URI. Cursors
                // watch their notification URI together with its descendants, so a cursor opened
                // on the matching collection path still hears about the insert.
                getContext().getContentResolver().notifyChange(uriWithId, null);
                return uriWithId;
            }
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        Cursor retCursor = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Log.e("rk", "query uri match: " + getType(uri));
        // An unmatched URI returns null before any database is requested. For item codes the
        // trailing segment is ignored, so book/42 runs the same query as book and rows are chosen
        // only by selection.
        switch (URI_MATCHER.match(uri)) {
            case DOWNLOAD_ID_CODE:
            case DOWNLOAD_CODE:
                qb.setTables("tb_download");
                qb.setProjectionMap(DOWNLOAD_PROJECTION);
                break;
            case SEARCH_HISTORY_ID_CODE:
            case SEARCH_HISTORY_CODE:
                qb.setTables("tb_search_history");
                qb.setProjectionMap(SEARCH_HISTORY_PROJECTION);
                break;
            case COURSEWARE_ID_CODE:
            case COURSEWARE_CODE:
                qb.setTables("tb_courseware");
                qb.setProjectionMap(COURSEWARE_PROJECTION);
                break;
            case BOOK_ID_CODE:
            case BOOK_CODE:
                qb.setTables("tb_book");
                qb.setProjectionMap(BOOK_PROJECTION);
                break;
            case READING_HISTORY_ID_CODE:
            case READING_HISTORY_CODE:
                qb.setTables("tb_reading_history");
                qb.setProjectionMap(READING_HISTORY_PROJECTION);
                break;
            case FULL_READING_HISTORY_CODE:
            case FULL_READING_HISTORY_ID_CODE:
                // The left outer join keeps every history row even when no book has that id. For
                // example, a history row with rh_book_id "b1" and no tb_book row whose bk_book_id
                // is "b1" comes back with bk_name and the other bk_ columns null. If two book rows
                // share one bk_book_id, the history row appears once per book row.
                qb.setTables("tb_reading_history LEFT OUTER JOIN tb_book ON (rh_book_id = bk_book_id)");
                qb.setProjectionMap(FULL_READING_HISTORY_PROJECTION);
                break;
            case DIARY_ID_CODE:
            case DIARY_CODE:
                qb.setTables("tb_diary");
                qb.setProjectionMap(DIARY_PROJECTION);
                break;
            case SHARE_ID_CODE:
            case SHARE_CODE:
                qb.setTables("tb_share");
                qb.setProjectionMap(SHARE_PROJECTION);
                break;
            case PROVINCE_ID_CODE:
            case PROVINCE_CODE:
                qb.setTables("tb_province");
                qb.setProjectionMap(PROVINCE_PROJECTION);
                break;
            case CITY_ID_CODE:
            case CITY_CODE:
                qb.setTables("tb_city");
                qb.setProjectionMap(CITY_PROJECTION);
                break;
            case DISTRICT_ID_CODE:
            case DISTRICT_CODE:
                qb.setTables("tb_district");
                qb.setProjectionMap(DISTRICT_PROJECTION);
                break;
            case USER_ID_CODE:
            case USER_CODE:
                qb.setTables("tb_user");
                qb.setProjectionMap(USER_PROJECTION);
                break;
            case READING_FINGERPRINT_CODE:
            case READING_FINGERPRINT_ID_CODE:
                qb.setTables("tb_reading_fingerprint");
                qb.setProjectionMap(READING_FINGERPRINT_PROJECTION);
                break;
            default:
                return retCursor;
        }

        // return cursor
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Group-by and having are always null here. The caller's selection is passed through
        // unchanged, while the projection is filtered through the map chosen above. A null
        // sortOrder leaves row order up to SQLite.
        retCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the request URI ties this cursor to later notifyChange calls on that URI or
        // on its descendants. A fullreadinghistory cursor does not hear changes announced on
        // readinghistory URIs, even though both read the same table, because the paths differ.
        retCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return retCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int updateNum = 0;
        // The writable database is requested before the URI is matched, so even an unmatched URI
        // opens it. That URI then updates nothing and returns 0.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Log.e("rk", "update uri match: " + getType(uri));
        switch (URI_MATCHER.match(uri)) {
            // Collection codes pass the caller's selection and arguments straight to SQLite. Item
            // codes ignore the caller's selection and selectionArgs and build their own
            // single-column filter from the URI.
            case DOWNLOAD_CODE:
                updateNum = db.update("tb_download", values, selection, selectionArgs);
                break;
            case DOWNLOAD_ID_CODE: {
                String fileName = uri.getPathSegments().get(1);
                updateNum = db.update("tb_download",
                        values,
                        "dl_file_name=?",
                        new String[]{fileName});
            }
            break;
            case SEARCH_HISTORY_CODE:
                updateNum = db.update("tb_search_history", values, selection, selectionArgs);
                break;
            case SEARCH_HISTORY_ID_CODE: {
                // The keyword comes from the decoded second segment, so a keyword containing "/"
                // cannot be addressed this way. A slash would split it into extra segments, and
                // the matcher would reject the URI.
                String keyword = uri.getPathSegments().get(1);
                updateNum = db.update("tb_search_history",
                        values,
                        "sh_keyword=?",
                        new String[]{keyword});
            }
            break;
            case COURSEWARE_CODE:
                updateNum = db.update("tb_courseware", values, selection, selectionArgs);
                break;
            case COURSEWARE_ID_CODE: {
                // Matching is by c_server_id. If several local rows share that server id, all of
                // them receive the same values and updateNum counts each one.
                String serverId = uri.getPathSegments().get(1);
                updateNum = db.update("tb_courseware",
                        values,
                        "c_server_id=?",
                        new String[]{serverId});
            }
            break;
            case BOOK_CODE:
                updateNum = db.update("tb_book", values, selection, selectionArgs);
                break;
            case BOOK_ID_CODE: {
                // The segment is compared as text with bk_book_id. Any tb_book row holding that
                // value is updated.
                String bid = uri.getPathSegments().get(1);
                updateNum = db.update("tb_book",
                        values,
                        "bk_book_id=?",
                        new String[]{bid});
            }
            break;
            case READING_HISTORY_CODE:
                updateNum = db.update("tb_reading_history", values, selection, selectionArgs);
                break;
            case READING_HISTORY_ID_CODE: {
                // One book can have several history rows, so this may change more than one row.
                // For example, two rows with rh_book_id "b1" give updateNum 2.
                String bid = uri.getPathSegments().get(1);
                updateNum = db.update("tb_reading_history",
                        values,
                        "rh_book_id=?",
                        new String[]{bid});
            }
            break;
            case FULL_READING_HISTORY_CODE:
                updateNum = db.update("tb_reading_history", values, selection, selectionArgs);
                break;
            case FULL_READING_HISTORY_ID_CODE: {
                // The fullreadinghistory item form writes to tb_reading_history only, keyed by
                // rh_book_id as in the case above. The joined tb_book data is not written through
                // this path.
                String bid = uri.getPathSegments().get(1);
                updateNum = db.update("tb_reading_history",
                        values,
                        "rh_book_id=?",
                        new String[]{bid});
            }
            break;
            case DIARY_CODE:
                updateNum = db.update("tb_diary", values, selection, selectionArgs);
                break;
            case DIARY_ID_CODE: {
                // The segment is bound as text against _id. If _id has integer affinity, SQLite
                // converts "5" to 5 before comparing, so diary/5 reaches the row whose _id is 5.
                String dlId = uri.getPathSegments().get(1);
                updateNum = db.update("tb_diary",
                        values,
                        "_id=?",
                        new String[]{dlId});
            }
            break;
            case SHARE_CODE:
                updateNum = db.update("tb_share", values, selection, selectionArgs);
                break;
            case SHARE_ID_CODE: {
                // Share rows are addressed by _id in the same way as diary rows. The row id
                // appended by insert() can therefore be used directly in this path.
                String dlId = uri.getPathSegments().get(1);
                updateNum = db.update("tb_share",
                        values,
                        "_id=?",
                        new String[]{dlId});
            }
            break;
            case PROVINCE_CODE:
                updateNum = db.update("tb_province", values, selection, selectionArgs);
                break;
            case PROVINCE_ID_CODE: {
                // Province rows are located by p_province_id, not by _id. A URI built from an
                // insert's row id only reaches the intended row if the two values happen to
                // coincide.
                String provinceId = uri.getPathSegments().get(1);
                updateNum = db.update("tb_province",
                        values,
                        "p_province_id=?",
                        new String[]{provinceId});
            }
            break;
            case CITY_CODE:
                updateNum = db.update("tb_city", values, selection, selectionArgs);
                break;
            case CITY_ID_CODE: {
                // City rows are located by ct_city_id; the parent province column is untouched
                // unless values sets it.
                String cityId = uri.getPathSegments().get(1);
                updateNum = db.update("tb_city",
                        values,
                        "ct_city_id=?",
                        new String[]{cityId});
            }
            break;
            case DISTRICT_CODE:
                updateNum = db.update("tb_district", values, selection, selectionArgs);
                break;
            case DISTRICT_ID_CODE: {
                // District rows are located by dt_district_id taken from the second path segment.
                String distId = uri.getPathSegments().get(1);
                updateNum = db.update("tb_district",
                        values,
                        "dt_district_id=?",
                        new String[]{distId});
            }
            break;
            case USER_CODE:
                updateNum = db.update("tb_user", values, selection, selectionArgs);
                break;
            case USER_ID_CODE: {
                // User rows are located by u_user_id. Several local rows sharing that id are all
                // updated.
                String userId = uri.getPathSegments().get(1);
                updateNum = db.update("tb_user",
                        values,
                        "u_user_id=?",
                        new String[]{userId});
            }
            break;
            case READING_FINGERPRINT_CODE:
                updateNum = db.update("tb_reading_fingerprint", values, selection, selectionArgs);
                break;
            case READING_FINGERPRINT_ID_CODE: {
                // Fingerprint rows are located by _id, so the URI returned from insert() addresses
                // the same row here.
                String rfId = uri.getPathSegments().get(1);
                updateNum = db.update("tb_reading_fingerprint",
                        values,
                        "_id=?",
                        new String[]{rfId});
            }
            break;
            default:
                break;
        }
        // This notification is sent on every call, including unmatched URIs and updates that
        // changed 0 rows. It names the request URI, so an item-form update reaches cursors opened
        // on that item and, since cursors watch descendants, those opened on its collection path.
        getContext().getContentResolver().notifyChange(uri, null);
        return updateNum;
    }
}
