/*
 * Owns the main reader database iReader.db at schema version 10 through one lazily created shared
 * helper. On first creation it builds the fixed tables from DBAdapter and the idea, channel and
 * batch-download DAOs, lets DbMigrator add its own tables, and then copies shelf entries from an
 * older database file into booklist. Each imported row has its file path checked and its old type
 * code mapped before it is inserted. Upgrades are handed wholly to DbMigrator, and downgrades
 * leave the schema as it is.
 */
package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.download.logic.BatchDownloadTaskDao;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.Util;

import app.idea.cache.PercentIdeaDao;
import app.channel.db.UserChannelTable;
import app.idea.cache.ParagraphIdeaDao;

import java.io.File;

public class ReaderDbHelper extends SQLiteOpenHelper {
    /**
     * The single shared helper, set once by getInstance and not cleared anywhere in this class.
     */
    private static ReaderDbHelper instance;

    /**
     * Binds the helper to the application context rather than to any screen, with file name
     * iReader.db and version 10; raising the version number is what triggers onUpgrade.
     */
    private ReaderDbHelper() {
        super(IreaderApplication.getInstance(), "iReader.db", null,10);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Lazily creates the shared helper with a check, a lock on the class and a second check, so
     * two threads racing on the first call end up with one instance.
     */
    public static ReaderDbHelper getInstance() {
        if (instance == null) {
            synchronized (ReaderDbHelper.class) {
                if (instance == null) {
                    instance = new ReaderDbHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Runs only when iReader.db does not exist yet. Every table, booklist included, must be
     * created before importOldBooks runs, because the import inserts into booklist within this
     * same creation pass.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //书架
        db.execSQL(DBAdapter.getSQLCreateBookList());

        //书签
        db.execSQL(DBAdapter.getSQLCreateMarkList());

        //划线
        db.execSQL(DBAdapter.getSQLCreateHighLightList());

        //下载
        db.execSQL(DBAdapter.getSQLCreateDownloadList());

        db.execSQL(DBAdapter.getSQLCreateHistoryList());

        db.execSQL(DBAdapter.getInstance().getSQLCreateExtraTable());

        //新建txt上传表
        db.execSQL(DBAdapter.getInstance().getSQLCreateTxtUploadTable());

        //创建段评表
        db.execSQL(ParagraphIdeaDao.getInstance().buildCreateTableSql());

        //创建书籍百分比划线表
        db.execSQL(PercentIdeaDao.getInstance().buildCreateTableSql());

        //用户频道表
        db.execSQL(UserChannelTable.getInstance().buildCreateTableSql());

        //创建批量下载记录表
        db.execSQL(BatchDownloadTaskDao.getInstance().buildCreateTableSql());

        // DbMigrator adds its tables after the fixed ones; onUpgrade later hands the same migrator
        // the whole upgrade.
        DbMigrator.getInstance().createTables(db);

        importOldBooks(db);
    }

    /**
     * Passes neither version number on, so any version-specific handling rests on DbMigrator
     * alone.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DbMigrator.getInstance().upgradeTables(db);
    }

    /**
     * Copies rows from the old booklist table into the new one and does nothing when the old file
     * is absent. Any exception, such as a missing column, is logged and ends the import, so rows
     * inserted before it stay and the rest are dropped; the cursor is closed in every case.
     */
    private synchronized void importOldBooks(SQLiteDatabase db) {
        // The old file sits in the database directory under the bare name iReader, a different
        // file from iReader.db.
        String olddatapath = PATH.getDataBaseDir() + "iReader";
        if (FILE.isExist(olddatapath)) {
            Cursor cursor = null;
            BookItem book = null;
            try {
                cursor = SQLiteDatabase.openDatabase(olddatapath, null,
                        SQLiteDatabase.OPEN_READONLY).query("booklist", null, null, null, null, null, null);
                while (cursor.moveToNext()) {
                    book = new BookItem();
                    book.mName = cursor.getString(cursor
                            .getColumnIndex("name"));
                    book.mFile = cursor.getString(cursor
                            .getColumnIndex("path"));
                    book.mCharset = cursor.getString(cursor
                            .getColumnIndex("charset"));
                    book.mCoverPath = cursor.getString(cursor
                            .getColumnIndex("cover"));
                    book.mReadPosition = cursor.getString(cursor
                            .getColumnIndex("last_page"));
                    book.mReadTime = cursor.getLong(cursor
                            .getColumnIndex("last_date"));
                    // Rows flagged as deleted are skipped: when the long_data3 column exists and
                    // holds a non-null, nonzero value, the row is not imported. Older files
                    // without that column import every row.
                    if (cursor.getColumnIndex("long_data3") != -1) {
                        boolean isNull = !cursor.isNull(cursor
                                .getColumnIndex("long_data3"));
                        int isDelete = cursor.getInt(cursor
                                .getColumnIndex("long_data3"));
                        if (isNull && isDelete != 0) {
                            continue;
                        }
                    }
                    // Path fixing happens before the type switch, so a row's path is checked even
                    // if the switch then drops the row.
                    fixFilePath(book);
                    // Maps old type codes to new ones: 1 to 3 with the read position cleared, 2 to
                    // 1, 4 to 2, 10 to 5, 12 to 8, 14 to 9 and 15 to 10, the last two also taking
                    // last_page_title as the read summary. Any other code is not imported.
                    switch (cursor.getInt(cursor
                            .getColumnIndex("type"))) {
                        case 1:
                            book.mType = 3;
                            book.mReadPosition = "";
                            insertBookItem(db,book);
                            break;
                        case 2:
                            book.mType = 1;
                            insertBookItem(db,book);
                            break;
                        case 4:
                            book.mType = 2;
                            insertBookItem(db,book);
                            break;
                        case 10:
                            book.mType = 5;
                            insertBookItem(db,book);
                            break;
                        case 12:
                            book.mType = 8;
                            insertBookItem(db,book);
                            break;
                        case 14:
                            book.mType = 9;
                            book.mReadSumary = cursor
                                    .getString(cursor
                                            .getColumnIndex("last_page_title"));
                            insertBookItem(db,book);
                            break;
                        case 15:
                            book.mType = 10;
                            book.mReadSumary = cursor
                                    .getString(cursor
                                            .getColumnIndex("last_page_title"));
                            insertBookItem(db,book);
                            break;
                    }
                }
            } catch (Exception e) {
                LOG.E("log", e.getMessage());
            } finally {
                Util.close(cursor);
            }
        }
    }

    /**
     * Writes one BookItem as a booklist row, one column per field. SQLiteDatabase.insert reports
     * failure by returning -1 rather than throwing, and that result is not checked, so a rejected
     * row is skipped without notice.
     */
    private synchronized void insertBookItem(SQLiteDatabase db,BookItem bookItem) {
        ContentValues values = new ContentValues();
        values.put("name", bookItem.mName);
        values.put("path", bookItem.mFile);
        values.put("type", bookItem.mType);
        values.put("coverpath", bookItem.mCoverPath);
        values.put("coverusedef",
                bookItem.mIsUserDefCover);
        values.put("charset", bookItem.mCharset);
        values.put("pinyin", bookItem.mPinYin);
        values.put("readposition", bookItem.mReadPosition);
        values.put("readpercent", bookItem.mReadPercent);
        values.put("readlasttime", bookItem.mReadTime);
        values.put("readtotaltime", bookItem.mReadPosition);
        values.put("readsummary", bookItem.mReadSumary);
        values.put("readzoom", bookItem.mReadZoom);
        values.put("readoffsetx", bookItem.mReadOffsetX);
        values.put("readoffsety", bookItem.mReadOffsetY);
        values.put("author", bookItem.mAuthor);
        values.put("bookid", bookItem.mBookID);
        values.put("isbn", bookItem.mISBN);
        values.put("pubisher", bookItem.mPublisher);
        values.put("publishdate", bookItem.mDRMToken);
        values.put("class", bookItem.mClass);
        values.put("tags", bookItem.mTags);
        values.put("downstatus", bookItem.mDownStatus);
        values.put("downtotalsize",
                bookItem.mDownTotalSize);
        values.put("downurl", bookItem.mDownUrl);
        values.put("shelfcandel",
                bookItem.mIsDeleteable);
        values.put("shelfweight",
                bookItem.mShelfOrderWeight);
        values.put("shelfhide", bookItem.mShelfHide);
        values.put("newchapcount", bookItem.mNewChapCount);
        values.put("autoorder", bookItem.mAutoOrder);
        db.insert("booklist", null, values);
    }

    // 修复原有默认存储位置的文件路径
    private synchronized void fixFilePath(BookItem book) {
        // Prefixes the stored path with the first segment of the default storage path and keeps
        // the result only if that file exists; otherwise the old path stays. A default path with
        // no second slash makes substring throw, which is logged and leaves the path unchanged.
        if (book != null) {
            try {
                String filePath = book.mFile;
                String defaultpath = StorageUtil.getDefaultStoragePath();
                // With default storage /storage/emulated/0, indexOf finds the slash at 8, so
                // homeDir is /storage and /emulated/0/a.txt becomes /storage/emulated/0/a.txt when
                // that file is present.
                String homeDir = defaultpath.substring(0, defaultpath.indexOf("/", 1));
                filePath = (homeDir == null || homeDir.equals("") ? "" : homeDir)
                        + filePath;
                File file = new File(filePath);
                if (file.exists()) {
                    book.mFile = filePath;
                }
            } catch (Exception e) {
                LOG.E("log", e.getMessage());
            }
        }
    }

    /**
     * The empty body replaces SQLiteOpenHelper's default, which throws when the stored version is
     * newer, so opening a newer file leaves the schema unchanged instead of failing.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
