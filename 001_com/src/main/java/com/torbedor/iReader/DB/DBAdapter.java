/*
 * Stores the reader's local data in SQLite behind one lazily created adapter. This covers the
 * bookshelf, bookmarks and highlights, download, batch-download and history lists, book extra
 * info, magazine links, sign-in and open-mode caches. A book is a booklist row, and its place on
 * the shelf is a shelfitem row of type 1 (top-level book), type 2 (folder, keyed by class name
 * with shelfItemId -1) or type 3 (book inside a folder). A smaller order sits nearer the top, so
 * new or promoted items take the current first order minus one. The insert, update and delete
 * methods are overridden so that each call on booklist, shelfitem or book_ext marks the cloud
 * shelf data stale; raw execSQL statements do not. Deleting a book cascades by hand to its shelf
 * row, magazine link, extra info, emptied folder and several in-memory caches, and
 * checkBookShelfTable repairs order clashes, orphaned shelf rows and empty folders.
 */
package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.LOG;
import java.util.ArrayList;
import android.annotation.SuppressLint;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import app.idea.cache.ParagraphIdeaDao;
import com.torbedor.iReader.Entrance.WeixinSchemeHandler;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.item.BookStatus;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.manager.BookFlagManager;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.bookshelf.manager.PriceRemindCache;
import com.torbedor.iReader.bookshelf.manager.TempAssetManager;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.bookshelf.ui.BookShelfCache;
import com.torbedor.iReader.bookshelf.ui.ShelfItemBean;
import com.torbedor.iReader.cartoon.CartoonPaintInfo;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.idea.bean.ParagraphIdeas;
import com.torbedor.iReader.online.HistoryItem;
import com.torbedor.iReader.plugin.search.BookExtraInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.chap.BookUpdateItem;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.sign.SignData;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import ds.BookSyncManager;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Singleton adapter over the writable database handed out by ReaderDbHelper; the mDB handle and
 * the query, rawQuery, insert, update and delete helpers it builds on come from DBBase.
 */
public class DBAdapter extends DBBase
{
    // 数据库名称，老的和新的变成区分
    public static final String DATABASE_NAME_OLD = "iReader";
    /**
     * Two database names, the older one without the .db suffix; neither is opened in this class,
     * which always takes its database from ReaderDbHelper.
     */
    public static final String DATABASE_NAME = "iReader.db";

    public static final int DATABASE_VER = 10; // 数据库的版本号
    
    /**
     * Name and version of a separate market database; no statement in this class touches it.
     */
    public static final String DATABASE_MARKET_NAME = "market.db";
    public static final int DATABASE_MARKET_VER = 10; // market数据库的版本号

    /**
     * Fetched once by init and kept, so a later init after close asks the same helper for a new
     * writable database.
     */
    private ReaderDbHelper dbHelper; // 数据库帮助类

    /**
     * Cleared by close, so the next getInstance constructs a new adapter that opens the database
     * again; an adapter already handed out keeps its closed handle.
     */
    private static DBAdapter instance = null; // 单例变量

    /**
     * Column positions in the shelfitem table, filled lazily by queryShelfItemById on its first
     * hit and then reused for every later cursor of the same select * statement.
     */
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
     * Declared UNIQUE in booklist, so the same file cannot get two rows; insertUpdateBook,
     * deleteBook(String) and the queryBook variants all look books up by this column.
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
     * Column name spelled pubisher; every statement in this class uses that exact spelling, in
     * booklist and in the extra table alike, so a renamed constant would break reads and writes.
     */
    public static final String KEY_BOOK_PUBLISHER = "pubisher";
    /**
     * Every booklist writer here stores BookItem.mDRMToken in this column and fillBookItem reads
     * it back into mDRMToken, so the column does not hold a publish date.
     */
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
    /**
     * Columns of the book_ext table, which links one booklist row (book_list_id) to a magazine
     * resource with its id, version, type and name.
     */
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

    /**
     * Columns of txtupload, one row per user and book name, checked by haveUploaded.
     */
    public static final String KEY_TXT_USERNAME = "username";               // txt字段
    public static final String KEY_TXT_BOOKNAME = "bookname";               // txt字段
    /**
     * download 表属性关键字
     */
    public static final String KEY_DOWNLOAD_ID = "_id"; // 本地表格的主键
    /**
     * Column names of the download table, built by getSQLCreateDownloadList and read by
     * queryDownload in this order.
     */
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
    /**
     * history keeps only an autoincrement _id and the info text; deleteHistory(String) matches
     * info exactly.
     */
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

    /**
     * Highlight positions are kept twice: as text in positionstart and positionend, which the
     * unique key and position lookups use, and as integers in the positionstartL and positionendL
     * columns.
     */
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
    /**
     * is_signed is stored inverted: insertSignData writes 0 for a signed day and 1 otherwise, and
     * querySignData maps 0 back to true.
     */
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
    /**
     * Open-mode rows are keyed by bookId together with screenMode; insertOpenModeAC deletes the
     * matching pair before inserting, and queryCartoonOpenType reads screenMode 1 for landscape
     * and 2 otherwise.
     */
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
    /**
     * Same column names as the spare columns of book_ext and shelfitem; each table defines its own
     * copy.
     */
    public static final String KEY_EXTRA_EXT_EXT2 = "item_ext_txt2";
    public static final String KEY_EXTRA_EXT_EXT3 = "item_ext_txt3";
    public static final String KEY_EXTRA_EXT_EXT4 = "item_ext_txt4";

    //----------------------- ext 表字段-----------------------------------------
    public static final String KEY_EXT_UNIQUECHECK = "uniquecheck";
    /**
     * Spare columns appended to booklist. ext_txt3 holds the full pinyin from getPinYinALL and
     * ext_int1 holds mBookSrc in every booklist writer here; ext_txt2 holds mPicUrl and is written
     * only by toContentValues.
     */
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
    /**
     * shelfItemType values used in this class: 1 top-level book, 2 folder, 3 book inside a folder,
     * and 5 the fixed entry that checkBookShelfTable pins at order 100000000 in class 书架.
     */
    public static final String  KEY_SHELF_ITEM_TYPE = "shelfItemType";
    public static final String  KEY_SHELF_ITEM_CLASS = "shelfItemClass";
    public static final String  KEY_SHELF_ITEM_ORDER = "shelfItemOrder";
    /**
     * shelfItemOrderInFolder is -1 for top-level books and folders, and shelfItemOrder is -1 for
     * books inside a folder, as the insert calls in this class write them.
     */
    public static final String  KEY_SHELF_ITEM_ORDER_IN_FOLDER = "shelfItemOrderInFolder";
    /**
     * On folder rows item_ext_txt1 holds the pinyin of the class name, written by
     * insertShelfItemFolder, updateShelfItemAll and updateShelfClassByClass.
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
     * Takes six class values; queryAllBookWithoutCategory binds three fixed shelf names plus
     * empty, -1 and 0. The result is every book with no real folder class, or with a null class,
     * in shelf order, and rows of type 13 are left out.
     */
    public static String QUERY_ALL_BOOK_WITHOUT_CATEGORY = "select id AS _id,name,path,coverpath,bookid,coverusedef,type,downstatus,downurl,downtotalsize,shelfweight,shelfcandel,shelfhide,newchapcount,autoorder,readlasttime,readpercent,class,bookstatus,author,readsummary,pinyin,readposition,ext_txt3,ext_int1,shelfItemOrder,shelfItemOrderInFolder from booklist x,shelfitem y where type <> 13 and  ( class in (?,?,?,?,?,?) or class is null ) and x.id == y.shelfItemId order by shelfItemOrder";
    /**
     * Ends with x.id == so that the caller appends a local id; queryBookWithHolder does exactly
     * that.
     */
    public static String QUERY_BOOK_WITH_HOLDER = "select id AS _id,name,path,coverpath,bookid,coverusedef,type,downstatus,downurl,downtotalsize,shelfweight,shelfcandel,shelfhide,newchapcount,autoorder,readlasttime,readpercent,class,bookstatus,author,readsummary,pinyin,readposition,ext_txt3,ext_int1, y.shelfItemOrder, y.shelfItemOrderInFolder from booklist x,shelfitem y where  x.id == y.shelfItemId and x.id == ";
    /**
     * Books of one folder: shelf rows of type 3 whose booklist class equals the bound name,
     * grouped by id and sorted by their order inside the folder.
     */
    public static String QUERY_SHELFITEM_BOOKS = "select id AS _id,name,path,coverpath,bookid,coverusedef,type,downstatus,downurl,downtotalsize,shelfweight,shelfcandel,shelfhide,newchapcount,autoorder,readlasttime,readpercent,class,bookstatus,author,readsummary,pinyin,readposition,ext_txt3,ext_int1,shelfItemOrder,shelfItemOrderInFolder from booklist x,shelfitem y where class == ? and shelfItemType == 3 and x.id = y.shelfItemId group by id order by shelfItemOrderInFolder";



    /**
     * Name and SQL type of one column; the getSQLCreate builders collect these in table order and
     * join them into a create table statement.
     */
    public static class ColumnDef
    {
        public String columnName;

        public String columnType;

        /**
         * The column type is written after the name verbatim, so constraints such as UNIQUE or
         * primary key go in the type string.
         */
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
        // Opens the database at construction so the singleton is usable at once; if opening fails,
        // init only logs and mDB stays null.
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
        // The helper is fetched only once; later calls, for example from open, reuse it.
        if (dbHelper == null) {
            dbHelper = ReaderDbHelper.getInstance();
        }

        if (mDB == null) {
            try {
                // Any Throwable is caught here, so a failed open leaves mDB null and the failure
                // appears only in the log.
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
        // Double-checked creation under the class lock, so concurrent first callers end up sharing
        // one adapter.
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
        // Column list for booklist; the order of the adds is the column order of the created
        // table, with the generic ext_* columns after the named ones.
        ArrayList<ColumnDef> arInfo = new ArrayList<ColumnDef>();
        arInfo.add(new ColumnDef(KEY_ID, "integer primary key autoincrement"));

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

        arInfo.add(new ColumnDef(KEY_EXT_TXT1, "text"));
        arInfo.add(new ColumnDef(KEY_EXT_TXT2, "text"));
        arInfo.add(new ColumnDef(KEY_EXT_TXT3, "text"));
        arInfo.add(new ColumnDef(KEY_EXT_INT1, "integer"));
        arInfo.add(new ColumnDef(KEY_EXT_INT2, "integer"));
        arInfo.add(new ColumnDef(KEY_EXT_INT3, "integer"));

        StringBuilder builder = new StringBuilder();
        builder.append("create table if not exists ");
        builder.append(DBAdapter.TABLENAME_BOOKLIST);
        builder.append(" (");
        int size = arInfo.size();
        ColumnDef tmpColumn;
        for (int i = 0; i < size; i++) {
            tmpColumn = arInfo.get(i);
            if (tmpColumn != null) {
                builder.append(tmpColumn.columnName);
                builder.append(" ");
                builder.append(tmpColumn.columnType);
                // A comma follows every column but the last, so the statement reads create table
                // if not exists booklist (id integer primary key autoincrement,path text
                // UNIQUE,...,ext_int3 integer);.
                if (i != size - 1) {
                    builder.append(",");
                }
            }
        }
        builder.append(");");

        return builder.toString();
    }

    /**
     * Builds the marklist table with the same join loop as getSQLCreateBookList.
     */
    public static String getSQLCreateMarkList() {
        ArrayList<ColumnDef> arInfo = new ArrayList<ColumnDef>();
        arInfo.add(new ColumnDef(KEY_ID, "integer primary key autoincrement"));
        // UNIQUE, and insertBookMark fills it with the book id followed by the position text, so a
        // second mark at the same place in the same book cannot be inserted.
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

    /**
     * Builds the highlight table; bookid here holds the local booklist id, as the join in
     * queryHighLightByUnique relies on.
     */
    public static String getSQLCreateHighLightList() {
        ArrayList<ColumnDef> arInfo = new ArrayList<ColumnDef>();
        arInfo.add(new ColumnDef(KEY_ID, "integer primary key autoincrement"));
        arInfo.add(new ColumnDef(KEY_BOOK_ID, "integer"));
        // UNIQUE, and filled with the book id followed by both position strings, so one highlight
        // per span and book.
        arInfo.add(new ColumnDef(KEY_MARK_UNIQUECHECK, "text UNIQUE"));
        arInfo.add(new ColumnDef(KEY_HIGHLIGHT_SUMMARY, "text"));
        arInfo.add(new ColumnDef(KEY_HIGHLIGHT_REMARK, "text"));
        arInfo.add(new ColumnDef(KEY_HIGHLIGHT_STYLE, "integer"));
        arInfo.add(new ColumnDef(KEY_HIGHLIGHT_COLOR, "integer"));

        arInfo.add(new ColumnDef(KEY_HIGHLIGHT_POSITION_S, "text"));
        arInfo.add(new ColumnDef(KEY_HIGHLIGHT_POSITION_E, "text"));

        // The integer copies of the start and end positions, read into positionSL and positionEL.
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
        // Synchronized with close so that opening and closing the same adapter cannot interleave.
        if (!isOpen()) {
            init();
        }
    }

    /**
     * 关闭数据库，并清除单例
     */
    @Override
    public synchronized void close() {
        // Dropping the singleton makes the next getInstance build a new adapter; this object keeps
        // its closed handle.
        if (mDB != null) {
            mDB.close();
            instance = null;
        }
    }


    /**
     * Synchronized so that bookmark inserts do not interleave. The key is mBookID followed by the
     * position text; for example, book 42 at position 3:120 gives 423:120, and the UNIQUE column
     * makes a second insert of that key fail rather than add a row.
     */
    public synchronized long insertBookMark(BookMark markBook) {
        ContentValues iniValues = new ContentValues();
        iniValues.put(KEY_MARK_BOOK_ID, markBook.mBookID);
        iniValues.put(KEY_MARK_SUMMARY, markBook.mSummary);
        iniValues.put(KEY_MARK_READ_POSITION, markBook.mPositon);
        iniValues.put(KEY_MARK_READ_PERCENT, markBook.mPercent);
        iniValues.put(KEY_MARK_STYLE, markBook.mStyle);
        iniValues.put(KEY_MARK_TIME, markBook.mDate);
        iniValues.put(KEY_MARK_UNIQUECHECK, markBook.mBookID + markBook.mPositon);

        return insert(TABLENAME_MARKLIST, null, iniValues);
    }

    /**
     * Builds the same id-plus-text key as insertBookMark, so the caller must pass the position in
     * the form stored there; the result is true when a mark with that key exists.
     */
    public boolean queryByUniQuecheckBookMarkExsit(long bookId,String chapterAndIndex) {
        String selection = KEY_MARK_UNIQUECHECK + " =?";
        String[] selectionArgs = {bookId + chapterAndIndex};
        Cursor cursor = query(TABLENAME_MARKLIST, null, selection, selectionArgs, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

	private static int cachedColumnIndexE = -1;
	private static int bookIdColumn = -1;

	public static class StringPair {
		public String first;
		public String second;

		public StringPair(String first, String second) {
			this.first = first;
			this.second = second;
			if (Boolean.FALSE) {
				System.out.println(Predicate.class);
			}
		}
	}

	/**
	 * Rewrites every mark column of the row whose id is pm.mID; uniquecheck is not recomputed, so
	 * it keeps the key of the position the mark was first saved with.
	 */
	public int updateBookMark(BookMark pm) {
		ContentValues v = new ContentValues();

		v.put("markbookid", pm.mBookID);
		v.put("marksummary", pm.mSummary);
		v.put("markposition", pm.mPositon);
		v.put("markpercent", pm.mPercent);
		v.put("markstyle", pm.mStyle);
		v.put("marktime", pm.mDate);

		// The id is concatenated into the where clause as a number; the return value is the count
		// of changed rows, 0 when no mark has that id.
		return update("marklist", v, "id=" + pm.mID, null);
	}

	public boolean deleteBookMark(long id) {
		return delete("marklist", "id=" + id, null) > 0;
	}

	/**
	 * Joins the ids into an in-list; for example, marks 4 and 9 give id in (4,9).
	 */
	public boolean deleteBookMarks(ArrayList<BookMark> bms) {
		StringBuilder ids = new StringBuilder();
		for (BookMark markItem : bms) {
			ids.append(markItem.mID).append(",");
		}
		// Drops the comma left after the last id.
		if (ids.length() > 0) {
			ids.deleteCharAt(ids.length() - 1);
		}
		return delete("marklist", "id in (" + ids.toString() + ")", null) > 0;
	}

	public boolean deleteBookMarkByBookId(long bookid) {
		return delete("marklist", "markbookid=" + bookid, null) > 0;
	}

	public boolean deleteBookMarkAll() {
		return delete("marklist", null, null) > 0;
	}

	/**
	 * The book id is concatenated as a number while the position is bound as an argument, so any
	 * position text is matched literally.
	 */
	public boolean deleteBookMark(long bookId, String position) {
		return delete("marklist", "markbookid=" + bookId + " and markposition = ?", new String[] { position }) > 0;
	}

	public Cursor queryBookMarks(long bookId) {
		return query("marklist", null, "markbookid=" + bookId, null, null, null, null);
	}

	/**
	 * Copies the book's marks into BookMark objects, newest first.
	 */
	public ArrayList<BookMark> queryBookMarksA(long bookId) {
		ArrayList<BookMark> result = new ArrayList<BookMark>();
		// Sorted by marktime descending; a read error is logged and the marks copied so far are
		// returned.
		Cursor c = query("marklist", null, "markbookid=" + bookId, null, null, null, "marktime DESC");
		try {
			while (c.moveToNext()) {
				BookMark item = new BookMark();
				item.mID = c.getLong(c.getColumnIndex("id"));
				item.mBookID = c.getLong(c.getColumnIndex("markbookid"));
				item.mPositon = c.getString(c.getColumnIndex("markposition"));
				item.mPercent = c.getFloat(c.getColumnIndex("markpercent"));
				item.mSummary = c.getString(c.getColumnIndex("marksummary"));
				item.mStyle = c.getInt(c.getColumnIndex("markstyle"));
				item.mDate = c.getLong(c.getColumnIndex("marktime"));
				result.add(item);
			}
			if (c != null)
				c.close();
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		}
		return result;
	}

	/**
	 * Returns the mark with this row id, or null when none matches.
	 */
	public BookMark queryBookMarksByKeyId(long id) {
		Cursor c = query("marklist", null, "id=" + id, null, null, null, null);
		BookMark item = null;
		if (c.moveToFirst()) {
			item = new BookMark();
			item.mID = c.getInt(c.getColumnIndex("id"));
			item.mBookID = c.getLong(c.getColumnIndex("markbookid"));
			item.mPositon = c.getString(c.getColumnIndex("markposition"));
			item.mPercent = c.getFloat(c.getColumnIndex("markpercent"));
			item.mSummary = c.getString(c.getColumnIndex("marksummary"));
			item.mStyle = c.getInt(c.getColumnIndex("markstyle"));
			item.mDate = c.getLong(c.getColumnIndex("marktime"));
		}
		if (c != null)
			c.close();
		return item;
	}

	/**
	 * Returns the new booklist id, or -1 when the book or its file path is missing or the insert
	 * fails. Besides the booklist row it creates the shelf row, magazine link, import event and
	 * extra-info fetch, and it removes duplicates.
	 */
	public synchronized long insertBook(BookItem book) {
		if (book == null || TextUtils.isEmpty(book.mFile)) {
			return -1;
		}
		// Book-title brackets 《 and 》 are stripped from the name before storing; every booklist
		// writer in this class does the same.
		if (null != book.mName) {
			book.mName = book.mName.replace("《", "");
			book.mName = book.mName.replace("》", "");
		}
		long ret = -1;
		// A one-shot flag keyed by the catalogue id marks the book's source. When it is set,
		// mBookSrc becomes 5 and the flag is removed, so it applies to this insert only.
		String wodownLoadKey = "sp_key_bk_wd_origin_" + book.mBookID;
		if (TmpBookPrefs.getInstance().getBoolean(wodownLoadKey, false)) {
			book.mBookSrc = 5;
			TmpBookPrefs.getInstance().remove(wodownLoadKey);
		}

		// The path is UNIQUE, so a file already on the shelf is not inserted again and the steps
		// under ret != -1 are skipped.
		ret = insert("booklist", null, toContentValues(book));
		if (ret != -1) {
			// Magazine items (resource type 1) also get a book_ext link to the new row, and the
			// catalogue id is saved under the resource id in SPHelper.
			if (book.mResourceType == 1) {
				insertMagazine(ret, book.mResourceId, book.mResourceVersion, book.mResourceType, book.mResourceName);
				SPHelper.getInstance().setInt(String.valueOf(book.mResourceId), book.mBookID);
			}
			// A first order of 100000000 is replaced by 1000000 before subtracting one, so the new
			// book lands at 999999 instead of next to that value. A first order of 999990 gives
			// the new book 999989, which makes it the new top of the shelf.
			int topShelfitemOrder = queryFirstOrder();
			topShelfitemOrder = (topShelfitemOrder == 100000000) ? 1000000 : topShelfitemOrder;
			// Filed as a top-level shelf item (type 1) in class 书架, with no in-folder order.
			insertShelfItem(ret, 1, topShelfitemOrder - 1, -1, "书架"); // 插入最上层
			// For office documents an import event is reported with a type label chosen from mType
			// 14 to 22; any other office type falls back to doc.
			if (FileItem.isOffice(book.mType)) {
				String fileType = "doc";
				switch (book.mType) {
				case 14:
					fileType = "DOC";
					break;
				case 15:
					fileType = "DOCX";
					break;
				case 16:
					fileType = "WPS";
					break;
				case 17:
					fileType = "XLS";
					break;
				case 18:
					fileType = "XLSX";
					break;
				case 19:
					fileType = "ET";
					break;
				case 20:
					fileType = "PPT";
					break;
				case 21:
					fileType = "PPTX";
					break;
				case 22:
					fileType = "DPS";
					break;
				default:
					break;
				}
				BEvent.event("import_file", fileType);
			}
		}
		// Extra info is fetched only for catalogue books (positive id) that have no row in the
		// extra table yet, and only while an account session exists.
		if (book.mBookID > 0 && !hasBookIdExist(book.mBookID)) {
			if (Account.getInstance().hasSession()) {
				APP.getBooksExtraInfo("" + book.mBookID);
			}

		}

		// Runs even when the insert failed; removeDuplicateBooks then returns at once because ret
		// is -1.
		removeDuplicateBooks(ret, book.mBookID);

		// reportShareJoin is called with the catalogue id and name whether or not the insert
		// succeeded.
		WeixinSchemeHandler.reportShareJoin(book.mBookID, book.mName);

		return ret;
	}

	/**
	 * 移除重复文件
	 * 
	 * @param curId
	 *            当前book的id
	 * @param curBookId
	 *            当前book的id
	 */
	private void removeDuplicateBooks(long curId, int curBookId) {
		// Needs both a real row id and a positive catalogue id; otherwise nothing is removed.
		if (curId <= 0 || curBookId <= 0) {
			return;
		}

		// Maps local row id to path for every row sharing the catalogue id.
		HashMap<Long, String> deleteIdPath = new HashMap<Long, String>();

		Cursor c = query("booklist", new String[] { "id", "bookid", "class", "path" }, "bookid= " + curBookId, null, null, null, null);
		while (c.moveToNext()) {
			long idTmp = c.getInt(c.getColumnIndex("id"));
			String pathTmp = c.getString(c.getColumnIndex("path"));
			deleteIdPath.put(idTmp, pathTmp);
		}
		if (c != null) {
			c.close();
		}
		// The row just inserted is taken out of the map, so only the older rows with the same
		// bookid stay candidates for removal.
		deleteIdPath.remove(curId);

		for (String pathTmp : deleteIdPath.values()) {
			// Copies under the reserved directory are kept. Every other copy is removed by path
			// through deleteBook, which also clears its shelf row, magazine link, extra info and
			// cache entries.
			if (!pathTmp.startsWith(StorageUtil.getReservedDir())) {
				deleteBook(pathTmp);
			}
		}
	}

	/**
	 * 
	 * @param bookIdUpload
	 *            用于更新的那本书的id
	 */
	public synchronized long insertUpdateBook(BookItem oneBook, int bookIdUpload) {
		// Stores a book that may replace an earlier one: bookIdUpload names the catalogue id being
		// replaced. The method keeps at most one row among those matching the new id, the old id
		// or the same path, and returns its id or the id of a fresh insert.
		if (oneBook == null || TextUtils.isEmpty(oneBook.mFile)) {
			return -1;
		}

		// A zero upload id becomes -1, so the bookid = clause below cannot match rows stored with
		// bookid 0.
		if (bookIdUpload == 0) {
			bookIdUpload = -1;
		}

		String strClassDown = "";
		String strClassUp = "";

		// Map<长整形，路径>
		HashMap<Long, String> deleteIdPathMap = new HashMap<Long, String>();
		long idUp = -1;
		long idDown = -1;

		// Collects every row that has the new catalogue id, the id being replaced, or the same
		// path; the path is quoted with DatabaseUtils.sqlEscapeString.
		Cursor c = query("booklist", new String[] { "id", "bookid", "class", "path" }, "bookid= " + oneBook.mBookID + " or bookid =" + bookIdUpload + " or path=" + DatabaseUtils.sqlEscapeString(oneBook.mFile), null, null, null, null);

		while (c.moveToNext()) {
			long idTmp = c.getInt(c.getColumnIndex("id"));
			int bookidTmp = c.getInt(c.getColumnIndex("bookid"));
			String strClassTmp = c.getString(c.getColumnIndex("class"));
			String pathTmp = c.getString(c.getColumnIndex("path"));

			// idDown records the row with the new id and idUp the row with the old one; every
			// matched row, including a path-only match, goes into the deletion map.
			if (bookidTmp == oneBook.mBookID) {
				idDown = idTmp;
				strClassDown = strClassTmp;
			} else if (bookidTmp == bookIdUpload) {
				idUp = idTmp;
				strClassUp = strClassTmp;
			}
			deleteIdPathMap.put(idTmp, pathTmp);
		}
		if (c != null) {
			c.close();
		}
		// 保留的那一条记录的id
		long targetId;
		// If both ids were found as distinct rows, the old row is deleted and the new-id row is
		// kept with its own class. If only the old row was found, it is kept and its class carried
		// over. Otherwise the new-id row is the target, or -1 when neither id matched.
		if (idUp != -1 && idDown != -1 && idUp != idDown) {
			deleteBook(idUp);
			oneBook.mClass = strClassDown;
			targetId = idDown;
		} else if (idUp != -1 && idDown == -1) {
			oneBook.mClass = strClassUp;
			targetId = idUp;
		} else {
			if (idUp == -1 && idDown != -1) {
				oneBook.mClass = strClassDown;
			}
			targetId = idDown;
		}
		// Whatever matched besides the target is deleted by path. For example, with no id match
		// but a row at the same path, targetId is -1, that row is deleted and a fresh insert
		// follows below.
		deleteIdPathMap.remove(targetId);

		for (String pathTmp : deleteIdPathMap.values()) {
			deleteBook(pathTmp);
		}

		long ret = -1;
		// With no row to keep, the book goes through insertBook as a new shelf book; otherwise the
		// kept row is overwritten with the new data under its own id, so its shelf position stays.
		if (targetId <= 0) {
			ret = insertBook(oneBook);
		} else {
			BookItem bookTmp = queryBook(targetId);
			oneBook.mID = targetId;
			// The stored cover is reused only when that file can still be read; otherwise the
			// incoming cover path is written.
			if (bookTmp != null && !TextUtils.isEmpty(bookTmp.mCoverPath) && new File(bookTmp.mCoverPath).canRead()) {
				oneBook.mCoverPath = bookTmp.mCoverPath;
			}
			updateBook(oneBook);
			ret = targetId;
		}

		return ret;

	}

	/**
	 * Column mapping used by insertBook. name and pinyin come from the book's getters, and
	 * ext_txt3 and ext_int1 follow the same layout as the other booklist writers.
	 */
	private ContentValues toContentValues(BookItem book) {
		ContentValues v = new ContentValues();
		v.put("name", book.mName);
		v.put("path", book.mFile);
		v.put("type", book.mType);
		v.put("coverpath", book.mCoverPath);
		v.put("coverusedef", book.mIsUserDefCover);
		v.put("charset", book.mCharset);
		v.put("pinyin", book.getPinYin());
		v.put("readposition", book.mReadPosition);
		v.put("readpercent", book.mReadPercent);
		v.put("readlasttime", book.mReadTime);
		v.put("readtotaltime", book.mReadPosition);
		v.put("readsummary", book.mReadSumary);
		v.put("readzoom", book.mReadZoom);
		v.put("readoffsetx", book.mReadOffsetX);
		v.put("readoffsety", book.mReadOffsetY);
		v.put("author", book.mAuthor);
		v.put("bookid", book.mBookID);
		v.put("isbn", book.mISBN);
		v.put("pubisher", book.mPublisher);
		v.put("publishdate", book.mDRMToken);
		v.put("class", book.mClass);
		v.put("tags", book.mTags);
		v.put("downstatus", book.mDownStatus);
		v.put("downtotalsize", book.mDownTotalSize);
		v.put("downurl", book.mDownUrl);
		v.put("shelfcandel", book.mIsDeleteable);
		v.put("shelfweight", book.mShelfOrderWeight);
		v.put("shelfhide", book.mShelfHide);
		v.put("newchapcount", book.mNewChapCount);
		v.put("autoorder", book.mAutoOrder);
		v.put("bookstatus", book.mBookOverStatus);
		v.put("ext_txt3", book.getPinYinALL());
		v.put("ext_txt2", book.mPicUrl);
		v.put("ext_int1", book.mBookSrc);
		return v;
	}

	/**
	 * Inserts a book into a folder named by its class, creating the folder when needed; where
	 * becomes the shelf type of the new row. Returns the new id or -1.
	 */
	public long localInsertBook(BookItem book, int where) {
		if (book == null || TextUtils.isEmpty(book.mFile)) {
			return -1;
		}
		// Class names are cut to ten characters before storing, so both the folder lookup and any
		// new folder use the shortened name.
		if (book.mClass.length() > 10) {
			book.mClass = book.mClass.substring(0, 10);
		}
		if (null != book.mName) {
			book.mName = book.mName.replace("《", "");
			book.mName = book.mName.replace("》", "");
		}
		long ret = -1;
		ContentValues v = new ContentValues();
		v.put("name", book.mName);
		v.put("path", book.mFile);
		v.put("type", book.mType);
		v.put("coverpath", book.mCoverPath);
		v.put("coverusedef", book.mIsUserDefCover);
		v.put("charset", book.mCharset);
		v.put("pinyin", book.getPinYin());
		v.put("readposition", book.mReadPosition);
		v.put("readpercent", book.mReadPercent);
		v.put("readlasttime", book.mReadTime);
		v.put("readtotaltime", book.mReadPosition);
		v.put("readsummary", book.mReadSumary);
		v.put("readzoom", book.mReadZoom);
		v.put("readoffsetx", book.mReadOffsetX);
		v.put("readoffsety", book.mReadOffsetY);
		v.put("author", book.mAuthor);
		v.put("bookid", book.mBookID);
		v.put("isbn", book.mISBN);
		v.put("pubisher", book.mPublisher);
		v.put("publishdate", book.mDRMToken);
		v.put("class", book.mClass);
		v.put("tags", book.mTags);
		v.put("downstatus", book.mDownStatus);
		v.put("downtotalsize", book.mDownTotalSize);
		v.put("downurl", book.mDownUrl);
		v.put("shelfcandel", book.mIsDeleteable);
		v.put("shelfweight", book.mShelfOrderWeight);
		v.put("shelfhide", book.mShelfHide);
		v.put("newchapcount", book.mNewChapCount);
		v.put("autoorder", book.mAutoOrder);
		v.put("bookstatus", book.mBookOverStatus);
		v.put("ext_txt3", book.getPinYinALL());
		v.put("ext_int1", book.mBookSrc);

		ret = insert("booklist", null, v);
		if (ret != -1) {
			if (book.mResourceType == 1) {
				insertMagazine(ret, book.mResourceId, book.mResourceVersion, book.mResourceType, book.mResourceName);
			}
			// If a folder with this class exists, the book goes to the top of it at the folder's
			// first in-folder order minus one. Otherwise a folder row is created above the current
			// first shelf item and the book becomes its only entry, at in-folder order 1000000.
			if (queryIfExisClassNameFolder(book.mClass)) {
				int bookShelfOrderInFolder = queryFirstInFolderOrder(book.mClass);
				insertShelfItem(ret, where, -1, bookShelfOrderInFolder - 1, book.mClass); // 插入最上层
			} else {
				int topShelfItemOrder = queryFirstOrder();
				topShelfItemOrder = topShelfItemOrder - 1; // 插入最上层
				insertShelfItemFolder(book.mClass, topShelfItemOrder);
				insertShelfItem(ret, where, -1, 1000000, book.mClass);
			}
		}
		return ret;
	}

	/**
	 * Like insertBook, except that the caller chooses the shelf order and shelf type. The book is
	 * filed under class 书架, and no import event or extra-info fetch is made.
	 */
	public long insertBookFirst(BookItem book, int topShelfitemOrder, int bookWhere) {
		if (book == null || TextUtils.isEmpty(book.mFile)) {
			return -1;
		}
		if (null != book.mName) {
			book.mName = book.mName.replace("《", "");
			book.mName = book.mName.replace("》", "");
		}
		long ret = -1;
		ContentValues v = new ContentValues();
		v.put("name", book.mName);
		v.put("path", book.mFile);
		v.put("type", book.mType);
		v.put("coverpath", book.mCoverPath);
		v.put("coverusedef", book.mIsUserDefCover);
		v.put("charset", book.mCharset);
		v.put("pinyin", book.getPinYin());
		v.put("readposition", book.mReadPosition);
		v.put("readpercent", book.mReadPercent);
		v.put("readlasttime", book.mReadTime);
		v.put("readtotaltime", book.mReadPosition);
		v.put("readsummary", book.mReadSumary);
		v.put("readzoom", book.mReadZoom);
		v.put("readoffsetx", book.mReadOffsetX);
		v.put("readoffsety", book.mReadOffsetY);
		v.put("author", book.mAuthor);
		v.put("bookid", book.mBookID);
		v.put("isbn", book.mISBN);
		v.put("pubisher", book.mPublisher);
		v.put("publishdate", book.mDRMToken);
		v.put("class", book.mClass);
		v.put("tags", book.mTags);
		v.put("downstatus", book.mDownStatus);
		v.put("downtotalsize", book.mDownTotalSize);
		v.put("downurl", book.mDownUrl);
		v.put("shelfcandel", book.mIsDeleteable);
		v.put("shelfweight", book.mShelfOrderWeight);
		v.put("shelfhide", book.mShelfHide);
		v.put("newchapcount", book.mNewChapCount);
		v.put("autoorder", book.mAutoOrder);
		v.put("bookstatus", book.mBookOverStatus);
		v.put("ext_txt3", book.getPinYinALL());
		v.put("ext_int1", book.mBookSrc);

		ret = insert("booklist", null, v);
		if (ret != -1) {
			if (book.mResourceType == 1) {
				insertMagazine(ret, book.mResourceId, book.mResourceVersion, book.mResourceType, book.mResourceName);
			}
			// The order is taken as given; the caller must supply a value that does not clash with
			// existing rows.
			insertShelfItem(ret, bookWhere, topShelfitemOrder, -1, "书架");
		}
		// Older rows with the same catalogue id are removed, as in insertBook.
		removeDuplicateBooks(ret, book.mBookID);
		return ret;
	}

	/**
	 * Writes every booklist column of row book.mID from the item and returns the count of changed
	 * rows; the name is stripped of title brackets first.
	 */
	public int updateBook(BookItem book) {

		LOG.I("LOG", "UpdateBook:" + book.mDownStatus + " BookId:" + book.mBookID + " Path:" + book.mFile);
		if (null != book.mName) {
			book.mName = book.mName.replace("《", "");
			book.mName = book.mName.replace("》", "");
		}
		int ret = -1;
		ContentValues v = new ContentValues();
		v.put("name", book.mName);
		v.put("path", book.mFile);
		v.put("type", book.mType);
		v.put("coverpath", book.mCoverPath);
		v.put("coverusedef", book.mIsUserDefCover);
		v.put("charset", book.mCharset);
		v.put("pinyin", book.getPinYin());
		v.put("readposition", book.mReadPosition);
		v.put("readpercent", book.mReadPercent);
		v.put("readlasttime", book.mReadTime);
		v.put("readtotaltime", book.mReadTotalTime);
		v.put("readsummary", book.mReadSumary);
		v.put("readzoom", book.mReadZoom);
		v.put("readoffsetx", book.mReadOffsetX);
		v.put("readoffsety", book.mReadOffsetY);
		v.put("author", book.mAuthor);
		v.put("bookid", book.mBookID);
		v.put("isbn", book.mISBN);
		v.put("pubisher", book.mPublisher);
		v.put("publishdate", book.mDRMToken);
		v.put("class", book.mClass);
		v.put("tags", book.mTags);
		v.put("downstatus", book.mDownStatus);
		v.put("downtotalsize", book.mDownTotalSize);
		v.put("downurl", book.mDownUrl);
		v.put("shelfcandel", book.mIsDeleteable);
		v.put("shelfweight", book.mShelfOrderWeight);
		v.put("shelfhide", book.mShelfHide);
		v.put("newchapcount", book.mNewChapCount);
		v.put("autoorder", book.mAutoOrder);
		v.put("bookstatus", book.mBookOverStatus);
		v.put("ext_txt3", book.getPinYinALL());
		v.put("ext_int1", book.mBookSrc);
		// An exception from the update is logged and ret stays -1.
		try {
			ret = update("booklist", v, "id=" + book.mID, null);
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		}
		// Same extra-info fetch as insertBook, except that books of type 26 and 27 are skipped.
		if (book.mBookID > 0 && !hasBookIdExist(book.mBookID)) {
			if (Account.getInstance().hasSession() && book.mType != 26 && book.mType != 27) {
				APP.getBooksExtraInfo("" + book.mBookID);
			}
		}
		return ret;
	}

	/**
	 * 把文件夹提到第一个
	 */
	public void pushFolderToFirstOrder(String folderName) {
		// Moves the folder above the current first item unless it already holds the first order;
		// for example, a first order of 999980 moves the folder to 999979.
		int folderOrder = queryShelfOrderByClass(folderName);
		int firstOrder = queryFirstOrder();

		// Comparing with the first order avoids pushing the top item even higher on every call.
		if (folderOrder != firstOrder) {
			updateShelfOrderByClass(folderName, firstOrder - 1);
		}

	}

	/**
	 * 
	 * @param shelfItemId
	 *            可以是book 也可以是 folder的id
	 */
	public void pushBookToFirstOrder(long shelfItemId) {
		// The shelf row is read first to learn whether the item is top-level or inside a folder.
		int firstOrder = queryFirstOrder();
		// The id is concatenated into the SQL; for a folder this would be -1, which
		// pushFolderToFirstOrder covers instead.
		String strQueryShelfItem = "select * from shelfitem where shelfItemId = " + shelfItemId + " order by shelfItemOrder";
		Cursor c = null;

		try {
			c = getInstance().execRawQuery(strQueryShelfItem);
			if (c != null) {
				if (c.moveToNext()) {
					int itemType = c.getInt(c.getColumnIndex("shelfItemType"));
					int order_shelf = c.getInt(c.getColumnIndex("shelfItemOrder"));
					int order_folder = c.getInt(c.getColumnIndex("shelfItemOrderInFolder"));
					String className = c.getString(c.getColumnIndex("shelfItemClass"));

					// A type 1 book is lifted to the top of the shelf. A type 3 book is lifted to
					// the top of its folder and the folder to the top of the shelf, so the book
					// ends up first overall.
					if (itemType == 1) {
						if (order_shelf != firstOrder) {
							updateShelfOrderById(shelfItemId, firstOrder - 1);
						}
					} else if (itemType == 3) {
						// Both orders are read before any update, so the two moves below do not
						// affect each other's comparison.
						int firstOrderInFolder = queryFirstInFolderOrder(className);
						int folderOrder = queryShelfOrderByClass(className);

						if (firstOrderInFolder != order_folder) {
							updateShelfOrderInFolder(shelfItemId, firstOrderInFolder - 1);
						}

						if (folderOrder != firstOrder) {
							updateShelfOrderByClass(className, firstOrder - 1);
						}

					}
				}
			}

		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		} finally {
			Util.close(c);
		}

	}

    /*+------------------------------------------------------------------------+
     | 描述: 数据库
     +------------------------------------------------------------------------+*/

    public int updateBookQuanPin(BookItem book) {
        // Refreshes only ext_txt3 with the book's full pinyin.
        ContentValues values = new ContentValues();
        values.put("ext_txt3", book.getPinYinALL());
        return update("booklist", values, "id=" + book.mID, null);
    }

    /**
     * Renames the class on every booklist row. Shelf rows are changed separately, for example by
     * updateShelfClassByClass, and as a raw execSQL statement this does not mark the cloud data
     * stale.
     */
    public void updateClass(String oldClass, String newClass) {
        execSQL("update booklist set class = ? where class = ?", new Object[]{newClass, oldClass});
    }

    /**
     * Deletes by local row id and returns true when a booklist row was removed.
     */
    public boolean deleteBook(long id) {
        boolean success = false;
        // The row is read before the delete, so that its path, class and catalogue id are still
        // known for the cleanup below.
        BookItem item = queryBook(id);
        if (item != null) {
            deletePdfBook(item.mFile);
        }
        LinkedList<String> cs = new LinkedList<String>();
        success = delete("booklist", "id=" + id, null) > 0;
        // Cleanup runs only when a row was removed: the shelf row, the magazine link, the folder
        // if it is now empty, the extra info, then the free-limit, price-remind and temp-asset
        // entries for the catalogue id.
        if (success) {
            deleteShelfItemBookById(id);
            deleteMagazineByLineId(id);
            if (!TextUtils.isEmpty(item.mClass)) {
                cs.add(item.mClass);
                clearInvalidClass(cs);
            }
            deleteBookExtraInfoByBookId(item.mBookID);
            BookFlagManager.getInstance().removeFreeLimit(String.valueOf(item.mBookID));
            PriceRemindCache.getInstance().removeBook(item.mBookID + "");
            TempAssetManager.getInstance().remove(String.valueOf(item.mBookID));
        }
        return success;
    }

    /**
     * Deletes by catalogue id. Only the first matching row's local id and class are gathered for
     * shelf cleanup, while the delete itself covers every row with this bookid.
     */
    public boolean deleteBookByBookId(int id) {
        boolean success = false;
        Cursor c = query("booklist", null, "bookid=" + id, null, null, null, null);
        long dbid = -1;
        LinkedList<String> cs = new LinkedList<String>();
        // With no matching row, dbid stays -1 and the class list stays empty.
        if (c != null && c.moveToNext()) {
            dbid = c.getInt(c.getColumnIndex("id"));
            String cls = c.getString(c.getColumnIndex("class"));
            if (!TextUtils.isEmpty(cls)) {
                cs.add(cls);
            }
        }
        Util.close(c);
        // A thrown delete is swallowed and counts as nothing deleted.
        try {
            success = delete("booklist", "bookid=" + id, null) > 0;
        } catch (Exception e) {

        }
        if (success) {
            deleteShelfItemBookById(dbid);
            deleteMagazineByLineId(dbid);
            clearInvalidClass(cs);
            deleteBookExtraInfoByBookId(id);
            BookFlagManager.getInstance().removeFreeLimit(String.valueOf(id));
            PriceRemindCache.getInstance().removeBook(String.valueOf(id));
            TempAssetManager.getInstance().remove(String.valueOf(id));
        }
        return success;
    }

    /**
     * Deletes the booklist row at this path and returns true when one was removed.
     */
    public boolean deleteBook(String bookPath) {
        boolean ret = false;
        Cursor c = query("booklist", null, "path =?", new String[]{bookPath}, null, null, null);
        int bookId = 0;
        long shelfId = -1;
        LinkedList<String> cs = new LinkedList<String>();
        if (c != null) {
            try {
                if (c.moveToNext()) {
                    shelfId = c.getInt(c.getColumnIndex("id"));

                    bookId = c.getInt(c.getColumnIndex("bookid"));
                    // The book leaves BookShelfCache as soon as its row is found, before the
                    // delete runs.
                    BookShelfCache.getInstance().removeBookById(Long.valueOf(shelfId));
                    String cls = c.getString(c.getColumnIndex("class"));
                    if (!TextUtils.isEmpty(cls)) {
                        cs.add(cls);
                    }
                }
            } catch (Exception e) {
            } finally {
                Util.close(c);
            }
        }

        // Path is UNIQUE, so at most one row goes.
        ret = delete("booklist", "path =?", new String[]{bookPath}) > 0;
        // PDF side data for the path is removed even when no booklist row matched.
        deletePdfBook(bookPath);
        if (ret) {
            deleteShelfItemBookById(shelfId);
            deleteMagazineByLineId(shelfId);
            clearInvalidClass(cs);
            deleteBookExtraInfoByBookId(bookId);
            BookFlagManager.getInstance().removeFreeLimit(String.valueOf(bookId));
            TempAssetManager.getInstance().remove(String.valueOf(bookId));
        }
        return ret;
    }

    /**
     * Removes the bookmarks and drawing data that BookmarkDatabase holds for a PDF file.
     */
    public static void deletePdfBook(String bookPath) {
        if (TextUtils.isEmpty(bookPath))
            return;
        // Only paths ending in .pdf, in any letter case, are passed on; null or empty paths return
        // at once.
        if (bookPath.toLowerCase().endsWith(".pdf")) {
            com.torbedor.iReader.PDF.ui.BookmarkDatabase.getInstance().deleteBookmarksByFile(bookPath);
            com.torbedor.iReader.PDF.ui.BookmarkDatabase.getInstance().deleteDrawingData(bookPath);
        }
    }

    /**
     * Folders (type 2) are addressed by class name because every folder row has shelfItemId -1;
     * other rows are addressed by id.
     */
    private void updateShelfOrder(int itemType, long id, String className, int order) {
        if (itemType == 2) {
            updateShelfOrderByClass(className, order);
        } else {
            updateShelfOrderById(id, order);
        }
    }

    /**
     * Repairs the shelf table in place. It returns false when shelfitem or booklist is empty, when
     * the type 13 book is not found exactly once while the last row needs rewriting, or when any
     * step throws.
     */
    public boolean checkBookShelfTable() {
        Cursor c = null;
        Cursor b = null;
        Cursor item = null;
        boolean ret = true;
        try {
            // All rows are read into parallel arrays in shelf order, so the cursor is closed
            // before any update runs.
            c = rawQuery("select * from shelfitem order by shelfItemOrder", null);
            long id[] = null;
            int order[] = null;
            int orderInFolder[] = null;
            String classname[] = null;
            int itemtype[] = null;
            int line = 0;
            int totalCount = 0;
            if (c != null && c.getCount() > 0) {
                totalCount = c.getCount();
                id = new long[totalCount];
                order = new int[totalCount];
                orderInFolder = new int[totalCount];
                classname = new String[totalCount];
                itemtype = new int[totalCount];
                while (c.moveToNext()) {
                    id[line] = c.getLong(c.getColumnIndex("shelfItemId"));
                    order[line] = c.getInt(c.getColumnIndex("shelfItemOrder"));
                    orderInFolder[line] = c.getInt(c.getColumnIndex("shelfItemOrderInFolder"));
                    classname[line] = c.getString(c.getColumnIndex("shelfItemClass"));
                    itemtype[line] = c.getInt(c.getColumnIndex("shelfItemType"));
                    line++;
                }
            } else {
                // With no shelf rows at all there is nothing to repair; the finally block still
                // closes the cursor.
                ret = false;
                return false;
            }
            Util.close(c);
            c = null;

            LinkedList<Long> books = new LinkedList<Long>();
            // Local ids of existing books, used below to spot shelf rows whose book is gone.
            b = rawQuery("select id from booklist", null);
            if (b != null && b.getCount() > 0) {
                while (b.moveToNext()) {
                    books.add(Long.valueOf(b.getInt(0)));
                }
            } else {
                ret = false;
                return false;
            }
            Util.close(b);
            b = null;

            // When the first order has dropped to 10001 or below, every row is renumbered upward
            // from 1000000. Otherwise an order is raised only where it is not above the one
            // before. For example, orders 999990, 999990 and 999995 start at weight 999989: the
            // first is kept, the second is rewritten to 999991 and the third is kept.
            int orderWeight = 1000000;
            int curr = queryFirstOrder();
            boolean needUpdateOrder = false;
            if ((curr - 1) <= 10000) {
                needUpdateOrder = true;
            } else {
                orderWeight = curr - 1;
            }
            String invalidShelfItem = "";
            // The last row is left out of the pass; the check after it expects that row to be the
            // type 5 entry at 100000000.
            for (int i = 0; i < totalCount - 1; i++) {
                // Shelf rows pointing at a missing booklist id are collected for deletion. Folder
                // rows (id -1) and books inside folders (order -1) are neither deleted nor
                // reordered by this loop.
                if (id[i] != -1 && !books.contains(id[i])) { // 无效的书籍
                    invalidShelfItem += id[i] + ",";
                } else if (order[i] != -1) { // 调整顺序
                    if (needUpdateOrder) {
                        if (order[i] != orderWeight) {
                            updateShelfOrder(itemtype[i], id[i], classname[i], orderWeight);
                        }
                        orderWeight++;
                    } else {
                        if (order[i] > orderWeight) {
                            orderWeight = order[i];
                        } else {
                            orderWeight++;
                            updateShelfOrder(itemtype[i], id[i], classname[i], orderWeight);
                        }
                    }
                }
            }
            // The trailing comma is dropped before the ids go into the in-list.
            if (invalidShelfItem.length() > 0) {
                invalidShelfItem = invalidShelfItem.substring(0, invalidShelfItem.length() - 1);
                String sql = "delete from shelfitem where shelfItemId in (" + invalidShelfItem + ")";
                getInstance().execSQL(sql);
            }
            // Folders left without books are removed next, and the order inside each remaining
            // folder is normalised.
            deleteEmptyClassShelfItems();

            // If the last row is not the type 5 entry at order 100000000 in class 书架, the single
            // booklist row of type 13 is looked up and its shelf row rewritten to be that entry.
            if (itemtype[itemtype.length - 1] != 5
                    || order[order.length - 1] != 100000000
                    || !"书架".equals(classname[classname.length - 1])) {
                long bookId = -1;
                // Exactly one type 13 book must exist; with none or several the method gives up
                // and returns false.
                item = rawQuery("select id from booklist where type == 13", null);
                if (item != null && item.getCount() == 1) {
                    while (item.moveToNext()) {
                        bookId = item.getInt(0);
                    }
                } else {
                    ret = false;
                    return false;
                }
                Util.close(item);
                item = null;

                if (bookId > 0) {
                    updateShelfItemAll(bookId, "书架", -1, 100000000, 5);
                }
            }

        } catch (Exception e) {
            ret = false;
        } finally {
            Util.close(item);
            Util.close(b);
            Util.close(c);
        }
        return ret;
    }

    /**
     * Applies the same normalisation as checkBookShelfTable to the in-folder order of one folder.
     * It needs a non-empty cursor sorted by shelfItemOrderInFolder, as
     * queryItemsByClassOrderByInFolderOrder gives, so index 0 holds the smallest value.
     */
    private void updateShelfOrderInFolder2(Cursor c) {
        int totalCount = c.getCount();
        long[] id = new long[totalCount];
        int[] orderInFolder = new int[totalCount];
        int line = 0;
        while (c.moveToNext()) {
            id[line] = c.getLong(c.getColumnIndex("shelfItemId"));
            orderInFolder[line] = c.getInt(c.getColumnIndex("shelfItemOrderInFolder"));
            line++;
        }

        // The threshold is the same 10001 as on the shelf: at or below it the folder is renumbered
        // from 1000000, above it only clashes are raised.
        int orderWeight = 1000000;
        int curr = orderInFolder[0];
        boolean needUpdateOrder = false;
        if ((curr - 1) <= 10000) {
            needUpdateOrder = true;
        } else {
            orderWeight = curr - 1;
        }

        // Unlike the shelf pass, every row is visited here, because a folder has no fixed last
        // entry.
        for (int i = 0; i < totalCount; i++) {
            if (orderInFolder[i] != -1) { // 调整顺序
                if (needUpdateOrder) {
                    if (orderInFolder[i] != orderWeight) {
                        updateShelfOrderInFolderById(id[i], orderWeight);
                    }
                    orderWeight++;
                } else {
                    if (orderInFolder[i] > orderWeight) {
                        orderWeight = orderInFolder[i];
                    } else {
                        orderWeight++;
                        updateShelfOrderInFolderById(id[i], orderWeight);
                    }
                }
            }
        }
    }

    /*
     * 删除没有书籍的分类文件夹，并调整其余文件夹内的顺序
     */
    private void deleteEmptyClassShelfItems() {
        // For each folder name, a folder with no type 3 rows is queued for deletion; the others
        // get their in-folder order normalised.
        LinkedList<String> classfyies = queryAllClassfy();
        if (classfyies == null || classfyies.isEmpty()) {
            return;
        }

        String invalidShelfItem2 = "";
        Iterator<String> iter = classfyies.iterator();
        while (iter.hasNext()) {
            String className = iter.next();
            Cursor c = queryItemsByClassOrderByInFolderOrder(className);
            if (c == null || c.getCount() == 0) {
                // Quotes in a name are doubled so that it stays one SQL literal; O'Brien, for
                // example, becomes 'O''Brien'.
                invalidShelfItem2 += "'" + className.replace("'", "''") + "',";
            } else {
                updateShelfOrderInFolder2(c);
            }
            Util.close(c);
        }
        // Only folder rows (type 2) with the queued names are deleted.
        if (invalidShelfItem2.length() > 0) {
            invalidShelfItem2 = invalidShelfItem2.substring(0, invalidShelfItem2.length() - 1);
            String sql = "delete from shelfitem where shelfItemType == 2 "
                    + "and shelfItemClass in (" + invalidShelfItem2 + ")";
            getInstance().execSQL(sql);
        }
    }


    /**
     * Reads columns by name, so the cursor must carry the full booklist row, as select * or a
     * query with null columns gives.
     */
    private void fillBookItem(BookItem item, Cursor c) {
        item.mID = c.getInt(c.getColumnIndex("id"));
        item.mName = c.getString(c.getColumnIndex("name"));
        item.mFile = c.getString(c.getColumnIndex("path"));
        item.mType = c.getInt(c.getColumnIndex("type"));
        item.mCoverPath = c.getString(c.getColumnIndex("coverpath"));
        // coverusedef is stored as an integer and read back as true when it is greater than 0;
        // shelfcandel and shelfhide below work the same way.
        item.mIsUserDefCover = c.getInt(c.getColumnIndex("coverusedef")) > 0;
        item.mCharset = c.getString(c.getColumnIndex("charset"));
        item.mPinYin = c.getString(c.getColumnIndex("pinyin"));
        item.mReadPosition = c.getString(c.getColumnIndex("readposition"));
        item.mReadPercent = c.getFloat(c.getColumnIndex("readpercent"));
        item.mReadSumary = c.getString(c.getColumnIndex("readsummary"));
        item.mReadTime = c.getLong(c.getColumnIndex("readlasttime"));
        item.mReadTotalTime = c.getInt(c.getColumnIndex("readtotaltime"));
        item.mReadZoom = c.getInt(c.getColumnIndex("readzoom"));
        item.mReadOffsetX = c.getFloat(c.getColumnIndex("readoffsetx"));
        item.mReadOffsetY = c.getFloat(c.getColumnIndex("readoffsety"));
        item.mAuthor = c.getString(c.getColumnIndex("author"));
        item.mISBN = c.getString(c.getColumnIndex("isbn"));
        item.mBookID = c.getInt(c.getColumnIndex("bookid"));
        item.mPublisher = c.getString(c.getColumnIndex("pubisher"));
        item.mDRMToken = c.getString(c.getColumnIndex("publishdate"));
        item.mClass = c.getString(c.getColumnIndex("class"));
        item.mTags = c.getString(c.getColumnIndex("tags"));
        item.mDownStatus = c.getInt(c.getColumnIndex("downstatus"));
        item.mDownTotalSize = c.getInt(c.getColumnIndex("downtotalsize"));
        item.mDownUrl = c.getString(c.getColumnIndex("downurl"));
        item.mIsDeleteable = c.getInt(c.getColumnIndex("shelfcandel")) > 0;
        item.mShelfOrderWeight = c.getInt(c.getColumnIndex("shelfweight"));
        item.mShelfHide = c.getInt(c.getColumnIndex("shelfhide")) > 0;
        item.mNewChapCount = c.getInt(c.getColumnIndex("newchapcount"));
        item.mAutoOrder = c.getInt(c.getColumnIndex("autoorder"));
        item.mBookOverStatus = c.getInt(c.getColumnIndex("bookstatus"));
        // The full pinyin and the source flag come from the spare columns ext_txt3 and ext_int1.
        item.mPinYinAll = c.getString(c.getColumnIndex("ext_txt3"));
        item.mBookSrc = c.getInt(c.getColumnIndex("ext_int1"));
        item.mPicUrl = c.getString(c.getColumnIndex("ext_txt2"));
    }

    /**
     * Looks a book up by local row id.
     */
    public BookItem queryBook(long id) {
        // Every lookup first deletes booklist rows with a null path; the same purge precedes the
        // other queryBook and queryBookID variants, so a lookup is also a write.
        getInstance().execSQL("delete from booklist where path is null");

        BookItem item = null;
        Cursor c = null;
        try {
            c = query("booklist", null, "id=" + id, null, null, null, null);
            // Only the first matching row is returned; the result is null when none matches or the
            // query fails.
            if (c.moveToFirst()) {
                item = new BookItem("");
                fillBookItem(item, c);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally // 确保cursor会被释放
        {
            if (c != null)
                c.close();
        }
        return item;
    }

    /**
     * Looks a book up by its file path, which is unique in booklist.
     */
    public BookItem queryBook(String filePath) {
        getInstance().execSQL("delete from booklist where path is null");
        BookItem item = null;
        Cursor c = null;
        try {
            c = query("booklist", null, "path=?", new String[]{filePath}, null, null, null);
            if (c.moveToFirst()) {
                item = new BookItem("");
                fillBookItem(item, c);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally // 确保cursor会被释放
        {
            if (c != null)
                c.close();
        }
        return item;
    }

    /**
     * Matches either the path or the catalogue id; when the two match different rows, the first
     * row the database returns wins.
     */
    public BookItem queryBook(String filePath, String bookid) {
        getInstance().execSQL("delete from booklist where path is null");
        BookItem item = null;
        Cursor c = null;
        try {
            c = query("booklist", null, "path=? or bookid=?", new String[]{filePath, bookid}, null, null, null);
            if (c.moveToFirst()) {
                item = new BookItem("");
                fillBookItem(item, c);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally // 确保cursor会被释放
        {
            if (c != null)
                c.close();
        }
        return item;
    }

    /**
     * Looks a book up by ISBN; with several matches the first row returned is used.
     */
    public BookItem queryBookByISBN(String isbn) {
        getInstance().execSQL("delete from booklist where path is null");
        BookItem item = null;
        Cursor c = null;
        try {
            c = query("booklist", null, "isbn=?", new String[]{isbn}, null, null, null);
            if (c.moveToFirst()) {
                item = new BookItem("");
                fillBookItem(item, c);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally // 确保cursor会被释放
        {
            if (c != null)
                c.close();
        }
        return item;
    }

    // 获取BookID相同，但FilePath不同的记录
    public BookItem queryBookIDWithoutPath(int BookID, String FilePath) {
        // Returns null for catalogue id 0 or an empty path; otherwise a row that has the same
        // bookid but is stored at a different path.
        if ((BookID == 0) || TextUtils.isEmpty(FilePath)) {
            return null;
        }

        getInstance().execSQL("delete from booklist where path is null");
        BookItem item = null;
        Cursor c = null;
        try {
            // The id is concatenated as a number and the path is bound, so any path text matches
            // literally.
            c = query("booklist", null, "bookid=" + BookID + " and path!=?", new String[]{FilePath}, null, null, null);
            if (c.moveToFirst()) {
                item = new BookItem("");
                fillBookItem(item, c);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally // 确保cursor会被释放
        {
            if (c != null)
                c.close();
        }
        return item;
    }


    /**
     * Matches bookid only, and when several rows share it the first one returned wins; queryBookID
     * with a type narrows the match.
     */
    @Deprecated
    public BookItem queryBookID(int nBookID)
    {
        final String SQL_OPENKEY = "delete from booklist where path is null";
        DBAdapter.getInstance().execSQL(SQL_OPENKEY);
        Cursor cursor = null;
        BookItem bookItem = null;
        try
        {
            cursor = query("booklist", null, "bookid=" + nBookID, null, null, null, null);
            if (cursor.moveToFirst())
            {
                bookItem = new BookItem("");
                fillBookItem(bookItem, cursor);
            }
        } catch (Exception e)
        {
            LOG.E("log", e.getMessage());
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return bookItem;
    }

    /**
     * Matches both catalogue id and book type, so two formats of one catalogue book are told
     * apart.
     */
    public BookItem queryBookID(int nBookID, int nType)
    {
        final String SQL_OPENKEY = "delete from booklist where path is null";
        DBAdapter.getInstance().execSQL(SQL_OPENKEY);
        Cursor cursor = null;
        BookItem bookItem = null;
        try
        {
            cursor = query("booklist", null, "bookid=" + nBookID + " and type=" + nType, null, null, null, null);
            if (cursor.moveToFirst())
            {
                bookItem = new BookItem("");
                fillBookItem(bookItem, cursor);
            }
        } catch (Exception e)
        {
            LOG.E("log", e.getMessage());
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return bookItem;
    }

    /**
     * True when any row has this catalogue id; the null-path purge runs first, as in the lookups.
     */
    public boolean queryBookIDIsExist(int nBookID)
    {
        final String SQL_OPENKEY = "delete from booklist where path is null";
        DBAdapter.getInstance().execSQL(SQL_OPENKEY);
        boolean result = false;
        Cursor cursor = null;
        try
        {
            cursor = query("booklist", null, "bookid=" + nBookID, null, null, null, null);
            if (cursor.moveToFirst())
            {
                result = true;
            }
        } catch (Exception e)
        {
            LOG.E("log", e.getMessage());
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Same test narrowed to one book type.
     */
    @VersionCode(780)
    public boolean queryBookIDIsExist(int nBookID, int type)
    {
        final String SQL_OPENKEY = "delete from booklist where path is null";
        DBAdapter.getInstance().execSQL(SQL_OPENKEY);
        boolean result = false;
        Cursor cursor = null;
        try
        {
            cursor = query("booklist", null, "bookid=" + nBookID + " and type=" + type, null, null, null, null);
            if (cursor.moveToFirst())
            {
                result = true;
            }
        } catch (Exception e)
        {
            LOG.E("log", e.getMessage());
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return result;
    }

    private static int cachedColumnIndex = -1;

    /**
     * Returns an open cursor that the caller must close, or null if the query throws. id is
     * aliased to _id, and selection and selectionArgs are passed to the query as given.
     */
    public Cursor queryBooks(String selection, String orderBy, String[] selectionArgs)
    {
        String[] columns = {
                                "id AS _id", "name", "path", "coverpath",
                                "bookid", "coverusedef", "type", "downstatus",
                                "downurl", "downtotalsize",
                                "shelfweight", "shelfcandel", "shelfhide",
                                "newchapcount", "autoorder",
                                "readlasttime", "readpercent",
                                "class", "bookstatus", "author",
                                "readsummary", "pinyin", "readposition",
                                "ext_txt3",
                                "ext_int1",
                                "isbn"
                            };

        // Without an explicit order, the most recently read books come first.
        if (orderBy == null)
        {
            orderBy = "readlasttime desc";
        }

        Cursor cursor = null;
        try
        {
            cursor = query("booklist", columns, selection, selectionArgs, null, null, orderBy);
            return cursor;
        } catch (Exception e)
        {
            LOG.E("log", e.getMessage());
        }
        return null;
    }

    /**
     * Insert a new note into the highlight database.
     *
     * @param note is the new note to insert.
     * @return the row ID of the newly inserted note, or -1 if an error occurred
     */

    public long insertHighLight(final BookHighLight note)
    {
        // A zero style becomes the current time in milliseconds and a zero color becomes
        // 0xFFFF7200, so a stored row never holds 0 in either column; queryHighLight applies the
        // same defaults when reading.
        note.style = (note.style == 0L) ? System.currentTimeMillis() : note.style;
        note.color = note.color == 0 ? 0xFFFF7200 : note.color;
        long id = -1;
        // Only the insert itself is synchronized; the idea row is written after the lock is
        // released.
        synchronized (this)
        {
            id = insert("highlight", null, toContentValues(note));
        }

        // When the highlight carries an idea, the new row id becomes the idea's notesId, so the
        // paragrahIdea row joins back to this highlight through noteid.
        if (id != -1 && note != null && note.mIdea != null)
        {
            note.mIdea.notesId = id;
            ParagraphIdeaDao.getInstance().insert2(note.mIdea);
        }
        return id;
    }

    /**
     * Update the given highlight.
     *
     * @param note is the notes to update. It must exist with a valid row ID in the
     *             highlight database.
     * @return the number of rows affected. 0 if not found in database.
     */
    public int updateHighLight(final BookHighLight note)
    {
        // On update style always takes the current time, unlike insert, which keeps a non-zero
        // value.
        note.style = System.currentTimeMillis();
        note.color = note.color == 0 ? 0xFFFF7200 : note.color;
        int row = 0;
        try
        {
            synchronized (this)
            {
                // toContentValues recomputes uniquecheck from the note's book id and positions, so
                // changing a position also changes the key.
                row = update("highlight", toContentValues(note), "id=" + note.id, null);
            }
            // The idea is saved again with insert2 under the highlight's row id.
            if (note.mIdea != null)
            {
                note.mIdea.notesId = note.id;
                ParagraphIdeaDao.getInstance().insert2(note.mIdea);
            }
        } catch (Exception e)
        {
            LOG.E("log", e.getMessage());
        }
        return row;
    }

    public int updateHighLightByPostion(final BookHighLight note)
    {
        return updateHighLightByPostion(note, true);
    }

    /**
     * Finds the row by its start and end text positions only, not by book. With changeTime false,
     * the note's own style value is written instead of the current time, and the idea goes through
     * update4 rather than insert2.
     */
    public int updateHighLightByPostion(final BookHighLight note, boolean changeTime)
    {
        if (changeTime)
        {
            note.style = System.currentTimeMillis();
        }
        note.color = note.color == 0 ? 0xFFFF7200 : note.color;
        int row = 0;
        try
        {
            // Both positions are bound as arguments; the return value is the count of changed
            // rows, 0 when no highlight has that span.
            row = update("highlight", toContentValues(note), "positionstart= ? and positionend = ?", new String[]{note.positionS, note.positionE});
            if (note.mIdea != null)
            {
                ParagraphIdeaDao.getInstance().update4(note.mIdea);
            }
        } catch (Exception e)
        {
            LOG.E("log", e.getMessage());
        }
        return row;
    }

    /**
     * Maps a highlight to the column values of the highlight table.
     */
    private ContentValues toContentValues(final BookHighLight note)
    {
        // Maps a highlight to all highlight columns, including its unique key.
        ContentValues args = new ContentValues();
        args.put("summary", note.summary);
        args.put("remark", note.remark);
        args.put("style", note.style);
        args.put("color", note.color);
        args.put("bookid", note.bookId);
        args.put("positionstart", note.positionS);
        args.put("positionend", note.positionE);
        args.put("positionstartL", note.positionSL);
        args.put("positionendL", note.positionEL);
        // The key is the book id followed by both position strings; for example, book 12 with
        // start 3:40 and end 3:75 gives 123:403:75.
        args.put("uniquecheck", note.bookId + note.positionS + note.positionE);
        return args;
    }

    /**
     * Deletes one highlight by row id and then the ideas attached to it.
     */
    public boolean deleteHighLight(long rowId)
    {
        boolean result = delete("highlight", "id=" + rowId, null) > 0;
        //删除idea
        try
        {
            // Ideas are matched on noteid; a failure here is ignored, so the result reflects only
            // the highlight delete.
            ParagraphIdeaDao.getInstance().deleteWhere("noteid=?", new String[]{String.valueOf(rowId)});
        } catch (Exception e)
        {

        }
        return result;
    }

    /**
     * Removes all highlights of a book and then its ideas in paragrahIdea by ideaBookId.
     */
    public boolean deleteHighLightByBookId(long bookId)
    {
        boolean result = delete("highlight", "bookid=" + bookId, null) > 0;
        try
        {
            // A failed idea delete, for example when that table does not exist, is ignored.
            delete("paragrahIdea", "ideaBookId=" + bookId, null);
        } catch (Exception e)
        {

        }
        return result;
    }

    public boolean deleteHighLightAll()
    {
        return delete("highlight", null, null) > 0;
    }

    /**
     * Returns an unordered cursor, or null if the query throws; the caller closes it.
     */
    public Cursor queryHighLights(long bookId)
    {
        Cursor cursor = null;
        try
        {
            cursor = query("highlight", null, "bookid=" + bookId, null, null, null, null);
        } catch (Exception e)
        {

        }
        return cursor;
    }

    public BookHighLight queryHighLightByKeyID(long id)
    {
        return queryHighLightByKeyID(id, true);
    }

    /**
     * With the paragrahIdea table present and isJoinBook true, the highlight is left-joined to its
     * idea so that queryHighLight can fill mIdea. Otherwise only highlight columns are read, and
     * the result is null when no row has the id.
     */
    public BookHighLight queryHighLightByKeyID(long id, boolean isJoinBook)
    {
        boolean isExistTable = isTBExist("paragrahIdea");
        String selection = "id=" + id;
        Cursor cursor;
        // The left join keeps a highlight that has no idea; the idea columns of that row are then
        // null.
        if (isExistTable && isJoinBook)
        {
            cursor = rawQuery("select * from (select * from highlight where id=" + id + ") a left join paragrahIdea b on a.id=b.noteid", null);
        } else
        {
            cursor = query("highlight", null, selection, null, null, null, "style DESC");
        }

        BookHighLight highLight = null;
        if (cursor.moveToFirst())
        {
            highLight = new BookHighLight();
            queryHighLight(highLight, cursor);
        }
        if (cursor != null)
        {
            cursor.close();
        }

        return highLight;
    }

    /**
     * Finds the highlight by its text positions and returns the notesId of its idea.
     */
    public long queryNoteIdByUnique(String positionS, String positionE)
    {
        String sql = "select * from (select * from highlight where positionstart = ? and positionend = ?) a left join paragrahIdea b on a.id=b.noteid";
        Cursor cursor = rawQuery(sql, new String[]{String.valueOf(positionS), String.valueOf(positionE)});
        BookHighLight highLight = null;
        if (cursor.moveToFirst())
        {
            highLight = new BookHighLight();
            queryHighLight(highLight, cursor);
        }
        if (cursor != null)
        {
            cursor.close();
        }
        // Returns 0 when there is no such highlight or it has no idea.
        return (highLight != null && highLight.mIdea != null) ? highLight.mIdea.notesId : 0;
    }

    /**
     * Finds a highlight by catalogue id and a combined position string. positionUnique must be the
     * catalogue id, an underscore and the two positions run together; for bookId 7, start 1:2 and
     * end 1:9 the value is 7_1:21:9.
     */
    public BookHighLight queryHighLightByUnique(int bookId, String positionUnique)
    {
        String first = bookId + "_";
        // highlight.bookid is compared with booklist.id, so the catalogue id is first mapped to
        // the local row through booklist.
        String sql = "select * from highlight x, booklist y  where y.bookid=" + bookId + " and x.bookid=y.id and ?||positionstart||positionend=?";
        String[] args = new String[]{first, String.valueOf(positionUnique)};

        Cursor cursor;
        // The idea join is added only when its table exists; both statements bind the same two
        // arguments.
        if (isTBExist("paragrahIdea"))
        {
            cursor = rawQuery("select * from (" + sql + ")  a left join paragrahIdea b  on a.id=b.noteid", args);
        } else
        {
            cursor = rawQuery(sql, args);
        }

        BookHighLight highLight = null;
        if (cursor.moveToFirst())
        {
            highLight = new BookHighLight();
            queryHighLight(highLight, cursor);
        }
        if (cursor != null)
        {
            cursor.close();
        }
        return highLight;
    }

    /**
     * Builds a parenthesised id list; for example, ids {3, 8, 11} give id in (3,8,11).
     */
    public Cursor queryHighLightByKeyIds(long[] bIds)
    {
        StringBuilder sbSql = new StringBuilder();
        sbSql.append("(");
        // m marks the first element, so no comma is written before it.
        boolean m = true;
        for (int i = 0; i < bIds.length; i++)
        {
            if (m)
            {
                m = false;
            } else
            {
                sbSql.append(",");
            }
            sbSql.append(bIds[i]);
        }
        sbSql.append(")");

        String selection = "id in " + sbSql.toString();
        return query("highlight", null, selection, null, null, null, null);
    }

    /**
     * Both the book id and the two text positions must match for a row to be deleted.
     */
    public boolean deleteHighLight(long bookId, String positionStart, String positionEnd)
    {
        String selection = "bookid=" + bookId + " and positionstart = ? and positionend = ?";
        return delete("highlight", selection, new String[]{positionStart, positionEnd}) > 0;
    }

    public ArrayList<BookHighLight> queryHighLightsList(long bookId)
    {
        return queryHighLightsList(" where bookid=" + bookId, null);
    }

    /**
     * isNotes keeps only highlights whose remark is not empty.
     */
    public ArrayList<BookHighLight> queryHighLightsList(long bookId, boolean isNotes, int chapterId, int paragraphId)
    {
        String selectionH = " where bookid=" + bookId + (isNotes ? " and remark!=\"\"" : "");
        // The idea filter applies after the join, so only highlights whose idea lies in the given
        // chapter and paragraph remain.
        String selectionIdea = " where chapterId=" + chapterId + " and paragraphId=" + paragraphId;
        return queryHighLightsList(selectionH, selectionIdea);
    }

    /**
     * Both selections are raw SQL fragments spliced into the statement, so they must begin with
     * where, as the overloads above supply; null or empty ones become empty strings.
     */
    public ArrayList<BookHighLight> queryHighLightsList(String selectionH, String selectionIdea)
    {
        if (TextUtils.isEmpty(selectionH))
        {
            selectionH = "";
        }
        if (TextUtils.isEmpty(selectionIdea))
        {
            selectionIdea = "";
        }
        ArrayList<BookHighLight> highLightList = new ArrayList<BookHighLight>();
        Cursor cursor = null;
        try
        {
            boolean isExistTable = isTBExist("paragrahIdea");
            if (isExistTable)
            {
                // Highlights are filtered first, then joined to their ideas, then filtered by
                // idea.
                cursor = rawQuery("select * from (select * from highlight " + selectionH + ") a left join paragrahIdea b on a.id=b.noteid" + selectionIdea, null);
            } else
            {
                // Without the idea table, the idea filter is dropped and every mIdea is read from
                // a cursor that has no idea columns.
                cursor = rawQuery("select * from highlight " + selectionH, null);
            }

            while (cursor.moveToNext())
            {
                BookHighLight highLight = new BookHighLight();
                queryHighLight(highLight, cursor);
                highLightList.add(highLight);
            }
        } catch (Throwable e)
        {
            LOG.E("log", e.getMessage());
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return highLightList;

    }

    /**
     * Returns highlights not tied to a chapter, with no idea or chapterId 0; without the idea
     * table it returns every highlight of the book.
     */
    public ArrayList<BookHighLight> queryOldHighLightList(long bookId)
    {
        String selection = " where bookid=" + bookId;
        ArrayList<BookHighLight> highLightList = null;
        Cursor cursor = null;
        try
        {
            boolean isExistTable = isTBExist("paragrahIdea");

            if (isExistTable)
            {
                // Sorted by chapter and then paragraph.
                cursor = rawQuery("select * from (select * from highlight " + selection + ") a left join paragrahIdea b on a.id=b.noteid where chapterId is null or chapterId=0 order by chapterId,paragraphId", null);
            } else
            {
                cursor = rawQuery("select * from highlight " + selection, null);
            }

            // The list is created only after the query succeeds, so the method returns null when
            // the table check or the query throws.
            highLightList = new ArrayList<BookHighLight>();
            while (cursor.moveToNext())
            {
                BookHighLight highLight = new BookHighLight();
                queryHighLight(highLight, cursor);
                highLightList.add(highLight);
            }
        } catch (Exception e)
        {
            LOG.E("log", e.getMessage());
        } finally
        {
            Util.close(cursor);
        }
        return highLightList;
    }

    /**
     * @return 返回的多层map加快查询书籍的想法
     */
    @SuppressLint("UseSparseArrays")
    public HashMap<Integer, HashMap<Double, ParagraphIdeas>> queryHighLightMap(long bookId)
    {
        // Builds a two-level map, chapter id to paragraph id to the highlights of that paragraph,
        // for quick lookup while reading.
        String selection = " where bookid=" + bookId;
        ArrayList<BookHighLight> highLightList = new ArrayList<BookHighLight>();
        Cursor cursor = null;
        HashMap<Integer, HashMap<Double, ParagraphIdeas>> ideaMap = null;
        try
        {
            boolean isExistTable = isTBExist("paragrahIdea");
            if (!isExistTable)
            {
                // Returns null when the idea table is missing, because the grouping depends on its
                // chapter and paragraph ids.
                return null;
            }
            // Rows arrive sorted by chapter and then paragraph, which lets the loop start a new
            // inner map or list only when an id changes.
            cursor = rawQuery("select * from (select * from highlight " + selection + ") a left join paragrahIdea b on a.id=b.noteid where chapterId !=0  order by chapterId,paragraphId", null);

            ideaMap = new HashMap<Integer, HashMap<Double, ParagraphIdeas>>();
            int lastChapterId = -1;
            double lastParagraphId = 0;
            HashMap<Double, ParagraphIdeas> paragraphMap = null;
            ParagraphIdeas paragraphBeans = null;
            while (cursor.moveToNext())
            {
                BookHighLight highLight = new BookHighLight();
                queryHighLight(highLight, cursor);
                if (highLight.mIdea != null && highLight.mIdea.chapterId != 0)
                {
                    // A change of chapter id opens a new paragraph map for that chapter.
                    if (lastChapterId != highLight.mIdea.chapterId)
                    {
                        lastChapterId = highLight.mIdea.chapterId;
                        paragraphMap = new HashMap<Double, ParagraphIdeas>();
                        ideaMap.put(lastChapterId, paragraphMap);
                        // a new chapter starts with its own paragraph entries
                        paragraphBeans = null;
                    }
                    // A change of paragraph id opens a new list. Because a new chapter resets
                    // paragraphBeans, a first paragraph id equal to the previous chapter's last
                    // one, such as chapter 3 paragraph 5 followed by chapter 4 paragraph 5, still
                    // gets a fresh list through the null check below.
                    if (lastParagraphId != highLight.mIdea.paragraphId)
                    {
                        lastParagraphId = highLight.mIdea.paragraphId;
                        paragraphBeans = new ParagraphIdeas();
                        paragraphMap.put(lastParagraphId, paragraphBeans);
                    }

                    // The case where the paragraph id did not change but the chapter did.
                    if (paragraphBeans == null)
                    {
                        paragraphBeans = new ParagraphIdeas();
                        paragraphMap.put(highLight.mIdea.paragraphId, paragraphBeans);
                    }
                    paragraphBeans.add(highLight);
                }
            }
        } catch (Throwable e)
        {
            LOG.E("log", e.getMessage());
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return ideaMap;
    }

    /**
     * Fills a highlight from any cursor holding the highlight columns, joined or not, reading each
     * column by name.
     */
    public void queryHighLight(BookHighLight highLight, Cursor cursor)
    {
        int index;
        index = cursor.getColumnIndex("id");
        highLight.id = cursor.getLong(index);

        index = cursor.getColumnIndex("bookid");
        highLight.bookId = cursor.getLong(index);

        index = cursor.getColumnIndex("style");
        highLight.style = cursor.getLong(index);

        index = cursor.getColumnIndex("color");
        highLight.color = cursor.getInt(index);

        index = cursor.getColumnIndex("positionstartL");
        highLight.positionSL = cursor.getLong(index);

        index = cursor.getColumnIndex("positionendL");
        highLight.positionEL = cursor.getLong(index);

        index = cursor.getColumnIndex("summary");
        highLight.summary = cursor.getString(index);

        index = cursor.getColumnIndex("remark");
        highLight.remark = cursor.getString(index);

        index = cursor.getColumnIndex("positionstart");
        highLight.positionS = cursor.getString(index);

        index = cursor.getColumnIndex("positionend");
        highLight.positionE = cursor.getString(index);

        // Zero style or color get the same defaults that insertHighLight writes.
        if (highLight.style == 0L)
        {
            highLight.style = System.currentTimeMillis();
        }
        if (highLight.color == 0)
        {
            highLight.color = 0xFFFF7200;
        }
        // The idea is read from the same cursor row by ParagraphIdeaDao.readBean.
        highLight.mIdea = ParagraphIdeaDao.getInstance().readBean(cursor);
    }

    /**
     * Builds the download table; path is UNIQUE, so there is one download row per file.
     */
    public static String getSQLCreateDownloadList()
    {
        ArrayList<ColumnDef> columnDefs = new ArrayList<ColumnDef>();
        columnDefs.add(new ColumnDef("_id", "integer primary key autoincrement"));
        columnDefs.add(new ColumnDef("type", "integer"));
        // A second row for the same file path cannot be inserted.
        columnDefs.add(new ColumnDef("path", "text UNIQUE"));
        columnDefs.add(new ColumnDef("name", "text"));
        columnDefs.add(new ColumnDef("url", "text"));
        columnDefs.add(new ColumnDef("image_url", "text"));
        columnDefs.add(new ColumnDef("file_size", "integer"));
        columnDefs.add(new ColumnDef("status", "integer"));
        columnDefs.add(new ColumnDef("size_str", "text"));

        StringBuilder builder = new StringBuilder();
        builder.append("create table if not exists ");
        builder.append("download");
        builder.append(" (");
        int size = columnDefs.size();
        for (int i = 0; i < size; i++)
        {
            ColumnDef column = columnDefs.get(i);
            if (column == null)
                continue;
            builder.append(column.columnName);
            builder.append(" ");
            builder.append(column.columnType);
            if (i != size - 1)
            {
                builder.append(",");
            }
        }
        builder.append(");");
        return builder.toString();
    }

    /**
     * Removes the download row for a path; true when one was deleted.
     */
    public boolean deleteDownload(String pPath) {
        int id = delete("download", "path =?", new String[] { pPath });
        return id > 0;
    }

    /** 
     * -------------------------batch-donwload------------------------- 
     */
    public static String getSQLCreateBatchDownloadList() {
        // Builds the batchdownload table, which stores one row per book chapter with its media
        // paths, token, status and progress.
        ArrayList<ColumnDef> list = new ArrayList<ColumnDef>();

        list.add(new ColumnDef("id", "integer primary key autoincrement"));
        list.add(new ColumnDef("type", "integer"));
        list.add(new ColumnDef("bookId", "integer"));
        list.add(new ColumnDef("bookName", "text"));
        list.add(new ColumnDef("chapterId", "integer"));
        list.add(new ColumnDef("chapterName", "text"));
        list.add(new ColumnDef("status", "integer"));
        list.add(new ColumnDef("progress", "integer"));
        list.add(new ColumnDef("mediaFilePath", "text"));
        list.add(new ColumnDef("mediaUrl", "text"));
        list.add(new ColumnDef("mediaToken", "text"));
        list.add(new ColumnDef("tokenFilePath", "text"));
        list.add(new ColumnDef("fileSize", "integer"));
        
        // 连接成create sql 语句
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        sb.append("batchdownload");
        sb.append(" (");

        int size = list.size();
        ColumnDef columnDef;
        for (int i = 0; i < size; i++) {
            columnDef = list.get(i);
            if (columnDef != null) {
                sb.append(columnDef.columnName);
                sb.append(" ");
                sb.append(columnDef.columnType);
                if (i != size - 1) {
                    sb.append(",");
                }
            }
            columnDef = null;
        }
        sb.append(");");
        return sb.toString();
    }
    
    /**
     * A batch download row is identified by book id and chapter id together, both bound as
     * strings.
     */
    public boolean deleteBatchDownload(int bookId, int chapterId) {
        int id = delete("batchdownload", "bookId =? AND chapterId = ?", new String[] { String.valueOf(bookId), String.valueOf(chapterId) });
        return id > 0;
    }
    
    /** 
     * -------------------------history------------------------- 
     */
    public static String getSQLCreateHistoryList() {
        // Builds the history table: an autoincrement _id and the info text.
        ArrayList<ColumnDef> list = new ArrayList<ColumnDef>();
        list.add(new ColumnDef("_id", "integer primary key autoincrement"));
        list.add(new ColumnDef("info", "text"));
        // 连接成create sql 语句
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        sb.append("history");
        sb.append(" (");

        int size = list.size();
        ColumnDef columnDef;
        for (int i = 0; i < size; i++) {
            columnDef = list.get(i);
            if (columnDef != null) {
                sb.append(columnDef.columnName);
                sb.append(" ");
                sb.append(columnDef.columnType);
                if (i != size - 1) {
                    sb.append(",");
                }
            }
            columnDef = null;
        }
        sb.append(");");
        return sb.toString();
    }
    
    /**
     * info is the only stored field of a history item.
     */
    private void fillHistoryValues(ContentValues values, HistoryItem item)
    {
        values.put("info", item.info);
    }

    /**
     * Returns the new _id, or the failure value of insert.
     */
    public long insertHistory(HistoryItem item) {
        ContentValues values = new ContentValues();
        fillHistoryValues(values, item);
        return insert("history", null, values);
    }

    /**
     * Deletes one history entry by _id.
     */
    public boolean deleteHistory(long id) {
        int ret = delete("history", "_id=" + id, null);
        return ret > 0;
    }

    /**
     * Deletes every history entry whose info equals the given text exactly.
     */
    public boolean deleteHistory(String url) {
        int ret = delete("history", "info =?", new String[]{url});
        return ret > 0;
    }

    /**
     * Newest first by default, because _id is autoincrement; pSelection is raw SQL with no bound
     * arguments.
     */
    public Cursor queryHistory(String pSelection, String pOrderBy) {
        if(pOrderBy == null) pOrderBy = "_id desc";
        return query("history", new String[] { "_id", "info" }, pSelection, null, null, null, pOrderBy);
    }

    /**
     * Built by hand rather than from ColumnDef; the columns match the names read by
     * getBookExtraInfos and written by updateOrinsertExtraTable.
     */
    public String getSQLCreateExtraTable() {
        
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ").append("extra").append(" (")
                    .append("id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append("bookid").append(" Integer,")
                    .append("name").append(" varchar(300),")
                    .append("publisherId").append(" Integer,")
                    .append("pubisher").append(" varchar(300),")
                    .append("categoryId").append(" Integer,")
                    .append("categoryName").append(" varchar(300),")
                    .append("author").append(" varchar(300),")
                    .append("item_ext_txt1").append(" text,")
                    .append("item_ext_txt2").append(" text,")
                    .append("item_ext_txt3").append(" text,")
                    .append("item_ext_txt4").append(" text").append(" );");
            return sb.toString();
    }

    /**
     * Returns the bookid of every booklist row, including 0 for books without one, or null if the
     * query fails.
     */
    public ArrayList<Integer> getAllBookid() {
        Cursor c = null;
        try {
            c = query("booklist", null, null, null, null, null, null);
            if (c == null) {
                if (c != null) {
                    c.close();
                }
                return null;
            }

            ArrayList<Integer> infoList = new ArrayList<Integer>();
            int nameIndex = c.getColumnIndex("bookid");
            // Walks from the first row until past the last; an empty table gives an empty list.
            for (c.moveToFirst();!c.isAfterLast();c.moveToNext()) {
                infoList.add(c.getInt(nameIndex));
            }
            return infoList;
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Returns the bookid of every row in the extra table, or null on failure.
     */
    public ArrayList<Integer> getAllExtraBookid() {
        Cursor c = null;
        try {
            c = query("extra", null, null, null, null, null, null);
            if (c == null) {
                if (c != null) {
                    c.close();
                }
                return null;
            }

            ArrayList<Integer> infoList = new ArrayList<Integer>();
            int bookidIndex = c.getColumnIndex("bookid"); //获取book_id列的index

            for (c.moveToFirst();!c.isAfterLast();c.moveToNext()) {
                infoList.add(c.getInt(bookidIndex));
            }
            return infoList;
        } catch (Exception e) {
            LOG.E("log", e.getMessage());

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * the given book id is exist or not
     */
    public boolean hasBookIdExist(int bookid){

        // Checks the extra table, not booklist: true once extra info for this catalogue id has
        // been stored. insertBook and updateBook use it to avoid fetching that info again.
        Cursor c = null;
        try {
            c = query("extra", null, "bookid=" + bookid, null, null, null, null);
            if (c == null) {
                return false;
            }
            if(c.moveToNext()){
                return true;
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }
    /**
     * delete book extra info by bookid
     */
    public boolean deleteBookExtraInfoByBookId(int bookid){
        // Ids of 0 or below are ignored and the result is false.
        boolean flag = false;
        if(bookid > 0){
            try {
                int ret = delete("extra", "bookid=" + bookid, null);
                flag = ret > 0;
            } catch (Exception e) {
                LOG.E("log", e.getMessage());
            }
        }
        return flag;
    }

    /**
     * get book extra info by fuzzy search key
     * @param key
     */
    public ArrayList<BookExtraInfo> getBookExtraInfos(String key, String publishers, String categoryName) {
        // Searches the extra table. Each non-empty filter adds a clause, joined with AND only when
        // a later clause follows; publisher A with key x gives WHERE pubisher = 'A' AND (name like
        // '%x%' OR author like '%x%' ).
        Cursor c = null;
        try {
            boolean isKeyEmpty = StringUtil.isEmpty(key);
            boolean ispublishersEmpty = StringUtil.isEmpty(publishers);
            boolean isCategoryNameEmpty = StringUtil.isEmpty(categoryName);
            // single quotes are doubled so that the values stay inside their SQL literals
            String safeKey = String.valueOf(key).replace("'", "''");
            // Rows are read into BookExtraInfo objects in database order.
            StringBuilder builder = new StringBuilder();
            builder.append("select * from extra");
            builder.append(" WHERE ");
            // The publisher clause is followed by AND only if a category or key clause comes after
            // it.
            builder.append(ispublishersEmpty ? "" : "pubisher = '" + String.valueOf(publishers).replace("'", "''") + "'"
                    + ((isCategoryNameEmpty && isKeyEmpty) ? "" : " AND "));
            builder.append(isCategoryNameEmpty ? "" : "categoryName = '" + String.valueOf(categoryName).replace("'", "''") + "'"
                    + (isKeyEmpty ? "" : " AND "));
            // The key is matched as a substring of either the name or the author text.
            builder.append(isKeyEmpty ? "" : "(name like '%" + safeKey + "%' OR author like '%" + safeKey + "%' )");
            c = execRawQuery(builder.toString());
            if (c == null) {
                if (c != null) {
                    c.close();
                }
                return null;
            }

            ArrayList<BookExtraInfo> infoList = new ArrayList<BookExtraInfo>();

            int bookidIndex = c.getColumnIndex("bookid"); //获取book_id列的index

            int nameIndex = c.getColumnIndex("name"); //获取name列的index
            int publisherIdIndex = c.getColumnIndex("publisherId"); //获取publisherId列的index
            int pubisherIndex = c.getColumnIndex("pubisher"); //获取pubisher列的index
            int categoryIdIndex = c.getColumnIndex("categoryId"); //获取categoryId列的index
            int categoryNameIndex = c.getColumnIndex("categoryName"); //获取categoryName列的index
            int authorIndex = c.getColumnIndex("author"); //获取author列的index
            for (c.moveToFirst();!c.isAfterLast();c.moveToNext()) {
                int bookid = c.getInt(bookidIndex);
                String name = c.getString(nameIndex);
                int publisherid = c.getInt(publisherIdIndex);
                String publisher = c.getString(pubisherIndex);
                int categoryid = c.getInt(categoryIdIndex);
                String categoryname = c.getString(categoryNameIndex);
                String author = c.getString(authorIndex);

                infoList.add(new BookExtraInfo(bookid, name, publisherid, publisher, categoryid, categoryname, author));
            }
            return infoList;
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * 根据模糊查询的key，获取相关的所有出版商和所有的分类名，以json字符串方式返回
     * @param key
     * @return
     */
    public String getBookExtraSortInfosByFuzzyKey(String key){
        // Collects the publishers and category names of matching rows into one single-quoted
        // string, for example {'publishers':'P1,P2','categorys':'C1'}.
        Cursor c = null;
        try {
            boolean iskeyEmpty = StringUtil.isEmpty(key);
            // single quotes are doubled so that the key stays inside its SQL literal
            String safeKey = String.valueOf(key).replace("'", "''");
            StringBuilder builder = new StringBuilder();
            builder.append("select * from extra");
            // With an empty key every extra row is used.
            builder.append(iskeyEmpty?"":" WHERE (name like '%"+safeKey+"%' OR author like '%" + safeKey + "%' )");
            c = execRawQuery(builder.toString());
            if (c == null) {
                if (c != null) {
                    c.close();
                }
                return null;
            }
            StringBuilder categoryNames = new StringBuilder();
            StringBuilder publishers = new StringBuilder();
            int publisherIndex = c.getColumnIndex("pubisher"); //获取pubisher列的index
            int categoryNameIndex = c.getColumnIndex("categoryName"); //获取categoryName列的index

            for (c.moveToFirst();!c.isAfterLast();c.moveToNext()) {
                String publisher = c.getString(publisherIndex);
                String category = c.getString(categoryNameIndex);
                if(!StringUtil.isEmpty(publisher)){
                    // A comma follows each value unless the row is the cursor's last one; empty
                    // values are skipped entirely.
                    if(c.isLast()){
                        publishers.append(publisher);
                    } else {
                        publishers.append(publisher);
                        publishers.append(",");
                    }
                }
                if(!StringUtil.isEmpty(category)){
                    if(c.isLast()){
                        categoryNames.append(category);
                    } else {
                        categoryNames.append(category);
                        categoryNames.append(",");
                    }
                }
            }
            // The values are placed in the string as they are, without escaping.
            return "{'publishers':'" + publishers.toString() +"','categorys':'"+categoryNames.toString()+"'}";
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Stores extra info only for books still on the shelf whose file exists or, for cartoons, that
     * have been downloaded.
     */
    public void updateOrinsertExtraTable(BookExtraInfo info){
        try {
            BookItem item = queryBookID(info.bookId);
            // queryBookID runs the null-path purge first and matches on catalogue id only.
            if (item == null || (!FILE.isExist(item.mFile) && !CartoonUtils.isBookDownloaded(item))) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("bookid", info.bookId);
            values.put("name", info.bookName);
            values.put("publisherId", info.publisherId);
            values.put("pubisher", info.publisher);
            values.put("categoryId", info.categoryId);
            values.put("categoryName", info.categoryName);
            values.put("author", info.authorJson);

            // Update by catalogue id first; when no row changed, a new row is inserted, so there
            // is one row per book.
            int result = update("extra", values, "bookid =" + info.bookId, null);
            if (result <= 0){
                result = (int)insert("extra", null, values);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * 批量更新book extra table
     * @param booklist
     */
    public void batchExtraTable(List<BookExtraInfo> booklist){
        // Applies updateOrinsertExtraTable to each entry in turn; a null or empty list does
        // nothing.
        if(booklist != null && booklist.size() > 0){
            for(BookExtraInfo book:booklist){
                updateOrinsertExtraTable(book);
            }
        }
    }

    /**
     * 检查某表是否存在
     * @param tableName
     * @return
     */
    public boolean tableIsExist(String tableName) {
        // Counts sqlite_master entries of type table with the trimmed name; the result is false
        // for a null name, no match or any failure.
        if (tableName == null) {
            return false;
        }
        boolean flag = false;
        Cursor c = null;
        try {
            // The name is placed inside a quoted literal in the SQL text rather than bound.
            c = execRawQuery("select count(*) as c from sqlite_master where type ='table' and name ='"
                    + tableName.trim() + "' ");
            if (c == null) {
                if (c != null) {
                    c.close();
                }
                return false;
            }
            if (c.moveToNext()) {
                int count = c.getInt(0);
                if (count > 0) {
                    flag = true;
                }
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return flag;
    }

    /**
     * Builds the txtupload table with a row id and the book and user names.
     */
    public String getSQLCreateTxtUploadTable() {

            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ").append("txtupload").append(" (")
                    .append("id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append("bookname").append(" varchar(300),")
                    .append("username").append(" varchar(300));");
            return sb.toString();
    }

    /**
     * True when this user already has a row for this book name; both values pass through
     * String.valueOf, so a null is matched as the text null.
     */
    public boolean haveUploaded(String userName, String bookName){
        Cursor c = null;
        try {
            // single quotes are doubled so that the values stay inside their SQL literals
            String safeBookName = String.valueOf(bookName).replace("'", "''");
            String safeUserName = String.valueOf(userName).replace("'", "''");
            c = execRawQuery("select * from txtupload WHERE bookname = '"+safeBookName +"' AND username = '" + safeUserName +"'");
            if (c == null) {
                return false;
            }
            if(c.moveToNext()){
                return true;
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Records that a user uploaded a book; name goes to username and bookName to bookname, and
     * errors are only logged.
     */
    public void insertTxtUploadTable(String name, String bookName){
        try {
            ContentValues values = new ContentValues();
            values.put("bookname", bookName);
            values.put("username", name);
            insert("txtupload", null, values);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /********************************************************************************* 
     *-----------------------------------下载状态数据库更新
     *********************************************************************************
     */
    public Cursor queryDownload(String pSelection, String pOrderBy) {
        // Oldest first by _id unless an order is given; pSelection is raw SQL with no bound
        // arguments.
        if(pOrderBy == null) pOrderBy = "_id";
        return query("download", new String[] { "_id", "type", "path", "name", "url", "image_url", "file_size", "status", "size_str" }, pSelection, null, null, null, pOrderBy);
    }

    /**
     * Returns false and logs when the statement throws. Raw statements bypass the insert, update
     * and delete overrides, so they do not mark the cloud data stale.
     */
    @Override
    public synchronized boolean execSQL(String sql) {
        boolean result = false;
        try {
            mDB.execSQL(sql);
            result = true;
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return result;
    }
    /**
     * Same as above with bound arguments; errors are only logged, so the caller cannot tell
     * whether the statement ran.
     */
    @Override
    public synchronized void execSQL(String sql, Object[] bindArgs) {
        try {
            mDB.execSQL(sql,bindArgs);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }
    /**
     * Returns null when the query throws, which is why callers check the cursor for null.
     */
    @Override
    public Cursor execRawQuery(String sql) {
        Cursor cursor = null;
        try {
            cursor = mDB.rawQuery(sql, null);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return cursor;
    }

    /**
     * Runs only when the stored version string differs from Device.APP_UPDATE_VERSION.
     */
    public void tryUpdateBookSortField()
    {
        SPHelper sph = SPHelper.getInstance();
        String lastVer = sph.getString("iReader_version", "");
        // A matching version means this pass is skipped.
        if(lastVer.equals(Device.APP_UPDATE_VERSION)) return;
        
        BookItem bookItem;
        // Each row is read in full and written back through updateBook, which writes the values
        // from getPinYin and getPinYinALL again and may start extra-info fetches.
        Cursor cursor = query("booklist", null, null, null, null, null, null);
        while(cursor.moveToNext())
        {
            bookItem = new BookItem("");
            fillBookItem(bookItem, cursor);
            updateBook(bookItem);
        }
        if(cursor != null) cursor.close();
    }
    
    /**
     * Returns a cursor with the few columns a list needs, most recently read first by default;
     * args bind the placeholders in pSelection.
     */
    public Cursor queryAllBooks(String pSelection, String pOrderBy, String[] args) {
        
        if(pOrderBy == null) pOrderBy = "readlasttime desc";
        return query("booklist", new String[] { "id AS _id", "name", "bookid",
                "path", "coverpath", "type", "coverusedef",
                "readposition", "readpercent" }, pSelection, args, null, null,
                pOrderBy);
    }

/******************************************************************************/
/**
 a DB of my application.<br>            
 **/
/******************************************************************************/

	/** the shared adapter instance **/
	private static DBAdapter sInstance;
	private static int sFirstCachedIndex = -1;
	private static int sSecondCachedIndex = -1;

	/** get all BookItems from booklist Table. **/
	public ArrayList<BookItem> queryALLBook()
	{
		// Reads every booklist row into BookItem objects; an error is logged and the books read so
		// far are returned.
		ArrayList<BookItem> books = new ArrayList<BookItem>();
		DBBase dbBase = DBAdapter.getInstance();
		Cursor cursor = null;
		try
		{
			// select * gives the full column set that fillBookItem reads by name.
			cursor = dbBase.execRawQuery("select * from booklist");
			if (cursor != null && cursor.getCount() > 0)
			{
				while (cursor.moveToNext())
				{
					BookItem bookItem = new BookItem("");
					this.fillBookItem(bookItem, cursor);
					books.add(bookItem);
				}
			}
		} catch (Exception ex)
		{
			LOG.E("log", ex.getMessage());
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return books;
	}


	/** update HighLight Table. **/

	public void updateHighLightTable()
	{
		// First keeps only the highest id of each bookid and span group, so the UNIQUE uniquecheck
		// can be filled without clashes. Then rows that lack uniquecheck get their key and the
		// current time as style.
		try
		{

			StringBuilder command = new StringBuilder();
			// The inner group picks max(id) per book and span; every other row of that group is
			// deleted.
			command.append("delete from highlight where id not in(select maxid from (select max(id) as maxid,bookid,positionstart,positionend from highlight ");
			command.append("group by bookid,positionstart,positionend) b)");
			this.execSQL(command.toString());

			command.setLength(0);
			// Same key format as toContentValues, built in SQL: book id followed by both
			// positions.
			command.append("update highlight set uniquecheck = bookid || positionstart || positionend ");
			command.append(",style = ");
			command.append(System.currentTimeMillis());
			command.append(" where uniquecheck is NULL");
			this.execSQL(command.toString());
		} catch (Exception e)
		{
			return;
		}

	}

	/**
	 * Builds shelfitem with no primary key: all folder rows share shelfItemId -1, and the other
	 * rows are addressed by shelfItemId in the update and delete methods.
	 */
	public static String getSQLCreateShelfItem() {
		ArrayList<ColumnDef> columnDefs = new ArrayList<ColumnDef>();
		columnDefs.add(new ColumnDef("shelfItemId", "integer "));
		columnDefs.add(new ColumnDef("shelfItemType", "integer"));
		columnDefs.add(new ColumnDef("shelfItemOrder", "integer"));
		columnDefs.add(new ColumnDef("shelfItemOrderInFolder", "integer"));
		columnDefs.add(new ColumnDef("shelfItemClass", "text"));
		columnDefs.add(new ColumnDef("item_ext_txt1", "text"));
		columnDefs.add(new ColumnDef("item_ext_txt2", "text"));
		columnDefs.add(new ColumnDef("item_ext_txt3", "text"));
		columnDefs.add(new ColumnDef("item_ext_txt4", "text"));
		columnDefs.add(new ColumnDef("item_ext_txt5", "text"));
		columnDefs.add(new ColumnDef("item_ext_txt6", "text"));
		columnDefs.add(new ColumnDef("item_ext_txt7", "text"));

		StringBuilder command = new StringBuilder();
		command.append("create table if not exists ");
		command.append("shelfitem");
		command.append(" (");
		int count = columnDefs.size();
		for (int i = 0; i < count; i++) {
			ColumnDef columnDef = columnDefs.get(i);
			if (columnDef != null) {
				command.append(columnDef.columnName).append(" ").append(columnDef.columnType);
				if (i != count - 1) {
					command.append(",");
				}
			}
		}
		command.append(");");
		return command.toString();
	}



	/**
	 * Returns books of one folder through QUERY_SHELFITEM_BOOKS, binding only the class name.
	 */
	public Cursor queryShelfItemBooks(String className, String type, String[] fileType) {
		return rawQuery(QUERY_SHELFITEM_BOOKS, new String[] { className});
	}

	/**
	 * Returns null for a null or empty list.
	 */
	public List<BookItem> queryBooksPercent(List<Integer> booksInList) {
		if (booksInList == null || booksInList.isEmpty()) {
			return null;
		}
		List<BookItem> books = new ArrayList<BookItem>();
		StringBuilder strIDs = new StringBuilder();
		for (int i = 0; i < booksInList.size(); i++) {
			// The closing parenthesis is appended after the last id; for example, [5, 9] gives
			// bookid in (5,9) group by id.
			if (i == booksInList.size() - 1) {
				strIDs.append(booksInList.get(i)).append(")");
			} else {
				strIDs.append(booksInList.get(i)).append(",");
			}
		}
		
		// Only the name, catalogue id, read position and read percent are filled into each item.
		StringBuilder SQL = new StringBuilder("select id AS _id,name,bookid,readpercent,readposition from booklist where bookid in (");
		SQL.append(strIDs.toString());
		SQL.append(" group by id");
		DBBase dbBase = DBAdapter.getInstance();
		Cursor cursor = null;
       try {
           cursor = dbBase.execRawQuery(SQL.toString());
           if (cursor != null && cursor.getCount() > 0) {
               while (cursor.moveToNext()) {
                   BookItem bookItem = new BookItem("");

                   bookItem.mName = cursor.getString(cursor.getColumnIndex("name"));
                   bookItem.mBookID = cursor.getInt(cursor.getColumnIndex("bookid"));
                   bookItem.mReadPosition = cursor.getString(cursor.getColumnIndex("readposition"));
                   bookItem.mReadPercent = cursor.getFloat(cursor.getColumnIndex("readpercent"));
                   books.add(bookItem);
               }
           }
       } catch (Exception ex) {
           LOG.E("log", ex.getMessage());
       } finally {
           if (cursor != null) {
               cursor.close();
           }
       }
		return books;
	}

	public Cursor queryShelfFolderBooks(String SQL, String[] folderName) {
		Cursor c  = this.rawQuery(SQL, folderName);
		return c ;
	}

	/**
	 * All folder rows, unordered, or null if the query throws.
	 */
	public Cursor queryAllShelfFolder() {
		Cursor c = null;
		try {
			c = this.rawQuery("select  * from shelfitem where shelfItemType == 2" , null);
		}catch (Exception e) {
			LOG.E("log", e.getMessage());
		}
		
		return c;
	}

	/**
	 * Top-level books in shelf order.
	 */
	public Cursor queryShelfAllBooks() {
		return this.rawQuery("select * from shelfitem where shelfItemType == 1 order by shelfItemOrder", null);
	}

	/**
	 * All books inside the named folder, unordered.
	 */
	public Cursor queryShelfInFolderItemsByClass(String className) {
		return this.rawQuery("select * from shelfitem where shelfItemClass== ? and shelfItemType == 3", new String[] {className});
	}

	/**
	 * Catalogue ids (above 0) of books in the folder, as strings; an empty array when none.
	 */
	public String[] queryStoreBookIdsByClass(String className) {
		String strings[] = new String[0];

		// The folder is matched on booklist.class joined to type 3 shelf rows, not on
		// shelfItemClass.
		Cursor cursor = this.rawQuery("select bookid from booklist x,shelfitem y where class== ? and shelfItemType == 3 and x.id = y.shelfItemId and bookid > 0", new String[] { className });
		if (cursor != null && cursor.getCount() > 0) {
			try {
				strings = new String[cursor.getCount()];
				int c, bookID;
				c = 0;
				while (cursor.moveToNext()) {
					bookID = cursor.getInt(0);
					strings[c] = String.valueOf(bookID);
					c++;
				}
			} catch (Exception e) {
			} finally {
				cursor.close();
			}

		}
		return strings;
	}

	public Cursor queryItemsByClassOrderByInFolderOrder(String className) {
		return this.rawQuery("select * from shelfitem where shelfItemClass== ? and shelfItemType == 3 order by shelfItemOrderInFolder", new String[] {className});
	}

	/**
	 * True when a folder row with this class exists.
	 */
	public boolean queryIfExisClassNameFolder(String className) {
		boolean result = false;
		Cursor c = null;
		try {
			c =  this.rawQuery("select * from shelfitem where shelfItemClass== ? and shelfItemType == 2" , new String[] {className});
			while (c.moveToNext()) { // exist
				result = true;
				return result;
			}
		} catch (Exception e) {
			LOG.E("SQL", e.getMessage());
		}finally {
			Util.close(c);
		}

		return result;
	}

	/**
	 * Names of all folder rows, in database order.
	 */
	public LinkedList<String> queryAllClassfy() {
		LinkedList<String> strings = new LinkedList<String>();

		// An empty list is returned when there are no folders or the read fails.
		Cursor cursor = this.rawQuery("select shelfItemClass from shelfitem where shelfItemType == 2", null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					strings.add(cursor.getString(0));
				}
			} catch (Exception e) {

			}
			finally {
				Util.close(cursor);
			}
		}
		return strings;
	}

	/**
	 * The six bound values fill the class in (...) list of QUERY_ALL_BOOK_WITHOUT_CATEGORY, in the
	 * order shown.
	 */
	public Cursor queryAllBookWithoutCategory() {
		String shelf = "全部图书";
		String  folder = "书架";
		String item = "全部分类";
		Cursor cursor = this.rawQuery(QUERY_ALL_BOOK_WITHOUT_CATEGORY, new String[] {
				shelf, folder, item, "", "-1", "0" });
		return cursor;
	}

	/**
	 * Returns the shelf order of the row with this id, or -1 when no row has it.
	 */
	public int queryShelfOrderById(long shelfItemId) {
		String SQL ="select shelfItemOrder from shelfitem where shelfItemId==" + shelfItemId;
		Cursor c = null;

		try {
			c = this.rawQuery(SQL, null);
			while (c.moveToNext()) {
				return c.getInt(0);
			}
		}catch (Exception e) {
			LOG.E("SQL", e.getMessage());
		}
		finally {
			Util.close(c);
		}
		return -1;
	}

	/**
	 * 清空booklist、shelfitem、book_ext表
	 */
	public void clearBookShelfTable() {
		// Empties the three shelf tables; bookmarks, highlights and the other tables are left as
		// they are.
		delete("booklist", null, null);
		delete("shelfitem", null, null);
		delete("book_ext", null, null);
	}

	/**
	 * Returns the smallest shelf order among top-level books and folders, 1000000 when there are
	 * none, and -1 on a query error. New items go above it at this value minus one.
	 */
	public int queryFirstOrder() {
		String SQL = "select shelfItemOrder from shelfitem where shelfItemType == 1 or shelfItemType == 2 order by shelfItemOrder";
		Cursor cursor= null;
		try {
			cursor = this.rawQuery(SQL, null);
			while (cursor.moveToNext()) {
				return cursor.getInt(0);
			}
			// An empty shelf returns 1000000, so the first book inserted lands at 999999.
			return 1000000;
		}catch (Exception e) {
			LOG.E("SQL", e.getMessage());
		}finally {
			Util.close(cursor);
		}
		return -1;
	}

	/**
	 * Returns the largest shelf order among books and folders, or -1 when there are none or on
	 * error; the type 5 entry is not counted.
	 */
	public int queryLastOrder() {
		String SQL = "select shelfItemOrder from shelfitem where shelfItemType == 1 or shelfItemType == 2 order by shelfItemOrder desc ";
		Cursor cursor= null;
		try {
			cursor = this.rawQuery(SQL, null);
			while (cursor.moveToNext()) {
				return cursor.getInt(0);
			}
		}catch (Exception e) {
			LOG.E("SQL", e.getMessage());
		}finally {
			Util.close(cursor);
		}
		return -1;
	}

	/**
	 * Returns the smallest order inside the folder, or -1 when it holds no books, so a caller
	 * subtracting one gets -2.
	 */
	public int queryFirstInFolderOrder(String className) {
		String SQL = "select shelfItemOrderInFolder from shelfitem where shelfItemClass == ? and shelfItemType == 3 order by shelfItemOrderInFolder";
		Cursor cursor= null;
		try {
			cursor = this.rawQuery(SQL,new String[] {className});
			while (cursor.moveToNext()) {
				return cursor.getInt(0);
			}
		}catch (Exception e) {
			LOG.E("SQL", e.getMessage());
		} finally {
			Util.close(cursor);
		}
		return -1;
	}

	/**
	 * Reads one shelf row by id into a ShelfItemBean; the result is null when no row matches.
	 */
	public ShelfItemBean queryShelfItemById(long shelfItemId) {
		String SQL ="select * from shelfitem where shelfItemId==" + shelfItemId;
		Cursor c = null;
		ShelfItemBean shelfItemBean = null;
		try {
			c = this.rawQuery(SQL, null);

			if (c != null && c.moveToNext()) {
				shelfItemBean = new ShelfItemBean();
				// Column indexes are cached in the static STATIC_KEY fields on first use; this
				// holds because every call runs the same select * on shelfitem.
				if (STATIC_KEY_SHELF_ITEM_ID == -1) {
					STATIC_KEY_SHELF_ITEM_ID = c.getColumnIndex("shelfItemId");
				}
				if (STATIC_KEY_SHELF_ITEM_TYPE == -1) {
					STATIC_KEY_SHELF_ITEM_TYPE = c.getColumnIndex("shelfItemType");
				}
				if (STATIC_KEY_SHELF_ITEM_ORDER == -1) {
					STATIC_KEY_SHELF_ITEM_ORDER = c.getColumnIndex("shelfItemOrder");
				}
				if (STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER == -1) {
					STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER = c.getColumnIndex("shelfItemOrderInFolder");
				}
				if (STATIC_KEY_SHELF_ITEM_CLASS == -1) {
					STATIC_KEY_SHELF_ITEM_CLASS = c.getColumnIndex("shelfItemClass");
				}
				shelfItemBean.type = c.getInt(STATIC_KEY_SHELF_ITEM_ID);
				shelfItemBean.type = c.getInt(STATIC_KEY_SHELF_ITEM_TYPE);
				shelfItemBean.progress = c.getInt(STATIC_KEY_SHELF_ITEM_ORDER);
				shelfItemBean.sortOrder = c.getInt(STATIC_KEY_SHELF_ITEM_ORDER_IN_FOLDER);
				shelfItemBean.title = c.getString(STATIC_KEY_SHELF_ITEM_CLASS);
			}
		}catch (Exception e) {
			LOG.E("SQL", e.getMessage());
		} finally {
			Util.close(c);
		}
		return shelfItemBean;
	}

	/**
	 * True when any shelf row has this id.
	 */
	public boolean queryShelfItemIsExistById(long shelfItemId) {
		String SQL ="select * from shelfitem where shelfItemId==" + shelfItemId;
		boolean ret = false;
		Cursor c = null;
		try {
			c = this.rawQuery(SQL, null);
			if (c != null) {
				while (c.moveToNext()) {
					return true;
				}
			}
		}catch (Exception e) {
			LOG.E("SQL", e.getMessage());
		} finally {
			Util.close(c);
		}
		return ret;
	}

	/**
	 * Class of the shelf row with this id, or null.
	 */
	public String queryShelfItemClassById(long shelfItemId) {
		String SQL ="select * from shelfitem where shelfItemId==" + shelfItemId;
		String className = null;
		Cursor c = null;
		try {
			c = this.rawQuery(SQL, null);
			if (c != null && c.moveToNext()) {
				int key =c.getColumnIndex("shelfItemClass");
				className = c.getString(key);
			}
		}catch (Exception e) {
			LOG.E("SQL", e.getMessage());
		} finally {
			Util.close(c);
		}
		return className;
	}

	/**
	 * Folder names in shelf order.
	 */
	public ArrayList<String> queryShelfItemAllClass() {
		ArrayList<String> classNames = new ArrayList<String>();
		Cursor c = null;
		String sql = "select shelfItemClass , shelfItemOrder from shelfitem where shelfItemType = 2 order by shelfItemOrder";
		try {
			c = rawQuery(sql, null);
			while (c != null && c.moveToNext()) {
				classNames.add(c.getString(0));
			}
		} catch (Exception e) {
			LOG.E("SQL", e.getMessage());
		} finally {
			Util.close(c);
		}
		return classNames;
	}

	/**
	 * The argument is matched against path; returns that book's class, or an empty string when no
	 * row matches.
	 */
	public String queryBookListClassById(String bookId) {
		Cursor cursor = null;
		String className = "";
		// path is unique, so at most one class comes back.
		String sql = "select class from booklist where path=?";
		try {
			cursor = rawQuery(sql, new String[] {bookId});
			if (cursor.moveToNext()) {
				className = cursor.getString(0);
			}
		} catch (Exception e) {
			LOG.E("SQL", e.getMessage());
		} finally {
			Util.close(cursor);
		}
		return className;
	}

    // Column indexes cached on first use by creatHolder
    private static int idColumnIndex = -1;
    private static int nameColumnIndex = -1;
    private static int typeColumnIndex = -1;
    private static int coverUseDefColumnIndex = -1;
    private static int coverPathColumnIndex = -1;
    private static int pathColumnIndex = -1;
    private static int bookIdColumnIndex = -1;
    private static int newChapCountColumnIndex = -1;
    private static int authorColumnIndex = -1;
    private static int readSummaryColumnIndex = -1;
    private static int readPositionColumnIndex = -1;
    private static int readPercentColumnIndex = -1;
    private static int classColumnIndex = -1;
    private static int shelfOrderColumnIndex = -1;
    private static int shelfOrderInFolderColumnIndex = -1;
    private static int downTotalSizeColumnIndex = -1;

    /**
     * In-folder order of the row with this id, or -1.
     */
    public int queryShelfOrderInFolderById(long localId) {
        String sql = "select shelfItemOrderInFolder from shelfitem where shelfItemId==" + localId;
        Cursor c = null;
        int orderInFolder = -1;
        try {
            c = rawQuery(sql, null);
            if (c.moveToNext()) {
                orderInFolder = c.getInt(0);
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(c);
        }
        return orderInFolder;
    }

    /**
     * Shelf order of the folder with this name, or -1 when no such folder exists.
     */
    public int queryShelfOrderByClass(String className) {
        String sql = "select shelfItemOrder from shelfitem where shelfItemClass==? and shelfItemType == 2";
        Cursor c = null;
        int orderInFolder = -1;
        try {
            c = rawQuery(sql, new String[]{className});
            if (c.moveToNext()) {
                orderInFolder = c.getInt(0);
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(c);
        }
        return orderInFolder;
    }

    /**
     * Each non-empty class is checked, and its folder row is deleted if no book remains inside it.
     */
    public void clearInvalidClass(LinkedList<String> list) {
        if (list == null || list.size() <= 0) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            String className = list.get(i);
            if (!TextUtils.isEmpty(className)) {
                deleteFolderIfIsEmpty(className);
            }
        }

        return;
    }

    /**
     * Appends the local id to QUERY_BOOK_WITH_HOLDER and builds a holder from the row; the result
     * is null when there is no row or on error.
     */
    public BookItem2 queryBookWithHolder(long localId) {
        String sql = QUERY_BOOK_WITH_HOLDER + localId;
        Cursor c = null;
        BookItem2 holder = null;
        try {
            c = execRawQuery(sql);
            if (c.moveToNext()) {
                holder = creatHolder(c);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(c);
        }
        return holder;
    }

    /**
     *
     * @param shelfItemId
     * @param shelfItemType
     * @param shelfItemOrder
     * @param shelfItemOrderInFolder
     * @param shelfItemClass
     */
    public void insertShelfItem(long shelfItemId, int shelfItemType, int shelfItemOrder, int shelfItemOrderInFolder,
                                String shelfItemClass) {
        // Always inserts, and no key stops a second row for the same id; insertUpdateShelfItem is
        // the variant for rows that may already exist.
        ContentValues values = new ContentValues();
        values.put("shelfItemId", shelfItemId);
        values.put("shelfItemType", shelfItemType);
        values.put("shelfItemOrder", shelfItemOrder);
        values.put("shelfItemOrderInFolder", shelfItemOrderInFolder);

        values.put("shelfItemClass", shelfItemClass);
        insert("shelfitem", null, values);
    }

    /**
     * Updates the row with this id and inserts only when no row was changed.
     */
    public void insertUpdateShelfItem(long shelfItemId, int shelfItemType, int shelfItemOrder, int shelfItemOrderInFolder, String shelfItemClass) {
        ContentValues values = new ContentValues();
        values.put("shelfItemId", shelfItemId);
        values.put("shelfItemType", shelfItemType);
        values.put("shelfItemOrder", shelfItemOrder);
        values.put("shelfItemOrderInFolder", shelfItemOrderInFolder);
        values.put("shelfItemClass", shelfItemClass);
        int update = update("shelfitem", values, "shelfItemId=?", new String[]{String.valueOf(shelfItemId)});
        if (update <= 0) {
            insert("shelfitem", null, values);
        }
    }

    /**
     * Folder rows use id -1 and in-folder order -1 and keep the pinyin of the class name in
     * item_ext_txt1. Returns the insert result.
     */
    public long insertShelfItemFolder(String className, int folderItemOrder) {
        ContentValues values = new ContentValues();
        // Every folder shares this id, which is why folders are updated and deleted by class name.
        values.put("shelfItemId", -1);
        values.put("shelfItemType", 2);
        values.put("shelfItemOrder", folderItemOrder);
        values.put("shelfItemOrderInFolder", -1);
        values.put("shelfItemClass", className);
        values.put("item_ext_txt1", SearchLocalBookUtil.getPinYin(className));

        return insert("shelfitem", null, values);
    }

    /**
     * Sets the in-folder order of the row with this id and returns the changed row count.
     */
    public int updateShelfOrderInFolder(long localId, int shelfOrderInFolder) {
        ContentValues values = new ContentValues();
        values.put("shelfItemOrderInFolder", shelfOrderInFolder);

        return update("shelfitem", values, "shelfItemId=" + localId, null);
    }

    /**
     * Sets booklist.class only; the shelf row keeps its own class.
     */
    public int updateBookClass(long id, String className) {
        ContentValues values = new ContentValues();
        values.put("class", className);

        return update("booklist", values, "id=" + id, null);
    }

    /**
     * Sets the class of every booklist row linked in book_ext to this magazine resource and
     * returns the changed count, or -1 when the lookup throws.
     */
    public int updateBookClassMagazine(int resourceId, String className) {
        int count = -1;
        // The ids are gathered into a list such as (3,7) and then used in one update.
        String query_book_magazine = "select id from booklist a,book_ext b where id=book_list_id and resource_id="
                + resourceId;
        Cursor c = null;
        try {
            c = rawQuery(query_book_magazine, null);
            StringBuffer sb = new StringBuffer();
            sb.append("(");
            boolean hasResutl = false;
            while (c.moveToNext()) {
                hasResutl = true;
                long id = c.getLong(0);
                sb.append(id + ",");
            }
            // The trailing comma is dropped and the list closed only when at least one id was
            // found.
            if (hasResutl) {
                sb.deleteCharAt(sb.length() - 1);
                sb.append(")");
            }
            ContentValues values = new ContentValues();
            values.put("class", className);
            count = update("booklist", values, "id in " + sb.toString(), null);
        } catch (Exception e) {
        } finally {
            Util.close(c);
        }
        return count;
    }

    /**
     * Rewrites class, both orders and type of the rows with this id.
     */
    public int updateShelfItemAll(long localId, String shelfItemClass, int shelfItemOrderInFolder, int shelfItemOrder,
                                   int itemShelfType) {
        ContentValues values = new ContentValues();
        values.put("shelfItemClass", shelfItemClass);
        values.put("shelfItemOrderInFolder", shelfItemOrderInFolder);
        values.put("shelfItemOrder", shelfItemOrder);
        values.put("shelfItemType", itemShelfType);

        // A folder type also refreshes the pinyin of the class name.
        if (itemShelfType == 2) {
            // 增加分类的全拼
            values.put("item_ext_txt1", SearchLocalBookUtil.getPinYin(shelfItemClass));
        }
        return update("shelfitem", values, "shelfItemId=" + localId, null);
    }

    /**
     * Sets the pinyin of the folder row of this class only, matching type 2 bound as a string.
     */
    public int updateShelfItemFolderQuanPin(String itemClass,  String quanPin) {
        ContentValues values = new ContentValues();
        values.put("item_ext_txt1", quanPin);

        return update("shelfitem", values, "shelfItemClass = ?  and shelfItemType  = ? ", new String[]{itemClass, "2"});
    }

    /**
     * Sets the shelf order of the rows with this id.
     */
    public int updateShelfOrderById(long localId, int shelfOrder) {
        ContentValues values = new ContentValues();
        values.put("shelfItemOrder", shelfOrder);

        return update("shelfitem", values, "shelfItemId=" + localId, null);
    }

    /**
     * Finds the shelf row through the book's catalogue id; the order is concatenated into the SQL
     * and the id is bound.
     */
    public void updateShelfOrderByBookId(int bookId, int shelfOrder) {
        execSQL(
                "update shelfitem set shelfItemOrder = " + shelfOrder + " where shelfItemId =  ( select id from shelfitem,booklist where shelfItemId = id and bookid = ?)",
                new Object[]{bookId});
    }

    /**
     * Moves items in the range (fromOrder, toOrder] up one place by subtracting 1; from 5 to 8,
     * for example, turns 6, 7, 8 into 5, 6, 7 and frees 8. Folders and books are shifted alike.
     */
    public void updateShelfOrderSubtract1FromTo(int fromOrder, int toOrder) {
        execSQL("update shelfitem set shelfItemOrder = shelfItemOrder - 1 where shelfItemOrder > ? and shelfItemOrder <= ? ",
                new Object[]{fromOrder, toOrder});
    }

    /**
     * Moves items in the range [fromOrder, toOrder) down one place; from 5 to 8 turns 5, 6, 7 into
     * 6, 7, 8 and frees 5.
     */
    public void updateShelfOrderPlus1FromTo(int fromOrder, int toOrder) {
        execSQL("update shelfitem set shelfItemOrder = shelfItemOrder + 1 where shelfItemOrder >= ? and shelfItemOrder < ? ",
                new Object[]{fromOrder, toOrder});
    }

    /**
     * Like updateShelfOrderPlus1FromTo, but the upper bound is included as well.
     */
    public void updateShelfOrderByFolderPlus1FromTo(int fromOrder, int toOrder) {
        execSQL("update shelfitem set shelfItemOrder = shelfItemOrder + 1 where shelfItemOrder >= ? and shelfItemOrder <= ? ",
                new Object[]{fromOrder, toOrder});
    }

    /**
     * The same subtract-one shift applied to in-folder order within one class.
     */
    public void updateShelfOrderInFolderSubtract1FromTo(int fromOrder, int toOrder, String shelfItemClass) {
        execSQL("update shelfitem set shelfItemOrderInFolder = shelfItemOrderInFolder - 1 where shelfItemOrderInFolder > ? and shelfItemOrderInFolder <= ?  and shelfItemClass == ?",
                new Object[]{fromOrder, toOrder, shelfItemClass});
    }

    /**
     * The same add-one shift applied to in-folder order within one class.
     */
    public void updateShelfOrderInFolderPlus1FromTo(int fromOrder, int toOrder, String shelfItemClass) {
        execSQL("update shelfitem set shelfItemOrderInFolder = shelfItemOrderInFolder + 1 where shelfItemOrderInFolder >= ? and shelfItemOrderInFolder < ?  and shelfItemClass == ?",
                new Object[]{fromOrder, toOrder, shelfItemClass});
    }

    /**
     * Sets the in-folder order of the row with this id.
     */
    public int updateShelfOrderInFolderById(long localId, int shelfOrderInFolder) {
        ContentValues values = new ContentValues();
        values.put("shelfItemOrderInFolder", shelfOrderInFolder);

        return update("shelfitem", values, "shelfItemId=" + localId, null);
    }


    /**
     * Only the folder row (type 2) of this class moves; its books keep their in-folder orders.
     */
    public int updateShelfOrderByClass(String shelfClass, int shelfOrder) {
        ContentValues values = new ContentValues();
        values.put("shelfItemOrder", shelfOrder);

        return update("shelfitem", values, "shelfItemType == 2 and shelfItemClass == ?", new String[]{shelfClass});
    }


    /**
     * Changes the type of the rows with this id, for example between top-level and in-folder.
     */
    public int updateShelftype(long localId, int shelfType) {
        ContentValues values = new ContentValues();
        values.put("shelfItemType", shelfType);

        return update("shelfitem", values, "shelfItemId == " + localId, null);
    }

    /**
     * Renames every shelf row with this class, the folder and its books alike, and writes the new
     * name's pinyin on each one; booklist.class is left to updateClass.
     */
    public int updateShelfClassByClass(String shelfClass, String NewShelfClassName) {
        ContentValues values = new ContentValues();
        values.put("shelfItemClass", NewShelfClassName);
        // 增加分类的全拼
        values.put("item_ext_txt1", SearchLocalBookUtil.getPinYin(NewShelfClassName));
        return update("shelfitem", values, "shelfItemClass=?", new String[]{shelfClass});
    }

    /**
     * True when at least one shelf row with this id was deleted; errors are logged and count as
     * false.
     */
    public boolean deleteShelfItemBookById(long localId) {
        boolean result = false;
        try {
            int deleteCount = delete("shelfitem", "shelfItemId=" + localId, null);

            if (deleteCount > 0) {
                result = true;
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close((Cursor) null);
        }
        return result;
    }

    /**
     * Deletes only the folder row of this class; the books that were in it keep their rows.
     */
    public boolean deleteShelfItemFolder(String shelfClass) {
        int deleteCount = delete("shelfitem", "shelfItemClass=? and shelfItemType == 2", new String[]{shelfClass});

        if (deleteCount > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletes the folder row when no type 3 row with this class is left; errors are ignored.
     */
    public void deleteFolderIfIsEmpty(String className) {
        Cursor c = null;
        try {
            c = getInstance().queryShelfInFolderItemsByClass(className);
            // A count of 0 means the folder has become empty.
            if (c.getCount() == 0) {
                deleteShelfItemFolder(className);
            }
        } catch (Exception e) {
        } finally {
            Util.close(c);
        }
    }

    public void deleteFolderIfIsEmpty(ArrayList<String> classSet) {
        Cursor c = null;
        try {
            Iterator<String> iterator = classSet.iterator();
            while (iterator.hasNext()) {
                String className = iterator.next();
                c = getInstance().queryShelfInFolderItemsByClass(className);
                if (!c.moveToNext()) {
                    getInstance().deleteShelfItemFolder(className);
                }
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Builds a BookItem2 from one row of the QUERY_* joins, catching and logging any read error.
     */
    public BookItem2 creatHolder(Cursor c) {
        BookItem2 holder = null;
        try {
            holder = new BookItem2();
            // Column indexes are cached in static fields on the first call, so every cursor passed
            // in must share one column layout, as the QUERY_* statements above do.
            if (idColumnIndex == -1) {
                idColumnIndex = c.getColumnIndex("_id");
            }
            if (nameColumnIndex == -1) {
                nameColumnIndex = c.getColumnIndex("name");
            }
            if (typeColumnIndex == -1) {
                typeColumnIndex = c.getColumnIndex("type");
            }
            if (coverUseDefColumnIndex == -1) {
                coverUseDefColumnIndex = c.getColumnIndex("coverusedef");
            }
            if (coverPathColumnIndex == -1) {
                coverPathColumnIndex = c.getColumnIndex("coverpath");
            }
            if (pathColumnIndex == -1) {
                pathColumnIndex = c.getColumnIndex("path");
            }
            if (bookIdColumnIndex == -1) {
                bookIdColumnIndex = c.getColumnIndex("bookid");
            }
            if (newChapCountColumnIndex == -1) {
                newChapCountColumnIndex = c.getColumnIndex("newchapcount");
            }
            if (authorColumnIndex == -1) {
                authorColumnIndex = c.getColumnIndex("author");
            }
            if (readSummaryColumnIndex == -1) {
                readSummaryColumnIndex = c.getColumnIndex("readsummary");
            }
            if (readPositionColumnIndex == -1) {
                readPositionColumnIndex = c.getColumnIndex("readposition");
            }
            if (readPercentColumnIndex == -1) {
                readPercentColumnIndex = c.getColumnIndex("readpercent");
            }
            if (classColumnIndex == -1) {
                classColumnIndex = c.getColumnIndex("class");
            }
            if (shelfOrderColumnIndex == -1) {
                shelfOrderColumnIndex = c.getColumnIndex("shelfItemOrder");
            }
            if (shelfOrderInFolderColumnIndex == -1) {
                shelfOrderInFolderColumnIndex = c.getColumnIndex("shelfItemOrderInFolder");
            }
            if (downTotalSizeColumnIndex == -1) {
                downTotalSizeColumnIndex = c.getColumnIndex("downtotalsize");
            }
            holder.fileSize = c.getInt(idColumnIndex);
            holder.bookName = c.getString(nameColumnIndex);
            holder.bookType = c.getInt(typeColumnIndex);
            holder.isSelected = (c.getInt(coverUseDefColumnIndex) == 0);
            holder.localPath = c.getString(coverPathColumnIndex);
            holder.uuid = c.getString(pathColumnIndex);

            holder.bookId = c.getInt(bookIdColumnIndex);
            holder.isHidden = false;
            if (c.getInt(newChapCountColumnIndex) > 0) {
                holder.isHidden = true;
            }
            holder.author = c.getString(authorColumnIndex);
            holder.summary = c.getString(readSummaryColumnIndex);
            holder.sortKey = c.getString(readPositionColumnIndex);
            holder.thumbUrl = c.getString(readPercentColumnIndex);


            holder.version = c.getString(classColumnIndex);
            holder.rankScore = c.getLong(shelfOrderColumnIndex);
            holder.expireTime = c.getLong(shelfOrderInFolderColumnIndex);
            holder.totalSize = c.getInt(downTotalSizeColumnIndex);
            // Without a stored cover, a cover path is derived from the book's file path, provided
            // the path has a name part.
            if (TextUtils.isEmpty(holder.localPath) && !TextUtils.isEmpty(FILE.getNameNoPostfix(holder.uuid))) {
                holder.localPath = PATH.getCoverPathName(holder.uuid);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        // Only catalogue books (bookId not 0) get their download state looked up; others get an
        // empty state.
        if (holder.bookId != 0) {
            holder.shelfState = initState(holder.uuid);
        } else {
            holder.shelfState = new BookStatus();
        }
        return holder;
    }

    /**
     * Returns the download state of a file, keyed by the hash of its path.
     */
    public BookStatus initState(String keyFile) {
        BookStatus state = new BookStatus(keyFile.hashCode());
        // 下载
        DOWNLOAD_INFO info = DownloadManager.getInstance().getTaskInfo(keyFile);
        // Download info is taken from DownloadManager first, then from BookSyncManager; without
        // either, the fresh state is returned.
        if (info == null) {
            info = BookSyncManager.getInstance().getDownloadInfo(keyFile);
            if (info == null) {
                return state;
            }
        }
        // ratio is current size over total size; 250 of 1000 bytes gives 0.25, and a total of 0
        // gives 0.
        state.ratio = info.fileTotalSize == 0 ? 0f : (float) (info.fileCurrSize)
                / (float) info.fileTotalSize;
        state.progress = info.downloadStatus;

        return state;
    }

    /**
     * True for an empty class or one of three fixed shelf names, meaning the item sits on the top
     * level rather than in a folder; addOtherMagazine uses this to choose between a type 1 and a
     * type 3 row.
     */
    public static boolean isFolderTypeBookShelf(String ShelfItemClass) {
        boolean result = TextUtils.isEmpty(ShelfItemClass)
                || "\u5168\u90e8\u5206\u7c7b".equals(ShelfItemClass)
                || "\u5168\u90e8\u56fe\u4e66".equals(ShelfItemClass)
                || "\u4e66\u67b6".equals(ShelfItemClass);

        return result;
    }

    /**
     * True when sqlite_master lists a table named shelfitem; false on error.
     */
    public boolean queryShelfItemTableExist( ) {
        String sql = "select count(*) from sqlite_master where type == ? and name == ?";
        Cursor c = null;
        int resultCount = -1;
        try {
            c = rawQuery(sql, new String[]{"table", "shelfitem"});
            if (c.moveToNext()) {
                resultCount = c.getInt(0);
            }
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(c);
        }
        return resultCount <= 0 ? false : true;
    }
    /**
     * Returns execSQL's result, which is false when the statement failed.
     */
    public boolean createShelfItem(){
       return execSQL(getSQLCreateShelfItem());
    }

    /**
     * Creates book_ext if it is missing; any error is only logged.
     */
    public void createMagazineTable(){
        execSQL(getSQLCreateMagazine());
    }

    /**
     * book_list_id is the primary key of book_ext, so a second link for the same book fails;
     * insertUpdateMagazine updates in that case.
     */
    public void insertMagazine(long id, int resourceId, int resourceVersion, int resourceType, String resourceName) {
        ContentValues values = new ContentValues();
        values.put("book_list_id", id);
        values.put("resource_id", resourceId);
        values.put("resource_version", resourceVersion);
        values.put("resource_type", resourceType);
        values.put("resource_name", resourceName);
        insert("book_ext", null, values);
    }
    /**
     * Updates the link of this book and inserts only when no row was changed.
     */
    public void insertUpdateMagazine(long id, int resourceId, int resourceVersion, int resourceType, String resourceName) {
        ContentValues values = new ContentValues();
        values.put("book_list_id", id);
        values.put("resource_id", resourceId);
        values.put("resource_version", resourceVersion);
        values.put("resource_type", resourceType);
        values.put("resource_name", resourceName);
        // The id is bound as a string, matching the integer key through SQLite's type conversion.
        int update = update("book_ext", values, "book_list_id=?", new String[]{String.valueOf(id)});
        if (update <= 0) {
            insert("book_ext", null, values);
        }
    }

    /**
     * Magazine link columns of one book, as a cursor that the caller closes.
     */
    public Cursor queryCatalogItemById(long bookId) {
        return query("book_ext", new String[]{"book_list_id","resource_id","resource_type","resource_version","resource_name"}, "book_list_id=" + bookId, null, null, null, null);
    }

    /**
     * All links of one magazine resource, that is, every issue on the shelf.
     */
    public Cursor queryMagazineByMagazineId(int resourceId) {
        return query("book_ext", null, "resource_id=" + resourceId, null, null, null, null);
    }

    /**
     * Builds book_ext, keyed by booklist row, so each book links to at most one magazine.
     */
    public static String getSQLCreateMagazine(){
        ArrayList<ColumnDef> columns = new ArrayList<DBAdapter.ColumnDef>();
        // Primary key on the booklist id: one link per book.
        columns.add(new ColumnDef("book_list_id", "integer primary key"));
        columns.add(new ColumnDef("resource_id", "integer"));
        columns.add(new ColumnDef("resource_type", "integer"));
        columns.add(new ColumnDef("resource_version", "integer"));
        columns.add(new ColumnDef("resource_name", "text"));

        columns.add(new ColumnDef("item_ext_txt1", "text"));
        columns.add(new ColumnDef("item_ext_txt2", "text"));
        columns.add(new ColumnDef("item_ext_txt3", "text"));
        columns.add(new ColumnDef("item_ext_txt4", "text"));
        columns.add(new ColumnDef("item_ext_txt5", "text"));
        columns.add(new ColumnDef("item_ext_txt6", "text"));
        columns.add(new ColumnDef("item_ext_txt7", "text"));
        columns.add(new ColumnDef("item_ext_txt8", "text"));
        columns.add(new ColumnDef("item_ext_txt9", "text"));
        columns.add(new ColumnDef("item_ext_txt10", "text"));

        StringBuilder response = new StringBuilder();
        // create
        response.append("create table if not exists ");
        response.append("book_ext");
        response.append(" (");

        int size = columns.size();
        for (int i = 0; i < size; i++) {
            ColumnDef def = columns.get(i);
            if (def == null) {
                continue;
            }
            response.append(def.columnName);
            response.append(" ").append(def.columnType);

            if (i != (size - 1)) {
                response.append(",");
            }
        }
        response.append(");");
        return response.toString();
    }

    private static int cachedOpenModeIndex = -1;

    /**
     * Deletes the magazine link of one booklist row; any throwable counts as nothing deleted.
     */
    public boolean deleteMagazineByLineId(long lineId) {
        boolean deleted;
        try {
            if (delete("book_ext", "book_list_id=" + lineId, null) > 0) {
                deleted = true;
            } else {
                deleted = false;
            }
            return deleted;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Path of the first magazine book with this catalogue id, or an empty string when none.
     */
    public String queryMagazinePath(String bookId) {
        Cursor cursor = null;
        String path = "";
        // bookId is appended to the SQL as given, after b.bookid=.
        String sql = "select b.path from book_ext a, booklist b where a.book_list_id = b.id and b.bookid=";
        try {
            cursor = rawQuery(sql + bookId, null);
            while (true) {
                if (!cursor.moveToNext()) {
                    break;
                }
                path = cursor.getString(cursor.getColumnIndex("path"));
                break;
            }
            return path;
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
            return path;
        } finally {
            Util.close(cursor);
        }
    }

    /**
     * Class of the first shelf row holding an issue of this magazine, or null.
     */
    public String queryShelfItemMagazineClass(int resourceId) {
        Cursor cursor = null;
        try {
            cursor = rawQuery("select b.shelfItemClass from book_ext a, shelfitem b where a.book_list_id = b.shelfItemId and a.resource_id=" + resourceId, null);
            if (cursor.moveToFirst()) return cursor.getString(cursor.getColumnIndex("shelfItemClass"));
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return null;
    }

    /**
     * Points the magazine's existing shelf row at shelfItemId when it holds another id, so that
     * row keeps its order and class but now belongs to shelfItemId. Returns true only when that
     * update changed a row.
     */
    public boolean updateBookShelfItem(int resourceId, long shelfItemId, String shelfClass) {
        Cursor cursor = null;
        try {
            // Only the first shelf row found for the magazine is considered.
            cursor = rawQuery("select a.shelfItemId from shelfitem a,book_ext b where b.resource_id=" + resourceId + " and a.shelfItemId=b.book_list_id", null);
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex("shelfItemId"));
                // Already pointing at shelfItemId: nothing to do, false.
                if (id != shelfItemId) {
                    int code = -1;
                    try {
                        ContentValues cv = new ContentValues();
                        cv.put("shelfItemId", shelfItemId);

                        code = update("shelfitem", cv, "shelfItemId=" + id, null);
                    } catch (Exception e) {
                        LOG.E("log", e.getMessage());
                    }
                    return (code > 0);
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
            return false;
        } finally {
            Util.close(cursor);
        }
    }

    /**
     * The argument is a booklist id. Its magazine id is looked up, then every booklist row of that
     * magazine is deleted, their download tasks are removed, and all book_ext rows of the magazine
     * are deleted. Shelf rows are not touched here.
     */
    public boolean deleteAllMagazineById(long resourceId) {
        Cursor cursor = null;
        Cursor cursor2 = null;
        try {
            // Returns false when this book has no magazine link.
            cursor = rawQuery("select resource_id from book_ext where book_list_id=" + resourceId, null);
            // Only the first magazine linked to this book is handled.
            if (!cursor.moveToNext()) {
                return false;
            }
            int magazineId = cursor.getInt(0);
            // Every issue of the same magazine, with its path and booklist id.
            String sql = "select path,book_list_id from book_ext,booklist where resource_id=" + magazineId + " and id=book_list_id";
            cursor2 = rawQuery(sql, null);
            StringBuffer padingDely = new StringBuffer();
            padingDely.append("delete from booklist where id in (");
            boolean hasRow = false;
            while (cursor2.moveToNext()) {
                padingDely.append(cursor2.getInt(cursor2.getColumnIndex("book_list_id")) + ",");
                String filepath = cursor2.getString(cursor2.getColumnIndex("path"));
                // Each issue's download task is removed by file path before its row goes.
                DownloadManager.getInstance().removeTask(filepath);
                hasRow = true;
            }
            if (hasRow) {
                padingDely.deleteCharAt(padingDely.length() - 1);
                padingDely.append(")");
            }
            // Both deletes run as raw statements, so the cloud data is not marked stale by them.
            String sql2 = "delete from book_ext where resource_id=" + magazineId;
            execSQL(padingDely.toString());
            execSQL(sql2);
            return (true);
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
            return false;
        } finally {
            Util.close(cursor);
            Util.close(cursor2);
        }
    }

    /**
     * Acts only when the magazine has more than one shelf row; then every shelf row of its issues
     * except excludedId is deleted and the method returns true.
     */
    public boolean deleteInvalidMagazine(int resourceId, long excludedId) {
        Cursor resultCursor = null;
        Cursor magazineMapping = null;
        String queryClause = "select shelfItemId from shelfitem,book_ext where resource_id=" + resourceId + " and shelfItemId=book_list_id";
        try {
            resultCursor = rawQuery(queryClause, null);
            // One shelf row or none: nothing to remove, false.
            if (resultCursor.getCount() <= 1) return false;
            Util.close(resultCursor);
            magazineMapping = rawQuery("select book_list_id from book_ext where resource_id=" + resourceId, null);
            StringBuffer padingDely = new StringBuffer();
            boolean hasRow = false;
            // excludedId keeps its shelf row; the in-list holds every booklist id linked to the
            // magazine.
            padingDely.append("delete from shelfitem where shelfItemId<>" + excludedId + " and shelfItemId in (");
            while (magazineMapping.moveToNext()) {
                int id = magazineMapping.getInt(0);
                padingDely.append(id + ",");
                hasRow = true;
            }
            if (hasRow) {
                padingDely.deleteCharAt(padingDely.length() - 1);
                padingDely.append(")");
                execSQL(padingDely.toString());
            }
            return (true);
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
            return false;
        } finally {
            Util.close(magazineMapping);
            Util.close(resultCursor);
        }
    }

    /**
     * All booklist rows that share a magazine with the given booklist id, including that book
     * itself.
     */
    public ArrayList<BookItem> selectAllMagazineById(long resourceId) {
        Cursor cursor = null;
        ArrayList<BookItem> magazines = new ArrayList<BookItem>();
        String sql = "select resource_id from book_ext where book_list_id=" + resourceId;
        try {
            // The subquery maps the booklist id to its magazine id, then the join collects every
            // issue.
            cursor = rawQuery("select b.* from book_ext a,booklist b where a.resource_id=(" + sql + ") and a.book_list_id=b.id", null);
            BookItem item = null;
            while (cursor.moveToNext()) {
                item = new BookItem("");
                fillBookItem(item, cursor);
                magazines.add(item);
            }
        } catch (Exception ex) {
            LOG.E("SQL", ex.getMessage());
        } finally {
            Util.close(cursor);
        }
        return magazines;
    }

    /**
     * Like deleteBook by path but limited to the booklist row, its magazine link and an emptied
     * folder; the shelf row and caches other than BookShelfCache are not cleared here.
     */
    public boolean deleteMagazineByFilePath(String filePath) {
        long lineId = -1;
        Cursor cursor = query("booklist", null, "path =?", new String[]{filePath}, null, null, null);
        LinkedList<String> shelfItemClassList = new LinkedList<String>();
        try {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    int column = cursor.getColumnIndex("id");
                    lineId = cursor.getInt(column);
                    // The book leaves BookShelfCache as soon as its row is found.
                    BookShelfCache.getInstance().removeBookById(lineId);
                    String magazineClass = cursor.getString(cursor.getColumnIndex("class"));
                    if (!TextUtils.isEmpty(magazineClass)) {
                        shelfItemClassList.add(magazineClass);
                    }
                }
            }
        } catch (Exception ex) {
        } finally {
            Util.close(cursor);
        }
        // Cleanup runs only when the booklist row was deleted.
        boolean delOpResult = delete("booklist", "path =?", new String[]{filePath}) > 0;
        if (delOpResult) {
            deleteMagazineByLineId(lineId);
            clearInvalidClass(shelfItemClassList);
        }
        return delOpResult;
    }

    /**
     * Updates the magazine link of item.mID when one exists and returns the changed row count;
     * otherwise it inserts a new link and returns -1. resource_version is written only on insert.
     */
    public int updateMagazineItem(BookItem item) {
        // Only magazine items (resource type 1) are stored in book_ext.
        if (item.mResourceType != 1) return -1;
        ContentValues cv = new ContentValues();
        cv.put("resource_id", item.mResourceId);
        cv.put("resource_type", item.mResourceType);
        cv.put("resource_name", item.mResourceName);
        String sql = "select resource_id from book_ext where book_list_id=" + item.mID;
        Cursor cursor = null;
        int coveredRows = -1;
        try {
            // The presence of a link decides between update and insert.
            if ((cursor = rawQuery(sql, null)).moveToFirst()) {
                coveredRows = update("book_ext", cv, "book_list_id=" + item.mID, null);
            } else {
                this.insertMagazine(item.mID, item.mResourceId, item.mResourceVersion, item.mResourceType, item.mResourceName);
            }
        } catch (Exception ex) {
            LOG.E("SQL", ex.getMessage());
        } finally {
            Util.close(cursor);
        }
        return coveredRows;
    }

    /**
     * Moves the magazine's first shelf row to the top through pushBookToFirstOrder.
     */
    public void updateMagazineOrder(int resourceId) {
        Cursor cursor = null;
        String sql = "select b.shelfItemId from book_ext a, shelfitem b where a.book_list_id = b.shelfItemId and a.resource_id=" + resourceId;
        try {
            cursor = rawQuery(sql, null);
            // The loop body returns on its first pass, so it acts as an if.
            while (cursor.moveToFirst()) {
                pushBookToFirstOrder(cursor.getInt(cursor.getColumnIndex("shelfItemId")));
                return;
            }
        } catch (Exception ex) {
            LOG.E("SQL", ex.getMessage());
        } finally {
            Util.close(cursor);
        }
    }

    /**
     * Same lookup as queryShelfItemMagazineClass: the class of the magazine's first shelf row, or
     * null.
     */
    public String getShelfItemResourceClassByMagazineId(int resourceId) {
        Cursor cursor = null;
        try {
            cursor = rawQuery("select a.shelfItemClass from shelfitem a,book_ext b where b.book_list_id=a.shelfItemId and b.resource_id=" + resourceId, null);
            if (cursor.moveToFirst()) return cursor.getString(cursor.getColumnIndex("shelfItemClass"));
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return null;
    }

    /**
     * Takes the first num shelf rows, keeps those that are magazine books, and builds one update
     * item per book.
     */
    public ArrayList<BookUpdateItem> queryMagazineUpdateBook(int num) {
        Cursor cursor = null;
        ArrayList<BookUpdateItem> bookItemList = new ArrayList<BookUpdateItem>();
        // The limit applies to shelfitem before the joins, so fewer than num items can come back.
        String sql = "select b.bookid,c.resource_id from (select shelfItemId from shelfitem limit " + num + ") a,booklist b,book_ext c where a.shelfItemId=b.id and a.shelfItemId=c.book_list_id";
        try {
            cursor = rawQuery(sql, null);
            while (cursor.moveToNext()) {
                BookUpdateItem value = new BookUpdateItem();
                // The catalogue id goes into chapterIndex and the resource id is stored under
                // magicId.
                value.chapterIndex = cursor.getInt(cursor.getColumnIndex("bookid"));
                value.putValue("magicId", cursor.getInt(cursor.getColumnIndex("resource_id")));
                value.updateType = BookUpdateItem.UpdateType.MAGIC;
                bookItemList.add(value);
            }
        } catch (Exception ex) {
            LOG.E("SQL", ex.getMessage());
        } finally {
            Util.close(cursor);
        }
        return bookItemList;
    }

    /**
     * Cover path of the booklist row whose shelf row belongs to this magazine; an empty string
     * when none.
     */
    public String queryBookCoverPathByResourceId(int resourceId) {
        Cursor cursor = null;
        try {
            // The subquery must yield one shelf id; the first cover found is returned.
            cursor = rawQuery("select coverpath from booklist where id=" + "(select shelfItemId from shelfitem,book_ext where resource_id=" + resourceId + " and book_list_id=shelfItemId)", null);
            if (cursor.moveToFirst()) return cursor.getString(cursor.getColumnIndex("coverpath"));
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return "";
    }

    /**
     * Cover path of the first book with exactly this name, or an empty string.
     */
    public String queryBookCoverPathByName(String name) {
        Cursor cursor = null;
        try {
            cursor = rawQuery("select coverpath from booklist where name=?", new String[]{String.valueOf(name)});
            if (cursor.moveToFirst()) return cursor.getString(cursor.getColumnIndex("coverpath"));
        } catch (Exception e) {
            LOG.E("SQL", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return "";
    }

    /**
     * Both arguments are matched against path; the one with the larger shelf order, meaning
     * further down the shelf, is returned, or null if neither is shelved.
     */
    public String compareOrderByBookId(String id1, String id2) {
        // Books inside folders have shelf order -1, so a top-level book wins over them.
        String sql = "select path from booklist,shelfitem where id=shelfItemId and path in (?,?) order by shelfItemOrder desc limit 1";
        Cursor cursor = null;
        try {
            String path = null;
            cursor = rawQuery(sql, new String[]{String.valueOf(id1), String.valueOf(id2)});
            if (cursor.moveToFirst())
                path = cursor.getString(cursor.getColumnIndex("path"));
            return path;
        } catch (Exception ex) {
            LOG.E("SQL", ex.getMessage());
        } finally {
            Util.close(cursor);
        }
        return null;
    }

	/**
	 * Gives shelf rows to magazine issues that have a book_ext link but no shelf row, placing each
	 * group right after an issue of the same magazine that is already shelved.
	 */
	public void addOtherMagazine() {
		Cursor cursor = null;
		try {
			// Exits early when every book_ext row already has a shelf row.
			cursor = rawQuery("select book_list_id from book_ext b left join shelfitem a on a.shelfItemId=b.book_list_id where a.shelfItemId is null", null);
			if (cursor.getCount() == 0) {
				return;
			}

		} catch (Throwable e) {
			LOG.E("SQL", e.getMessage());
		} finally {
			Util.close(cursor);
		}

		cursor = null;
		try {
			// Walks shelved issues from the bottom of the shelf upward.
			cursor = rawQuery("select * from shelfitem,book_ext where shelfItemId=book_list_id order by shelfItemOrder desc", null);
			while (cursor.moveToNext()) {
				Cursor resource_idCursor = null;
				try {
					// For each shelved issue, the unshelved issues of the same magazine are found.
					resource_idCursor = rawQuery("select book_list_id from book_ext b left join shelfitem a on a.shelfItemId=b.book_list_id where a.shelfItemId is null and b.resource_id="
							+ cursor.getInt(cursor.getColumnIndex("resource_id")), null);
					if (resource_idCursor.getCount() > 0) {
						String shelfItemClass = cursor.getString(cursor.getColumnIndex("shelfItemClass"));
						int shelfItemOrder = 0;
						// Room is made right after the shelved issue by shifting later items down
						// by the number of missing issues, on the top level or inside the issue's
						// folder. For example, an issue at 999995 with two missing ones shifts
						// 999996 and beyond by 2, and the new rows go to 999996 and 999997.
						if (isFolderTypeBookShelf(shelfItemClass)) {
							// The upper bound 100000000 is exclusive, so the fixed entry at that
							// order is not shifted.
							updateShelfOrderPlusNFromTo(cursor.getInt(cursor.getColumnIndex("shelfItemOrder")) + 1, 100000000, resource_idCursor.getCount());
							shelfItemOrder = cursor.getInt(cursor.getColumnIndex("shelfItemOrder"));
						} else {
							updateShelfOrderInFolderPlusNFromTo(cursor.getInt(cursor.getColumnIndex("shelfItemOrderInFolder")) + 1, 100000000, shelfItemClass, resource_idCursor.getCount());
							shelfItemOrder = cursor.getInt(cursor.getColumnIndex("shelfItemOrderInFolder"));
						}

						// i counts from 1, so the first missing issue lands directly after the
						// shelved one.
						int i = 1;
						while (resource_idCursor.moveToNext()) {
							long bookId = resource_idCursor.getLong(resource_idCursor.getColumnIndex("book_list_id"));
							// Top-level placement uses type 1 with a shelf order, folder placement
							// uses type 3 with an in-folder order.
							if (isFolderTypeBookShelf(shelfItemClass)) {
								insertShelfItem(bookId, 1, shelfItemOrder + i, -1, shelfItemClass);
							} else {
								insertShelfItem(bookId, 3, -1, shelfItemOrder + i, shelfItemClass);
							}
							// The booklist class is set to match the shelf class of the new row.
							updateBookClass(bookId, shelfItemClass);
							i++;
						}

					}
				} catch (Throwable e) {
					LOG.E("SQL", e.getMessage());
				}finally{
					Util.close(resource_idCursor);
				}

			}
		} catch (Throwable e) {
			LOG.E("SQL", e.getMessage());
		}finally{
			Util.close(cursor);
		}
	}
	
	
	/**
	 * Shifts [startInclude, endExclude) by add; add is concatenated into the SQL while the bounds
	 * are bound.
	 */
	public void updateShelfOrderPlusNFromTo(int startInclude, int endExclude,int add) {
		
		execSQL("update shelfitem set shelfItemOrder = shelfItemOrder + " + add + " where shelfItemOrder >= ? and shelfItemOrder < ? ",
				new Object[] { startInclude, endExclude });
	}

	/**
	 * The same shift on in-folder order, limited to one class.
	 */
	public void updateShelfOrderInFolderPlusNFromTo(int startInclude, int endExclude, String class_name,int add) {
		execSQL("update shelfitem set shelfItemOrderInFolder = shelfItemOrderInFolder + " + add + " where shelfItemOrderInFolder >= ? and shelfItemOrderInFolder < ?  and shelfItemClass == ?",
		new Object[] { startInclude, endExclude,class_name });
	}

	/**
	 * Runs a create statement through execSQL, so a failure is only logged.
	 */
	public void createTB(String SQLCreateStatmentString) {
		execSQL(SQLCreateStatmentString);
	}

	/**
	 * 签到表
	 */
	public static String getSQLCreateSign() {
		// Builds the sign table; insertSignData writes only userid, is_signed and signdate.
		List<ColumnDef> list = new ArrayList<ColumnDef>();
		list.add(new ColumnDef("id", "integer primary key autoincrement "));
		list.add(new ColumnDef("userid", "text"));// 用户ID
		list.add(new ColumnDef("signdate", "text")); // 签到日期
		list.add(new ColumnDef("signurl", "text")); // 签到URL
		list.add(new ColumnDef("accumulate_times", "integer"));// 累积签到次数
		list.add(new ColumnDef("consec_times", "integer"));// 连续签到次数
		list.add(new ColumnDef("resignable_times", "integer"));// 可补签天数
		list.add(new ColumnDef("current_ts", "integer"));// 签到时间
		list.add(new ColumnDef("expired", "text")); // 签到过期时间
		list.add(new ColumnDef("text", "text"));
		list.add(new ColumnDef("today_gift", "integer")); //今日签到的奖励数
		list.add(new ColumnDef("is_signed", "integer"));// 签到成功
		list.add(new ColumnDef("ext1", "text"));
		list.add(new ColumnDef("ext2", "text"));
		StringBuilder builder = new StringBuilder();
		builder.append("create table if not exists ");
		builder.append("sign").append(" (");

		int size = list.size();
		for (int i = 0; i < size; ++i) {
			ColumnDef df = list.get(i);
			if (df != null) {
				builder.append(df.columnName);
				builder.append(" ");
				builder.append(df.columnType);
				if (i != size - 1) {
					builder.append(",");
				}
			}
		}
		builder.append(");");
		return builder.toString();
	}
	
	/**
	 * Creates openmode if it is missing; errors are only logged.
	 */
	public void createOpenModeTB() {
		execSQL(getSQLCreateOpenMode());
	}

	/**
	 * Builds the openmode table: book id, the two open types, read type and screen mode.
	 */
	public static String getSQLCreateOpenMode() {
		List<ColumnDef> list = new ArrayList<ColumnDef>();
		list.add(new ColumnDef("id", "integer primary key autoincrement "));
		list.add(new ColumnDef("bookId", "integer"));
		list.add(new ColumnDef("initialOpenType", "integer"));
		list.add(new ColumnDef("customOpenType", "integer")); 
		list.add(new ColumnDef("readType", "integer"));
		list.add(new ColumnDef("screenMode", "integer"));
		StringBuilder builder = new StringBuilder();
		builder.append("create table if not exists ");
		builder.append("openmode").append(" (");

		int size = list.size();
		for (int i = 0; i < size; ++i) {
			ColumnDef df = list.get(i);
			if (df != null) {
				builder.append(df.columnName);
				builder.append(" ");
				builder.append(df.columnType);
				if (i != size - 1) {
					builder.append(",");
				}
			}
		}
		builder.append(");");
		return builder.toString();
	}

	/**
	 * Counts table entries of this name in sqlite_master, with both values bound; the result is
	 * false when there is none or on error.
	 */
	@Override
	public boolean isTBExist(String tb) {
		boolean r = false;
		Cursor cur = null;
		int count = -1;
		try {
			cur = rawQuery(
					"select count(*) from sqlite_master where type == ? and name == ?",
					new String[] { "table", tb });

			if (cur.moveToNext()) {
				count = cur.getInt(0);
			}
		} catch (Exception e) {
			LOG.E("SQL", e.getMessage());
		} finally {
			Util.close(cur);
		}
		if (count > 0) {
			r = true;
		}
		return r;
	}
	
	
	/**
	 * 写入签到缓存
	 * @param signData
	 */
	
	public void insertSignData(SignData signData) {
		// Null data is ignored. The user's row is deleted before inserting, so at most one cached
		// row exists per user.
		if(signData == null)
			return;
		ContentValues values = new ContentValues();
		values.put("userid", signData.userId);
		// Stored as 0 when signed and 1 otherwise; querySignData reads it back the same way.
		values.put("is_signed", signData.is_signed ? 0 : 1);
		values.put("signdate", signData.formatDate);
		try {
			// Delete and insert are separate calls; an exception between them leaves the user with
			// no cached row.
			delete("sign","userid=?",new String[]{signData.userId});
			insert("sign", null, values);
		} catch (Exception ex) {
			LOG.E("log", ex.getMessage());
		}
	}

	/**
	 * 获取签到缓存
	 * @param userId
	 * @return
	 */
	public  SignData querySignData(String userId,String formatDate){
		// A row counts only for the given user and date, so a cache from another day returns null.
		Cursor cursor = null;
		SignData data = null;
		try {
			// Both user and date are bound as arguments.
			cursor = query("sign", null, "userid=? and signdate=?", new String[]{userId,formatDate}, null, null, null);
			if (cursor.moveToFirst()) {
				data = new SignData();
				data.userId = cursor.getString(cursor.getColumnIndex("userid"));
				data.is_signed = cursor.getInt(cursor.getColumnIndex("is_signed")) == 0 ? true: false;
			}
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return data;
	}

	/**
	 * 删除签到缓存
	 */
	public void clearSignData() {
		// Removes every cached sign row; errors are only logged.
		try {
			delete("sign",null,null);
		} catch (Exception ex) {
			LOG.E("DB", ex.toString());
		}
	}
	
	/**
	 * CartoonPaintInfo fields are reused for the columns: name as bookId, paintSize as the initial
	 * open type, price as the custom open type, isFreeFlag as the read type and paintId as the
	 * screen mode.
	 */
	public void insertOpenModeAC(CartoonPaintInfo paintInfo){
		try{
			// Deleting the same book and mode first keeps one row per pair.
			delete("openmode", "bookId= ? and screenMode = ?", new String[]{paintInfo.name + "" , paintInfo.paintId + ""});
			
			ContentValues values = new ContentValues();
			values.put("bookId", paintInfo.name);
			values.put("initialOpenType", paintInfo.paintSize);
			values.put("customOpenType", paintInfo.price);
			values.put("readType", paintInfo.isFreeFlag);
			values.put("screenMode", paintInfo.paintId);
			
			insert("openmode", null, values);
		}catch(Exception ex){
			LOG.E("DB", ex.toString());
		}
	}
	
	

	/**
	 * 删除开页效果缓存
	 */
	public void clearOpenModeAC() {
		// Removes every open-mode row; errors are only logged.
		try {
			delete("openmode",null,null);
		} catch (Exception ex) {
			LOG.E("DB", ex.toString());
		}
	}
	 

	/*
	 * 删除某本书的开页效果缓存
	 */
	public  void  deleteOpenType(String  id){		
		// Removes the open-mode rows of one book for all screen modes.
		try {
			delete("openmode","bookId=?", new String[]{id});
		} catch (Exception e) {
			LOG.E("DB", e.toString());
		}
	}

	/**
	 * Reads the open mode of one book for one orientation, filling the same field mapping that
	 * insertOpenModeAC writes; the result is null when none is stored.
	 */
	public CartoonPaintInfo queryCartoonOpenType(String bookid, boolean isLand) {
		CartoonPaintInfo paintInfo = null;
		Cursor cursor = null;
		try {
			String sql = "select * from openmode where bookId = ? and screenMode = ?";
			
			// Landscape reads screenMode 1, anything else screenMode 2.
			cursor = rawQuery(sql, new String[] { bookid, isLand ? "1" : "2" });
			if (cursor.moveToFirst()) {
				paintInfo = new CartoonPaintInfo();
				paintInfo.name = cursor.getString(cursor.getColumnIndex("bookId"));
				paintInfo.paintSize = cursor.getInt(cursor.getColumnIndex("initialOpenType"));
				paintInfo.price = cursor.getInt(cursor.getColumnIndex("customOpenType"));
				paintInfo.isFreeFlag = cursor.getInt(cursor.getColumnIndex("readType"));
				paintInfo.paintId = cursor.getInt(cursor.getColumnIndex("screenMode"));
			}
		} catch (Exception e) {
			LOG.E("DB", e.toString());
		} finally {
			Util.close(cursor);
		}	
		return paintInfo;
	}
	
	/**
	 * Wraps the base insert: a thrown error is logged and 0 is returned.
	 */
	@Override
	public long insert(String table, String nullColumnHack, ContentValues values) {
		long result = 0;
		try {
			result = super.insert(table, nullColumnHack, values);
			// A new booklist row with a positive bookid is also added to the price-remind shelf
			// cache.
			if (TextUtils.equals(table, "booklist")) {
				int bookId = values.getAsInteger("bookid");
				if (bookId > 0) {
					PriceRemindCache.getInstance().addBookToShelfCache(
							String.valueOf(bookId), false);
				}
			}
		} catch (Throwable e) {
			if (e != null) {
				LOG.E("log", e.getMessage());
			}
		} finally {
			// The cloud shelf data is marked stale for booklist, shelfitem and book_ext even when
			// the insert failed.
			if ("booklist".equals(table)
					|| "shelfitem".equals(table)
					|| "book_ext".equals(table)) {
				CloudBookshelfSync.getInstance().markDataStale();
			}
		}

		return result;
	}
	
	/**
	 * Same wrapping as insert: errors are logged and 0 is returned, and writes to the three shelf
	 * tables mark the cloud data stale in the finally block.
	 */
	@Override
	public int update(String table, ContentValues values, String whereClause,String[] whereArgs) {
		int result = 0;
		try {
			result = super.update(table, values, whereClause, whereArgs);
			if (TextUtils.equals(table, "booklist")) {
				int bookId = values.getAsInteger("bookid");
			}
		} catch (Throwable e) {
			if (e != null) {
				LOG.E("log", e.getMessage());
			}
		} finally {
			if ("booklist".equals(table)
					|| "shelfitem".equals(table)
					|| "book_ext".equals(table)) {
				CloudBookshelfSync.getInstance().markDataStale();
			}
		}
		return result;
	}

	/**
	 * Same wrapping for delete: errors are logged and 0 is returned, so callers testing > 0 treat
	 * a failure as nothing deleted.
	 */
	@Override
	public int delete(String table, String whereClause, String[] whereArgs) {
		int result = 0;
		try {
			result = super.delete(table, whereClause, whereArgs);
		} catch (Throwable e) {
			if (e != null) {
				LOG.E("log", e.getMessage());
			}
		} finally {
			if ("booklist".equals(table)
					|| "shelfitem".equals(table)
					|| "book_ext".equals(table)) {
				CloudBookshelfSync.getInstance().markDataStale();
			}
		}
		return result;
	}

	/**
	 * 得到当前书架上的IDs
	 */
	public String getBookShelfIds() {
		// Joins the positive catalogue ids of all booklist rows with commas, for example 12,40,7.
		Cursor c = null;
		try {
			c = query("booklist", null, null, null, null, null, null);
			if (c == null)
				return null;
			StringBuffer b = new StringBuffer();

			int bookidEn = c.getColumnIndex("bookid");
			while (c.moveToNext()) {
				int bookid = c.getInt(bookidEn);
				// Books without a catalogue id (0 or below) are left out.
				if (bookid > 0)
					b.append(bookid + ",");
			}
			// An empty string when no book has an id; the trailing comma is cut off otherwise.
			return b.length() > 0 ? b.substring(0, b.length() - 1) : "";
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return "";
	}
}
