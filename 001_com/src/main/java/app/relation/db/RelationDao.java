/*
 * Caches one Relation per book id and relation type in the relation table, building on
 * DatabaseDao, whose generic insert2, update2 and delete2 hooks are routed to the typed methods
 * here. toContentValues and toRelation map fields in both directions; ext1 holds relationListener,
 * while ext2 and ext3 are declared but never written. RelationManager calls deleteRelation and
 * then purgeExpired, so each refresh replaces the old row and prunes anything older than
 * EXPIRE_MILLIS. Failures are logged and come back as 0 or null rather than being thrown.
 */
package app.relation.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.idea.cache.DatabaseDao;
import app.relation.RelationManager;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DBBase;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.Relation;

import java.util.ArrayList;

public class RelationDao extends DatabaseDao {

    private static final String COLUMN_BOOK_ID = "bookid";
    private static final String COLUMN_RELATION_BOOK_ID = "relationBookId";
    private static final String COLUMN_RELATION_FINE_BOOK_ID = "relationFineBookId";
    /**
     * findRelation and deleteRelation both build their WHERE clauses from this constant, so it
     * must match the column that getColumns declares.
     */
    private static final String COLUMN_RELATION_TYPE = "relationtType";
    private static final String COLUMN_RELATION_BOOK_TYPE = "relationBookType";
    private static final String COLUMN_TIME = "time";
    private static final String COLUMN_EXT1 = "ext1";
    private static final String COLUMN_EXT2 = "ext2";
    private static final String COLUMN_EXT3 = "ext3";

    /**
     * Created eagerly when the class loads, so getInstance needs no lock.
     */
    private static RelationDao instance = new RelationDao();

    public static RelationDao getInstance() {
        return instance;
    }

    @Override
    public long delete2(Object obj) {
        return deleteRelation((Relation)obj);
    }

    @Override
    public long update2(Object obj) {
        return updateRelation((Relation)obj);
    }

    @Override
    public long insert2(Object obj) {
        // Generic inserts go through purgeExpired, which calls the base insert2 and then prunes
        // old rows.
        return purgeExpired((Relation)obj);
    }

    @Override
    protected DBBase getDatabase() {
        return DBAdapter.getInstance();
    }

    @Override
    public ArrayList<DBAdapter.ColumnDef> getColumns() {
        ArrayList<DBAdapter.ColumnDef> list = new ArrayList<DBAdapter.ColumnDef>();
        list.add(new DBAdapter.ColumnDef("_id", "integer primary key autoincrement"));
        list.add(new DBAdapter.ColumnDef(COLUMN_BOOK_ID, "integer"));
        list.add(new DBAdapter.ColumnDef(COLUMN_RELATION_BOOK_ID, "integer"));
        list.add(new DBAdapter.ColumnDef(COLUMN_RELATION_FINE_BOOK_ID, "integer"));
        list.add(new DBAdapter.ColumnDef(COLUMN_RELATION_BOOK_TYPE, "integer"));
        list.add(new DBAdapter.ColumnDef(COLUMN_RELATION_TYPE, "integer"));
        list.add(new DBAdapter.ColumnDef(COLUMN_TIME, "text"));
        list.add(new DBAdapter.ColumnDef(COLUMN_EXT1, "text"));
        list.add(new DBAdapter.ColumnDef(COLUMN_EXT2, "text"));
        list.add(new DBAdapter.ColumnDef(COLUMN_EXT3, "text"));
        return list;
    }

    @Override
    public String getTableName() {
        return "relation";
    }

    @Override
    protected ContentValues toContentValues(Object obj) {
        return toContentValues((Relation)obj);
    }

    /**
     * _id is left out so the autoincrement column assigns it. ext2 and ext3 are never filled.
     */
    protected ContentValues toContentValues(Relation entry) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_BOOK_ID, entry.bookId);
        values.put(COLUMN_RELATION_BOOK_ID, entry.relationBookId);
        values.put(COLUMN_RELATION_FINE_BOOK_ID, entry.relationFineBookId);
        values.put(COLUMN_RELATION_BOOK_TYPE, entry.relationBookType);
        values.put(COLUMN_RELATION_TYPE, entry.relationType);
        values.put(COLUMN_TIME, entry.time);
        values.put(COLUMN_EXT1, entry.relationListener);
        return values;
    }

    @Override
    protected Object fromCursor(Cursor c) {
        return toRelation(c);
    }

    /**
     * The entry is created before any column is read, so a failing read returns a partly filled
     * Relation rather than null.
     */
    protected Relation toRelation(Cursor c) {
        Relation entry = null;
        try {
            entry = new Relation();
            entry.id = c.getLong(c.getColumnIndex("_id"));
            int index = c.getColumnIndex(COLUMN_BOOK_ID);
            entry.bookId = c.getInt(index);
            entry.relationBookId = c.getInt(c.getColumnIndex(COLUMN_RELATION_BOOK_ID));
            entry.relationFineBookId = c.getInt(c.getColumnIndex(COLUMN_RELATION_FINE_BOOK_ID));
            entry.relationBookType = c.getInt(c.getColumnIndex(COLUMN_RELATION_BOOK_TYPE));
            entry.relationType = c.getInt(c.getColumnIndex(COLUMN_RELATION_TYPE));
            entry.time = c.getLong(c.getColumnIndex(COLUMN_TIME));
            entry.relationListener = c.getString(c.getColumnIndex(COLUMN_EXT1));

        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return entry;
    }

    /**
     * Returns the first matching row only, or null when there is no match or the query fails.
     */
    public Relation findRelation(int bid, int type) {

        Relation relation = null;

        DBBase db = getDatabase();
        // Both ints are concatenated straight into the SQL; no placeholders are used.
        String sql = "select * from " + getTableName() + " where " + COLUMN_RELATION_TYPE + "=" + type + " and " + COLUMN_BOOK_ID + "=" + bid;
        Cursor c = null;
        try {
            c = db.rawQuery(sql, null);
            if (c.moveToFirst()) {
                relation = toRelation(c);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(c);
        }
        return relation;
    }

    public long updateRelation(Relation relation) {
        long id = 0;
        DBBase db = getDatabase();
        try {
            // Matches on _id alone, so relation.id must come from a stored row for any row to
            // change.
            id = db.update(getTableName(), toContentValues(relation), "_id=" + relation.id, null);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return id;
    }

    public long deleteRelation(Relation relation) {
        if (relation == null) {
            return 0;
        }
        long id = 0;
        DBBase db = getDatabase();
        try {
            // Deletes every row for the bookId and relationType pair, whatever its id.
            id = db.delete(getTableName(), COLUMN_RELATION_TYPE + "=" + relation.relationType
                    + " and " + COLUMN_BOOK_ID + "=" + relation.bookId, null);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return id;
    }

    /**
     * Inserts first, then deletes rows whose time is below now minus 7,200,000 ms. The row just
     * inserted carries the current time and so survives. The insert's result is returned.
     */
    public long purgeExpired(Relation relation) {

        long id = super.insert2(relation);

        DBBase db = getDatabase();
        long expireTime = System.currentTimeMillis() - RelationManager.EXPIRE_MILLIS;
        try {
            db.delete(getTableName(), COLUMN_TIME + "<" + expireTime, null);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        return id;
    }

    /**
     * 删除指定书籍的关联数据
     */
    public void deleteByBookIds(String bookIds) {
        // bookIds goes inside IN (...) as given, so "12,34" becomes "in (12,34)". An empty or null
        // string returns before any SQL runs.
        if (TextUtils.isEmpty(bookIds)) {
            return;
        }
        try {
            getDatabase().execSQL("delete from " + getTableName() + " where " + COLUMN_BOOK_ID
                    + " in " + "(" + bookIds + ")");
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

}
