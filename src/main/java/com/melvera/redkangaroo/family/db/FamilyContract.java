/*
 * Defines the shared names for a local SQLite-style data store exposed through Android content
 * URIs. Each nested holder covers one table and gives its table name, column names, a content URI,
 * item and directory MIME types, and the column arrays used as query projections. There is no
 * logic here: every member is a static final value, and the URIs are parsed once when each holder
 * class loads. Table-creation code, ContentResolver queries and cursor readers must all use these
 * same strings to stay in step. ReadingHistory's full projection reuses Book's column names, which
 * ties those two holders together.
 */
package com.melvera.redkangaroo.family.db;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * @brief 家庭版本数据库契约类
 *
 */
public class FamilyContract {
    /**
     * Every CONTENT_URI below is built from this authority, so changing it moves all tables at
     * once. A ContentResolver sends a content URI to the provider registered under the URI's
     * authority, so this string must match that registration or no query reaches any table.
     */
    public static final String AUTHORITY = "com.melvera.redkangaroo.family";
    
    /**
     * @brief Prevent instantiate
     */
    private FamilyContract() {        
    }
    
    /**
     * @brief 阅读指纹
     *
     */
    public static final class ReadingFingerprint implements BaseColumns {
        
        /**
         * The table name and the URI path differ (tb_reading_fingerprint against
         * readingfingerprint), so neither can be derived from the other. Code mapping a URI to a
         * table has to pair them explicitly, and the same holds for every holder below.
         */
        public static final String TABLE_NAME = "tb_reading_fingerprint";
        public static final String COLUMN_TOKEN = "rf_token";
        public static final String COLUMN_ISBN = "rf_isbn";
        public static final String COLUMN_START_TIME = "rf_starttime";
        public static final String COLUMN_DURATION = "rf_duration";
        public static final String COLUMN_START_POS = "rf_startpos";
        public static final String COLUMN_END_POS = "rf_endpos";
        public static final String COLUMN_PAGE_COUNT = "rf_pagecount";
        public static final String COLUMN_PAGE_TIMES = "rf_pagetimes";
        public static final String COLUMN_IS_UPLOAD = "rf_is_upload";
        
        public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT
                                                        + "://"
                                                        + AUTHORITY
                                                        + "/readingfingerprint");
        
        /**
         * The item and dir MIME types follow Android's vnd.android.cursor.item and
         * vnd.android.cursor.dir forms. The item type describes one row and the dir type describes
         * many, and a provider's getType answers with one or the other for a given URI.
         */
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.redkangaroo.readingfingerprint";
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.redkangaroo.readingfingerprint";
        
        /**
         * Lists all ten columns, starting with _ID, which BaseColumns supplies as "_id". A cursor
         * opened with this array has its columns at these indexes, so the ISBN column is at index
         * 2. Code that reads by index shifts silently if entries are reordered or inserted. Unlike
         * most holders, this one has no ID_PROJECTION.
         */
        public static final String[] PROJECTION = {_ID, COLUMN_TOKEN, COLUMN_ISBN, COLUMN_START_TIME, COLUMN_DURATION,
                COLUMN_START_POS, COLUMN_END_POS, COLUMN_PAGE_COUNT, COLUMN_PAGE_TIMES, COLUMN_IS_UPLOAD};
    }
    
    /**
     * @brief 区县
     *
     */
    public static final class District implements BaseColumns {
        
        public static final String TABLE_NAME = "tb_district";
        /**
         * The district id is a separate column from the _ID row key, so each district row carries
         * two identifiers, and a lookup must state which one it matches on.
         */
        public static final String COLUMN_DISTRICT_ID = "dt_district_id";
        public static final String COLUMN_CITY_ID = "dt_city_id";
        public static final String COLUMN_NAME = "dt_name";
        public static final String COLUMN_POST_CODE = "dt_post_code";
        
        public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT
                                                        + "://"
                                                        + AUTHORITY
                                                        + "/district");
        
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.redkangaroo.district";
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.redkangaroo.district";
        
        /**
         * Fetches only the row key, which is enough to test whether matching rows exist or to
         * count them without loading the other columns.
         */
        public static final String[] ID_PROJECTION = {_ID};
        /**
         * With this array, index 0 is _ID, 1 the district id, 2 the city id, 3 the name and 4 the
         * post code.
         */
        public static final String[] PROJECTION = {_ID, COLUMN_DISTRICT_ID, COLUMN_CITY_ID, COLUMN_NAME, COLUMN_POST_CODE};        
    }
    
    /**
     * @brief 城市
     *
     */
    public static final class City implements BaseColumns {
        
        public static final String TABLE_NAME = "tb_city";
        /**
         * As with District, the city id is kept apart from _ID. Its name begins with ct_ while
         * District's city-id column begins with dt_, so the two columns never clash by name.
         */
        public static final String COLUMN_CITY_ID = "ct_city_id";
        public static final String COLUMN_PROVINCE_ID = "ct_province_id";
        public static final String COLUMN_NAME = "ct_name";
        public static final String COLUMN_AREA_CODE = "ct_area_code";
        
        public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT
                                                        + "://"
                                                        + AUTHORITY
                                                        + "/city");
        
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.redkangaroo.city";
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.redkangaroo.city";
        
        public static final String[] ID_PROJECTION = {_ID};
        /**
         * The cursor indexes are _ID 0, city id 1, province id 2, name 3 and area code 4.
         */
        public static final String[] PROJECTION = {_ID, COLUMN_CITY_ID, COLUMN_PROVINCE_ID, COLUMN_NAME, COLUMN_AREA_CODE};        
    }

    /**
     * @brief 省份
     *
     */
    public static final class Province implements BaseColumns {
        
        public static final String TABLE_NAME = "tb_province";
        public static final String COLUMN_PROVINCE_ID = "p_province_id";
        public static final String COLUMN_NAME = "p_name";
        /**
         * Province keeps an order-id column of its own beside _ID and the province id. The table
         * therefore carries a stored sequence value, not only identifiers.
         */
        public static final String COLUMN_ORDER_ID = "p_order_id";
        
        public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT
                                                        + "://"
                                                        + AUTHORITY
                                                        + "/province");
        
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.redkangaroo.province";
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.redkangaroo.province";
        
        public static final String[] ID_PROJECTION = {_ID};
        /**
         * Four entries: _ID 0, province id 1, name 2 and order id 3.
         */
        public static final String[] PROJECTION = {_ID, COLUMN_PROVINCE_ID, COLUMN_NAME, COLUMN_ORDER_ID};
    }
    
    /**
     * @brief 用户
     *
     */
    public static final class User implements BaseColumns {
        /**
         * This column is declared apart from the others yet placed last in PROJECTION. In a cursor
         * built from that array it sits at index 31, after the other 31 entries.
         */
        public static final String COLUMN_USER_POINT = "u_user_point";
        
        public static final String TABLE_NAME = "tb_user";
        /**
         * The token column and the token-valid column sit side by side. A row can hold a token
         * together with a separate stored flag or value about it.
         */
        public static final String COLUMN_TOKEN = "u_token";
        public static final String COLUMN_TOKEN_VALID = "u_token_valid";
        public static final String COLUMN_USER_ID = "u_user_id";
        public static final String COLUMN_PASSWORD = "u_password";
        public static final String COLUMN_NAME = "u_name";
        public static final String COLUMN_NICK_NAME = "u_nick_name";
        public static final String COLUMN_AVATAR = "u_avatar";
        public static final String COLUMN_GENDER = "u_gender";
        public static final String COLUMN_BORN_IN = "u_born_in";
        public static final String COLUMN_EMAIL = "u_email";
        public static final String COLUMN_PROVINCE = "u_province";
        public static final String COLUMN_CITY = "u_city";
        public static final String COLUMN_DISTRICT = "u_district";
        public static final String COLUMN_TYPE = "u_type";
        
        /**
         * The QQ_, WEIXIN_ and WEIBO_ groups share one shape: an open or user id, an access token,
         * an auth time, an expires-in value and a nick name. Only the WEIXIN_ group adds a refresh
         * token, so that group has six columns and the others have five.
         */
        public static final String COLUMN_QQ_OPEN_ID = "u_qq_open_id";
        public static final String COLUMN_QQ_ACCESS_TOKEN = "u_qq_access_token";
        public static final String COLUMN_QQ_AUTH_TIME = "u_qq_auth_time";
        public static final String COLUMN_QQ_EXPIRES_IN = "u_qq_expires_in";
        public static final String COLUMN_QQ_NICK_NAME = "u_qq_nick_name";
        
        public static final String COLUMN_WEIXIN_OPEN_ID = "u_weixin_open_id";
        public static final String COLUMN_WEIXIN_ACCESS_TOKEN = "u_wexin_access_token";
        public static final String COLUMN_WEIXIN_REFRESH_TOKEN = "u_weixin_refresh_token";
        public static final String COLUMN_WEIXIN_AUTH_TIME = "u_weixin_auth_time";
        public static final String COLUMN_WEIXIN_EXPIRES_IN = "u_weixin_expires_in";
        public static final String COLUMN_WEIXIN_NICK_NAME = "u_weixin_nick_name";
        
        public static final String COLUMN_WEIBO_USER_ID = "u_weibo_user_id";
        public static final String COLUMN_WEIBO_ACCESS_TOKEN = "u_weibo_access_token";
        public static final String COLUMN_WEIBO_AUTH_TIME = "u_weibo_auth_time";
        public static final String COLUMN_WEIBO_EXPIRES_IN = "u_weibo_expires_in";
        public static final String COLUMN_WEIBO_NICK_NAME = "u_weibo_nick_name";
        
        public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT
                                                        + "://"
                                                        + AUTHORITY
                                                        + "/user");
        
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.redkangaroo.user";
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.redkangaroo.user";
        
        public static final String[] ID_PROJECTION = {_ID};
        /**
         * Thirty-two entries whose order sets the cursor indexes. For example, token is index 1,
         * user id 3, type 14, QQ open id 15, Weixin open id 20 and Weibo user id 26, with the
         * user-point column last at 31. Inserting a column anywhere but the end moves every index
         * after it.
         */
        public static final String[] PROJECTION = {
                _ID, 
                COLUMN_TOKEN, 
                COLUMN_TOKEN_VALID, 
                COLUMN_USER_ID,                
                COLUMN_PASSWORD, 
                COLUMN_NAME, 
                COLUMN_NICK_NAME, 
                COLUMN_AVATAR,
                COLUMN_GENDER,
                COLUMN_BORN_IN,
                COLUMN_EMAIL,
                COLUMN_PROVINCE,
                COLUMN_CITY,
                COLUMN_DISTRICT,
                COLUMN_TYPE,
                COLUMN_QQ_OPEN_ID,
                COLUMN_QQ_ACCESS_TOKEN,
                COLUMN_QQ_AUTH_TIME,
                COLUMN_QQ_EXPIRES_IN,
                COLUMN_QQ_NICK_NAME,
                COLUMN_WEIXIN_OPEN_ID,
                COLUMN_WEIXIN_ACCESS_TOKEN,
                COLUMN_WEIXIN_REFRESH_TOKEN,
                COLUMN_WEIXIN_AUTH_TIME,
                COLUMN_WEIXIN_EXPIRES_IN,
                COLUMN_WEIXIN_NICK_NAME,
                COLUMN_WEIBO_USER_ID,
                COLUMN_WEIBO_ACCESS_TOKEN,
                COLUMN_WEIBO_AUTH_TIME,
                COLUMN_WEIBO_EXPIRES_IN,
                COLUMN_WEIBO_NICK_NAME,      
                COLUMN_USER_POINT          
                };
    }
    
    /**
     * @brief 分享
     *
     */
    public static final class Share implements BaseColumns {
        
        /**
         * The share type column is kept beside a server id, so a share row can be matched to a
         * remote record as well as by its local _ID.
         */
        public static final String TABLE_NAME = "tb_share";
        public static final String COLUMN_TYPE = "s_type";
        public static final String COLUMN_SERVER_ID = "s_server_id";
        public static final String COLUMN_TITLE = "s_title";
        public static final String COLUMN_AUTHOR = "s_author";
        public static final String COLUMN_COVER = "s_cover";
        public static final String COLUMN_TIME = "s_time";
        public static final String COLUMN_ISBN = "s_isbn";
        public static final String COLUMN_REASON = "s_reason";
        public static final String COLUMN_CONTENT = "s_content";
        
        public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT
                                                        + "://"
                                                        + AUTHORITY
                                                        + "/share");
        
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.redkangaroo.share";
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.redkangaroo.share";
        
        /**
         * Ten entries ending with the content column at index 9. Share has no ID_PROJECTION, so
         * existence checks here have to name the _ID column themselves.
         */
        public static final String[] PROJECTION = {
                _ID, 
                COLUMN_TYPE, 
                COLUMN_SERVER_ID, 
                COLUMN_TITLE, 
                COLUMN_AUTHOR, 
                COLUMN_COVER, 
                COLUMN_TIME, 
                COLUMN_ISBN,
                COLUMN_REASON,            
                COLUMN_CONTENT
                };
    }
    
    /**
     * @brief 日志
     *
     */
    public static final class Diary implements BaseColumns {
        
        public static final String TABLE_NAME = "tb_diary";
        public static final String COLUMN_TITLE = "d_title";
        public static final String COLUMN_CONTENT = "d_content";
        /**
         * Diary rows hold both the local _ID and a server id, together with a sync status and a
         * sync time. The same row can therefore be found by either key.
         */
        public static final String COLUMN_SERVER_ID = "d_server_id";
        public static final String COLUMN_SYNC_STATUS = "d_sync_status";
        public static final String COLUMN_SYNC_TIME = "d_sync_time";
        public static final String COLUMN_CREATE_TIME = "d_create_time";
        public static final String COLUMN_TEACHER_ID = "d_teacher_id";
        
        public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT
                                                        + "://"
                                                        + AUTHORITY
                                                        + "/diary");
        
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.redkangaroo.diary";
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.redkangaroo.diary";
        
        public static final String[] ID_PROJECTION = {_ID};
        /**
         * The sync time is placed before the sync status here, the reverse of their declaration
         * order above. So index 4 is the sync time, 5 the create time and 6 the sync status. Code
         * reading by index must follow this array, not the field order.
         */
        public static final String[] PROJECTION = {
                _ID, 
                COLUMN_TITLE, 
                COLUMN_CONTENT, 
                COLUMN_SERVER_ID, 
                COLUMN_SYNC_TIME, 
                COLUMN_CREATE_TIME, 
                COLUMN_SYNC_STATUS, 
                COLUMN_TEACHER_ID
                };
    }
    
    /**
     * @brief 课件 
     *
     */
    public static final class Courseware implements BaseColumns {

        public static final String TABLE_NAME = "tb_courseware";
        /**
         * Courseware keeps a server id, a UUID and an MD5 column side by side, so a row can be
         * matched by any of three stored values besides _ID.
         */
        public static final String COLUMN_SERVER_ID = "c_server_id";
        public static final String COLUMN_UUID = "c_uuid";
        public static final String COLUMN_TITLE = "c_title";
        public static final String COLUMN_TAG = "c_tag";
        public static final String COLUMN_CATEGORY = "c_category";
        public static final String COLUMN_SECOND_CATEGORY = "c_second_category";
        public static final String COLUMN_TYPE = "c_type";
        public static final String COLUMN_COVER = "c_cover";
        public static final String COLUMN_ABSTRACT = "c_abstract";
        public static final String COLUMN_SHARE = "c_share";
        public static final String COLUMN_AUTHOR = "c_author";
        public static final String COLUMN_AUTHOR_ID = "c_author_id";
        public static final String COLUMN_CREATE_TIME = "c_create_time";
        public static final String COLUMN_SYNC_TIME = "c_sync_time";
        public static final String COLUMN_SIZE = "c_size";
        public static final String COLUMN_URL = "c_url";
        public static final String COLUMN_MD5 = "c_md5";
        // 是否已收藏
        public static final String COLUMN_COLLECTED = "c_collected";
        // 课件赞数量
        public static final String COLUMN_GOOD = "c_good";
        // 课件踩数量
        public static final String COLUMN_BAD = "c_bad";
        // 是否已经投票
        public static final String COLUMN_VOTE = "c_vote";
        // 竞赛课件
        public static final String COLUMN_COMPETITIVE = "c_competitive"; // 是否是竞赛课件 
        // 竞赛课件参赛作品状态更新检查时间
        public static final String COLUMN_CHECK_TIME = "c_check_time";  
        public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT
                + "://" + AUTHORITY + "/courseware");
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.redkangaroo.courseware";
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.redkangaroo.courseware";
        public static final String[] ID_PROJECTION = { _ID };
        /**
         * Twenty-four entries. The check-time column comes before the competitive column here
         * (indexes 22 and 23), the reverse of their declaration order. The collected, good, bad
         * and vote columns sit at 18 to 21.
         */
        public static final String[] PROJECTION = { _ID, COLUMN_SERVER_ID,
                COLUMN_UUID, COLUMN_TITLE, COLUMN_TAG, COLUMN_CATEGORY,
                COLUMN_SECOND_CATEGORY, COLUMN_TYPE, COLUMN_COVER,
                COLUMN_ABSTRACT, COLUMN_SHARE, COLUMN_AUTHOR, COLUMN_AUTHOR_ID,
                COLUMN_CREATE_TIME, COLUMN_SYNC_TIME, COLUMN_SIZE, COLUMN_URL,
                COLUMN_MD5, COLUMN_COLLECTED, COLUMN_GOOD, COLUMN_BAD,COLUMN_VOTE ,COLUMN_CHECK_TIME,COLUMN_COMPETITIVE};
    }

    /**
     * @brief 输入历史
     *
     */
    public static final class SearchHistory implements BaseColumns {
        
        /**
         * Each search-history row stores a type next to its keyword. Two rows can hold the same
         * keyword under different types.
         */
        public static final String TABLE_NAME = "tb_search_history";
        public static final String COLUMN_TYPE = "sh_type";
        public static final String COLUMN_KEYWORD = "sh_keyword";
        public static final String COLUMN_ADD_TIME = "sh_add_time";
        
        public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT
                                                        + "://"
                                                        + AUTHORITY
                                                        + "/searchhistory");
        
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.redkangaroo.searchhistory";
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.redkangaroo.searchhistory";
        
        public static final String[] ID_PROJECTION = {_ID};
        /**
         * Four entries: _ID 0, type 1, keyword 2 and add time 3.
         */
        public static final String[] PROJECTION = {
                _ID, 
                COLUMN_TYPE, 
                COLUMN_KEYWORD, 
                COLUMN_ADD_TIME
                };
        
    }
    
    /**
     * @brief 下载
     *
     */
    public static final class Download implements BaseColumns {
        
        /**
         * A download row carries the URL and expected MD5 alongside the status, offset and
         * percentage columns, so a task's progress and its target are read from one row.
         */
        public static final String TABLE_NAME = "tb_download";
        public static final String COLUMN_TASK_NAME = "dl_task_name";
        public static final String COLUMN_TASK_TYPE = "dl_task_type";
        public static final String COLUMN_FILE_NAME = "dl_file_name";
        public static final String COLUMN_ICON_ADDR = "dl_icon_addr";
        public static final String COLUMN_FILE_TYPE = "dl_file_type";
        public static final String COLUMN_FILE_SIZE = "dl_file_size";
        public static final String COLUMN_URL = "dl_url";
        public static final String COLUMN_MD5 = "dl_md5";
        public static final String COLUMN_STATUS = "dl_status";
        /**
         * The offset and the percentage are separate columns. Updating progress means writing both
         * if readers rely on either one.
         */
        public static final String COLUMN_OFFSET = "dl_offset";
        public static final String COLUMN_PERCENTAGE = "dl_percentage";
        public static final String COLUMN_START_TIME = "dl_start_time";
        
        public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT
                                                        + "://"
                                                        + AUTHORITY
                                                        + "/download");
        
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.redkangaroo.download";
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.redkangaroo.download";
        
        public static final String[] ID_PROJECTION = {_ID};
        /**
         * Thirteen entries. Status is at index 9, offset at 10, percentage at 11 and start time at
         * 12.
         */
        public static final String[] PROJECTION = {
                _ID,
                COLUMN_TASK_NAME,
                COLUMN_TASK_TYPE,
                COLUMN_FILE_NAME,
                COLUMN_ICON_ADDR,
                COLUMN_FILE_TYPE,
                COLUMN_FILE_SIZE,
                COLUMN_URL,
                COLUMN_MD5,
                COLUMN_STATUS,
                COLUMN_OFFSET,
                COLUMN_PERCENTAGE,
                COLUMN_START_TIME
                };         
    }
    
    /**
     * @brief 读者阅读历史 
     *
     */
    public static final class ReadingHistory implements BaseColumns {
        
        public static final String TABLE_NAME = "tb_reading_history";
        public static final String COLUMN_TYPE = "rh_type";
        public static final String COLUMN_READ_TIME = "rh_read_time";
        /**
         * A history row refers to its book through this id column, not through Book's _ID. The
         * full projection below pulls book details into the same result.
         */
        public static final String COLUMN_BOOK_ID = "rh_book_id";
        public static final String COLUMN_START_PAGE = "rh_start_page";
        
        public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT
                                                        + "://"
                                                        + AUTHORITY
                                                        + "/readinghistory");
        
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.redkangaroo.readinghistory";
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.redkangaroo.readinghistory";
       
        /**
         * A second URI under the same authority, with the path fullreadinghistory. Its own item
         * and dir MIME types keep it distinct from CONTENT_URI, so a provider can tell the plain
         * history table apart from the combined history-and-book result.
         */
        public static final Uri FULL_CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT
                                                             + "://"
                                                             + AUTHORITY
                                                             + "/fullreadinghistory");
        
        public static final String FULL_CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.redkangaroo.fullreadinghistory";
        public static final String FULL_CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.redkangaroo.fullreadinghistory";
        
        public static final String[] ID_PROJECTION = {_ID};
        public static final String[] PROJECTION = {
                _ID,
                COLUMN_TYPE,
                COLUMN_READ_TIME,
                COLUMN_BOOK_ID,
                COLUMN_START_PAGE
                };
        
        /**
         * No _ID is listed, so a cursor from this array lacks the "_id" column that CursorAdapter
         * requires. Indexes 0 to 3 are the four history columns and 4 to 11 are eight Book
         * columns, running from name through publish date. Unqualified names work in a query over
         * both tables only because the rh_ and bk_ prefixes keep them unique. Adding _ID would be
         * ambiguous there, since both holders define it.
         */
        public static final String[] FULL_PROJECTION = {
                COLUMN_TYPE,
                COLUMN_READ_TIME,
                COLUMN_BOOK_ID,
                COLUMN_START_PAGE,
                Book.COLUMN_NAME,
                Book.COLUMN_AUTHOR,
                Book.COLUMN_CATEGORY_ID,
                Book.COLUMN_CATEGORY,
                Book.COLUMN_PRICE,
                Book.COLUMN_COVER,
                Book.COLUMN_URL,
                Book.COLUMN_PUBLISH_DATE
                };
    }
    
    /**
     * @brief 书籍
     *
     */
    public static final class Book implements BaseColumns {
        
        /**
         * Declared ahead of the table name but placed last in PROJECTION, so in a Book cursor it
         * sits at index 23.
         */
        public static final String COLUMN_CHECK_TIME = "bk_check_time";
        
        public static final String TABLE_NAME = "tb_book";
        public static final String COLUMN_BOOK_ID = "bk_book_id";
        public static final String COLUMN_NAME = "bk_name";
        public static final String COLUMN_AUTHOR = "bk_author";
        public static final String COLUMN_CATEGORY_ID = "bk_category_id";
        public static final String COLUMN_CATEGORY = "bk_category";
        public static final String COLUMN_COVER = "bk_cover";
        public static final String COLUMN_ABSTRACT = "bk_abstract";
        public static final String COLUMN_ON_SALE_TIME = "bk_on_sale_time";
        public static final String COLUMN_ISSN = "bk_issn";
        public static final String COLUMN_ADD_TIME = "bk_add_time";
        public static final String COLUMN_PAGE_NUMBER = "bk_page_number";
        public static final String COLUMN_AGE = "bk_age";
        public static final String COLUMN_YEAR = "bk_year";
        public static final String COLUMN_MONTH = "bk_month";
        public static final String COLUMN_URL = "bk_url";
        public static final String COLUMN_PRICE = "bk_price";
        public static final String COLUMN_PUBLISHER = "bk_publisher";
        public static final String COLUMN_PUBLISH_DATE = "bk_publish_date";
        public static final String COLUMN_FAVORITE = "bk_favorite";
        
        // 赞数量
        public static final String COLUMN_GOOD = "c_good";
        // 踩数量
        public static final String COLUMN_BAD = "c_bad";
        // 是否已经投票
        public static final String COLUMN_VOTE = "c_vote";
        
        public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT
                                                        + "://"
                                                        + AUTHORITY
                                                        + "/book");
        
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.redkangaroo.book";
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.redkangaroo.book";

        /**
         * Twenty-four entries. Book id is index 1, name 2, URL 15, price 16, favorite 19, and
         * good, bad and vote 20 to 22. Book has no ID_PROJECTION, so existence checks here have to
         * name the _ID column themselves.
         */
        public static final String[] PROJECTION = {
                _ID,
                COLUMN_BOOK_ID,
                COLUMN_NAME,
                COLUMN_AUTHOR,
                COLUMN_CATEGORY_ID,
                COLUMN_CATEGORY,
                COLUMN_COVER,
                COLUMN_ABSTRACT,
                COLUMN_ON_SALE_TIME,
                COLUMN_ISSN,
                COLUMN_ADD_TIME,
                COLUMN_PAGE_NUMBER,
                COLUMN_AGE,
                COLUMN_YEAR,
                COLUMN_MONTH,
                COLUMN_URL,
                COLUMN_PRICE,
                COLUMN_PUBLISHER,
                COLUMN_PUBLISH_DATE,
                COLUMN_FAVORITE,
                COLUMN_GOOD,
                COLUMN_BAD,
                COLUMN_VOTE,
                COLUMN_CHECK_TIME
                };
    }
}
