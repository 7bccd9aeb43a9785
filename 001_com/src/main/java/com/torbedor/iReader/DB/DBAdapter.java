package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.LOG;
import java.util.ArrayList;

public class DBAdapter extends DBBase
{
    // 数据库名称，老的和新的变成区分
    public static final String DATABASE_NAME_OLD = "iReader";
    public static final String DATABASE_NAME = "iReader.db";

    /**
     * This version number is handed to the database helper. Raising it is what makes the helper
     * run its upgrade path on existing installs.
     */
    public static final int DATABASE_VER = 10; // 数据库的版本号
    
    public static final String DATABASE_MARKET_NAME = "market.db";
    /**
     * The market database has its own name and version, separate from iReader.db.
     */
    public static final int DATABASE_MARKET_VER = 10; // market数据库的版本号

    private ReaderDbHelper dbHelper; // 数据库帮助类

    private static DBAdapter instance = null; // 单例变量

    public static int STATIC_KEY_SHELF_ITEM_CLASS = -1;
    public static int STATIC_KEY_SHELF_ITEM_TYPE = -1;
    public static int STATIC_KEY_SHELF_ITEM_ORDER = -1;
    public static int STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER = -1;
    public static int STATIC_KEY_SHELF_ITEM_ID = -1;

    private static int cachedBookIdIndex = -1;
    private static int cachedNameIndex = -1;
    private static int cachedPathIndex = -1;
    private static int cachedCoverPathIndex = -1;
    private static int cachedTypeIndex = -1;
    private static int cachedCoverUseDefIndex = -1;
    private static int cachedDownStatusIndex = -1;
    private static int cachedDownUrlIndex = -1;
    private static int cachedDownTotalSizeIndex = -1;
    private static int cachedShelfWeightIndex = -1;
    private static int cachedShelfCanDelIndex = -1;
    private static int cachedShelfHideIndex = -1;
    private static int cachedAutoOrderIndex = -1;
    private static int cachedReadLastTimeIndex = -1;
    private static int cachedReadPercentIndex = -1;
    private static int cachedBookListIndex = -1;
    
    public static final int WEIGHT_BOOK_NET = -1000;
    // -------------------------------static final string------------------------------------------------
    /**
     * booklist 表的迷你资料部分
     */
    public static final String KEY_ID = "id";                               // 本地表格的主键
    /**
     * The booklist column names below are joined into the table definition in getSQLCreateBookList
     * and spelled out literally in the QUERY_ strings. Renaming one means updating both places.
     */
    public static final String KEY_BOOK_PATH = "path";
    public static final String KEY_BOOK_NAME = "name";
    public static final String KEY_BOOK_TYPE = "type";
    public static final String KEY_BOOK_COVER_PATH = "coverpath";
    public static final String KEY_BOOK_COVER_USE_DEF = "coverusedef";
    public static final String KEY_BOOK_CHARSET = "charset";
    public static final String KEY_BOOK_PINYIN = "pinyin";
    public static final String KEY_BOOK_READ_POSITION = "readposition";     // 本地阅读位置
    public static final String KEY_BOOK_READ_PERCENT = "readpercent";       // 本地阅读百分比
    public static final String KEY_BOOK_READ_LAST_TIME = "readlasttime";    // 本地阅读最后一次的时间
    public static final String KEY_BOOK_READ_TOTAL_TIME = "readtotaltime";  // 本地阅读总时间
    public static final String KEY_BOOK_READ_SUMMARY = "readsummary";       // 本地阅读摘要
    public static final String KEY_BOOK_READ_ZOOM = "readzoom";             // 阅读缩放
    public static final String KEY_BOOK_READ_OFFSET_X = "readoffsetx";      // 阅读位置 x
    public static final String KEY_BOOK_READ_OFFSET_Y = "readoffsety";      // 阅读位置 y
    public static final String KEY_BOOK_AUTHOR = "author";
    public static final String KEY_BOOK_ID = "bookid";                      // 网络的book id
    public static final String KEY_BOOK_ISBN = "isbn";
    /**
     * This string is the stored column name. Changing it stops reads and writes from matching
     * tables that already exist under this name.
     */
    public static final String KEY_BOOK_PUBLISHER = "pubisher";
    public static final String KEY_BOOK_PUBLISH_Date = "publishdate";
    public static final String KEY_BOOK_CLASS = "class";
    public static final String KEY_BOOK_TAGS = "tags";
    public static final String KEY_BOOK_DOWN_URL = "downurl";
    public static final String KEY_BOOK_DOWN_TOTAL_SIZE = "downtotalsize";
    public static final String KEY_BOOK_SHELF_WEIGHT = "shelfweight";
    public static final String KEY_BOOK_SHELF_CAN_DEL = "shelfcandel";
    public static final String KEY_BOOK_SHELF_HIDE = "shelfhide";
    public static final String KEY_BOOK_DOWN_STATUS = "downstatus";
    public static final String KEY_BOOK_NEW_CHAP_COUNT = "newchapcount";
    public static final String KEY_BOOK_AUTO_ORDER = "autoorder";
    public static final String KEY_BOOK_CATEGORYID = "categoryId";          // 网络的小分类id
    public static final String KEY_BOOK_CATEGORYNAME = "categoryName";      // 网络的小分类名称
    public static final String KEY_BOOK_PUBLISHERID = "publisherId";        // 网络的出版社id
    public static final String KEY_BOOK_STATUS = "bookstatus";
    public static final String KEY_BOOK_EXT_ID = "resource_id";             // 书籍的id
    public static final String KEY_BOOK_EXT_NAME = "resource_name";         // 书籍的名字
    public static final String KEY_BOOK_EXT_TYPE = "resource_type";         // 书籍或内容的种类
    public static final String KEY_BOOK_EXT_VERSION = "resource_version";   // 书籍的版本
    public static final String KEY_BOOK_EXT_ITEM_ID = "book_list_id";       // 扩展包的id
    public static final String KEY_BOOK_EXT_EXT1 = "item_ext_txt1";         // 扩展字段名称
    public static final String KEY_BOOK_EXT_EXT2 = "item_ext_txt2";         // 扩展字段名称
    public static final String KEY_BOOK_EXT_EXT3 = "item_ext_txt3";         // 扩展字段名称
    public static final String KEY_BOOK_EXT_EXT4 = "item_ext_txt4";         // 扩展字段名称
    public static final String KEY_BOOK_EXT_EXT5 = "item_ext_txt5";         // 扩展字段名称
    public static final String KEY_BOOK_EXT_EXT6 = "item_ext_txt6";         // 扩展字段名称
    public static final String KEY_BOOK_EXT_EXT7 = "item_ext_txt7";         // 扩展字段名称
    public static final String KEY_BOOK_EXT_EXT8 = "item_ext_txt8";         // 扩展字段名称
    public static final String KEY_BOOK_EXT_EXT9 = "item_ext_txt9";         // 扩展字段名称
    public static final String KEY_BOOK_EXT_EXT10 = "item_ext_txt10";       // 扩展字段名称

    public static final String KEY_TXT_USERNAME = "username";               // txt字段
    public static final String KEY_TXT_BOOKNAME = "bookname";               // txt字段
    /**
     * download 表属性关键字
     */
    public static final String KEY_DOWNLOAD_ID = "_id"; // 本地表格的主键
    public static final String KEY_DOWNLOAD_TYPE = "type"; // 网络下载类型
    public static final String KEY_DOWNLOAD_STATUS = "status";
    public static final String KEY_DOWNLOAD_URL = "url"; // 下载地址
    public static final String KEY_DOWNLOAD_SHOW_NAME = "name";
    public static final String KEY_DOWNLOAD_PATH_NAME = "path";
    public static final String KEY_DOWNLOAD_FILE_SIZE = "file_size";
    public static final String KEY_DOWNLOAD_SIZE_STR = "size_str";
    public static final String KEY_DOWNLOAD_IMAGE_URL = "image_url"; // 封面图片地址

    /**
     *  关于批量下载的表
     */
    public static final String TABLENAME_BATCHDOWNLOAD = "batchdownload";

    /**
     * 历史表格关键字
     */
    public static final String KEY_HISTORY_ID = "_id";
    public static final String KEY_HISTORY_INFO = "info";
    
    /**
     * drm 表属性关键字
     */
    public static final String TABLENAME_DRM = "drm";

    /**
     * 老表的数据关键字
     */
    public static final String KEY_OLD_ID = "id";
    public static final String KEY_OLD_PATH = "path";
    public static final String KEY_OLD_NAME = "name";
    public static final String KEY_OLD_LAST_DATE = "last_date";
    public static final String KEY_OLD_LAST_PAGE = "last_page";
    public static final String KEY_OLD_LAST_PAGE_TITLE = "last_page_title";
    public static final String KEY_OLD_FLOAT_DATA = "float_data";
    public static final String KEY_OLD_FLOAT_DATA1 = "float_data1";
    public static final String KEY_OLD_FLOAT_DATA2 = "float_data2";
    public static final String KEY_OLD_FLOAT_DATA3 = "float_data3";
    public static final String KEY_OLD_LONG_DATA = "long_data";
    public static final String KEY_OLD_LONG_DATA1 = "long_data1";
    public static final String KEY_OLD_LONG_DATA2 = "long_data2";
    public static final String KEY_OLD_LONG_DATA4 = "long_data4";
    public static final String KEY_OLD_LONG_DATA5 = "long_data5";
    /**
     * This constant maps to the old column "long_data3", the only long_data column between
     * long_data2 and long_data4.
     */
    public static final String KEY_OLD_IS_DOWNLOAD = "long_data3";
    public static final String KEY_OLD_LONG_DATA6 = "long_data6";
    public static final String KEY_OLD_TYPE = "type";
    public static final String KEY_OLD_COVER = "cover";
    public static final String KEY_OLD_CHARSET = "charset";
    public static final String KEY_OLD_ENABLE_SETTING = "enable_setting";
    public static final String KEY_OLD_AUTHOR = "author";
    public static final String KEY_OLD_EXTRA_STRING_DATA = "extra_string_data";
    public static final String KEY_OLD_LAST_STR_DATA = "last_str_data";
    public static final String KEY_OLD_CLASS = "class";
    public static final String KEY_OLD_DL_BOOKID = "downLoadBookId";
    public static final String KEY_OLD_DL_SHOWNAME = "downLoadShowName";
    public static final String KEY_OLD_DL_FILELENGTH = "downLoadFileLength";
    public static final String KEY_OLD_DL_URL = "downLoadUrl";
    public static final String KEY_OLD_DL_FILENAME = "downLoadFileName";

    /**
     * 笔记、划线表的 记录索引key
     */
    public static final String KEY_MARK_BOOK_ID = "markbookid";

    /**
     * 笔记、划线表的 标记创建时间
     */
    public static final String KEY_MARK_TIME = "marktime";

    /**
     * 笔记、划线表的 摘要
     */
    public static final String KEY_MARK_SUMMARY = "marksummary";

    /**
     * 笔记、划线表的 标记的位置
     */
    public static final String KEY_MARK_READ_POSITION = "markposition";

    /**
     * 笔记、划线表的 标记的百分比
     */
    public static final String KEY_MARK_READ_PERCENT = "markpercent";

    /**
     * 笔记、划线表的 标记的样式
     */
    public static final String KEY_MARK_STYLE = "markstyle";

    /**
     * 笔记、划线表的 unique
     */
    public static final String KEY_MARK_UNIQUECHECK = "uniquecheck";

    public static final String KEY_HIGHLIGHT_POSITION_S = "positionstart";
    public static final String KEY_HIGHLIGHT_POSITION_E = "positionend";
    public static final String KEY_HIGHLIGHT_POSITION_S_LONG = "positionstartL";
    public static final String KEY_HIGHLIGHT_POSITION_E_LONG = "positionendL";
    public static final String KEY_HIGHLIGHT_STYLE = "style";
    public static final String KEY_HIGHLIGHT_COLOR = "color";
    public static final String KEY_HIGHLIGHT_SUMMARY = "summary";
    public static final String KEY_HIGHLIGHT_REMARK = "remark";


    //--------------------sign表-----------------------------
    public static final String KEY_SIGN_USERID = "userid";
    public static final String KEY_SIGN_ISSIGNED = "is_signed";
    public static final String KEY_SIGN_DATE = "signdate";
    public static final String KEY_SIGN_EXPIRED = "expired";
    public static final String KEY_SIGN_URL = "signurl";
    public static final String KEY_SIGN_CURRENT_TS = "current_ts";
    public static final String KEY_SIGN_CONSEC_TIMES = "consec_times";
    public static final String KEY_SIGN_TODAY_GIFT = "today_gift";
    public static final String KEY_SIGN_ACCUMULATE_TIMES = "accumulate_times";
    public static final String KEY_SIGN_RESIGNABLE_TIMES = "resignable_times";
    public static final String KEY_SIGN_TEXT = "text";
    public static final String KEY_SIGN_EXT1 = "ext1";
    public static final String KEY_SIGN_EXT2 = "ext2";


    //--------------------openmode表-----------------------------
    public static final String KEY_AC_BOOKID = "bookId";
    public static final String KEY_AC_READ_TYPE = "readType";
    public static final String KEY_AC_OPEN_TYPE_CUSTOM = "customOpenType";
    public static final String KEY_AC_OPEN_TYPE_INIT = "initialOpenType";
    public static final String KEY_AC_SCREEN_MODE = "screenMode";

    // --------------------Ideaswitch表-----------------------------------------
    /**
     * 关于书籍想法开关表的 id
     */
    public static final String KEY_ID_AS = "_id";
    /**
     * 关于书籍想法开关表的 bookId
     */
    public static final String KEY_IDEASWITCH_BOOKID = "bookId";
    /**
     * 关于书籍想法开关表的 switch
     */
    public static final String KEY_IDEASWITCH_SWITCH = "switch";
    /**
     * 关于书籍想法开关表的 ext1 扩展字段
     */
    public static final String KEY_IDEASWITCH_EXT1 = "ext1";
    /**
     * 关于书籍想法开关表的 ext2 扩展字段
     */
    public static final String KEY_IDEASWITCH_EXT2 = "ext2";


    //--------------------额外字段表-----------------------------------------
    public static final String KEY_EXTRA_EXT_EXT1 = "item_ext_txt1";
    public static final String KEY_EXTRA_EXT_EXT2 = "item_ext_txt2";
    public static final String KEY_EXTRA_EXT_EXT3 = "item_ext_txt3";
    public static final String KEY_EXTRA_EXT_EXT4 = "item_ext_txt4";

    //----------------------- ext 表字段-----------------------------------------
    public static final String KEY_EXT_UNIQUECHECK = "uniquecheck";
    public static final String KEY_EXT_TXT1 = "ext_txt1";
    public static final String KEY_EXT_TXT2 = "ext_txt2";
    public static final String KEY_EXT_TXT3 = "ext_txt3";
    public static final String KEY_EXT_INT1 = "ext_int1";
    public static final String KEY_EXT_INT2 = "ext_int2";
    public static final String KEY_EXT_INT3 = "ext_int3";
    public static final String KEY_EXT_DATE = "time";
    public static final String KEY_EXT_PARAMS1 = "params1";
    public static final String KEY_EXT_PARAMS2 = "params2";
    public static final String KEY_EXT_PARAMS3 = "params3";
    public static final String KEY_EXT_PARAMS4 = "params4";
    public static final String KEY_EXT_PARAMS5 = "params5";
    public static final String KEY_EXT_PARAMS6 = "params6";
    public static final String KEY_EXT_PARAMS7 = "params7";
    public static final String KEY_EXT_PARAMS8 = "params8";
    public static final String KEY_EXT_PARAMS9 = "params9";
    public static final String KEY_EXT_PARAMS10 = "params10";

    //书架固有表字段 shelf表
    public static final String  KEY_SHELF_ITEM_ID = "shelfItemId";
    public static final String  KEY_SHELF_ITEM_TYPE = "shelfItemType";
    public static final String  KEY_SHELF_ITEM_CLASS = "shelfItemClass";
    public static final String  KEY_SHELF_ITEM_ORDER = "shelfItemOrder";
    public static final String  KEY_SHELF_ITEM_ORDER_IN_FOLDER = "shelfItemOrderInFolder";
    /**
     * The shelf ext keys reuse the same "item_ext_txtN" names as the booklist ext and extra-table
     * keys, so the constants are interchangeable by value.
     */
    public static final String  KEY_SHELF_ITEM_EXT1 = "item_ext_txt1";
    public static final String  KEY_SHELF_ITEM_EXT2 = "item_ext_txt2";
    public static final String  KEY_SHELF_ITEM_EXT3 = "item_ext_txt3";
    public static final String  KEY_SHELF_ITEM_EXT4 = "item_ext_txt4";
    public static final String  KEY_SHELF_ITEM_EXT5 = "item_ext_txt5";
    public static final String  KEY_SHELF_ITEM_EXT6 = "item_ext_txt6";
    public static final String  KEY_SHELF_ITEM_EXT7 = "item_ext_txt7";

    // ---------------------- table name ---------------------------------------------
    /**
     * booklist 表的名字
     */
    public static final String TABLENAME_BOOKLIST = "booklist";
    /**
     * marklist 表的名字
     */
    public static final String TABLENAME_MARKLIST = "marklist";
    /**
     * highlight 表的名字
     */
    public static final String TABLENAME_HIGHLIGHT = "highlight";
    /**
     * download 表的名字
     */
    public static final String TABLENAME_DOWNLOAD = "download";

    /**
     * 历史表的表名
     */
    public static final String TABLENAME_HISTORY = "history";
    /**
     * sign 表的名字
     */
    public static final String TABLENAME_SIGN = "sign";

    /**
     * txtupload 表的名字
     */
    public static final String TABLENAME_TXTUPLOAD = "txtupload";

    /**
     * 书籍的扩展信息
     */
    public static final String TABLENAME_BOOK_EXT = "book_ext";
    /**
     * 额外字段表
     */
    public static final String TABLENAME_EXTRA = "extra";
    /**
     * 编辑器素材包
     */
    public static final String TABLENAME_EDITOR_PACK = "zyeditorpack";
    /**
     * 编辑器信封表情
     */
    public static final String TABLENAME_EDITOR_EMOT = "zyeditoremot";


    /**
     * 打开方式表名
     */
    public static final String TABLENAME_OPEN_MODE_AC = "openmode";

    /**
     * 书架固有表字段 shelfItem表名
     */
    public static final String TABLENAME_SHELFITEM = "shelfitem";

    /**
     * The six placeholders must be bound with exactly six class values. Rows whose class is null
     * are also returned, and type 13 is always left out. The inner join on id = shelfItemId drops
     * books that have no shelfitem row. "id AS _id" supplies the _id column that Android cursor
     * adapters expect.
     */
    public static String QUERY_ALL_BOOK_WITHOUT_CATEGORY = "select id AS _id,name,path,coverpath,bookid,coverusedef,type,downstatus,downurl,downtotalsize,shelfweight,shelfcandel,shelfhide,newchapcount,autoorder,readlasttime,readpercent,class,bookstatus,author,readsummary,pinyin,readposition,ext_txt3,ext_int1,shelfItemOrder,shelfItemOrderInFolder from booklist x,shelfitem y where type <> 13 and  ( class in (?,?,?,?,?,?) or class is null ) and x.id == y.shelfItemId order by shelfItemOrder";
    /**
     * The statement ends with "x.id == ", so the caller must append the book id to finish it. The
     * selected columns mirror QUERY_ALL_BOOK_WITHOUT_CATEGORY, so code reading either cursor by
     * column name sees the same fields.
     */
    public static String QUERY_BOOK_WITH_HOLDER = "select id AS _id,name,path,coverpath,bookid,coverusedef,type,downstatus,downurl,downtotalsize,shelfweight,shelfcandel,shelfhide,newchapcount,autoorder,readlasttime,readpercent,class,bookstatus,author,readsummary,pinyin,readposition,ext_txt3,ext_int1, y.shelfItemOrder, y.shelfItemOrderInFolder from booklist x,shelfitem y where  x.id == y.shelfItemId and x.id == ";
    /**
     * This binds one class value and keeps only shelfItemType 3. "group by id" keeps one row per
     * book even if several shelfitem rows point at it. Rows are ordered by position inside the
     * folder, not by shelf order.
     */
    public static String QUERY_SHELFITEM_BOOKS = "select id AS _id,name,path,coverpath,bookid,coverusedef,type,downstatus,downurl,downtotalsize,shelfweight,shelfcandel,shelfhide,newchapcount,autoorder,readlasttime,readpercent,class,bookstatus,author,readsummary,pinyin,readposition,ext_txt3,ext_int1,shelfItemOrder,shelfItemOrderInFolder from booklist x,shelfitem y where class == ? and shelfItemType == 3 and x.id = y.shelfItemId group by id order by shelfItemOrderInFolder";



    /**
     * A column name and its SQL type, joined with a space when a create statement is built.
     */
    public static class ColumnDef
    {
        public String columnName;

        public String columnType;

        public ColumnDef(String name, String type) {
            columnName = name;
            columnType = type;
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    /**
     * 构造函数
     */
    private DBAdapter() {
        init();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * 初始化数据库操作
     */
    @Override
    public void init() {
        // The helper is fetched once and reused. A failed open below keeps the helper and retries
        // only the database.
        if (dbHelper == null) {
            dbHelper = ReaderDbHelper.getInstance();
        }

        if (mDB == null) {
            // A failure here is logged and swallowed, so mDB stays null and callers get no
            // exception. open() calls init again when isOpen() reports false.
            try {
                mDB = dbHelper.getWritableDatabase();
            } catch (Throwable e) {
                if (e != null)
                    LOG.E("log", e.getMessage());
            }
        }
    }

    /**
     * @return
     * 获取实例
     */
    public static DBAdapter getInstance() {
        // The outer check skips the lock once the adapter exists. The inner check stops two
        // threads that both saw null from each building an adapter.
        if (instance == null) {
            synchronized (DBAdapter.class) {
                if (instance == null) {
                    instance = new DBAdapter();
                }
            }
        }

        return instance;
    }

    /**
     * @return 数据结构
     * 书表数据
     */
    public static String getSQLCreateBookList() {
        // The list order is the column order of the created table.
        ArrayList<ColumnDef> arInfo = new ArrayList<ColumnDef>();
        arInfo.add(new ColumnDef(KEY_ID, "integer primary key autoincrement"));

        // One row per file path: the UNIQUE constraint makes SQLite reject a second row with the
        // same path, so callers must update an existing book rather than insert it again.
        arInfo.add(new ColumnDef(KEY_BOOK_PATH, "text UNIQUE"));
        arInfo.add(new ColumnDef(KEY_BOOK_NAME, "text"));
        arInfo.add(new ColumnDef(KEY_BOOK_TYPE, "text"));
        arInfo.add(new ColumnDef(KEY_BOOK_COVER_PATH, "text"));
        arInfo.add(new ColumnDef(KEY_BOOK_COVER_USE_DEF, "integer"));
        arInfo.add(new ColumnDef(KEY_BOOK_CHARSET, "text"));
        arInfo.add(new ColumnDef(KEY_BOOK_PINYIN, "text"));
        arInfo.add(new ColumnDef(KEY_BOOK_READ_POSITION, "text"));
        arInfo.add(new ColumnDef(KEY_BOOK_READ_PERCENT, "real"));
        arInfo.add(new ColumnDef(KEY_BOOK_READ_LAST_TIME, "text"));
        arInfo.add(new ColumnDef(KEY_BOOK_READ_TOTAL_TIME, "integer"));
        arInfo.add(new ColumnDef(KEY_BOOK_READ_SUMMARY, "text"));
        arInfo.add(new ColumnDef(KEY_BOOK_READ_ZOOM, "integer"));
        arInfo.add(new ColumnDef(KEY_BOOK_READ_OFFSET_X, "text"));
        arInfo.add(new ColumnDef(KEY_BOOK_READ_OFFSET_Y, "text"));
        arInfo.add(new ColumnDef(KEY_BOOK_AUTHOR, "text"));
        arInfo.add(new ColumnDef(KEY_BOOK_ID, "integer"));

        arInfo.add(new ColumnDef(KEY_BOOK_ISBN, "text"));
        arInfo.add(new ColumnDef(KEY_BOOK_PUBLISHER, "text"));
        arInfo.add(new ColumnDef(KEY_BOOK_PUBLISH_Date, "text"));
        arInfo.add(new ColumnDef(KEY_BOOK_CLASS, "text"));
        arInfo.add(new ColumnDef(KEY_BOOK_TAGS, "text"));
        arInfo.add(new ColumnDef(KEY_BOOK_DOWN_URL, "text"));
        arInfo.add(new ColumnDef(KEY_BOOK_DOWN_TOTAL_SIZE, "integer"));
        arInfo.add(new ColumnDef(KEY_BOOK_SHELF_WEIGHT, "integer"));
        arInfo.add(new ColumnDef(KEY_BOOK_SHELF_CAN_DEL, "integer"));
        arInfo.add(new ColumnDef(KEY_BOOK_SHELF_HIDE, "integer"));
        arInfo.add(new ColumnDef(KEY_BOOK_DOWN_STATUS, "integer"));
        arInfo.add(new ColumnDef(KEY_BOOK_NEW_CHAP_COUNT, "integer"));
        arInfo.add(new ColumnDef(KEY_BOOK_AUTO_ORDER, "integer"));
        arInfo.add(new ColumnDef(KEY_BOOK_STATUS, "integer"));

        // These ext columns live in booklist itself. The shelf queries read ext_txt3 and ext_int1
        // from here, so renaming them breaks those queries.
        arInfo.add(new ColumnDef(KEY_EXT_TXT1, "text"));
        arInfo.add(new ColumnDef(KEY_EXT_TXT2, "text"));
        arInfo.add(new ColumnDef(KEY_EXT_TXT3, "text"));
        arInfo.add(new ColumnDef(KEY_EXT_INT1, "integer"));
        arInfo.add(new ColumnDef(KEY_EXT_INT2, "integer"));
        arInfo.add(new ColumnDef(KEY_EXT_INT3, "integer"));

        StringBuilder builder = new StringBuilder();
        // "if not exists" makes running this again harmless, but it never alters a table that
        // already exists. Columns added here therefore do not reach databases created earlier.
        builder.append("create table if not exists ");
        builder.append(DBAdapter.TABLENAME_BOOKLIST);
        builder.append(" (");
        int size = arInfo.size();
        ColumnDef tmpColumn;
        // A comma follows every column except the last one. For a two-column list this gives
        // "create table if not exists marklist (id integer primary key autoincrement,uniquecheck
        // text UNIQUE);".
        for (int i = 0; i < size; i++) {
            tmpColumn = arInfo.get(i);
            if (tmpColumn != null) {
                builder.append(tmpColumn.columnName);
                builder.append(" ");
                builder.append(tmpColumn.columnType);
                if (i != size - 1) {
                    builder.append(",");
                }
            }
        }
        builder.append(");");

        return builder.toString();
    }

    public static String getSQLCreateMarkList() {
        ArrayList<ColumnDef> arInfo = new ArrayList<ColumnDef>();
        arInfo.add(new ColumnDef(KEY_ID, "integer primary key autoincrement"));
        // The mark key is unique, so the same book and position can hold only one bookmark row.
        arInfo.add(new ColumnDef(KEY_MARK_UNIQUECHECK, "text UNIQUE"));
        arInfo.add(new ColumnDef(KEY_MARK_BOOK_ID, "integer"));
        arInfo.add(new ColumnDef(KEY_MARK_SUMMARY, "text"));
        arInfo.add(new ColumnDef(KEY_MARK_READ_POSITION, "text"));
        arInfo.add(new ColumnDef(KEY_MARK_READ_PERCENT, "text"));
        arInfo.add(new ColumnDef(KEY_MARK_STYLE, "integer"));
        arInfo.add(new ColumnDef(KEY_MARK_TIME, "text"));
        StringBuilder builder = new StringBuilder();
        builder.append("create table if not exists ");
        builder.append(DBAdapter.TABLENAME_MARKLIST);
        builder.append(" (");
        int size = arInfo.size();
        ColumnDef tmpColumn;
        for (int i = 0; i < size; i++) {
            tmpColumn = arInfo.get(i);
            if (tmpColumn != null) {
                builder.append(tmpColumn.columnName);
                builder.append(" ");
                builder.append(tmpColumn.columnType);
                if (i != size - 1) {
                    builder.append(",");
                }
            }
        }
        builder.append(");");

        return builder.toString();
    }

    public static String getSQLCreateHighLightList() {
        ArrayList<ColumnDef> arInfo = new ArrayList<ColumnDef>();
        arInfo.add(new ColumnDef(KEY_ID, "integer primary key autoincrement"));
        arInfo.add(new ColumnDef(KEY_BOOK_ID, "integer"));
        // The highlight table reuses the mark unique-key column name, and stores the book id under
        // "bookid", not "markbookid".
        arInfo.add(new ColumnDef(KEY_MARK_UNIQUECHECK, "text UNIQUE"));
        arInfo.add(new ColumnDef(KEY_HIGHLIGHT_SUMMARY, "text"));
        arInfo.add(new ColumnDef(KEY_HIGHLIGHT_REMARK, "text"));
        arInfo.add(new ColumnDef(KEY_HIGHLIGHT_STYLE, "integer"));
        arInfo.add(new ColumnDef(KEY_HIGHLIGHT_COLOR, "integer"));

        // Start and end positions are stored twice, once as text and once as integers. Writers
        // need to fill whichever pair the readers use.
        arInfo.add(new ColumnDef(KEY_HIGHLIGHT_POSITION_S, "text"));
        arInfo.add(new ColumnDef(KEY_HIGHLIGHT_POSITION_E, "text"));

        arInfo.add(new ColumnDef(KEY_HIGHLIGHT_POSITION_S_LONG, "integer"));
        arInfo.add(new ColumnDef(KEY_HIGHLIGHT_POSITION_E_LONG, "integer"));

        StringBuilder builder = new StringBuilder();
        builder.append("create table if not exists ");
        builder.append(DBAdapter.TABLENAME_HIGHLIGHT);
        builder.append(" (");
        int size = arInfo.size();
        ColumnDef tmpColumn;
        for (int i = 0; i < size; i++) {
            tmpColumn = arInfo.get(i);
            if (tmpColumn != null) {
                builder.append(tmpColumn.columnName);
                builder.append(" ");
                builder.append(tmpColumn.columnType);
                if (i != size - 1) {
                    builder.append(",");
                }
            }
        }
        builder.append(");");

        return builder.toString();
    }

    /**
     * 打开数据库
     */
    @Override
    public synchronized void open() {
        // Reopening goes through init, which only acquires what is still null.
        if (!isOpen()) {
            init();
        }
    }

    /**
     * 关闭数据库，并清除单例
     */
    @Override
    public synchronized void close() {
        // Closing clears the singleton only when a database was held. The next getInstance then
        // builds a fresh adapter, while code still holding the old reference keeps the closed one.
        if (mDB != null) {
            mDB.close();
            instance = null;
        }
    }


    /**
     * The whole method is synchronized on the adapter, so concurrent inserts through this instance
     * run one at a time.
     */
    public synchronized long insertBookMark(BookMark markBook) {
        // Every column, including the unique key, is filled from the BookMark, so the whole mark
        // goes into one row.
        ContentValues iniValues = new ContentValues();
        iniValues.put(KEY_MARK_BOOK_ID, markBook.mBookID);
        iniValues.put(KEY_MARK_SUMMARY, markBook.mSummary);
        iniValues.put(KEY_MARK_READ_POSITION, markBook.mPositon);
        iniValues.put(KEY_MARK_READ_PERCENT, markBook.mPercent);
        iniValues.put(KEY_MARK_STYLE, markBook.mStyle);
        iniValues.put(KEY_MARK_TIME, markBook.mDate);
        // The unique key is the book id and the position joined as text, for example id 12 and
        // position "5:100" give "125:100". queryByUniQuecheckBookMarkExsit builds the key the same
        // way, so both must change together.
        iniValues.put(KEY_MARK_UNIQUECHECK, markBook.mBookID + markBook.mPositon);

        // The null argument is the nullColumnHack position, and the values are never empty here.
        return insert(TABLENAME_MARKLIST, null, iniValues);
    }

    public boolean queryByUniQuecheckBookMarkExsit(long bookId,String chapterAndIndex) {
        String selection = KEY_MARK_UNIQUECHECK + " =?";
        // This must match the key format written by insertBookMark. A long plus a String
        // concatenates, so bookId 12 and "5:100" look up "125:100".
        String[] selectionArgs = {bookId + chapterAndIndex};
        Cursor cursor = query(TABLENAME_MARKLIST, null, selection, selectionArgs, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        // Any matching row, even one, counts as existing; no row gives false.
        return count > 0;
    }

}
