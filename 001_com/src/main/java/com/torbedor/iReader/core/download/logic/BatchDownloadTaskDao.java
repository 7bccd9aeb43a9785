/*
 * Maps DownloadTask objects to rows of the batchdownload table and back, on top of DatabaseDao and
 * the DBAdapter database. The Object-typed overrides cast to DownloadTask and hand off to the
 * typed methods. Update and delete match rows on bookId and chapterId together, so they touch
 * every row for that pair. The operations catch exceptions and return 0, a null or partly filled
 * task, or the rows read so far.
 */
package com.torbedor.iReader.core.download.logic;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DBBase;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

import app.idea.cache.DatabaseDao;

/**
 * 数据库管理下载信息
 */
public class BatchDownloadTaskDao extends DatabaseDao {

    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_BOOK_ID = "bookId";
    public static final String COLUMN_BOOK_NAME = "bookName";
    public static final String COLUMN_CHAPTER_ID = "chapterId";
    public static final String COLUMN_CHAPTER_NAME = "chapterName";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_PROGRESS = "progress";
    public static final String COLUMN_MEDIA_FILE_PATH = "mediaFilePath";
    public static final String COLUMN_MEDIA_URL = "mediaUrl";
    public static final String COLUMN_MEDIA_TOKEN = "mediaToken";
    public static final String COLUMN_TOKEN_FILE_PATH = "tokenFilePath";
    public static final String COLUMN_FILE_SIZE = "fileSize";

    /**
     * One shared instance, created eagerly when the class loads.
     */
    private static BatchDownloadTaskDao INSTANCE = new BatchDownloadTaskDao();

    public static BatchDownloadTaskDao getInstance() {
        return INSTANCE;

    }

    @Override
    protected ContentValues toContentValues(Object task) {
        return toContentValues((DownloadTask) task);

    }

    @Override
    protected Object fromCursor(Cursor c) {
        return fromCursor2(c);
    }

    @Override
    public long update2(Object task) {
        return updateTask((DownloadTask) task);
    }

    @Override
    public long delete2(Object task) {
        return deleteTask((DownloadTask) task);
    }

    @Override
    public String getTableName() {
        return "batchdownload";
    }

    @Override
    protected DBBase getDatabase() {
        return DBAdapter.getInstance();
    }

    @Override
    public ArrayList<DBAdapter.ColumnDef> getColumns() {
        ArrayList<DBAdapter.ColumnDef> cdf = new ArrayList<DBAdapter.ColumnDef>();
        cdf.add(new DBAdapter.ColumnDef("_id", "integer primary key autoincrement"));

        cdf.add(new DBAdapter.ColumnDef(COLUMN_TYPE, "text"));
        cdf.add(new DBAdapter.ColumnDef(COLUMN_BOOK_ID, "text"));
        cdf.add(new DBAdapter.ColumnDef(COLUMN_BOOK_NAME, "text"));
        cdf.add(new DBAdapter.ColumnDef(COLUMN_CHAPTER_ID, "text"));
        cdf.add(new DBAdapter.ColumnDef(COLUMN_CHAPTER_NAME, "text"));
        cdf.add(new DBAdapter.ColumnDef(COLUMN_STATUS, "text"));
        cdf.add(new DBAdapter.ColumnDef(COLUMN_PROGRESS, "text"));
        cdf.add(new DBAdapter.ColumnDef(COLUMN_MEDIA_FILE_PATH, "text"));
        cdf.add(new DBAdapter.ColumnDef(COLUMN_MEDIA_URL, "text"));
        cdf.add(new DBAdapter.ColumnDef(COLUMN_MEDIA_TOKEN, "text"));
        cdf.add(new DBAdapter.ColumnDef(COLUMN_TOKEN_FILE_PATH, "text"));
        cdf.add(new DBAdapter.ColumnDef(COLUMN_FILE_SIZE, "text"));
        return cdf;
    }

    protected ContentValues toContentValues(DownloadTask info) {
        // Status comes from getStatus, which gives -1 when the task has no download info; the
        // mStatus enum is not stored.
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_TYPE, info.type);
        cv.put(COLUMN_BOOK_ID, info.mBookId);
        cv.put(COLUMN_BOOK_NAME, info.mBookName);
        cv.put(COLUMN_CHAPTER_ID, info.mChapterId);
        cv.put(COLUMN_CHAPTER_NAME, info.mChapterName);
        cv.put(COLUMN_STATUS, info.getStatus());
        cv.put(COLUMN_PROGRESS, info.mProgress);
        cv.put(COLUMN_MEDIA_FILE_PATH, info.mMediaFilePath);
        cv.put(COLUMN_MEDIA_URL, info.mMediaUrl);
        cv.put(COLUMN_MEDIA_TOKEN, info.mMediaToken);
        cv.put(COLUMN_TOKEN_FILE_PATH, info.mTokenFilePath);
        cv.put(COLUMN_FILE_SIZE, info.mFileSize);
        return cv;
    }

    protected DownloadTask fromCursor2(Cursor c) {
        // Reads the identifying columns first because the constructor needs them to pick a helper
        // and build paths; the stored values then overwrite the rest, including the media path the
        // constructor computed. A failure before construction yields null, and a later one yields
        // a partly filled task.
        DownloadTask info = null;
        try {

            int type = c.getInt(c.getColumnIndex(COLUMN_TYPE));
            int bookId = c.getInt(c.getColumnIndex(COLUMN_BOOK_ID));
            String bookName = c.getString(c.getColumnIndex(COLUMN_BOOK_NAME));
            int chapterId = c.getInt(c.getColumnIndex(COLUMN_CHAPTER_ID));
            String chapterName = c.getString(c.getColumnIndex(COLUMN_CHAPTER_NAME));

            info = new DownloadTask(bookId, bookName, chapterId, chapterName, type);

            // setStatus also maps the stored number onto the mStatus enum.
            info.setStatus(c.getInt(c.getColumnIndex(COLUMN_STATUS)));
            info.mProgress = c.getInt(c.getColumnIndex(COLUMN_PROGRESS));
            info.mMediaFilePath = c.getString(c.getColumnIndex(COLUMN_MEDIA_FILE_PATH));
            info.mMediaUrl = c.getString(c.getColumnIndex(COLUMN_MEDIA_URL));
            info.mMediaToken = c.getString(c.getColumnIndex(COLUMN_MEDIA_TOKEN));
            info.mTokenFilePath = c.getString(c.getColumnIndex(COLUMN_TOKEN_FILE_PATH));
            info.mFileSize = c.getLong(c.getColumnIndex(COLUMN_FILE_SIZE));
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return info;
    }

    public long updateTask(DownloadTask info) {
        // Null input returns 0 without touching the database; otherwise the result of the update
        // call is returned, or 0 on error.
        long ret = 0;
        if (info == null)
            return ret;
        try {
            ContentValues values = toContentValues(info);
            ret = getDatabase()
                    .update(getTableName(), values, COLUMN_BOOK_ID + "=? AND " + COLUMN_CHAPTER_ID + "=?", new String[] { String.valueOf(info.mBookId), String.valueOf(info.mChapterId) });
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return ret;
    }

    /**
     * 删除某个下载任务
     */
    public long deleteTask(DownloadTask info) {
        long ret = 0;
        try {
            // A null info throws inside the try, which is logged, and 0 is returned.
            ret = getDatabase()
                    .delete(getTableName(), COLUMN_BOOK_ID + "=? AND " + COLUMN_CHAPTER_ID + "=?", new String[] { String.valueOf(info.mBookId), String.valueOf(info.mChapterId) });
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return ret;
    }

    /**
     * 将状态不为-1的任务更新到新的状态
     */
    public long updateAllStatus(int status) {
        long ret = 0;
        try {
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_STATUS, status);
            // Error rows keep their status: with rows at 1, 3 and -1 and a new status of 2, the
            // first two become 2 and the -1 row is left alone.
            ret = getDatabase().update(getTableName(), cv, COLUMN_STATUS + " !=?", new String[] { String.valueOf(-1) });
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return ret;

    }

    public long deleteAllTasks() {
        long ret = 0;
        try {
            // A null where-clause matches every row, so the whole table is cleared.
            ret = getDatabase().delete(getTableName(), null, null);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return ret;
    }

    public List<DownloadTask> queryAllTasks() {
        // Builds one entry per row in cursor order; an entry is null when its row failed before
        // construction. Any exception quietly ends the loop with the rows read so far, and the
        // finally block closes the cursor.
        List<DownloadTask> infoList = new ArrayList<DownloadTask>();
        Cursor c = null;
        try {
            c = getDatabase().query(getTableName(), null, null, null, null, null, null);
            if (c == null || !c.moveToFirst()) {
                return infoList;
            }
            do {
                infoList.add(fromCursor2(c));
            } while (c.moveToNext());

        } catch (Exception e) {

        } finally {
            Util.close(c);
        }
        return infoList;

    }
}
