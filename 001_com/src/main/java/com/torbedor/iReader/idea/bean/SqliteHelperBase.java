/*
 * Routes SQLiteOpenHelper's create, upgrade and downgrade callbacks to createDatabase,
 * upgradeDatabase and downgradeDatabase, so subclasses implement those methods instead.
 */
package com.torbedor.iReader.idea.bean;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * An SQLite helper whose subclasses create and upgrade their tables; a downgrade keeps the
 * database as it is unless a subclass says otherwise.
 */
public abstract class SqliteHelperBase extends SQLiteOpenHelper {

    public SqliteHelperBase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The version given here decides which of the callbacks runs when the database is opened.
        super(context, name, factory, version);
    }

    /** The database for reading and writing. */
    public SQLiteDatabase openDatabase() {
        // Opening for writing may first run onCreate or onUpgrade, as SQLiteOpenHelper does on the
        // first open.
        return getWritableDatabase();
    }

    public abstract void createDatabase(SQLiteDatabase db);

    public abstract void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Empty by default; overriding onDowngrade replaces SQLiteOpenHelper's default, which throws
     * when the stored version is higher.
     */
    public void downgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createDatabase(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgradeDatabase(db, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        downgradeDatabase(db, oldVersion, newVersion);
    }
}
