/*
 * Every call goes through db(), which reopens the database through the subclass's init when the
 * handle is null or closed, so callers never open it themselves and can keep using the object
 * after close. If init fails, db() returns null and the call throws NullPointerException, except
 * in execSQL(String), isTBExist and createTB, which catch the exception and log it.
 * generateCreateTableSql builds a schema statement, createTB runs it, and isTBExist checks
 * sqlite_master.
 */
package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import java.util.List;

/**
 * The common ground of the app's databases: each subclass opens its SQLiteDatabase in init(), and
 * the calls here reopen it when needed and hand the statement on to it.
 */
public abstract class DBBase {

    /** One column of a table definition: its name and its SQL type clause. */
    public static class Column {
        public String name;
        public String type;

        public Column(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    protected SQLiteDatabase mDB;

    /** Opens mDB; a failure leaves it null. */
    public abstract void init();

    public synchronized void open() {
        if (!isOpen()) {
            // Cleared first, so a failed init leaves the field null instead of holding the old
            // closed handle.
            mDB = null;
            init();
        }
    }

    public synchronized boolean isOpen() {
        return mDB != null && mDB.isOpen();
    }

    public synchronized void close() {
        if (mDB != null) {
            mDB.close();
            mDB = null;
        }
    }

    protected SQLiteDatabase db() {
        open();
        return mDB;
    }

    /**
     * Callers own the returned cursor and must close it.
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db().rawQuery(sql, selectionArgs);
    }

    public Cursor execRawQuery(String sql) {
        return rawQuery(sql, null);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return db().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    /** False when the statement failed; the failure is logged. */
    public boolean execSQL(String sql) {
        try {
            db().execSQL(sql);
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }

    /**
     * Unlike the one-argument form, this one lets failures propagate to the caller.
     */
    public void execSQL(String sql, Object[] bindArgs) {
        db().execSQL(sql, bindArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db().insert(table, nullColumnHack, values);
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        return db().replace(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db().update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db().delete(table, whereClause, whereArgs);
    }

    public SQLiteStatement compileStatement(String sql) {
        return db().compileStatement(sql);
    }

    /**
     * Each transaction call reopens the database on demand, so close() must not run between begin
     * and end, or the later calls would act on a different connection.
     */
    public void beginTransaction() {
        db().beginTransaction();
    }

    public void setTransactionSuccessful() {
        db().setTransactionSuccessful();
    }

    public void endTransaction() {
        db().endTransaction();
    }

    /** True when a table of this name exists in the database. */
    public boolean isTBExist(String tableName) {
        Cursor cursor = null;
        try {
            // The name is bound as an argument; count(*) always returns one row, so a value above
            // 0 means the table exists, and any error counts as not found.
            cursor = rawQuery("select count(*) from sqlite_master where type='table' and name=?",
                    new String[]{tableName});
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Runs a create statement; a failure is logged. */
    public void createTB(String sql) {
        execSQL(sql);
    }

    /**
     * "create table if not exists" with the columns in list order, and the key columns, if any, as
     * the table's joint primary key.
     */
    public String generateCreateTableSql(String table, List<Column> columns, String... keyColumns) {
        // For table t, columns id integer and name text, and keys id and name, the result is:
        // create table if not exists t (id integer, name text, primary key (id, name)).
        StringBuilder sb = new StringBuilder("create table if not exists ").append(table).append(" (");
        for (int i = 0; i < columns.size(); i++) {
            Column c = columns.get(i);
            if (i > 0) {
                sb.append(", ");
            }
            // The type string is appended as it is, so it can also carry constraints such as not
            // null.
            sb.append(c.name).append(" ").append(c.type);
        }
        // With no key columns, no primary key clause is added.
        if (keyColumns.length > 0) {
            sb.append(", primary key (").append(TextUtils.join(", ", keyColumns)).append(")");
        }
        return sb.append(")").toString();
    }
}
