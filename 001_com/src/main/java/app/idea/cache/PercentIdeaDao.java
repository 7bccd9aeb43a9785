package app.idea.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DBBase;
import com.torbedor.iReader.idea.bean.IdeaCounter;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Data access object for the percentIdea table: it turns PercentIdeaBean objects into
 * ContentValues and back, and the DatabaseDao hooks it overrides (delete2, update2, fromCursor,
 * toContentValues, getColumns, getTableName, getDatabase) route generic calls to the typed methods
 * below.
 */
public class PercentIdeaDao extends DatabaseDao {
    /**
     * Shared instance created when the class loads and returned by getInstance; the constructor is
     * public, so other instances can still be made.
     */
    private static PercentIdeaDao INSTANCE = new PercentIdeaDao();

    public PercentIdeaDao() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public long delete2(Object obj) {
        return deleteByUniqueCheck((PercentIdeaBean) obj);
    }

    @Override
    public long update2(Object obj) {
        PercentIdeaBean percentIdeaBean = (PercentIdeaBean) obj;
        return updateByUniqueCheck(percentIdeaBean);
    }

    public long update6(PercentIdeaBean percentIdeaBean) {
        return updateByUniqueCheck(percentIdeaBean);
    }

    @Override
    public Object fromCursor(Cursor cursor) {
        return parseBean(cursor);
    }

    @Override
    public ContentValues toContentValues(Object obj) {
        return toContentValues((PercentIdeaBean) obj);
    }

    public static PercentIdeaDao getInstance() {
        return INSTANCE;
    }

    @Override
    protected DBBase getDatabase() {
        return DBAdapter.getInstance();
    }

    public static final String TABLE_NAME = "percentIdea";

    public static final String COLUMN_BOOK_ID = "bookId";
    public static final String COLUMN_CHAPTER_ID = "chapterId";
    public static final String COLUMN_CHAPTER_NAME = "chapterName";
    public static final String COLUMN_REMARK = "remark";
    public static final String COLUMN_POSITION_START = "positionS";
    public static final String COLUMN_POSITION_END = "positionE";
    public static final String COLUMN_SUMMARY = "summary";
    public static final String COLUMN_UNIQUE_CHECK = "uniquecheck";
    public static final String COLUMN_MARK_TIME = "markTime";
    public static final String COLUMN_PERCENT = "percent";
    public static final String COLUMN_NOTE_TYPE = "noteType";

    public static final String COLUMN_EXT1 = "ext1";
    public static final String COLUMN_EXT2 = "ext2";
    public static final String COLUMN_EXT3 = "ext3";

    @Override
    public ArrayList<DBAdapter.ColumnDef> getColumns() {
        ArrayList<DBAdapter.ColumnDef> columnDefs = new ArrayList<DBAdapter.ColumnDef>();
        columnDefs.add(new DBAdapter.ColumnDef("_id", "integer primary key autoincrement"));
        columnDefs.add(new DBAdapter.ColumnDef(COLUMN_BOOK_ID, "integer"));
        columnDefs.add(new DBAdapter.ColumnDef(COLUMN_CHAPTER_ID, "integer"));
        columnDefs.add(new DBAdapter.ColumnDef(COLUMN_CHAPTER_NAME, "text"));
        columnDefs.add(new DBAdapter.ColumnDef(COLUMN_REMARK, "text"));
        columnDefs.add(new DBAdapter.ColumnDef(COLUMN_POSITION_START, "text"));
        columnDefs.add(new DBAdapter.ColumnDef(COLUMN_POSITION_END, "text"));
        columnDefs.add(new DBAdapter.ColumnDef(COLUMN_SUMMARY, "text"));
        columnDefs.add(new DBAdapter.ColumnDef(COLUMN_UNIQUE_CHECK, "text UNIQUE"));
        columnDefs.add(new DBAdapter.ColumnDef(COLUMN_MARK_TIME, "text"));
        columnDefs.add(new DBAdapter.ColumnDef(COLUMN_PERCENT, "DOUBLE(0, 17)"));
        columnDefs.add(new DBAdapter.ColumnDef(COLUMN_NOTE_TYPE, "integer"));
        columnDefs.add(new DBAdapter.ColumnDef(COLUMN_EXT1, "text"));
        columnDefs.add(new DBAdapter.ColumnDef(COLUMN_EXT2, "text"));
        columnDefs.add(new DBAdapter.ColumnDef(COLUMN_EXT3, "text"));
        return columnDefs;
    }

    /**
     * _id is left out, so an insert lets the database assign it and an update keeps the existing
     * id.
     */
    public ContentValues toContentValues(PercentIdeaBean idea) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_BOOK_ID, idea.bookId);
        cv.put(COLUMN_CHAPTER_ID, idea.chapterId);
        cv.put(COLUMN_CHAPTER_NAME, idea.chapterName);
        cv.put(COLUMN_REMARK, idea.remark);
        cv.put(COLUMN_POSITION_START, idea.positionS);
        cv.put(COLUMN_POSITION_END, idea.positionE);
        cv.put(COLUMN_SUMMARY, idea.summary);
        cv.put(COLUMN_UNIQUE_CHECK, idea.unique);
        // A nonzero style is stored as the mark time; a style of 0 is replaced by the current time
        // in milliseconds, so a bean with style 0 gets a fresh timestamp on every insert or
        // update.
        cv.put(COLUMN_MARK_TIME, idea.style != 0 ? idea.style : System.currentTimeMillis());
        cv.put(COLUMN_PERCENT, idea.percent);
        cv.put(COLUMN_NOTE_TYPE, idea.noteType);
        // The floor value is kept in the generic ext1 column.
        cv.put(COLUMN_EXT1, idea.floor);
        return cv;
    }

    /**
     * Inverse of toContentValues: the mark time comes back into style as a long, and ext1 comes
     * back into floor, so a bean survives a write and read round trip.
     */
    public PercentIdeaBean parseBean(Cursor cursor) {
        PercentIdeaBean idea = new PercentIdeaBean();
        idea.id = cursor.getInt(cursor.getColumnIndex("_id"));
        idea.bookId = cursor.getInt(cursor.getColumnIndex(COLUMN_BOOK_ID));
        idea.chapterId = cursor.getInt(cursor.getColumnIndex(COLUMN_CHAPTER_ID));
        idea.chapterName = cursor.getString(cursor.getColumnIndex(COLUMN_CHAPTER_NAME));
        idea.remark = cursor.getString(cursor.getColumnIndex(COLUMN_REMARK));
        idea.positionS = cursor.getString(cursor.getColumnIndex(COLUMN_POSITION_START));
        idea.positionE = cursor.getString(cursor.getColumnIndex(COLUMN_POSITION_END));
        idea.summary = cursor.getString(cursor.getColumnIndex(COLUMN_SUMMARY));
        idea.unique = cursor.getString(cursor.getColumnIndex(COLUMN_UNIQUE_CHECK));
        idea.style = cursor.getLong(cursor.getColumnIndex(COLUMN_MARK_TIME));
        idea.percent = cursor.getDouble(cursor.getColumnIndex(COLUMN_PERCENT));
        idea.noteType = cursor.getInt(cursor.getColumnIndex(COLUMN_NOTE_TYPE));
        idea.chapterName = cursor.getString(cursor.getColumnIndex(COLUMN_CHAPTER_NAME));
        idea.floor = cursor.getInt(cursor.getColumnIndex(COLUMN_EXT1));
        LOG.I("PercentIdeaBean", "PercentIdeaBean idea.floor:" + idea.floor);
        return idea;
    }


    /**
     * Returns null when no row has this id or when the query throws.
     */
    public PercentIdeaBean findById(long id) {
        Cursor c = null;
        PercentIdeaBean result = null;
        try {
            String s = "select * from " + getTableName() + " where _id=" + id;
            c = getDatabase().rawQuery(s, null);
            if (c.moveToFirst()) {
                result = parseBean(c);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(c);
        }
        return result;
    }

    public PercentIdeaBean findByUniqueCheck(String uniqueCheck) {
        Cursor c = null;
        PercentIdeaBean result = null;
        try {
            String s = "select * from " + getTableName() + " where " + COLUMN_UNIQUE_CHECK + "=?";
            // String.valueOf on a null String returns "null", so a null key searches for that
            // literal text instead of failing.
            c = getDatabase().rawQuery(s, new String[]{String.valueOf(uniqueCheck)});
            if (c.moveToFirst()) {
                result = parseBean(c);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(c);
        }
        return result;
    }

    /**
     * Counts matching rows without parsing them; any exception leaves the result false.
     */
    public boolean existsByUniqueCheck(String uniqueCheck) {
        Cursor c = null;
        boolean result = false;
        try {
            String s = "select * from " + getTableName() + " where " + COLUMN_UNIQUE_CHECK + "=?";
            c = getDatabase().rawQuery(s, new String[]{String.valueOf(uniqueCheck)});
            result = c.getCount() > 0;
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(c);
        }
        return result;
    }

    /**
     * Rows come back newest first by the markTime column.
     */
    public ArrayList<PercentIdeaBean> findByBookId(long bookId) {
        return queryList("select * from " + getTableName() + " where " + COLUMN_BOOK_ID + "=" + bookId + " order by " + COLUMN_MARK_TIME + " desc");
    }

    /**
     * Both range ends are inclusive; the tiny constant is added to rangeEnd inside SQLite, not in
     * Java.
     */
    public ArrayList<PercentIdeaBean> findByBookChapterPercent(long bookId, int chapterId, double rangeStart, double rangeEnd) {
        return queryList("select * from " + getTableName() + " where " + COLUMN_BOOK_ID + "=" + bookId + " and " + COLUMN_CHAPTER_ID +
                "=" + chapterId + " and " + COLUMN_PERCENT + ">=" + String.valueOf(rangeStart) + " and " +
                COLUMN_PERCENT + "<= " + rangeEnd + "+0.0000000000000001");    //浮点数不精确所以手动进位
    }


    /**
     * Returns an empty list when nothing matches and null when rawQuery itself throws. If parsing
     * fails partway through, it returns the rows read up to that point, because the list exists
     * before the loop.
     */
    private ArrayList<PercentIdeaBean> queryList(String s) {
        ArrayList<PercentIdeaBean> result = null;
        Cursor c = null;
        try {
            c = getDatabase().rawQuery(s, null);
            result = new ArrayList<PercentIdeaBean>();
            while (c.moveToNext()) {
                result.add(parseBean(c));
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(c);
        }
        return result;
    }

    /**
     * Returns the number of rows changed: 0 when no row has this unique value or the update
     * throws.
     */
    public long updateByUniqueCheck(PercentIdeaBean idea) {
        long ret = 0;
        try {
            ret = getDatabase().update(getTableName(), toContentValues(idea), COLUMN_UNIQUE_CHECK + "=?",
                    new String[]{idea.unique});
        } catch (Exception e) {
            LOG.e(e);
        }
        return ret;
    }

    /**
     * Failures are only logged; the caller gets no signal.
     */
    public void deleteById(long id) {
        try {
            getDatabase().delete(getTableName(), "_id=?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * A return of -1 means the delete threw; 0 means no row matched.
     */
    public long deleteByUniqueCheck(PercentIdeaBean item) {
        long ret = -1;
        try {
            ret = getDatabase().delete(getTableName(), COLUMN_UNIQUE_CHECK + "=?",
                    new String[]{item.getUnique()});
        } catch (Exception e) {
            LOG.e(e);
        }
        return ret;
    }

    public void deleteByBookId(long bookId) {
        try {
            getDatabase().delete(getTableName(), COLUMN_BOOK_ID + "=?", new String[]{String.valueOf(bookId)});
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Builds chapterId -> (percent -> Counter) for one book. It depends on the order by clause,
     * which puts rows with the same chapter and the same percent next to each other. For example,
     * the rows (3, 0.5, type 1), (3, 0.5, type 2), (3, 0.7, type 1), (4, 0.5, type 1) give {3:
     * {0.5: total 2, noteCount 1; 0.7: total 1, noteCount 1}, 4: {0.5: total 1, noteCount 1}}.
     */
    public HashMap<Integer, HashMap<Double, IdeaCounter.Counter>> getChapterPercentCounts(long bookId) {
        HashMap<Integer, HashMap<Double, IdeaCounter.Counter>> chapterCounter = new HashMap<Integer, HashMap<Double, IdeaCounter.Counter>>();
        Cursor c = null;
        try {
            String sql = "select * from " + getTableName() + " where " + COLUMN_BOOK_ID + "= " + bookId + " order by " + COLUMN_CHAPTER_ID + "," + COLUMN_PERCENT;
            c = getDatabase().rawQuery(sql, null);
            // The -1 start value makes the first row open a new chapter map.
            int lastChapterId = -1;
            double lastPercent = 0;
            HashMap<Double, IdeaCounter.Counter> chapter = null;
            IdeaCounter.Counter counter = null;
            while (c.moveToNext()) {
                int curChapterId = c.getInt(c.getColumnIndex(COLUMN_CHAPTER_ID));
                double curPercent = c.getDouble(c.getColumnIndex(COLUMN_PERCENT));
                int curNodeType = c.getInt(c.getColumnIndex(COLUMN_NOTE_TYPE));

                if (curChapterId != lastChapterId) {
                    chapter = new HashMap<Double, IdeaCounter.Counter>();
                    chapterCounter.put(curChapterId, chapter);
                    lastChapterId = curChapterId;
                    // Clearing counter makes a new chapter start a new bucket, even if its first
                    // percent equals the last percent of the previous chapter.
                    counter = null;
                }

                // Percents are compared with exact double equality, so only identical stored
                // values share a counter.
                if (counter == null || curPercent != lastPercent) {
                    counter = new IdeaCounter.Counter();
                    chapter.put(curPercent, counter);
                    lastPercent = curPercent;
                }
                // Every row adds to total, whatever its note type.
                counter.total++;
                // note type 2 counts only towards the total
                if (curNodeType != 2) {
                    counter.noteCount++;
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return chapterCounter;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

}
