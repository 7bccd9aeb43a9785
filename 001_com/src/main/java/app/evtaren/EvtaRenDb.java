/*
 * Stores a per-account list of EvtaRen items in one SQLite file, with each account's rows in its
 * own table named TABLE_PREFIX plus the current user name. A lazily created singleton opens the
 * file through EvtaRenDbHelper, whose onCreate runs createTableSql. Every query rebuilds the table
 * name from Account on each call, so a different signed-in user reaches a different table without
 * reopening. Rows are written in bulk by insertOrReplaceAll or one at a time by replaceBook, and
 * removed softly through flagDel. Reads skip flagged rows and map each cursor row back to an
 * EvtaRen with parseAlbum.
 */
package app.evtaren;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBBase;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.cloud3.vo.EvtaRen;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

public class EvtaRenDb extends DBBase {
    /**
     * Suffix of the file name; getDbName puts a user name in front of it.
     */
    public static final String DB_NAME = "evtaren.db";
    public static final int DB_VERSION = 1;
    /**
     * Prefix of every per-account table; getUserNameFromTables cuts exactly this many characters
     * off a table name to get the user back.
     */
    public static final String TABLE_PREFIX = "evtaren_";

    /**
     * Autoincrement row key; parseAlbum never reads it, since items are keyed by bookid.
     */
    public static final String COL_ID = "_id";
    /**
     * Declared UNIQUE, so an "insert or replace" with a bookid already present removes the old row
     * before inserting the new one.
     */
    public static final String COL_BOOK_ID = "bookid";
    public static final String COL_TYPE = "type";
    public static final String COL_NAME = "name";
    public static final String COL_AUTHOR = "author";
    public static final String COL_PLAYER = "player";
    public static final String COL_DOWNLOAD_TIME = "downloadTime";
    public static final String COL_COVER = "cover";
    /**
     * A value of 1 marks a soft-deleted row; every list query keeps only rows where this is not 1.
     */
    public static final String COL_FLAG_DEL = "flagDel";
    /**
     * queryByAsset selects rows where this is 1 or rows where it is 0.
     */
    public static final String COL_FLAG_ASSET = "flagAsset";
    public static final String COL_PINYIN = "pinyin";
    public static final String COL_PINYIN_ALL = "pinyinall";
    public static final String COL_EXT_TXT1 = "ext_txt1";
    public static final String COL_EXT_TXT2 = "ext_txt2";
    public static final String COL_EXT_TXT3 = "ext_txt3";
    public static final String COL_EXT_TXT4 = "ext_txt4";
    public static final String COL_EXT_TXT5 = "ext_txt5";

    /**
     * Created on the first getInstance call and set back to null by close().
     */
    private static EvtaRenDb instance;

    /**
     * The null check is repeated inside the class lock, so two threads racing here cannot both run
     * the constructor.
     */
    public static EvtaRenDb getInstance() {
        if (instance == null) {
            synchronized (EvtaRenDb.class) {
                if (instance == null) {
                    instance = new EvtaRenDb();
                }
            }
        }
        return instance;
    }

    private EvtaRenDb() {
        super();
        // The database is opened right away, so every caller of getInstance gets an instance that
        // has already tried to open.
        init();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void init() {
        // A new helper is made on each call; getWritableDatabase runs onCreate on first use, which
        // creates the table only for the account signed in at that moment.
        SQLiteOpenHelper dbhelper = new EvtaRenDbHelper();
        try {
            mDB = dbhelper.getWritableDatabase();
        } catch (Throwable e) {
            // the database stays as it was if it cannot be opened
        }
    }

    @Override
    public synchronized void open() {
        if (!isOpen()) {
            init();
        }
    }

    @Override
    public synchronized void close() {
        // The singleton is cleared before closing, so a later getInstance builds and opens a new
        // object instead of returning this closed one.
        instance = null;
        if (mDB != null) {
            mDB.close();
        }
        // mDB is set to null so that a later open() on this object calls init again.
        mDB = null;
    }

    /**
     * The name is built fresh from Account on each call; for example, user "u1" gives
     * "evtaren_u1".
     */
    public static String getUserTableName() {
        return TABLE_PREFIX + Account.getInstance().getUserName();
    }

    /**
     * For example, "u1" gives "u1evtaren.db".
     */
    public static String getDbName(String userName) {
        return userName + DB_NAME;
    }

    /**
     * Whatever the parameter name says, the value is matched against sqlite_master's name, so it
     * must be a full table name such as "evtaren_u1". The method returns true when a matching row
     * exists, and false when none exists or when an error is logged.
     */
    public boolean tableExists(String userName) {
        boolean ret = false;
        Cursor cursor = null;
        try {
            cursor = rawQuery("select * from sqlite_master where type=? and name=?", new String[]{"table", userName});
            if (cursor != null && cursor.moveToFirst()) {
                ret = true;
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cursor);
        }

        return ret;
    }

    /**
     * Returns the user part of the first sqlite_master name that matches the prefix pattern, or
     * null when there is no match or an error occurs. There is no order by, so when several
     * accounts have tables it is up to SQLite which one comes first.
     */
    public String getUserNameFromTables() {
        String userName = null;
        Cursor cursor = null;
        try {
            cursor = rawQuery("select name from sqlite_master where name like ?", new String[]{TABLE_PREFIX + "%"});
            if (cursor != null && cursor.moveToFirst()) {
                userName = cursor.getString(cursor.getColumnIndex("name"));
                // For example, "evtaren_u1" becomes "u1".
                userName = userName.substring(TABLE_PREFIX.length());
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cursor);
        }
        return userName;
    }

    /**
     * Builds the create statement for the current account's table; "if not exists" makes running
     * it again a no-op.
     */
    public static String createTableSql() {
        ArrayList<Column> cols = new ArrayList<Column>();
        cols.add(new Column(COL_ID, "integer primary key autoincrement"));
        cols.add(new Column(COL_BOOK_ID, "integer UNIQUE"));
        cols.add(new Column(COL_NAME, "text"));
        cols.add(new Column(COL_AUTHOR, "text"));
        cols.add(new Column(COL_PLAYER, "text"));
        cols.add(new Column(COL_DOWNLOAD_TIME, "text"));
        cols.add(new Column(COL_TYPE, "integer"));
        cols.add(new Column(COL_COVER, "text"));
        cols.add(new Column(COL_FLAG_DEL, "integer"));
        cols.add(new Column(COL_FLAG_ASSET, "integer"));
        cols.add(new Column(COL_PINYIN, "text"));
        cols.add(new Column(COL_PINYIN_ALL, "text"));
        cols.add(new Column(COL_EXT_TXT1, "text"));
        cols.add(new Column(COL_EXT_TXT2, "text"));
        cols.add(new Column(COL_EXT_TXT3, "text"));
        cols.add(new Column(COL_EXT_TXT4, "text"));
        cols.add(new Column(COL_EXT_TXT5, "text"));

        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ").append(getUserTableName()).append(" (");
        int length = cols.size();
        for (int i = 0; i < length; i++) {
            Column column = cols.get(i);
            if (column != null) {
                sb.append(column.name);
                sb.append(" ");
                sb.append(column.type);
                // The separator follows every column except the last, so three columns give "a x,b
                // y,c z".
                if (i != length - 1) {
                    sb.append(",");
                }
            }
        }
        sb.append(");");

        return sb.toString();
    }

    /**
     * Writes the whole list in one transaction, reusing one compiled statement for every row. A
     * null or empty list does nothing, and null entries are skipped. If any row throws, the
     * exception propagates and the batch is rolled back.
     */
    public void insertOrReplaceAll(List<EvtaRen> list) {
        if (list == null || list.isEmpty())
            return;

        final String userName = getUserTableName();
        String sql = "insert or replace into "
                + userName
                + " ("
                + COL_BOOK_ID + ","
                + COL_NAME + ","
                + COL_AUTHOR + ","
                + COL_PLAYER + ","
                + COL_DOWNLOAD_TIME + ","
                + COL_TYPE + ","
                + COL_COVER + ","
                + COL_FLAG_DEL + ","
                + COL_FLAG_ASSET + ","
                + COL_PINYIN + ","
                + COL_PINYIN_ALL
                + ") values (?,?,?,?,?,?,?,?,?,?,?)";

        beginTransaction();
        SQLiteStatement stat = null;
        try {
            stat = compileStatement(sql);

            EvtaRen album;
            int length = list.size();
            for (int i = 0; i < length; i++) {
                album = list.get(i);
                if (album != null) {
                    // The item's id goes into the bookid column, where parseAlbum reads it back
                    // into id.
                    stat.bindLong(1, album.id);
                    // emptyIfNull is needed because SQLiteStatement.bindString throws on a null
                    // value.
                    stat.bindString(2, StringUtil.emptyIfNull(album.getBookName()));
                    stat.bindString(3, StringUtil.emptyIfNull(album.author));
                    stat.bindString(4, StringUtil.emptyIfNull(album.player));
                    stat.bindLong(5, album.downloadTime);
                    stat.bindLong(6, album.type);
                    stat.bindString(7, StringUtil.emptyIfNull(album.cover));
                    stat.bindLong(8, album.flagDel);
                    stat.bindLong(9, album.flagAsset);
                    stat.bindString(10, StringUtil.emptyIfNull(album.getPinYin()));
                    stat.bindString(11, StringUtil.emptyIfNull(album.getPinYinALL()));
                    // Each pass rebinds all 11 slots, so no value carries over from the previous
                    // row.
                    stat.execute();
                }
            }
            // This is reached only after every row has executed; otherwise endTransaction below
            // discards the whole batch.
            setTransactionSuccessful();
        } finally {
            if (stat != null) {
                stat.close();
            }
            endTransaction();
        }
    }

    /**
     * Deletes every row with bookId, then inserts album under album.id, so the two ids may differ
     * and the item can move to a new bookid. If album.id already belongs to another row, that row
     * is replaced. The two statements run separately, not in one transaction. A null album leaves
     * the table unchanged.
     */
    public void replaceBook(int bookId, EvtaRen album) {
        if (album == null)
            return;

        execSQL("delete from " + getUserTableName() + " where " + COL_BOOK_ID + "=" + bookId);
        execSQL("insert or replace into "
                + getUserTableName()
                + " ("
                + COL_BOOK_ID + ","
                + COL_NAME + ","
                + COL_AUTHOR + ","
                + COL_PLAYER + ","
                + COL_DOWNLOAD_TIME + ","
                + COL_TYPE + ","
                + COL_COVER + ","
                + COL_FLAG_DEL + ","
                + COL_FLAG_ASSET + ","
                + COL_PINYIN + ","
                + COL_PINYIN_ALL
                + ") values ("
                + album.id + ","
                + StringUtil.toSqlValue(album.getBookName()) + ","
                + StringUtil.toSqlValue(album.author) + ","
                + StringUtil.toSqlValue(album.player) + ","
                + album.downloadTime + ","
                + album.type + ","
                + StringUtil.toSqlValue(album.cover) + ","
                + album.flagDel + ","
                + album.flagAsset + ","
                + StringUtil.toSqlValue(album.getPinYin()) + ","
                + StringUtil.toSqlValue(album.getPinYinALL())
                + ")");
    }

    /**
     * Turns a comma list into bound placeholders: "3, ,7" gives "bookid in (?,?)" with args
     * ["3","7"]. The method returns true when at least one row was flagged. A null or all-blank
     * list gives "in ()", which matches nothing, so it returns false.
     */
    public boolean markDeleted(String bookIds) {
        ContentValues cvs = new ContentValues();
        cvs.put(COL_FLAG_DEL, 1);
        List<String> args = new ArrayList<>();
        StringBuilder where = new StringBuilder(COL_BOOK_ID).append(" in (");
        if (bookIds != null) {
            for (String id : bookIds.split(",")) {
                String trimmed = id.trim();
                if (trimmed.length() == 0) {
                    continue;
                }
                // A comma goes before every placeholder except the first.
                if (!args.isEmpty()) {
                    where.append(",");
                }
                where.append("?");
                args.add(trimmed);
            }
        }
        where.append(")");
        return update(getUserTableName(), cvs, where.toString(), args.toArray(new String[args.size()])) > 0;
    }

    /**
     * Among flagged rows, keeps those with the greatest downloadTime and deletes the rest. For
     * example, flagged times 100, 200 and 200 leave both rows at 200. Only SQLException is caught
     * here, so other failures propagate.
     */
    public void deleteOldFlagged() {
        final String userName = getUserTableName();
        Cursor cursor = null;
        try {
            cursor = rawQuery("select max(" + COL_DOWNLOAD_TIME + ") from " + userName + " where " + COL_FLAG_DEL + " = 1", null);
            if (cursor != null && cursor.moveToFirst()) {
                // With no flagged rows, max() returns NULL and getLong gives 0; the delete then
                // finds no flagged rows and removes nothing.
                long maxTime = cursor.getLong(0);
                execSQL("delete from " + userName
                        + " where " + COL_FLAG_DEL + " = 1"
                        + " and " + COL_DOWNLOAD_TIME + " <> " + maxTime);
            }
        } catch (SQLException e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cursor);
        }
    }

    /**
     * Covers all rows, including flagged ones. It returns 0 for an empty table, because the NULL
     * max reads as 0, and also returns 0 on a logged error.
     */
    public long getMaxDownloadTime() {
        long ret = 0;
        Cursor cursor = null;
        try {
            cursor = rawQuery("select max(" + COL_DOWNLOAD_TIME + ") from " + getUserTableName(), null);
            if (cursor != null && cursor.moveToFirst()) {
                ret = cursor.getLong(0);
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cursor);
        }

        return ret;
    }

    /**
     * pageNum is the page size and startOffset the number of rows to skip, newest first; for
     * example, (20, 10) returns the 21st to 30th visible rows. It returns null, not an empty list,
     * when nothing matches or on error.
     */
    public List<EvtaRen> queryPage(int startOffset, int pageNum) {
        List<EvtaRen> retList = null;
        Cursor cursor = null;
        try {
            cursor = rawQuery("select * from " + getUserTableName() + " where " + COL_FLAG_DEL
                    + " <> 1" + " order by " + COL_DOWNLOAD_TIME + " desc" + " limit "
                    + pageNum + " offset " + startOffset, null);

            if (cursor != null && cursor.getCount() > 0) {
                EvtaRen album;
                retList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    album = parseAlbum(cursor);
                    retList.add(album);
                }
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cursor);
        }

        return retList;
    }

    /**
     * The caller owns the returned cursor and must close it; query errors are not caught here.
     */
    public Cursor queryVisible() {
        return rawQuery("select * from " + getUserTableName() + " where " + COL_FLAG_DEL
                + " <> 1" + " order by " + COL_DOWNLOAD_TIME + " desc", null);
    }

    /**
     * Visible rows sorted ascending by the pinyin column; returns null when there are none or on
     * error.
     */
    public List<EvtaRen> queryAllByPinyin() {
        List<EvtaRen> ret = null;
        Cursor cursor = null;
        try {
            cursor = rawQuery("select * from " + getUserTableName() + " where " + COL_FLAG_DEL
                    + " <> 1" + " order by " + COL_PINYIN, null);

            if (cursor != null && cursor.getCount() > 0) {
                EvtaRen album;
                ret = new ArrayList<>();
                while (cursor.moveToNext()) {
                    album = parseAlbum(cursor);
                    ret.add(album);
                }
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        } finally {
            Util.close(cursor);
        }

        return ret;
    }

    public Cursor queryByAsset(boolean asset) {
        // Rows whose flagAsset is neither 1 nor 0 are returned for neither argument.
        return rawQuery("select * from " + getUserTableName() + " where " + COL_FLAG_DEL
                + " <> 1 and " + COL_FLAG_ASSET + " == " + (asset ? 1 : 0)
                + " order by " + COL_DOWNLOAD_TIME + " desc", null);
    }

    /**
     * Runs any SQL text the caller passes and returns null after logging a failure; on success the
     * caller must close the cursor.
     */
    @Override
    public Cursor execRawQuery(String sql) {
        try {
            return rawQuery(sql, null);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            return null;
        }
    }

    /**
     * Reads forward from the cursor's current position with moveToNext. A fresh cursor yields
     * every row, but rows before an already advanced position are skipped. The cursor is left
     * open, and null is returned for a null or empty cursor.
     */
    public static List<EvtaRen> parseAlbums(Cursor cursor) {
        if (cursor == null || cursor.getCount() <= 0)
            return null;

        List<EvtaRen> evtaRenList = new ArrayList<>();
        while (cursor.moveToNext()) {
            evtaRenList.add(parseAlbum(cursor));
        }

        return evtaRenList;
    }

    /**
     * Maps only the current row and needs a cursor that selects full rows, like the "select *"
     * queries above, because each column is located by name. The _id and ext_txt columns are not
     * read.
     */
    public static EvtaRen parseAlbum(Cursor cursor) {
        EvtaRen item = new EvtaRen();
        item.id = cursor.getInt(cursor.getColumnIndex(EvtaRenDb.COL_BOOK_ID));
        item.name = cursor.getString(cursor.getColumnIndex(EvtaRenDb.COL_NAME));
        item.author = cursor.getString(cursor.getColumnIndex(EvtaRenDb.COL_AUTHOR));
        item.player = cursor.getString(cursor.getColumnIndex(EvtaRenDb.COL_PLAYER));
        item.type = cursor.getInt(cursor.getColumnIndex(EvtaRenDb.COL_TYPE));
        item.downloadTime = cursor.getLong(cursor.getColumnIndex(EvtaRenDb.COL_DOWNLOAD_TIME));
        item.cover = cursor.getString(cursor.getColumnIndex(EvtaRenDb.COL_COVER));
        item.flagDel = cursor.getInt(cursor.getColumnIndex(EvtaRenDb.COL_FLAG_DEL));
        item.flagAsset = cursor.getInt(cursor.getColumnIndex(EvtaRenDb.COL_FLAG_ASSET));
        item.pinYin = cursor.getString(cursor.getColumnIndex(EvtaRenDb.COL_PINYIN));
        item.setPinYinAll(cursor.getString(cursor.getColumnIndex(EvtaRenDb.COL_PINYIN_ALL)));
        return item;
    }
}
