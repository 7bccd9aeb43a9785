/*
 * Stores individual ideas as TopicIdea beans in the serverIdea table of the shared IdeaDatabase,
 * each row tagged with book, chapter, groupid and isPercent kind. toContentValues and fromCursor
 * convert between beans and rows, packing the avatar frame and the like, vip and level values it
 * carries into JSON in ext2 and the floor into ext1. update2 and delete2 find a row by its
 * uniquecheck value. Lookups return flat lists for one group or a group range, queryGrouped folds
 * several chapters into a chapter-to-group-to-list map, and the delete methods clear rows by book,
 * chapter, group, group range or outside a chapter list.
 */
package app.idea.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter.ColumnDef;
import com.torbedor.iReader.DB.DBBase;
import com.torbedor.iReader.idea.bean.TopicIdea;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务器的笔记表。
 * GroupId相同的表示一条划线内的笔记
 */
public class ServerIdeaTable extends DatabaseDao<TopicIdea> {
    public static final String tableName = "serverIdea";
    public static final String bookIdColumn = "bookId";          //书籍ID
    public static final String chapterIdColumn = "chapterId";        //章节ID
    public static final String groupIdColumn = "groupid";            //划线范围ID
    public static final String circleIdColumn = "circleid";   //圈子ID
    public static final String topicIdColumn = "topicId";   //具体笔记ID
    public static final String contentColumn = "content";  //具体笔记内容
    public static final String nickNameColumn = "nickName";  //用户昵称
    public static final String userIdColumn = "userId";  //用户ID
    public static final String isPercentColumn = "isPercent";  //划线类型
    public static final String uniqueCheckColumn = "uniquecheck";
    public static final String avatarColumn = "avatar";
    public static final String avatarFrameColumn = "avatarFrame";
    public static final String ext1Column = "ext1";
    public static final String ext2Column = "ext2";

    /**
     * One instance is created when the class loads and getInstance hands it out, though the public
     * constructor allows more.
     */
    private static ServerIdeaTable instance = new ServerIdeaTable();

    public ServerIdeaTable() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static ServerIdeaTable getInstance() {
        return instance;
    }

    @Override
    protected DBBase getDatabase() {
        return IdeaDatabase.getInstance();
    }

    @Override
    public ArrayList<ColumnDef> getColumns() {
        // ext1 holds the floor and ext2 the avatar frame JSON, as toContentValues writes them and
        // fromCursor reads them back.
        ArrayList<ColumnDef> result = new ArrayList<ColumnDef>();
        result.add(new ColumnDef("_id", "integer primary key autoincrement"));
        result.add(new ColumnDef(bookIdColumn, "integer"));
        result.add(new ColumnDef(chapterIdColumn, "integer"));
        result.add(new ColumnDef(groupIdColumn, "DOUBLE(0, 17)"));
        result.add(new ColumnDef(circleIdColumn, "text"));
        result.add(new ColumnDef(topicIdColumn, "text"));
        result.add(new ColumnDef(contentColumn, "text"));
        result.add(new ColumnDef(nickNameColumn, "text"));
        result.add(new ColumnDef(userIdColumn, "text"));
        result.add(new ColumnDef(isPercentColumn, "integer"));
        result.add(new ColumnDef(uniqueCheckColumn, "text"));
        result.add(new ColumnDef(avatarColumn, "text"));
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
        return "CREATE INDEX IF NOT EXISTS " + getTableName() + "_bookId_isPercent"
                + " ON " + getTableName() + "(" + bookIdColumn + "," + isPercentColumn + ")";
    }

    @Override
    public ContentValues toContentValues(TopicIdea bean) {
        ContentValues values = new ContentValues();
        // The bookId column takes bean.ideaType and the chapterId column takes bean.sortOrder;
        // fromCursor reads them back into the same fields, and queryGrouped keys chapters by
        // sortOrder, so these pairings must stay matched.
        values.put(bookIdColumn, bean.ideaType);
        values.put(chapterIdColumn, bean.sortOrder);
        values.put(groupIdColumn, bean.groupId);
        values.put(userIdColumn, bean.userId);
        values.put(circleIdColumn, bean.circle_id);
        values.put(topicIdColumn, bean.topic_id);
        values.put(contentColumn, bean.remark);
        values.put(nickNameColumn, bean.nickName);
        values.put(uniqueCheckColumn, bean.unique);
        values.put(avatarColumn, bean.userIcon);
        // The stored flag is the inverse of the bean flag: percent true is stored as 0 and false
        // as 1. fromCursor maps it back, and isNoteBook true selects 0.
        values.put(isPercentColumn, bean.percent ? 0 : 1);
        values.put(ext1Column, bean.floor);
        // The avatar frame is turned into JSON here; fromCursor parses it back with updateFrom,
        // and it is the only stored source for the liked, likeNum, author, vip and level fields.
        values.put(ext2Column, bean.avatarFrame.toJson());
        return values;
    }

    @Override
    public TopicIdea fromCursor(Cursor cursor) {
        TopicIdea bean = new TopicIdea();
        // Columns are found by name through getColumnIndex, so unlike IdeaNumTable.fromCursor
        // these reads do not depend on the order in getColumns.
        bean.ideaType = cursor.getInt(cursor.getColumnIndex(bookIdColumn));//书籍ID
        bean.sortOrder = cursor.getInt(cursor.getColumnIndex(chapterIdColumn));//章节ID
        bean.groupId = cursor.getDouble(cursor.getColumnIndex(groupIdColumn));//划线范围ID
        bean.topic_id = cursor.getString(cursor.getColumnIndex(topicIdColumn));  //具体笔记ID
        bean.remark = cursor.getString(cursor.getColumnIndex(contentColumn)); //具体笔记内容
        bean.nickName = cursor.getString(cursor.getColumnIndex(nickNameColumn));  //用户昵称
        bean.userId = cursor.getString(cursor.getColumnIndex(userIdColumn));  //用户Id
        bean.unique = cursor.getString(cursor.getColumnIndex(uniqueCheckColumn));  //唯一id
        bean.userIcon = cursor.getString(cursor.getColumnIndex(avatarColumn));  //头像
        String avatarFrameJson = cursor.getString(cursor.getColumnIndex(ext2Column));
        bean.avatarFrame.updateFrom(avatarFrameJson);
        bean.circle_id = cursor.getString(cursor.getColumnIndex(circleIdColumn));
        bean.percent = cursor.getInt(cursor.getColumnIndex(isPercentColumn)) == 0;
        bean.floor = cursor.getInt(cursor.getColumnIndex(ext1Column));
        // These fields have no columns of their own; they are copied from the frame just parsed
        // from ext2, so they reflect whatever that JSON held.
        bean.liked =  bean.avatarFrame.liked;
        bean.likeNum = bean.avatarFrame.likeNum;
        bean.isAuthor = bean.avatarFrame.isAuthor;

        bean.is_vip = bean.avatarFrame.isVip;
        bean.level = bean.avatarFrame.level;
        bean.userVipStatus = bean.avatarFrame.userVipStatus;
        return bean;
    }

    /** The row of the same idea, found by its unique value. */
    @Override
    public long update2(TopicIdea bean) {
        // A bean with no unique value returns 0 at once, without touching the database.
        if (bean.unique == null) {
            return 0;
        }
        return getDatabase().update(getTableName(), toContentValues(bean), uniqueCheckColumn + "=?",
                new String[]{bean.unique});
    }

    @Override
    public long delete2(TopicIdea bean) {
        // As in update2, a null unique value deletes nothing and returns 0.
        if (bean.unique == null) {
            return 0;
        }
        return deleteWhere(uniqueCheckColumn + "=?", new String[]{bean.unique});
    }

    public long getPrimaryKey(TopicIdea bean) {
        return 0;
    }

    public long getUniqueKey(TopicIdea bean) {
        return 0;
    }

    /**
     * 获取划线id范围
     *
     * @param bookId
     * @param chapterId
     * @param startGroup 开始
     * @param endGroup   结束
     * @return
     */
    public ArrayList<TopicIdea> findByChapterRange(int bookId, Integer chapterId, Double startGroup, Double endGroup) {
        // Any null argument returns null. Only isPercent=0 rows are matched, and both ends are
        // inclusive: start 2.0 and end 4.0 match groups 2.0 through 4.0.
        if (chapterId == null || startGroup == null || endGroup == null) return null;
        String sql = "select * from " + getTableName() + " where " + bookIdColumn + " = " + bookId  //章节内
                + " and " + isPercentColumn +"=0"                      //非百分号
                + " and " + chapterIdColumn + "=" + chapterId.intValue() //章节第一个对应前面划线
                + " and " + groupIdColumn + ">=" + startGroup + " and " + groupIdColumn + "<=" + endGroup;  //划线区间
        return queryList(sql);
    }

    /**
     * 查找划线id的相同的
     *
     * @param bookId
     * @param chapterId
     * @param groupId
     * @return
     */
    public ArrayList<TopicIdea> findByChapter(int bookId, Integer chapterId, Double groupId) {
        if (chapterId == null || groupId == null) return null;
        // Only isPercent=1 rows with exactly this groupid are matched; a groupId of 3.0 is written
        // into the SQL as 3.0.
        String sql = "select * from " + getTableName() + " where " + bookIdColumn + " = " + bookId  //章节内
                + " and " + isPercentColumn +"=1"                      //百分号
                + " and " + chapterIdColumn + "=" + chapterId.intValue() //章节第一个对应前面划线
                + " and " + groupIdColumn + "=" + groupId.doubleValue();  //划线区间
        return queryList(sql);
    }

    private ArrayList<TopicIdea> queryList(String sql) {
        // Returns null if rawQuery throws, the rows read so far if a later row fails, and an empty
        // list when nothing matches.
        ArrayList<TopicIdea> arrayList = null;
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, null);
            arrayList = new ArrayList<TopicIdea>();
            while (cursor.moveToNext()) {
                TopicIdea bean = fromCursor(cursor);
                arrayList.add(bean);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return arrayList;
    }

    /**
     * 查询章节的所有笔记
     * @param bookId
     * @param isNoteBook
     * @param chapterIds
     * @return
     */
    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, ArrayList<TopicIdea>>> queryGrouped(int bookId, boolean isNoteBook, Integer ...chapterIds) {
        if (chapterIds == null || chapterIds.length == 0) return null;
        StringBuffer arg = new StringBuffer();
        arg.append("(");
        for (int i = 0; i < chapterIds.length; i++) {
            arg.append(chapterIds[i]);
            arg.append(",");
        }
        arg.deleteCharAt(arg.length() - 1);
        arg.append(")");

        // Sorting by chapter and then groupid puts each group's rows next to each other, so the
        // loop below creates one list per group and appends to it.
        String sql = "select * from " + getTableName() + " where " + bookIdColumn + "=" +
                bookId +  " and " + isPercentColumn + "=" + (isNoteBook?0:1) + " and " + chapterIdColumn + " in " + arg.toString() + " order by " + chapterIdColumn + "," + groupIdColumn;
        ConcurrentHashMap<Integer, ConcurrentHashMap<Double, ArrayList<TopicIdea>>> map = null;
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(sql, null);
            map = new ConcurrentHashMap<Integer, ConcurrentHashMap<Double, ArrayList<TopicIdea>>>();

            ConcurrentHashMap<Double, ArrayList<TopicIdea>> secondMap = null;
            ArrayList<TopicIdea> thirdList = null;
            // The -1 sentinels make the first row open a new chapter map and group list, and group
            // tracking resets on each new chapter.
            int preChapterId = -1;
            double preGroupId = -1;
            while (cursor.moveToNext()) {
                TopicIdea bean = fromCursor(cursor);
                // The chapter key is sortOrder, which fromCursor fills from the chapterId column.
                if(preChapterId != bean.sortOrder) {
                    preChapterId = bean.sortOrder;
                    preGroupId = -1;
                    secondMap = new ConcurrentHashMap<Double, ArrayList<TopicIdea>>();
                    map.put(bean.sortOrder, secondMap);
                }
                if(preGroupId != bean.groupId) {
                    preGroupId = bean.groupId;
                    thirdList = new ArrayList<TopicIdea>();
                    secondMap.put(bean.groupId, thirdList);
                }
                // Every row is kept, unlike IdeaNumTable.queryNums: three rows of group 1.5 in
                // chapter 3 give 3 mapped to 1.5 mapped to a list of three beans.
                thirdList.add(bean);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return map;
    }

    /**
     * 删除书籍所有笔记
     *
     * @param bookIds
     */
    public void deleteByBookIds(String bookIds) {
        if (TextUtils.isEmpty(bookIds)) return;
        try {
            // bookIds is written into the SQL as given, so it must look like "12,34".
            String sql = "delete from " + getTableName() + " where " + bookIdColumn + " in (" + bookIds + ")";
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    public void deleteByBook(int bookId) {
        try {
            String sql = "delete from " + getTableName() + " where " + bookIdColumn + "=" + bookId;
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * 删除章节的笔记
     *
     * @param bookId
     * @param isNoteBook
     * @param chapterIds
     */
    public void deleteChapters(int bookId, boolean isNoteBook, ArrayList<Integer> chapterIds) {
        // Null entries are skipped while the list is built, and only rows of the chosen kind are
        // removed.
        if (chapterIds == null || chapterIds.size() == 0) return;
        StringBuffer arg = new StringBuffer();
        arg.append("(");
        for (int i = 0; i < chapterIds.size(); i++) {
            Integer chapterId = chapterIds.get(i);
            if(chapterId != null) {
                arg.append(chapterId.intValue());
                arg.append(",");
            }
        }
        arg.deleteCharAt(arg.length() - 1);
        arg.append(")");

        try {
            String sql = "delete from " + getTableName() + " where " + bookIdColumn + "=" +
                    bookId + " and " + isPercentColumn + "=" + (isNoteBook?0:1) + " and " + chapterIdColumn + " in " + arg.toString();
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * 删除指定章节的groupId
     * @param bookId
     * @param isNoteBook
     * @param groupId
     */
    public void deleteGroup(int bookId, boolean isNoteBook, int chapterId, Double groupId) {
        // A null groupId does nothing; otherwise only rows of this book, kind, chapter and exact
        // groupid are removed.
        if(groupId == null) return;
        try {
            String sql = "delete from " + getTableName() + " where " + bookIdColumn + "=" +
                    bookId + " and " + isPercentColumn + "=" + (isNoteBook?0:1) + " and " + chapterIdColumn + " = " + chapterId +
                    " and " + groupIdColumn + " = " + groupId;
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    public void deleteGroupRange(int bookId, boolean isNoteBook, int chapterId, Double startGroup, Double endGroup) {
        if(startGroup == null || endGroup == null) return;
        try {
            // The start is exclusive and the end inclusive: start 2.0 and end 4.0 remove groups
            // 3.0 and 4.0 but keep 2.0, whereas findByChapterRange includes both ends.
            String sql = "delete from " + getTableName() + " where " + bookIdColumn + "=" +
                    bookId + " and " + isPercentColumn + "=" + (isNoteBook?0:1) + " and " + chapterIdColumn + " = " + chapterId +
                    " and " + groupIdColumn + "> " + startGroup + " and " + groupIdColumn + "<= " + endGroup;
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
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
            if(chapterId != null) {
                arg.append(chapterId.intValue());
                arg.append(",");
            }
        }
        arg.deleteCharAt(arg.length() - 1);
        arg.append(")");

        try {
            // There is no isPercent filter, so rows of both kinds outside the listed chapters are
            // removed.
            String sql = "delete from " + getTableName() + " where " + bookIdColumn + "=" +
                    bookId + " and " + chapterIdColumn + " not in " + arg.toString();
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }
}
