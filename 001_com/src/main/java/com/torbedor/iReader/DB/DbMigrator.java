package com.torbedor.iReader.DB;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbedor.iReader.tools.LOG;

import java.util.HashSet;
import java.util.Set;

/**
 * Brings iReader.db's tables to their current definitions: a fresh database gets the tables that
 * onCreate does not make itself, and an older one gets each missing table and column added.
 */
public class DbMigrator {
    private static final DbMigrator instance = new DbMigrator();

    private DbMigrator() {
    }

    public static DbMigrator getInstance() {
        return instance;
    }

    public void createTables(SQLiteDatabase db) {
        db.execSQL(DBAdapter.getSQLCreateBatchDownloadList());
        db.execSQL(DBAdapter.getSQLCreateSign());
    }

    public void upgradeTables(SQLiteDatabase db) {
        String[] creates = {DBAdapter.getSQLCreateBookList(), DBAdapter.getSQLCreateMarkList(),
                DBAdapter.getSQLCreateHighLightList(), DBAdapter.getSQLCreateDownloadList(),
                DBAdapter.getSQLCreateHistoryList(), DBAdapter.getSQLCreateBatchDownloadList(),
                DBAdapter.getSQLCreateSign()};
        for (String create : creates) {
            try {
                upgradeTable(db, create);
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    /** Creates the table of the statement if it is missing, else adds the columns it lacks. */
    private void upgradeTable(SQLiteDatabase db, String create) {
        int open = create.indexOf('(');
        String[] head = create.substring(0, open).trim().split("\\s+");
        String table = head[head.length - 1];
        Set<String> existing = new HashSet<String>();
        Cursor c = db.rawQuery("pragma table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) {
                existing.add(c.getString(c.getColumnIndex("name")).toLowerCase());
            }
        } finally {
            c.close();
        }
        if (existing.isEmpty()) {
            db.execSQL(create);
            return;
        }
        String body = create.substring(open + 1, create.lastIndexOf(')'));
        for (String def : body.split(",")) {
            String[] parts = def.trim().split("\\s+", 2);
            String name = parts[0];
            if (name.isEmpty() || existing.contains(name.toLowerCase())) {
                continue;
            }
            String type = parts.length > 1 ? parts[1].replaceAll("(?i)\\bunique\\b", "").trim() : "";
            db.execSQL("alter table " + table + " add column " + name + " " + type);
        }
    }
}
