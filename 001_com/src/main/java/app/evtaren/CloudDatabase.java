/*
 * Stores cloud-shelf book records in the SQLite file cloud.db, with one table per account named
 * from a fixed prefix plus the current user name. Every query resolves that table through
 * getTableName at call time. getInstance creates a single shared instance lazily, and close clears
 * both that instance and the handle, so the next getInstance builds and opens a new one. saveBooks
 * and replaceBook upsert rows keyed by the unique bookid column, markBooksImported sets status to
 * 1, the listing queries hide those rows, and deleteStaleBooks prunes them. cursorToBook turns
 * rows back into CloudBook objects and picks a file path depending on which epub files exist on
 * disk.
 */
package app.evtaren;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBBase;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

public class CloudDatabase extends DBBase {

    public static final int DB_VERSION = 10;
    public static final String DB_NAME = "cloud.db";
    /**
     * getTableName joins this prefix to the user name, and findCloudTableName strips it off again
     * to recover the user name from an existing table.
     */
    public static final String TABLE_PREFIX = "cloudbook_";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_BOOK_ID = "bookid"; // 云书架内的id
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PATH = "path";
    public static final String COLUMN_AUTHOR = "author";
    public static final String COLUMN_UPDATE_TIME = "updatetime";
    public static final String COLUMN_LASTEST_CID = "lastestcid";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_PINYIN = "pinyin";
    public static final String COLUMN_PINYIN_ALL = "pinyinall";
    public static final String COLUMN_EXT_TXT1 = "ext_txt1"; // epub序列化版本序号
    public static final String COLUMN_EXT_TXT2 = "ext_txt2"; // 是否系统自带书
    public static final String COLUMN_EXT_TXT3 = "ext_txt3";
    public static final String COLUMN_EXT_TXT4 = "ext_txt4";
    public static final String COLUMN_EXT_TXT5 = "ext_txt5";

    /**
     * Created by getInstance and reset to null by close, so a closed database is never handed out
     * again.
     */
    private static CloudDatabase instance;

    private CloudDatabase() {
        init();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Double-checked creation: the unlocked test skips the lock once an instance exists, and the
     * second test inside the lock stops two threads from both constructing one.
     */
    public static CloudDatabase getInstance() {
        if (null == instance) {
            synchronized (CloudDatabase.class) {
                if (null == instance) {
                    instance = new CloudDatabase();
                }
            }
        }
        return instance;
    }

    /**
     * Evaluated on every call, so after an account switch all later reads and writes go to the
     * other account's table; for example, user name abc gives cloudbook_abc.
     */
    public static String getTableName() {
        return TABLE_PREFIX + Account.getInstance().getUserName();
    }

    /**
     * Plain concatenation, so the caller must pass a directory path that already ends with a
     * separator, e.g. /data/x/ gives /data/x/cloud.db.
     */
    public static String getDbPath(String path) {
        return path + DB_NAME;
    }

    /**
     * Looks for an exact table name in sqlite_master; a failed query is logged and reported as
     * false, the same as no match.
     */
    public boolean isTableExists(String tableName) {
        Cursor cur = null;
        try {
            cur = rawQuery("select * from sqlite_master where type=? and name=?", new String[]{"table", tableName});
            if (null != cur && cur.moveToFirst()) {
                return true;
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cur);
        }
        return false;
    }

    /**
     * Returns the user-name part of the first table whose name matches the prefix, or null when
     * nothing matches or the query fails. In LIKE the underscore in the prefix matches any single
     * character.
     */
    public String findCloudTableName() {
        String result = null;
        Cursor cur = null;
        try {
            cur = rawQuery("select name from sqlite_master where name like ?", new String[]{TABLE_PREFIX + "%"});
            if (null != cur && cur.moveToFirst()) {
                result = cur.getString(cur.getColumnIndex("name"));
                // The prefix has 10 characters, so the table cloudbook_abc yields abc.
                result = result.substring(TABLE_PREFIX.length());
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cur);
        }
        return result;
    }

    @Override
    public void init() {
        // A failure to open is swallowed and mDB keeps its previous value, so callers depend on
        // open and isOpen to try again.
        SQLiteOpenHelper dbHelper = new CloudDbHelper();
        try {
            mDB = dbHelper.getWritableDatabase();
        } catch (Throwable t) {
        }
    }

    @Override
    public synchronized void open() {
        // Reinitialises only when the base class reports that the handle is not open.
        if (!isOpen()) {
            init();
        }
    }

    @Override
    public synchronized void close() {
        // Clearing the singleton first makes the next getInstance construct a fresh object instead
        // of returning this closed one.
        instance = null;
        if (null != mDB) {
            mDB.close();
        }
        mDB = null;
    }

    /**
     * Builds the create statement for the current account's table. A comma follows every column
     * except the last index, so the list has no trailing comma. bookid is UNIQUE, which lets the
     * insert-or-replace statements overwrite an existing row that has the same cloud id.
     */
    public static String createTableSql() {
        StringBuilder sb = new StringBuilder();
        List<Column> tableColumns = new ArrayList<Column>();
        tableColumns.add(new Column(COLUMN_ID, "integer primary key autoincrement"));
        tableColumns.add(new Column(COLUMN_BOOK_ID, "integer UNIQUE"));
        tableColumns.add(new Column(COLUMN_NAME, "text"));
        tableColumns.add(new Column(COLUMN_PATH, "text"));
        tableColumns.add(new Column(COLUMN_AUTHOR, "text"));
        tableColumns.add(new Column(COLUMN_UPDATE_TIME, "text"));
        tableColumns.add(new Column(COLUMN_LASTEST_CID, "integer"));
        tableColumns.add(new Column(COLUMN_TYPE, "text"));
        tableColumns.add(new Column(COLUMN_STATUS, "text"));
        tableColumns.add(new Column(COLUMN_PINYIN, "text"));
        tableColumns.add(new Column(COLUMN_PINYIN_ALL, "text"));
        tableColumns.add(new Column(COLUMN_EXT_TXT1, "text"));
        tableColumns.add(new Column(COLUMN_EXT_TXT2, "text"));
        tableColumns.add(new Column(COLUMN_EXT_TXT3, "text"));
        tableColumns.add(new Column(COLUMN_EXT_TXT4, "text"));
        tableColumns.add(new Column(COLUMN_EXT_TXT5, "text"));

        // "if not exists" makes the statement harmless to run again against a table that is
        // already there.
        sb.append("create table if not exists ").append(CloudDatabase.getTableName()).append(" (");
        int cLen = tableColumns.size();
        for (int i = 0; i < cLen; i++) {
            final Column col = tableColumns.get(i);
            if (col != null) {
                sb.append(col.name).append(" ").append(col.type);
                if (i != cLen - 1) {
                    sb.append(",");
                }
            }
        }
        sb.append(");");
        return sb.toString();
    }

    /**
     * Upserts all books through one compiled statement inside one transaction, then deletes rows
     * whose bookid equals any book's mRelEbkId. The delete runs after every insert, so a related
     * id that is also in the list is removed as well. A null or empty list returns without
     * touching the database.
     */
    public void saveBooks(List<CloudBook> books) {
        if (books == null || books.isEmpty()) {
            return;
        }

        final String sql = "insert or replace into " + getTableName()
                + " (" + COLUMN_BOOK_ID
                + "," + COLUMN_NAME
                + "," + COLUMN_PATH
                + "," + COLUMN_AUTHOR
                + "," + COLUMN_UPDATE_TIME
                + "," + COLUMN_LASTEST_CID
                + "," + COLUMN_TYPE
                + "," + COLUMN_STATUS
                + "," + COLUMN_PINYIN
                + "," + COLUMN_PINYIN_ALL
                + "," + COLUMN_EXT_TXT1
                + "," + COLUMN_EXT_TXT2
                + ") values (?,?,?,?,?,?,?,?,?,?,?,?)";

        // Inserts and the delete commit together. An exception skips setTransactionSuccessful, so
        // endTransaction in the finally rolls back the whole batch.
        beginTransaction();
        SQLiteStatement insertStmt = null;
        try {
        insertStmt = compileStatement(sql);
        StringBuilder relIds = null;

        int size = books.size();
        for (int i = 0; i < size; i++) {
            final CloudBook book = books.get(i);
            if (book != null) {
                // The bind order must match the twelve columns named in sql; emptyIfNull guards
                // each string bind because SQLiteStatement.bindString rejects null.
                insertStmt.bindLong(1, book.mBookId);
                insertStmt.bindString(2, StringUtil.emptyIfNull(book.getBookName()));
                insertStmt.bindString(3, StringUtil.emptyIfNull(book.getFilePath()));
                insertStmt.bindString(4, StringUtil.emptyIfNull(book.mAuthor));
                insertStmt.bindLong(5, book.mUpdateTime);
                insertStmt.bindLong(6, book.mLastestCid);
                insertStmt.bindLong(7, book.mResType);
                insertStmt.bindLong(8, book.mStatus);
                insertStmt.bindString(9, StringUtil.emptyIfNull(book.getPinYin()));
                insertStmt.bindString(10, StringUtil.emptyIfNull(book.getPinYinALL()));
                insertStmt.bindLong(11, book.mEpubSerial);
                insertStmt.bindLong(12, book.mIsAsset);
                insertStmt.execute(); // 保存书籍

                // 记录关联书籍id, 稍后从表中删除
                if (book.mRelEbkId > 0) {
                    // Builds a comma-separated list: related ids 7 and 9 give "7,9" and the
                    // condition bookid in (7,9). Ids of 0 or below are never collected.
                    if (relIds == null) {
                        relIds = new StringBuilder();
                        relIds.append(book.mRelEbkId);
                    } else {
                        relIds.append(",").append(book.mRelEbkId);
                    }
                }
            }
        }

        if (relIds != null) {
            delete(getTableName(), CloudDatabase.COLUMN_BOOK_ID + " in (" + relIds.toString() + ")", null);
        }

        setTransactionSuccessful();
        } finally {
            if (insertStmt != null) {
                insertStmt.close();
            }
            endTransaction();
        }
    }

    /**
     * Removes the row with the old cloud id, then writes the book with the same column list as
     * saveBooks. This method opens no transaction of its own, so if the insert throws, the old row
     * is already gone.
     */
    public void replaceBook(int oldBookId, CloudBook book) {
        if (book == null) {
            return;
        }

        delete(getTableName(), COLUMN_BOOK_ID + "=" + oldBookId, null);

        final StringBuilder sb = new StringBuilder();
        sb.append("insert or replace into ").append(getTableName()).append(" (").append(COLUMN_BOOK_ID);
        sb.append(",").append(COLUMN_NAME);
        sb.append(",").append(COLUMN_PATH);
        sb.append(",").append(COLUMN_AUTHOR);
        sb.append(",").append(COLUMN_UPDATE_TIME);
        sb.append(",").append(COLUMN_LASTEST_CID);
        sb.append(",").append(COLUMN_TYPE);
        sb.append(",").append(COLUMN_STATUS);
        sb.append(",").append(COLUMN_PINYIN);
        sb.append(",").append(COLUMN_PINYIN_ALL);
        sb.append(",").append(COLUMN_EXT_TXT1);
        sb.append(",").append(COLUMN_EXT_TXT2);
        sb.append(") values (?,?,?,?,?,?,?,?,?,?,?,?)");

        SQLiteStatement insertStmt = compileStatement(sb.toString());
        try {
            insertStmt.bindLong(1, book.mBookId);
            insertStmt.bindString(2, StringUtil.emptyIfNull(book.getBookName()));
            insertStmt.bindString(3, StringUtil.emptyIfNull(book.getFilePath()));
            insertStmt.bindString(4, StringUtil.emptyIfNull(book.mAuthor));
            insertStmt.bindLong(5, book.mUpdateTime);
            insertStmt.bindLong(6, book.mLastestCid);
            insertStmt.bindLong(7, book.mResType);
            insertStmt.bindLong(8, book.mStatus);
            insertStmt.bindString(9, StringUtil.emptyIfNull(book.getPinYin()));
            insertStmt.bindString(10, StringUtil.emptyIfNull(book.getPinYinALL()));
            insertStmt.bindLong(11, book.mEpubSerial);
            insertStmt.bindLong(12, book.mIsAsset);
            insertStmt.execute();
        } finally {
            insertStmt.close();
        }
    }

    /**
     * 根据书籍Id列表将书籍状态更新为1
     */
    public boolean markBooksImported(String bookIds) {
        // bookIds is placed straight into the in (...) list, so it must be comma-separated numeric
        // ids such as "3,5". Returns true when at least one row changed; the listing queries hide
        // the changed rows from then on.
        ContentValues cv = new ContentValues();
        cv.put(CloudDatabase.COLUMN_STATUS, 1);
        return update(CloudDatabase.getTableName(), cv, CloudDatabase.COLUMN_BOOK_ID + " in ("
                + bookIds + ")", null) > 0;
    }

    /**
     * 删除status为1且updatetime不等于其中最新updatetime的数据
     */
    public void deleteStaleBooks() {
        // The maximum is read in a separate query first. An aggregate query always returns one
        // row, so the delete runs even when no row has status 1. Example: imported rows with times
        // 100, 200 and 200 give a maximum of 200, and only the row with 100 is removed. Only
        // SQLException is caught here.
        Cursor cur = null;
        try {
            final String tab = getTableName();
            cur = rawQuery("select max(" + CloudDatabase.COLUMN_UPDATE_TIME + ") from "
                    + tab + " where " + CloudDatabase.COLUMN_STATUS + " = 1", null);
            if (null != cur && cur.moveToFirst()) {
                final String sql = "delete from " + tab + " where " + CloudDatabase.COLUMN_STATUS + " = 1 and "
                        + CloudDatabase.COLUMN_UPDATE_TIME + " <> " + cur.getLong(0);
                execSQL(sql);
            }
        } catch (SQLException e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cur);
        }
    }

    /**
     * Takes the maximum over every row, including imported ones, and returns 0 when the query
     * throws.
     */
    public long getLatestUpdateTime() {
        long result = 0;
        Cursor cur = null;
        try {
            cur = rawQuery("select max(" + CloudDatabase.COLUMN_UPDATE_TIME + ") from " + getTableName(), null);
            if (null != cur && cur.moveToFirst()) {
                result = cur.getLong(0);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cur);
        }
        return result;
    }

    /**
     * Pages through rows that are not imported, newest first, where start is the number of rows
     * skipped: start 20 and count 10 return the 21st to 30th rows. Returns null rather than an
     * empty list when nothing matches or the query throws.
     */
    public List<CloudBook> getBooksPage(int start, int count) {
        Cursor cur = null;
        List<CloudBook> books = null;
        try {
            cur = rawQuery("select * from " + getTableName() + " where " + CloudDatabase.COLUMN_STATUS
                            + " <> 1 order by " + CloudDatabase.COLUMN_UPDATE_TIME + " desc limit "
                            + count + " offset " + start,
                    null);
            if (null != cur && cur.getCount() > 0) {
                books = new ArrayList<CloudBook>();
                CloudBook book;
                // A fresh cursor sits before the first row, so the first moveToNext lands on row 0
                // and no row is skipped.
                while (cur.moveToNext()) {
                    book = cursorToBook(cur);
                    books.add(book);
                }
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cur);
        }
        return books;
    }

    /**
     * Same filter and order as getBooksPage but with no limit. Exceptions are not caught here, and
     * the caller owns the cursor and must close it.
     */
    public Cursor queryVisibleCursor() {
        return rawQuery("select * from " + getTableName() + " where " + CloudDatabase.COLUMN_STATUS + " <> 1 order by " + CloudDatabase.COLUMN_UPDATE_TIME
                + " desc", null);
    }

    /**
     * Non-imported rows in ascending pinyin order; returns null when none match or the query
     * fails.
     */
    public List<CloudBook> getBooksSortedByPinyin() {
        Cursor cur = null;
        List<CloudBook> books = null;
        try {
            cur = rawQuery("select * from " + getTableName() + " where " + CloudDatabase.COLUMN_STATUS + " <> 1 order by " + CloudDatabase.COLUMN_PINYIN, null);
            if (null != cur && cur.getCount() > 0) {
                books = new ArrayList<CloudBook>();
                CloudBook book;
                while (cur.moveToNext()) {
                    book = cursorToBook(cur);
                    books.add(book);
                }
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cur);
        }
        return books;
    }

    /**
     * Filters on ext_txt2, which saveBooks fills from mIsAsset: true selects rows stored as 1,
     * false selects rows stored as 0, and rows with any other value match neither.
     */
    public Cursor queryCursorByFlag(boolean isOffical) {
        return rawQuery("select * from " + getTableName() + " where " + CloudDatabase.COLUMN_STATUS + " <> 1 and " + CloudDatabase.COLUMN_EXT_TXT2 + " == "
                + (isOffical ? 1 : 0) + " order by " + CloudDatabase.COLUMN_UPDATE_TIME + " desc", null);
    }

    @Override
    public Cursor execRawQuery(String sql) {
        try {
            return rawQuery(sql, null);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return null;
    }

    /**
     * Reads from the cursor's current position onward, so a cursor that was already advanced
     * yields only the remaining rows. Returns null for a null or empty cursor and leaves the
     * cursor open.
     */
    public static List<CloudBook> cursorToBooks(Cursor cursor) {
        if (cursor != null && cursor.getCount() > 0) {
            List<CloudBook> books = new ArrayList<CloudBook>();
            CloudBook book;
            while (cursor.moveToNext()) {
                book = cursorToBook(cursor);
                books.add(book);
            }
            return books;
        }
        return null;
    }

    /**
     * Columns are read by name, so the cursor must contain every column used here, as select *
     * does. Status and the short pinyin column are not copied into the book.
     */
    public static CloudBook cursorToBook(Cursor cursor) {
        CloudBook book = new CloudBook();
        book.mBookId = cursor.getInt(cursor.getColumnIndex(COLUMN_BOOK_ID));
        book.mAuthor = cursor.getString(cursor.getColumnIndex(COLUMN_AUTHOR));
        book.mLastestCid = cursor.getInt(cursor.getColumnIndex(COLUMN_LASTEST_CID));
        book.mResType = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
        book.mUpdateTime = cursor.getLong(cursor.getColumnIndex(COLUMN_UPDATE_TIME));
        book.setBookName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
        book.setPinYinAll(cursor.getString(cursor.getColumnIndex(COLUMN_PINYIN_ALL)));
        // 序列化的epub版本号
        book.mEpubSerial = cursor.getInt(cursor.getColumnIndex(COLUMN_EXT_TXT1));
        // 是否系统自带书
        book.mIsAsset = cursor.getInt(cursor.getColumnIndex(COLUMN_EXT_TXT2));
        String bookFilePath = cursor.getString(cursor.getColumnIndex(COLUMN_PATH));
        // 文件不存在的非序列化epub书籍改为序列化epub路径
        if (book.mResType == 1 && !book.isEpubSerial() && !FILE.isExist(bookFilePath)) {
            book.mEpubSerial = 1;
            bookFilePath = PATH.getSerializedEpubBookDir(book.mBookId) + FILE.getNameNoPostfix(bookFilePath) + ".zyepub";
        }

        // Any serialised book, including one switched just above, then prefers a matching .epub in
        // the book directory if that file exists, and clears its serial flag.
        if (book.isEpubSerial()) {
            final String filePath = PATH.getBookDir() + FILE.getNameNoPostfix(bookFilePath) + ".epub";
            if (FILE.isExist(filePath)) {
                book.mEpubSerial = 0;
                bookFilePath = filePath;
            }
        }
        book.setFilePath(bookFilePath);
        return book;
    }
}
