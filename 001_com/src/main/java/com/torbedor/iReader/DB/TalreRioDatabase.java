/*
 * Stores chapter vote records, and vote attempts that did not go through, in talrerio.db, a
 * separate database reached through one shared instance. openDatabase chooses where the file
 * lives, on external storage when present and otherwise in the app's database directory, deletes
 * any copy in the other place, and opens it through TalreRioDbHelper, which builds its tables from
 * the SQL strings generated here. Saves keep one vote row per book and chapter by deleting the old
 * row first. Most reads return open cursors the caller must close, or null on error, and most
 * write errors are swallowed.
 */
package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.ArrayMap;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.idea.bean.SqliteHelperBase;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.Util;

import app.talrerio.TalreRioItem;
import app.talrerio.FailVoteItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TalreRioDatabase extends DBBase {
    public static final String DB_NAME = "talrerio.db";

    /**
     * Passed to TalreRioDbHelper as the schema version; raising it makes that helper run the table
     * creation statements again through its upgrade path.
     */
    public static final int DB_VERSION = 1;

    //章节投票表名
    public static final String TABLE_CHAP_VOTE = "talreRio";

    public static final String TABLE_FAIL_VOTE = "failvote";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_BOOK_ID = "bookId";
    public static final String COLUMN_CHAP_INDEX = "chapIndex";
    public static final String COLUMN_VOTE_COUNT = "voteCount";
    public static final String COLUMN_EXPIRE = "expire";
    public static final String COLUMN_IS_SHOW = "isShow";
    public static final String COLUMN_START_TIME = "startTime";

    //是否投过票 1:投过票 -1:没有投过票
    public static final String COLUMN_IS_VOTED = "isVoted";

    /**
     * These share the names bookId and isVoted with the vote table's columns, which is why
     * queryFailVotes and buildFailVoteValues can use COLUMN_BOOK_ID and COLUMN_IS_VOTED on the
     * fail table.
     */
    public static final String COLUMN_FAIL_BOOK_ID = "bookId";
    public static final String COLUMN_CHAPTER = "chapter";
    public static final String COLUMN_FAIL_IS_VOTED = "isVoted";

    /**
     * Replaced each time openDatabase actually opens the file; mDB holds the connection it
     * returns.
     */
    private SqliteHelperBase dbHelper;
    /**
     * Cleared by close, so the next getInstance call builds a fresh object whose database must be
     * opened again.
     */
    private static TalreRioDatabase instance;

    private TalreRioDatabase(){
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static TalreRioDatabase getInstance() {
        if (instance == null) {
            synchronized (TalreRioDatabase.class) {
                if (instance == null) {
                    instance = new TalreRioDatabase();
                }
            }
        }
        return instance;
    }

    /**
     * Passes true, so the database is opened whether or not its file already exists.
     */
    @Override
    public void init() {
        openDatabase(true);
    }

    @Override
    public void open() {
        if (!isOpen()) {
            init();
        }
    }

    /**
     * Closing also drops the shared instance, but only when a connection was open; a caller still
     * holding the old reference keeps an object whose mDB is closed.
     */
    @Override
    public void close() {
        if (mDB != null) {
            mDB.close();
            instance = null;
        }
    }

    /**
     * Fail vote table: book id, chapter and voted flag, with book id and chapter passed as the key
     * columns.
     */
    public String createFailVoteTableSql(){
        List<Column> cls = new ArrayList<Column>();
        cls.add(new Column(COLUMN_FAIL_BOOK_ID, "integer"));
        cls.add(new Column(COLUMN_CHAPTER, "integer"));
        cls.add(new Column(COLUMN_FAIL_IS_VOTED, "integer"));
        return generateCreateTableSql(TABLE_FAIL_VOTE,cls,COLUMN_FAIL_BOOK_ID,COLUMN_CHAPTER);
    }

    /**
     * Vote table: one row per book and chapter index, with book id and chapter index passed as the
     * key columns.
     */
    public String createTalreRioTableSql(){
        List<Column> cls = new ArrayList<Column>();
        cls.add(new Column(COLUMN_BOOK_ID, "integer"));
        cls.add(new Column(COLUMN_CHAP_INDEX, "integer"));
        cls.add(new Column(COLUMN_VOTE_COUNT, "integer"));
        cls.add(new Column(COLUMN_EXPIRE, "integer"));
        cls.add(new Column(COLUMN_IS_SHOW, "integer"));
        cls.add(new Column(COLUMN_START_TIME, "text"));
        cls.add(new Column(COLUMN_IS_VOTED, "integer"));
        return generateCreateTableSql(TABLE_CHAP_VOTE,cls,COLUMN_BOOK_ID,COLUMN_CHAP_INDEX);
    }

    /**
     * Removes every vote row for one book; errors are logged and not rethrown.
     */
    public void deleteByBookId(String bookId) {
        try {
            delete(TABLE_CHAP_VOTE,
                    COLUMN_BOOK_ID+"=? ",
                    new String[]{bookId});
        } catch (Exception e) {
            LOG.E("DB",e.toString());
        }
    }

    /**
     * 根据章节的index和bookId的范围查询符合条件章节投票的个数
     */
    public Cursor countChapVotes(String bookId, int startIndex, int endIndex) {
        // Returns a one-row cursor whose only column is the count, or null when the query throws;
        // the caller must close it. The range is inclusive at both ends, so startIndex 3 and
        // endIndex 5 counts chapters 3, 4 and 5. Indexes are bound as strings, and the integer
        // column type lets SQLite compare them as numbers.
        Cursor cursor = null;
        StringBuilder sb = new StringBuilder();
        sb.append("select count(*) from ");
        sb.append(TABLE_CHAP_VOTE);
        sb.append(" where ");
        sb.append(COLUMN_BOOK_ID);
        sb.append(" = ?");
        sb.append(" and ");
        sb.append(COLUMN_CHAP_INDEX);
        sb.append(" >= ?");
        sb.append(" and ");
        sb.append(COLUMN_CHAP_INDEX);
        sb.append(" <= ?");
        try {
            cursor = rawQuery(sb.toString(),
                    new String[]{bookId, String.valueOf(startIndex), String.valueOf(endIndex)});
        } catch (Exception e) {
        }
        return cursor;
    }

    /**
     * 根据章节的index和bookId的范围查询符合条件的章节投票
     */
    public Cursor queryChapVotes(String bookId, int startIndex, int endIndex) {
        // Same inclusive range as countChapVotes but returns the full rows; null on error, and the
        // caller closes the cursor.
        Cursor cursor = null;
        try {
            cursor = query(TABLE_CHAP_VOTE, null,
                    COLUMN_BOOK_ID + "=? and "
                            + COLUMN_CHAP_INDEX + " >= ? and "
                            + COLUMN_CHAP_INDEX + " <= ?",
                    new String[]{bookId, String.valueOf(startIndex), String.valueOf(endIndex)},
                    null, null, null);
        } catch (Exception e) {
        }
        return cursor;
    }

    /**
     * Looks up the vote row for one chapter, with the chapter index given as text; null on error.
     */
    public Cursor queryTalreRio(String bookId, String chapIndex) {
        Cursor cursor = null;
        try {
            cursor = query(TABLE_CHAP_VOTE, null,
                    COLUMN_BOOK_ID + "=? and "
                            + COLUMN_CHAP_INDEX + "=?",
                    new String[]{bookId, chapIndex},
                    null, null, null);
        } catch (Exception e) {
        }
        return cursor;
    }

    /**
     * 保存投票章节
     */
    public void saveTalreRio(TalreRioItem talreRioItem) {
        // A null item is ignored.
        if(talreRioItem == null){
            return;
        }
        try {
            // Deleting the existing row before inserting keeps a single row per book and chapter;
            // an error in either step is logged.
            delete(TABLE_CHAP_VOTE,
                    COLUMN_BOOK_ID +"=? and "+ COLUMN_CHAP_INDEX+"=?",
                    new String[]{talreRioItem.bookId, String.valueOf(talreRioItem.chapIndex)});
            insert(TABLE_CHAP_VOTE, null, buildTalreRioValues(talreRioItem));
        } catch (Exception e) {
            LOG.E("DB", e.toString());
        }
    }

    /**
     * 查询该章是否投过票
     */
    public boolean isVoted(String bookId, String chapIndex) {
        // Reads only the first matching row and returns true only when it stores 1, matching the 1
        // or -1 written by buildTalreRioValues; a missing row, any other value or an error all
        // give false. The cursor is closed in every case.
        Cursor cursor = null;
        try {
            cursor = query(TABLE_CHAP_VOTE, null,
                    COLUMN_BOOK_ID + "=? and "
                            + COLUMN_CHAP_INDEX + "=?",
                    new String[]{bookId, chapIndex},
                    null, null, null);
            if (cursor.moveToFirst()) {
                int isVoted = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_VOTED));
                return isVoted == 1;
            }
        } catch (Exception e) {
            LOG.E("DB", e.toString());
        } finally {
            Util.close(cursor);
        }
        return false;
    }

    /**
     * 保存投票失败的章节
     */
    public void saveFailVote(String bookId, String chapIndex, String isVoted) {
        try {
            // Same replace rule as saveTalreRio, for the fail table; any error is dropped without
            // logging.
            mDB.delete(TABLE_FAIL_VOTE,
                    COLUMN_FAIL_BOOK_ID +"=? and "+ COLUMN_CHAPTER+"=?",
                    new String[]{bookId, String.valueOf(chapIndex)});
            // chapIndex and isVoted arrive as strings and are stored as given.
            ContentValues cv = buildFailVoteValues(bookId,chapIndex,isVoted);
            mDB.insert(TABLE_FAIL_VOTE, null, cv);
        } catch (Exception e) {
        }
    }

    /**
     * 条件查询投票失败的章节
     */
    public Cursor queryFailVotes(String bookId) {
        // Unlike the other reads, this has no try block, so a query error or a null mDB reaches
        // the caller.
        Cursor cursor = mDB.query(TABLE_FAIL_VOTE, null,
                COLUMN_BOOK_ID+"=?",
                new String[]{bookId},
                null,null,null);
        return cursor;
    }

    /**
     * Returns every fail vote row, or null on error.
     */
    public Cursor queryAllFailVotes() {
        Cursor cursor = null;
        try {
            cursor = mDB.rawQuery("select * from "+TABLE_FAIL_VOTE,null);
        } catch (Exception e) {}
        return cursor;
    }

    /**
     * Groups fail votes by book id in one pass, appending each row to its book's list in cursor
     * order. Rows (7, chapter 1) and (7, chapter 4) give one entry, key 7, holding both items. On
     * an error the rows read so far are returned, or an empty map if none were.
     */
    public Map<String, List<FailVoteItem>> getFailVotesByBook(){
        Map<String, List<FailVoteItem>> ret = new ArrayMap<String, List<FailVoteItem>>();
        Cursor cursor = null;
        try {
            cursor = mDB.rawQuery("select * from "+TABLE_FAIL_VOTE,null);
            FailVoteItem item = null;
            while (cursor.moveToNext()) {
                item = new FailVoteItem();
                item.bookId = cursor.getString(cursor.getColumnIndex(COLUMN_FAIL_BOOK_ID));
                item.chapter = cursor.getInt(cursor.getColumnIndex(COLUMN_CHAPTER));
                item.isVoted = cursor.getInt(cursor.getColumnIndex(COLUMN_FAIL_IS_VOTED));
                List<FailVoteItem> list = null;
                if(ret.containsKey(item.bookId)){
                    list = ret.get(item.bookId);
                }else{
                    list = new ArrayList<FailVoteItem>();
                }
                list.add(item);
                ret.put(item.bookId,list);
            }
        } catch (Exception e) {
        } finally {
            com.torbedor.iReader.tools.Util.close(cursor);
        }
        return ret;
    }

    /**
     * 删除投票失败的章节
     */
    public void deleteFailVotes(String bookId,List<String> chapIndexs){
        // Builds one placeholder per chapter after the book id placeholder: for bookId 7 and
        // chapters 1 and 4, args becomes [7, 1, 4] and the clause ends in "in (?, ?)". chapIndexs
        // must not be null, since its size is read before the try block.
        StringBuilder builder = new StringBuilder();
        Object[] args = new Object[chapIndexs.size() + 1];
        args[0] = bookId;
        builder.append("(");
        for(int i = 0; i < chapIndexs.size(); i++){
            if(i != 0){
                builder.append(", ");
            }
            builder.append("?");
            args[i + 1] = chapIndexs.get(i);
        }
        builder.append(")");
        String sql = "delete from "+TABLE_FAIL_VOTE+" where "+COLUMN_FAIL_BOOK_ID+" = ? and "+COLUMN_CHAPTER+" in "+ builder.toString();
        try {
            // Execution errors are dropped without logging.
            mDB.execSQL(sql, args);
        } catch (Exception e) {
        }
    }

    /**
     * Removes one fail row; errors are dropped.
     */
    public void deleteFailVote(String bookId, String chapter){
        try {
            mDB.delete(TABLE_FAIL_VOTE, COLUMN_FAIL_BOOK_ID+"=? and "+COLUMN_CHAPTER+"=?", new String[]{bookId, chapter});
        } catch (Exception e) {
        }
    }

    /**
     * Maps a vote item to the vote table's columns.
     */
    private ContentValues buildTalreRioValues(TalreRioItem item){
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_BOOK_ID, item.bookId);
        cv.put(COLUMN_CHAP_INDEX, item.chapIndex);
        cv.put(COLUMN_VOTE_COUNT, item.voteCount);
        cv.put(COLUMN_EXPIRE, item.expire);
        cv.put(COLUMN_IS_SHOW, item.isShow);
        cv.put(COLUMN_START_TIME, item.startTime);
        // Stored as 1 or -1, the values isVoted reads back.
        cv.put(COLUMN_IS_VOTED,item.isVoted?1:-1);
        return cv;
    }

    /**
     * Writes the flag under COLUMN_IS_VOTED, which names the same column as COLUMN_FAIL_IS_VOTED.
     */
    private ContentValues buildFailVoteValues(String bookId, String chapIndex, String isVoted){
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_FAIL_BOOK_ID, bookId);
        cv.put(COLUMN_CHAPTER, chapIndex);
        cv.put(COLUMN_IS_VOTED,isVoted);
        return cv;
    }


    /**
     * Before returning the connection it reopens only when the file has gone missing, since reopen
     * passes false.
     */
    public SQLiteDatabase getDatabase() {
        getInstance().reopen();
        return mDB;
    }

    public void reopen() {
        openDatabase(false);
    }

    // 选择数据库所在位置, 并删除另一位置上的数据库文件
    public void openDatabase(boolean used) {
        // PANTH stays empty when there is no SD card, and TalreRioDbHelper then receives the bare
        // file name.
        String PANTH = "";
        File dbFile = null;
        File oldDbFile = null;
        // With an SD card the file lives under the talrerio directory and the copy in the app's
        // database directory is deleted; without one the roles swap, so after this step the other
        // location holds no copy.
        if (StorageUtil.hasSdcard(false)) {
            PANTH = PATH.getTalreRioDir();
            dbFile = new File(PANTH + DB_NAME);
            try {
                // 删除默认位置旧的数据库文件
                oldDbFile = IreaderApplication.getInstance().getDatabasePath(DB_NAME);
            } catch (Exception e) {
                LOG.E("log", e.getMessage());
            }
        } else {
            dbFile = IreaderApplication.getInstance().getDatabasePath(DB_NAME);
            oldDbFile = new File(PATH.getTalreRioDir() + DB_NAME);
        }
        if (oldDbFile != null && oldDbFile.exists()) {
            oldDbFile.delete();
        }
        synchronized (this) {
            // A new helper and connection are made when used is true or the file is missing;
            // otherwise the current mDB is kept. Opening errors are swallowed, leaving mDB as it
            // was, and the lock keeps two threads from building helpers at once on the same
            // instance.
            if (!dbFile.exists() || used) {
                try {
                    dbHelper = new TalreRioDbHelper(PANTH);
                    mDB = dbHelper.openDatabase();
                } catch (Exception e) {

                }
            }
        }
    }

}
