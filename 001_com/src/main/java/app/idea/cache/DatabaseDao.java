/*
 * Generic base for table access objects: a subclass supplies the database, table name, column list
 * and the mapping between a bean and ContentValues or a Cursor. From those parts the base class
 * builds table creation, upsert and batch writes. createTable builds its statement from getColumns
 * and then runs the optional getPostCreateSql statement. insert2 depends on the subclass update2
 * to tell whether a row already exists, and each batch method runs its per-item calls inside one
 * transaction on the same database object.
 */
package app.idea.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DBAdapter.ColumnDef;
import com.torbedor.iReader.DB.DBBase;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class DatabaseDao<T> {

    public static final int STATUS_NONE = 0;
    public static final int STATUS_ACTIVE = 1;

    public static final String ID_COLUMN = "_id";
    /**
     * Column type that ParagraphIdeaDao gives to its ideaid column, so that key is assigned by the
     * database.
     */
    public static final String ID_COLUMN_TYPE = "integer primary key autoincrement";

    public DatabaseDao() {
        // 永不执行，仅保留对Predicate的类引用
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Failures are logged and swallowed, so a caller gets no signal that the table was not
     * created.
     */
    public void createTable() {
        try {
            DBBase db = getDatabase();
            db.execSQL(buildCreateTableSql());
            String postSql = getPostCreateSql();
            if (!StringUtil.isEmpty(postSql)) {
                db.execSQL(postSql);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Columns come out in list order; for example table t with (a integer, b text) gives "create
     * table if not exists t (a integer,b text);". Returns null when getColumns returns null.
     */
    public String buildCreateTableSql() {
        ArrayList<ColumnDef> columnList = getColumns();
        if (columnList == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists").append(" ");
        sb.append(getTableName()).append(" ");
        sb.append("(");
        int len = columnList.size();
        for (int i = 0; i < len; i++) {
            ColumnDef def = columnList.get(i);
            if (def == null) {
                continue;
            }
            sb.append(def.columnName).append(" ");
            sb.append(def.columnType);
            if (i != len - 1) {
                sb.append(",");
            }
        }
        sb.append(");");
        return sb.toString();
    }

    protected abstract DBBase getDatabase();


    /**
     * Upsert: update2 runs first, and a new row is inserted only when it changed zero rows. The
     * return is the database insert result, or -1 when an existing row was updated or an exception
     * was thrown.
     */
    public long insert2(T bean) {
        long ret = -1;
        try {
            long updataRet = update2(bean);
            if(updataRet==0){
                ret = getDatabase().insert(getTableName(), null, toContentValues(bean));
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return ret;
    }

    /**
     * Default has no extra statement; createTable skips the post-create step when this is empty.
     */
    public String getPostCreateSql() {
        return null;
    }

    protected abstract ContentValues toContentValues(T t);

    protected abstract T fromCursor(Cursor cursor);

    public abstract String getTableName();

    public abstract long delete2(T t);

    public abstract long update2(T t);

    public abstract ArrayList<DBAdapter.ColumnDef> getColumns();


    /**
     * Each item goes through insert2 in one transaction, and insert2 logs its own failures, so one
     * bad item does not stop the others. The return value stays -1 on every path.
     */
    public long insertAll(ArrayList<T> infos) {
        long ret = -1;
        DBBase db = getDatabase();
        if (infos == null || infos.size() == 0)
            return ret;
        if (db == null) {
            return ret;
        }
        try {
            db.beginTransaction();
            int len = infos.size();
            for (int i = 0; i < len; i++) {
                insert2(infos.get(i));
            }
            db.setTransactionSuccessful();

        } catch (Exception e) {
            LOG.e(e);
        } finally {
            // Runs on every path so the transaction opened above is always ended, committed only
            // if setTransactionSuccessful was reached.
            db.endTransaction();
        }
        return ret;
    }

    /**
     * 在同一事务中逐条更新list中的数据
     */
    public long insertAllFromList(List<T> infos) {
        // Only update2 runs per item, so beans with no matching row are not added; the return
        // stays -1.
        long ret = -1;
        DBBase db = getDatabase();
        if (infos == null || infos.size() == 0)
            return ret;
        if (db == null) {
            return ret;
        }
        try {
            db.beginTransaction();
            int len = infos.size();
            for (int i = 0; i < len; i++) {
                update2(infos.get(i));
            }
            db.setTransactionSuccessful();

        } catch (Exception e) {
            LOG.e(e);
        } finally {
            db.endTransaction();
        }
        return ret;
    }


    // 通用删除方法
    public long deleteWhere(String strWhere,
                            String[] params) {
        // Returns the deleted row count from the database, or 0 when there is no database or the
        // delete throws.
        long ret = 0;
        DBBase db = getDatabase();
        if (db == null)
            return ret;
        try {
            ret = db.delete(getTableName(), strWhere, params);
        } catch (Exception e) {
            LOG.e(e);
        }
        return ret;
    }

}
