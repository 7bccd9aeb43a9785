/*
 * Opens the reading-time database file with the name and version from ExperienceDb, and builds its
 * table from ExperienceDb's SQL when the file is first created. A change of version in either
 * direction leaves the stored data as it is.
 */
package com.torbedor.iReader.DB;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.IreaderApplication;

public class ExperienceDbHelper extends SQLiteOpenHelper {
    private static ExperienceDbHelper instance;

    private ExperienceDbHelper() {
        super(IreaderApplication.getInstance(), ExperienceDb.dbName, null, ExperienceDb.dbVersion);
    }


    /**
     * Double-checked lazy singleton, built on the application instance as its Context.
     */
    public static ExperienceDbHelper getInstance() {
        if (instance == null) {
            synchronized (ExperienceDbHelper.class) {
                if (instance == null) {
                    instance=new ExperienceDbHelper();
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file is first created.
        db.execSQL(ExperienceDb.getInstance().createTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


}
