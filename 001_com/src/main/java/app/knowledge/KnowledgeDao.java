/*
 * Stores and loads per-chapter knowledge records, keyed by book id and chapter index together with
 * entity text, a flag and a time string. The class plugs into DatabaseDao by supplying the
 * database, table name, column definitions and conversions between cursor and ContentValues. The
 * generic delete2 and update2 calls cast their argument to KnowledgeDbBean before running the
 * typed versions. Database errors are logged and swallowed, so callers get 0 or null instead of an
 * exception.
 */
package app.knowledge;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DBBase;
import com.torbedor.iReader.knowledge.bean.KnowledgeDbBean;
import com.torbedor.iReader.tools.LOG;

import app.idea.cache.DatabaseDao;

import java.util.ArrayList;

public class KnowledgeDao extends DatabaseDao {

    /**
     * The holder class is loaded on the first getInstance call, which creates the single instance
     * at that point.
     */
    private static class InstanceHolder {
        public static KnowledgeDao instance = new KnowledgeDao();
    }

    public static KnowledgeDao getInstance() {
        return InstanceHolder.instance;
    }

    private KnowledgeDao() {
    }

    public static final String  tableName = "knowledge";
    public static final String bookIdColumn = "bookId";
    public static final String chapterIdColumn = "chapterId";
    public static final String entityColumn = "entity";
    public static final String enableEntityColumn = "enableEntity";
    public static final String timeColumn = "time";


    @Override
    protected DBBase getDatabase() {
        return DBAdapter.getInstance();
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public long delete2(Object obj) {
        // Passing any object other than a KnowledgeDbBean throws ClassCastException here, before
        // the try block in deleteBean.
        return deleteBean((KnowledgeDbBean) obj);
    }

    @Override
    public long update2(Object obj) {
        return updateBean((KnowledgeDbBean) obj);
    }

    @Override
    protected Object fromCursor(Cursor cursor) {
        return buildBean(cursor);
    }

    @Override
    protected ContentValues toContentValues(Object obj) {
        return buildValues((KnowledgeDbBean) obj);
    }

    @Override
    public ArrayList<DBAdapter.ColumnDef> getColumns() {
        ArrayList<DBAdapter.ColumnDef> columns = new ArrayList<>();

        columns.add(new DBAdapter.ColumnDef(bookIdColumn, "integer"));
        columns.add(new DBAdapter.ColumnDef(chapterIdColumn, "integer"));
        columns.add(new DBAdapter.ColumnDef(entityColumn, "text"));
        columns.add(new DBAdapter.ColumnDef(enableEntityColumn, "integer"));
        columns.add(new DBAdapter.ColumnDef(timeColumn, "text"));

        StringBuffer buffer = new StringBuffer("PRIMARY KEY(");
        buffer.append(bookIdColumn).append(",").append(chapterIdColumn).append(")");
        // The last entry is not a real column but the composite clause PRIMARY
        // KEY(bookId,chapterId), passed with an empty type.
        columns.add(new DBAdapter.ColumnDef(buffer.toString(), ""));

        return columns;
    }


    protected ContentValues buildValues(KnowledgeDbBean item) {
        ContentValues values = new ContentValues();
        values.put(bookIdColumn, item.bookId);
        // The bean's chapterIndex is stored in the chapterId column.
        values.put(chapterIdColumn, item.chapterIndex);
        values.put(entityColumn, item.entity);
        values.put(enableEntityColumn, item.enableEntity);
        values.put(timeColumn, item.time);
        return values;
    }

    protected KnowledgeDbBean buildBean(Cursor cursor) {
        try {
            KnowledgeDbBean item = new KnowledgeDbBean();
            // If a column is missing, getColumnIndex returns -1, the getter throws, and the method
            // logs the error and returns null.
            item.bookId = cursor.getInt(cursor.getColumnIndex(bookIdColumn));
            item.chapterIndex = cursor.getInt(cursor.getColumnIndex(chapterIdColumn));
            item.entity = cursor.getString(cursor.getColumnIndex(entityColumn));
            item.enableEntity = cursor.getInt(cursor.getColumnIndex(enableEntityColumn));
            item.time = cursor.getString(cursor.getColumnIndex(timeColumn));
            return item;
        } catch (Exception e) {
            LOG.e(e);
        }
        return null;
    }


    public long updateBean(KnowledgeDbBean item) {
        if (item == null)
            return 0;

        long ret = 0;

        try {
            ContentValues values = buildValues(item);
            // Returns the database's update result for the row matching both keys, or 0 when the
            // item is null or the call fails.
            ret = getDatabase().update(getTableName(), values, bookIdColumn + "=? AND " + chapterIdColumn + "=?",
                    new String[]{String.valueOf(item.bookId), String.valueOf(item.chapterIndex)});
        } catch (Exception e) {
            LOG.e(e);
        }
        return ret;
    }

    public long deleteBean(KnowledgeDbBean item) {
        if (item == null)
            return 0;

        long ret = 0;
        try {
            // Deletes by the same composite key as updateBean, returning 0 on null input or
            // failure.
            ret = getDatabase().delete(getTableName(), bookIdColumn + "=? AND " + chapterIdColumn + "=?",
                    new String[]{String.valueOf(item.bookId), String.valueOf(item.chapterIndex)});
        } catch (Exception e) {
            LOG.e(e);
        }
        return ret;
    }

    public KnowledgeDbBean queryBean(String strBookId, String strChapterIndex) {
        KnowledgeDbBean item = null;
        Cursor cursor = null;
        try {
            // The ids are bound as strings. Because of the composite primary key, at most one row
            // can match, so only the first row is read.
            cursor = getDatabase().query(getTableName(), null,  bookIdColumn + "=? AND " + chapterIdColumn + "=?",
                    new String[]{strBookId, strChapterIndex}, null, null, null);
            if (cursor.moveToFirst()) {
                item = buildBean(cursor);

            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            // The cursor is closed on every path, and the method returns null when no row matches
            // or the query fails.
            if (cursor != null)
                cursor.close();
        }
        return item;
    }
}
