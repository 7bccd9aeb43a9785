/*
 * Opens idea.db at version 3, under the given directory or by bare name when the directory is
 * empty. On first creation it builds two tables, ServerIdeaTable and IdeaNumTable, each by running
 * its create statement and then its post-create statement. upgradeDatabase is empty, so raising
 * DB_VERSION leaves existing tables unchanged.
 */
package app.idea.cache;

import android.database.sqlite.SQLiteDatabase;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.idea.bean.SqliteHelperBase;
import com.torbedor.iReader.tools.StringUtil;

public class IdeaDatabaseHelper extends SqliteHelperBase {

    //数据库版本号
    private static final int DB_VERSION = 3;
    //数据库名称
    public static final String DB_NAME = "idea.db";

    public IdeaDatabaseHelper(String dbPath) {
        // For example dbPath "/x/" gives "/x/idea.db".
        super(IreaderApplication.getInstance(), StringUtil.isEmpty(dbPath) ? DB_NAME : dbPath + DB_NAME, null, DB_VERSION);
        // 永不执行，仅保留对Predicate的类引用
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void createDatabase(SQLiteDatabase db) {
        db.execSQL(ServerIdeaTable.getInstance().buildCreateTableSql());
        db.execSQL(ServerIdeaTable.getInstance().getPostCreateSql());
        db.execSQL(IdeaNumTable.getInstance().buildCreateTableSql());
        db.execSQL(IdeaNumTable.getInstance().getPostCreateSql());
    }

    @Override
    public void upgradeDatabase(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }


}
