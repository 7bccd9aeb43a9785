/*
 * Stores idea counts in the serverIdeaNum table of the shared IdeaDatabase, each row holding a
 * book, chapter, groupid and isPercent kind together with its num. Beans reach the table through
 * toContentValues and come back through fromCursor, whose positional reads depend on the column
 * order set in getColumns. update2 and delete2 find rows by the four key fields through KEY_WHERE
 * and keyArgs. queryNums folds the rows of several chapters into a chapter-to-group-to-count map,
 * and the delete methods clear rows by book, by chapter list or outside a chapter list, with
 * numbers written into the SQL text.
 */
package app.idea.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter.ColumnDef;
import com.torbedor.iReader.DB.DBBase;
import com.torbedor.iReader.idea.bean.IdeaCountEntry;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务器的笔记数量表
 */
public class IdeaNumTable extends DatabaseDao<IdeaCountEntry> {
    public static final String tableName = "serverIdeaNum";
    public static final String bookIdColumn = "bookId";          //书籍ID
    public static final String chapterIdColumn = "chapterId";        //章节ID
    public static final String groupIdColumn = "groupid";            //划线Id
    public static final String isPercentColumn = "isPercent";  //划线类型
    public static final String numColumn = "num";
    public static final String ext1Column = "ext1";
    public static final String ext2Column = "ext2";

    /**
     * One instance is created when the class loads and getInstance hands it out, but the public
     * constructor still lets callers make more.
     */
    private static IdeaNumTable instance = new IdeaNumTable();

    public IdeaNumTable() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static IdeaNumTable getInstance() {
        return instance;
    }

    @Override
    protected DBBase getDatabase() {
        return IdeaDatabase.getInstance();
    }

    @Override
    public ArrayList<ColumnDef> getColumns() {
        // Order matters here: under select * the _id column is index 0, then bookId 1, chapterId
        // 2, groupid 3, isPercent 4 and num 5, exactly the indexes fromCursor reads, so adding or
        // moving a column shifts them. ext1 and ext2 are never written by toContentValues, so they
        // stay null.
        ArrayList<ColumnDef> result = new ArrayList<ColumnDef>();
        result.add(new ColumnDef("_id", "integer primary key autoincrement"));
        result.add(new ColumnDef(bookIdColumn, "integer"));
        result.add(new ColumnDef(chapterIdColumn, "integer"));
        result.add(new ColumnDef(groupIdColumn, "DOUBLE(0, 17)"));
        result.add(new ColumnDef(isPercentColumn, "integer"));
        result.add(new ColumnDef(numColumn, "integer"));
        result.add(new ColumnDef(ext1Column, "text"));
        result.add(new ColumnDef(ext2Column, "text"));
        return result;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public String getPostCreateSql() {
        // The index covers bookId and isPercent, the pair that queryNums and deleteChapters filter
        // on first.
        return "CREATE INDEX IF NOT EXISTS " + getTableName() + "_bookId_isPercent"
                + " ON " + getTableName() + "(" + bookIdColumn + "," + isPercentColumn + ")";
    }

    @Override
    public ContentValues toContentValues(IdeaCountEntry bean) {
        ContentValues values = new ContentValues();
        values.put(bookIdColumn, bean.bookId);
        values.put(chapterIdColumn, bean.chapterId);
        values.put(groupIdColumn, bean.groupId);
        values.put(numColumn, bean.num);
        // percent true is stored as 0 and false as 1; fromCursor maps 0 back to true, and
        // queryNums with isNoteBook true selects isPercent=0.
        values.put(isPercentColumn, bean.percent ? 0 : 1);
        return values;
    }

    @Override
    public IdeaCountEntry fromCursor(Cursor cursor) {
        IdeaCountEntry bean = new IdeaCountEntry();
        // Indexes are positions, not names, and rely on the column order in getColumns.
        bean.bookId = cursor.getInt(1);//书籍ID
        bean.chapterId = cursor.getInt(2);//章节ID
        bean.groupId = cursor.getDouble(3);//划线范围ID
        bean.percent = cursor.getInt(4) == 0;//划线
        bean.num = cursor.getInt(5);  //笔记数量
        return bean;
    }

    public long insertBean(IdeaCountEntry bean) {
        // If the insert throws, the exception is swallowed and -1 is returned.
        long result = -1;
        try {
            result = getDatabase().insert(getTableName(), null, toContentValues(bean));
        } catch (Exception e) {
        }
        return result;
    }

    /** The row of the same book, chapter, group and kind. */
    private String[] keyArgs(IdeaCountEntry bean) {
        // Values follow the placeholder order of KEY_WHERE: bookId, chapterId, groupId, then the
        // kind with the same 0/1 inversion as toContentValues; a groupId of 2.5 becomes "2.5".
        return new String[]{String.valueOf(bean.bookId), String.valueOf(bean.chapterId),
                String.valueOf(bean.groupId), String.valueOf(bean.percent ? 0 : 1)};
    }

    private static final String KEY_WHERE = bookIdColumn + "=? and " + chapterIdColumn + "=? and "
            + groupIdColumn + "=? and " + isPercentColumn + "=?";

    @Override
    public long update2(IdeaCountEntry bean) {
        // Every row matching all four key values is rewritten with the bean's values, and the
        // database update result is returned.
        return getDatabase().update(getTableName(), toContentValues(bean), KEY_WHERE, keyArgs(bean));
    }

    @Override
    public long delete2(IdeaCountEntry bean) {
        return deleteWhere(KEY_WHERE, keyArgs(bean));
    }

    public long getPrimaryKey(IdeaCountEntry bean) {
        return 0;
    }

    public long getUniqueKey(IdeaCountEntry bean) {
        return 0;
    }

    /**
     * 查询章节的所有划线笔记数量
     *
     * @param bookId
     * @param isNoteBook
     * @param chapterIds
     * @return
     */
    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> queryNums(int bookId, boolean isNoteBook, Integer... chapterIds) {
        // A null or empty chapter list returns null, not an empty map, so callers must check for
        // null.
        if (chapterIds == null || chapterIds.length == 0) return null;

        StringBuffer arg = new StringBuffer();
        arg.append("(");
        // Each id is followed by a comma and the trailing comma is removed below, so ids 3 and 5
        // give "(3,5)".
        for (int i = 0; i < chapterIds.length; i++) {
            arg.append(chapterIds[i]);
            arg.append(",");
        }
        arg.deleteCharAt(arg.length() - 1);
        arg.append(")");

        // Sorting by chapter and then groupid puts each chapter's rows, and each group's rows
        // within it, next to each other, which the loop below needs to create every inner map only
        // once.
        String sql = "select * from " + getTableName() + " where " + bookIdColumn + " = " +
                bookId + " and " + isPercentColumn + "=" + (isNoteBook?0:1) + " and " + chapterIdColumn + " in " + arg.toString()
                + " order by " + chapterIdColumn + "," + groupIdColumn;
        ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> map = null;
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, null);
            // The map is made only after rawQuery returns, so a failing query gives null, while a
            // failure during iteration returns the map filled so far.
            map = new ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>>();
            ConcurrentHashMap<Double, Integer> secondMap = null;
            // The -1 sentinels force a new inner map for the first row, and group tracking is
            // reset on every new chapter.
            int preChapterId = -1;
            double preGroupId = -1;
            while (cursor.moveToNext()) {
                IdeaCountEntry countBean = fromCursor(cursor);
                if (preChapterId != countBean.chapterId) {
                    preChapterId = countBean.chapterId;
                    preGroupId = -1;
                    secondMap = new ConcurrentHashMap<Double, Integer>();
                    map.put(countBean.chapterId, secondMap);
                }
                // Only the first row of a repeated group keeps its count: rows (chapter 3, group
                // 1.0, num 4) then (3, 1.0, 7) leave 1.0 mapped to 4.
                if(preGroupId != countBean.groupId) {
                    preGroupId = countBean.groupId;
                    secondMap.put(countBean.groupId, countBean.num);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return map;
    }

    /**
     * 删除书籍所有笔记数量
     *
     * @param bookIds
     */
    public void deleteByBookIds(String bookIds) {
        if (TextUtils.isEmpty(bookIds)) return;
        try {
            // bookIds is written into the SQL as given, so it must be a comma-separated list of
            // numbers such as "12,34", giving in (12,34).
            String sql = "delete from " + getTableName() + " where " + bookIdColumn + " in (" + bookIds + ")";
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public void deleteByBook(int bookId) {
        try {
            // Both isPercent kinds of the book are removed.
            String sql = "delete from " + getTableName() + " where " + bookIdColumn + "=" + bookId;
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 删除章节的笔记
     *
     * @param bookId
     * @param isNoteBook
     * @param chapterIds
     */
    public void deleteChapters(int bookId, boolean isNoteBook, Integer... chapterIds) {
        if (chapterIds == null || chapterIds.length == 0) return;
        StringBuffer arg = new StringBuffer();
        arg.append("(");
        for (int i = 0; i < chapterIds.length; i++) {
            arg.append(chapterIds[i]);
            arg.append(",");
        }
        arg.deleteCharAt(arg.length() - 1);
        arg.append(")");

        try {
            // Only rows of the chosen kind are removed, unlike deleteChaptersNotIn, which ignores
            // the kind.
            String sql = "delete from " + getTableName() + " where " + bookIdColumn + "=" +
                    bookId + " and " + isPercentColumn + "=" + (isNoteBook?0:1) + " and " + chapterIdColumn + " in " + arg.toString();
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 删除章节以外的笔记
     *
     * @param bookId
     * @param chapterIds
     */
    public void deleteChaptersNotIn(int bookId, ArrayList<Integer> chapterIds) {
        if (chapterIds == null || chapterIds.size() == 0) return;
        StringBuffer arg = new StringBuffer();
        arg.append("(");
        for (int i = 0; i < chapterIds.size(); i++) {
            Integer chapterId = chapterIds.get(i);
            // Null entries are skipped, so [3, null, 5] gives "(3,5)".
            if(chapterId != null) {
                arg.append(chapterId.intValue());
                arg.append(",");
            }
        }
        arg.deleteCharAt(arg.length() - 1);
        arg.append(")");

        try {
            // Rows of the book in either kind are removed unless their chapter is listed, so only
            // the listed chapters remain.
            String sql = "delete from " + getTableName() + " where " + bookIdColumn + "=" +
                    bookId + " and " + chapterIdColumn + " not in " + arg.toString();
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
