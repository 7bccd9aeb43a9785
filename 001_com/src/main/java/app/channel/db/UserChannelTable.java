/*
 * Stores the current user's channel data in the table "channel" through DatabaseDao and DBAdapter.
 * Rows carry the user name from Account, read at call time, so update, delete and query act only
 * on rows of whoever is logged in at that moment. buildValues and readModel map ChannelData to
 * columns. ext1 holds ext1Channels and ext2 holds navList. moreChannel, activity and preferenceKey
 * are written and read back, while time and lastUpdateTime are not stored. A single instance is
 * created eagerly at class load.
 */
package app.channel.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.DBBase;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.bookLibrary.model.ChannelData;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

import app.idea.cache.DatabaseDao;

/**
 * Describe: 记录当前用户的用户频道信息.
 */
public class UserChannelTable extends DatabaseDao<ChannelData> {

    /**
     * USER_ID is the key every update, delete and query filters on.
     */
    private static final String userIdColumn = "USER_ID";

    private static final String myChannelColumn = "myChannel";
    private static final String moreChannelColumn = "moreChannel";
    private static final String activityColumn = "activity";
    private static final String preferenceKeyColumn = "preferenceKey";
    private static final String timestampColumn = "timestamp";
    private static final String ext1Column = "ext1";
    private static final String ext2Column = "ext2";
    private static final String ext3Column = "ext3";
    private static final String ext4Column = "ext4";

    /**
     * This instance is created when the class loads. The constructor is public, so other instances
     * can still exist.
     */
    private static UserChannelTable instance = new UserChannelTable();

    public UserChannelTable() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static UserChannelTable getInstance() {
        return instance;
    }

    @Override
    protected DBBase getDatabase() {
        return DBAdapter.getInstance();
    }

    @Override
    public String getTableName() {
        return "channel";
    }

    /**
     * _id autoincrements, and every other column is text. timestamp is declared text, yet it is
     * written from a long and read back with getLong.
     */
    @Override
    public ArrayList<DBAdapter.ColumnDef> getColumns() {
        ArrayList<DBAdapter.ColumnDef> list = new ArrayList<DBAdapter.ColumnDef>();
        list.add(new DBAdapter.ColumnDef("_id", "integer primary key autoincrement"));
        list.add(new DBAdapter.ColumnDef(userIdColumn, "text"));
        list.add(new DBAdapter.ColumnDef(myChannelColumn, "text"));
        list.add(new DBAdapter.ColumnDef(moreChannelColumn, "text"));
        list.add(new DBAdapter.ColumnDef(activityColumn, "text"));
        list.add(new DBAdapter.ColumnDef(preferenceKeyColumn, "text"));
        list.add(new DBAdapter.ColumnDef(timestampColumn, "text"));
        list.add(new DBAdapter.ColumnDef(ext1Column, "text"));
        list.add(new DBAdapter.ColumnDef(ext2Column, "text"));
        list.add(new DBAdapter.ColumnDef(ext3Column, "text"));
        list.add(new DBAdapter.ColumnDef(ext4Column, "text"));
        return list;
    }

    @Override
    protected ContentValues toContentValues(ChannelData data) {
        return buildValues(data);
    }

    /**
     * The user name is taken when the values are built. A row saved after an account switch is
     * therefore attributed to the new user.
     */
    protected ContentValues buildValues(ChannelData channelData) {
        ContentValues values = new ContentValues();
        values.put(userIdColumn, Account.getInstance().getUserName());
        values.put(myChannelColumn, channelData.myChannels);
        values.put(moreChannelColumn, channelData.moreChannels);
        values.put(activityColumn, channelData.activityChannels);
        values.put(ext1Column, channelData.ext1Channels);
        values.put(preferenceKeyColumn, channelData.preferenceKey);
        values.put(timestampColumn, channelData.timestamp);
        values.put(ext2Column, channelData.navList);
        return values;
    }

    @Override
    protected ChannelData fromCursor(Cursor cursor) {
        return readModel(cursor);
    }

    /**
     * The cursor must already sit on a row. Any exception, such as a column index of -1 for a
     * missing column, is logged, and a partly filled ChannelData is returned instead of null.
     */
    protected ChannelData readModel(Cursor cursor) {
        ChannelData channelData = null;
        try {
            channelData = new ChannelData();
            channelData.myChannels = cursor.getString(cursor.getColumnIndex(myChannelColumn));
            channelData.moreChannels = cursor.getString(cursor.getColumnIndex(moreChannelColumn));
            channelData.activityChannels = cursor.getString(cursor.getColumnIndex(activityColumn));
            channelData.ext1Channels = cursor.getString(cursor.getColumnIndex(ext1Column));
            channelData.preferenceKey = cursor.getString(cursor.getColumnIndex(preferenceKeyColumn));
            channelData.timestamp = cursor.getLong(cursor.getColumnIndex(timestampColumn));
            channelData.navList = cursor.getString(cursor.getColumnIndex(ext2Column));
        } catch (Exception e) {
            LOG.e(e);
        }
        return channelData;
    }

    /**
     * Null input returns 0 without touching the database. Otherwise every row of the current user
     * is rewritten, and the method returns what update reports, or 0 on error. Nothing is inserted
     * when no row matches.
     */
    public long updateChannel(ChannelData channelData) {
        long ret = 0;
        if (channelData == null) {
            return ret;
        }
        try {
            ret = this.getDatabase().update(getTableName(), buildValues(channelData), userIdColumn + "=?", new String[]{Account.getInstance().getUserName()});
        } catch (Exception e) {
            LOG.e(e);
        }
        return ret;
    }

    /**
     * The argument is not used. Deletion is by the current user name alone, and the result is 0 if
     * an exception is logged.
     */
    public long deleteChannel(ChannelData channelData) {
        long ret = 0;
        try {
            ret = this.getDatabase().delete(getTableName(), userIdColumn + "=?", new String[]{Account.getInstance().getUserName()});
        } catch (Exception e) {
            LOG.e(e);
        }
        return ret;
    }

    /**
     * Only the first matching row is read. Exceptions are swallowed and give null, and the cursor
     * is closed in finally in every case.
     */
    public ChannelData queryChannel() {
        Cursor cursor = null;
        ChannelData channelData = null;
        try {
            cursor = this.getDatabase().query(getTableName(), null, userIdColumn + "=?", new String[]{Account.getInstance().getUserName()}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                channelData = readModel(cursor);
            }
        } catch (Exception e) {
        } finally {
            Util.close(cursor);
        }
        return channelData;
    }

    /**
     * This DatabaseDao hook is routed to the user-keyed delete.
     */
    @Override
    public long delete2(ChannelData data) {
        return this.deleteChannel(data);
    }

    /**
     * This DatabaseDao hook is routed to the user-keyed update.
     */
    @Override
    public long update2(ChannelData data) {
        return this.updateChannel(data);
    }
}
