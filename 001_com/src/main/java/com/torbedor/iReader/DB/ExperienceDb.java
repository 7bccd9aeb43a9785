/*
 * Stores per-book reading time in its own SQLite file through a lazily created singleton that
 * holds one writable database from ExperienceDbHelper. recordReadTime adds a task's time to the
 * row matching its book path, or inserts a new row when none matches. getTotalReadTime sums that
 * column over all rows. The helper calls createTableSql when the file is first made, so the schema
 * is defined here while opening and versioning sit in the helper. Instance methods are
 * synchronized, so calls through one instance run one at a time.
 */
package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbedor.iReader.task.ReadTask;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

public class ExperienceDb extends DBBase {
    public static final String dbName="experience.db";
    /**
     * The file name and this version go to the helper; a different stored version leads
     * SQLiteOpenHelper to call onUpgrade or onDowngrade.
     */
    public static final int dbVersion=1;
    public static final String tableName="experience_book_read";
    public static final String colId="id";
    public static final String colRowId="_id";
    public static final String colBookId="bookid";
    public static final String colBookName="bookname";
    public static final String colBookPath="bookpath";
    public static final String colReadTime="readtime";
    public static final String colParams1="params1";
    public static final String colParams2="params2";
    public static final String colParams3="params3";
    public static final String colParams4="params4";
    /**
     * Alias given to the SUM result in getTotalReadTime; it is not a stored column.
     */
    public static final String colAccumulateTime="_accumulatetime";

    private static ExperienceDb instance;

    private ExperienceDbHelper helper;
    private SQLiteDatabase database;
    /**
     * Private, so getInstance is the only way to get an object; the database is opened right away
     * in the constructor.
     */
    private ExperienceDb() {
        init();
    }

    /**
     * Joins an ordered column list into one CREATE statement, with a comma after every column
     * except the last, e.g. "create table if not exists experience_book_read (id integer primary
     * key autoincrement,bookid integer,...,params4 text);".
     */
    public synchronized String createTableSql() {
        List<Column> data=new ArrayList<>();
        data.add(new Column(colId,"integer primary key autoincrement"));
        data.add(new Column(colBookId,"integer"));
        data.add(new Column(colBookName,"text"));
        data.add(new Column(colBookPath,"text"));
        data.add(new Column(colReadTime,"text default 0"));
        data.add(new Column(colParams1,"text"));
        data.add(new Column(colParams2,"text"));
        data.add(new Column(colParams3,"text"));
        data.add(new Column(colParams4,"text"));
        StringBuilder sb=new StringBuilder();
        sb.append("create table if not exists ").append(tableName);
        sb.append(" (");
        int len=data.size();
        for (int i=0; i < len; ++i) {
            Column c=data.get(i);
            if (c != null) {
                sb.append(c.name).append(" ").append(c.type);
                if (i != len - 1) {
                    sb.append(",");
                }
            }
        }
        sb.append(");");
        return sb.toString();
    }

    /**
     * The outer unlocked check skips the lock once the instance exists; the locked recheck stops
     * two threads from each building one.
     */
    public static ExperienceDb getInstance() {
        if (instance == null) {
            synchronized (ExperienceDb.class) {
                if (instance == null) {
                    instance=new ExperienceDb();
                }
            }
        }
        return instance;
    }

    @Override
    public synchronized void init() {
        if (helper == null) {
            helper=ExperienceDbHelper.getInstance();
        }
        try {
            if (database == null) {
                database=helper.getWritableDatabase();
            }
            open();
        } catch (Throwable t) {

        }
    }

    @Override
    public synchronized boolean isOpen() {
        return database != null && database.isOpen();
    }

    @Override
    public synchronized void open() {
        if (!isOpen()) {
            database=helper.getWritableDatabase();
        }
    }

    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
            instance=null;
        }
    }


    /**
     * Deletes every row but keeps the table; does nothing if the database never opened.
     */
    public synchronized void clearTable() {
        if (database != null) {
            database.delete(tableName, null, null);
        }
    }

    /**
     * One lookup by book path picks the branch. A match runs an UPDATE that adds the new time to
     * the stored value inside SQL; otherwise a new row gets the book's id, name, path and time.
     * Example: a stored 120 plus a task time of 30 leaves 150 in that row.
     */
    public synchronized void recordReadTime(ReadTask task) {
        if (task == null)
            return;
        String bookpath=task.getBookPath();
        String where=colBookPath + "=?";
        String update=new StringBuilder().append("update " + tableName + " set " + colReadTime + "=(" + colReadTime + "+" + " ?) where ").append(where).toString();
        String[] columns=new String[]{colId};
        String[] args=new String[]{bookpath};
        // Values are bound in the order of the two ? marks: the added time first, then the path.
        Object[] bindArgs=new Object[]{task.getReadTime(), bookpath};
        Cursor cursor=null;
        try {
            // Only the id column is fetched, because the row count alone decides between update
            // and insert.
            cursor=database.query(tableName, columns, where, args, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                database.execSQL(update, bindArgs);
            } else {
                ContentValues cvs=new ContentValues();
                cvs.put(colBookId, task.getBookId());
                cvs.put(colBookName, task.getBookName());
                cvs.put(colBookPath, task.getBookPath());
                cvs.put(colReadTime, task.getReadTime());
                database.insert(tableName, null, cvs);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally frees the cursor on both branches and after a caught exception.
            Util.close(cursor);
        }
    }

    /**
     * The caller owns the returned cursor and must close it; null means the database never opened.
     */
    public synchronized Cursor queryAll() {
        if (database == null)
            return null;
        return database.query(tableName, null, null, null, null, null, null);
    }

    /**
     * Returns 0 when the query fails or the alias column is not found. Example: rows holding 150
     * and 40 give 190.
     */
    public synchronized int getTotalReadTime() {
        Cursor cursor=null;
        int at=0;
        try {
            // Naming the sum with the alias lets it be found by column name below.
            String sql="select sum(readtime) as " + colAccumulateTime + " from " + tableName;
            cursor=database.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index=cursor.getColumnIndex(colAccumulateTime);
                if (index >= 0) {
                    at+=cursor.getInt(index);
                } else {
                    LOG.E("LOG", "字段错误");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                Util.close(cursor);
            } catch (Throwable e) {
                LOG.E("log", e.getMessage());
            }
        }
        return at;
    }
}
