/*
 * Opens the SQLite task database through Android's open helper and builds its tables from SQL
 * strings that TaskDatabase supplies. getInstance returns one shared helper on the default file,
 * while the public constructor opens a separate file whose name is the given path prefix joined to
 * the base name. The framework calls onCreate on first open, onUpgrade when the stored version is
 * below DB_VERSION and onDowngrade when it is above. Upgrade only re-runs the table builders on
 * the existing file, while downgrade drops the listed tables first and then rebuilds.
 */
package com.torbedor.iReader.DB;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

/**
 * 任务数据库管理
 */
public class TaskDbHelper extends SQLiteOpenHelper {

    private final static String TaskTag = "TaskMgr";

    private static TaskDbHelper instance;
    private static final String DB_NAME = "task.db";
    /**
     * Raising this makes the framework call onUpgrade on existing files at their next open; a file
     * already stored at a higher version goes through onDowngrade instead.
     */
    private static final int DB_VERSION = 4;

    /**
     * Set by onUpgrade so a caller can tell, after the database has been opened, that an upgrade
     * ran on this instance; nothing here resets it.
     */
    public boolean upgraded = false;

    private TaskDbHelper() {
        super(IreaderApplication.getInstance(), DB_NAME, null, DB_VERSION);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public TaskDbHelper(String bookPath) {
        // The path is joined to "task.db" with no separator, so "/books/a/" gives
        // "/books/a/task.db" while "/books/a" gives "/books/atask.db"; a path StringUtil treats as
        // empty falls back to the plain name.
        super(IreaderApplication.getInstance(), StringUtil.isEmpty(bookPath) ? DB_NAME : (bookPath + DB_NAME), null, DB_VERSION);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Created lazily on the first call, with the null check repeated inside the class lock so
     * concurrent first callers end up with one shared helper.
     */
    public static TaskDbHelper getInstance() {
        if (instance == null) {
            synchronized (TaskDbHelper.class) {
                if (instance == null) {
                    instance = new TaskDbHelper();
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //升级一定比原版本高，不会有降级风险
        LOG.E(TaskTag, "onUpgrade \noldVersion = " + oldVersion + ", newVersion =" + newVersion);

        //升级一定比原版本高，不会有降级风险
        createTables(db);
        // Because createTables runs against tables that may already exist, the SQL from
        // TaskDatabase has to succeed in that case, or execSQL throws and the upgrade fails.
        upgraded = true;
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LOG.E(TaskTag, "onDowngrade \noldVersion = " + oldVersion + ", newVersion =" + newVersion);
        // 发生降级先删除所有表，后续的逻辑中会进行恢复
        dropTables(db);

        createTables(db);
    }

    private void dropTables(SQLiteDatabase db) {
        // "if exists" lets each drop succeed even when that table was never created in this file.
        db.execSQL("drop table if exists featuretask");
        db.execSQL("drop table if exists todayReadTask");
        db.execSQL("drop table if exists histroyReadTime");
        db.execSQL("drop table if exists todayAccumalateReadTime");

        db.execSQL("drop table if exists todayDuration");
        db.execSQL("drop table if exists histroyDuration");
        db.execSQL("drop table if exists todayAccumalateDuration");
    }

    /**
     * Runs the four builder statements in a fixed order on the handle the framework passes to its
     * create, upgrade and downgrade callbacks.
     */
    private void createTables(SQLiteDatabase db) {
        db.execSQL(TaskDatabase.getInstance().buildFeatureTaskTable());
        db.execSQL(TaskDatabase.getInstance().buildTodayDurationTable());
        db.execSQL(TaskDatabase.getInstance().buildHistoryDurationTable());
        db.execSQL(TaskDatabase.getInstance().buildTodayAccumulateTable());
    }
}
