/*
 * Keeps reading-task data in a local SQLite database behind a lazily created singleton. It holds a
 * feature table, whose four bitmask columns are merged by bitwise OR per date, and three duration
 * tables with one shared schema, keyed by account, date, book id and resource type. A duration is
 * stored in the bookpath column as a string that passes through TaskHelper.encode and
 * TaskHelper.decode, and each reader decodes it and parses it as an int count of seconds, with
 * empty or unparsable values counting as zero. Writers either overwrite a row's duration, add new
 * seconds to it, or insert a row when none matches. importDurationJson deletes rows named by a
 * server response, and upgradeFromLegacyTables copies rows out of older tables and then drops
 * them. Many methods catch every Throwable and only log it, so callers get default results such as
 * zero or empty collections.
 */
package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.task.FeatureRecord;
import com.torbedor.iReader.task.ReadTask;
import com.torbedor.iReader.task.TaskHelper;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods marked synchronized lock on this single instance, and that lock also covers the private
 * synchronized helpers they call. The open database handle lives in the inherited mDB field.
 */
public class TaskDatabase extends DBBase {
    public static final int DB_VERSION = 4;
    public static final String DB_NAME = "task.db";

    /**
     * The string values, spelling included, are the names of tables already on disk, so changing
     * them would leave existing rows out of reach.
     */
    public static final String TODAY_DURATION_TABLE = "todayDuration";
    public static final String TODAY_ACCUMULATE_DURATION_TABLE = "todayAccumalateDuration";
    @Deprecated
    public static final String HISTORY_DURATION_TABLE = "histroyDuration";
    public static final String FEATURE_TASK_TABLE = "featuretask";

    @Deprecated
    public static final String READ_TASK_TABLE = "readtask";
    /**
     * The legacy tables TODAY_READ_TASK_TABLE, HISTORY_READ_TIME_TABLE and
     * TODAY_ACCUMULATE_READ_TIME_TABLE are read only by upgradeFromLegacyTables, which copies
     * their rows into the duration tables and drops them.
     */
    @Deprecated
    public static final String HISTORY_READ_TIME_TABLE = "histroyReadTime";
    @Deprecated
    public static final String TODAY_READ_TASK_TABLE = "todayReadTask";
    @Deprecated
    public static final String TODAY_ACCUMULATE_READ_TIME_TABLE = "todayAccumalateReadTime";

    private static final String TAG = "TaskMgr";

    private final static String ID_COLUMN = "id";
    private final static String ACCOUNT_COLUMN = "account";
    private final static String DATE_COLUMN = "date";
    private final static String BID_COLUMN = "bid";
    private final static String FORMAT_COLUMN = "format";
    /**
     * Every write in this class sets time to 0. Only migrateRecords reads it, as the seconds of a
     * legacy row.
     */
    private final static String TIME_COLUMN = "time";
    private final static String ACCUMULATE_TIME_COLUMN = "accumulatetime";
    /**
     * Despite its name, this column holds the stored duration: a string that TaskHelper.decode
     * turns into a decimal seconds count.
     */
    private final static String BOOK_PATH_COLUMN = "bookpath";
    private final static String RES_TYPE_COLUMN = "resType";
    private final static String BOOK_NAME_COLUMN = "bookname";

    private final static String PARAM1_COLUMN = "params1";
    private final static String PARAM2_COLUMN = "params2";
    private final static String PARAM3_COLUMN = "params3";
    private final static String PARAM4_COLUMN = "params4";
    private final static String FEATURE1_COLUMN = "feature1";
    private final static String FEATURE2_COLUMN = "feature2";
    private final static String FEATURE3_COLUMN = "feature3";
    private final static String FEATURE4_COLUMN = "feature4";
    /**
     * Feature index i of a FeatureRecord maps to FEATURE_COLUMNS[i]. The array length, four, caps
     * how many features saveFeatures writes and how many sumFeatures returns.
     */
    public final static String[] FEATURE_COLUMNS = {FEATURE1_COLUMN, FEATURE2_COLUMN, FEATURE3_COLUMN, FEATURE4_COLUMN};

    private static TaskDatabase instance;
    private TaskDbHelper dbHelper;

    /**
     * Double-checked lazy creation. After close() clears instance, the next call builds a fresh
     * object whose constructor opens the database again.
     */
    public static TaskDatabase getInstance() {
        if (instance == null) {
            synchronized (TaskDatabase.class) {
                if (instance == null) {
                    instance = new TaskDatabase();
                }
            }
        }
        return instance;
    }

    private TaskDatabase() {
        init();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public synchronized void init() {
        // Called from the constructor. The null checks let repeated calls reuse the helper and an
        // already open database.
        if (dbHelper == null) {
            dbHelper = TaskDbHelper.getInstance();
        }

        try {
            if (mDB == null) {
                mDB = dbHelper.getWritableDatabase();
            }
        } catch (Throwable e) {
            // A failure to open is only logged, which leaves mDB unset for the base-class
            // operations that follow.
            LOG.E(TAG, e.getMessage(), e);
        }
    }

    @Override
    public synchronized void close() {
        // Clearing instance after the base close means the next getInstance creates and
        // initialises a new object instead of returning this closed one.
        super.close();
        instance = null;
    }

    /**
     * 创建数据表
     */
    public void createTables() {
        // The history table is created along with the others even though its accessors are
        // deprecated, because importDurationJson and the upgrade path still write to it.
        execSQL(buildFeatureTaskTable());
        execSQL(buildTodayDurationTable());
        execSQL(buildHistoryDurationTable());
        execSQL(buildTodayAccumulateTable());
    }

    /**
     * 创建今日时长表
     */
    public String buildTodayDurationTable() {
        return generateCreateTableSql(TODAY_DURATION_TABLE, durationColumns());
    }

    /**
     * 创建今日累积时长表
     */
    public String buildTodayAccumulateTable() {
        return generateCreateTableSql(TODAY_ACCUMULATE_DURATION_TABLE, durationColumns());
    }

    /**
     * 创建历史时长表
     */
    public String buildHistoryDurationTable() {
        return generateCreateTableSql(HISTORY_DURATION_TABLE, durationColumns());
    }

    /**
     * 创建日常任务表
     */
    public synchronized String buildFeatureTaskTable() {
        return generateCreateTableSql(FEATURE_TASK_TABLE, featureTaskColumns());
    }

    /**
     * Feature bitmasks are declared as text. The | operator in saveFeatures and getLong in
     * sumFeatures handle them as integers.
     */
    private List<Column> featureTaskColumns() {
        ArrayList<Column> columns = new ArrayList<>();
        columns.add(new Column(ID_COLUMN, "integer primary key autoincrement"));
        columns.add(new Column(DATE_COLUMN, "text"));

        columns.add(new Column(FEATURE1_COLUMN, "text"));
        columns.add(new Column(FEATURE2_COLUMN, "text"));
        columns.add(new Column(FEATURE3_COLUMN, "text"));
        columns.add(new Column(FEATURE4_COLUMN, "text"));

        columns.add(new Column(PARAM1_COLUMN, "text"));
        columns.add(new Column(PARAM2_COLUMN, "text"));
        columns.add(new Column(PARAM3_COLUMN, "text"));
        columns.add(new Column(PARAM4_COLUMN, "text"));
        return columns;
    }

    /**
     * Shared by all three duration tables, so toContentValues, queryDurationJson, sumSeconds and
     * upsertDuration work on any of them by table name.
     */
    private List<Column> durationColumns() {
        List<Column> columnList = new ArrayList<>();
        columnList.add(new Column(ID_COLUMN, "integer primary key autoincrement"));
        columnList.add(new Column(ACCOUNT_COLUMN, "text"));
        columnList.add(new Column(DATE_COLUMN, "text"));
        columnList.add(new Column(BID_COLUMN, "text"));
        columnList.add(new Column(FORMAT_COLUMN, "text"));
        columnList.add(new Column(TIME_COLUMN, "text default 0"));
        columnList.add(new Column(RES_TYPE_COLUMN, "text"));
        columnList.add(new Column(BOOK_PATH_COLUMN, "text"));
        columnList.add(new Column(BOOK_NAME_COLUMN, "text"));
        columnList.add(new Column(PARAM1_COLUMN, "text"));
        columnList.add(new Column(PARAM2_COLUMN, "text"));
        columnList.add(new Column(PARAM3_COLUMN, "text"));
        columnList.add(new Column(PARAM4_COLUMN, "text"));
        return columnList;
    }


    /**
     * readTask 构造 ContentValues
     */
    private ContentValues toContentValues(ReadTask readTask) {
        // The task's current duration string goes into bookpath and time is fixed at 0. The
        // bookname and params columns are not set, so inserted rows hold NULL there.
        ContentValues values = new ContentValues();
        values.put(ACCOUNT_COLUMN, readTask.getAccount());
        values.put(DATE_COLUMN, readTask.getDate());
        values.put(BID_COLUMN, readTask.getBookId());
        values.put(FORMAT_COLUMN, readTask.getFormat());
        values.put(TIME_COLUMN, 0);
        values.put(RES_TYPE_COLUMN, readTask.getResType());
        values.put(BOOK_PATH_COLUMN, readTask.getDuration());
        return values;
    }

    /**
     * 写入任务
     */
    public synchronized void saveFeatures(FeatureRecord featureTask) throws IndexOutOfBoundsException {
        if (featureTask == null) {
            return;
        }

        // With more than four features, only the first four are stored.
        int len = Math.min(featureTask.getFeatureCount(), FEATURE_COLUMNS.length);

        //按照日期查找任务
        String[] columns = {ID_COLUMN};

        String[] selectionArgs = {featureTask.getDate()};
        Cursor cursor = null;
        try {
            // Only whether a row exists for the date matters; the id it returns is not read.
            cursor = query(FEATURE_TASK_TABLE, columns, DATE_COLUMN + "=?", selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {

                // One slot per feature, plus a final slot for the date in the where clause.
                Object[] params = new Object[len + 1];

                StringBuilder sqlStringBuilder = new StringBuilder();
                sqlStringBuilder.append("update ").append(FEATURE_TASK_TABLE).append(" set ");

                // Each feature is ORed into the stored value, so bits already set for the date are
                // kept. Example with len 2: "update featuretask set feature1=(feature1|?) ,
                // feature2=(feature2|?) where date=? " is bound to feature 0, feature 1 and the
                // date.
                for (int i = 0; i < len; i++) {
                    sqlStringBuilder.append(FEATURE_COLUMNS[i]).append("=(").append(FEATURE_COLUMNS[i]).append("|")
                            .append("?)");
                    if (i != len - 1) {
                        sqlStringBuilder.append(" , ");
                    }
                }

                sqlStringBuilder.append(" where ").append(DATE_COLUMN).append("=? ");
                String updateSQL = sqlStringBuilder.toString();
                LOG.I("LOG", "UPDATE FEATURE SQL:" + updateSQL);

                for (int i = 0; i < len; i++) {
                    params[i] = featureTask.getFeature(i);
                }
                params[len] = featureTask.getDate();
                execSQL(updateSQL, params);
            } else {
                // No row exists for the date yet, so the raw feature values are inserted; later
                // calls for the same date OR into them.
                ContentValues values = new ContentValues();
                values.put(DATE_COLUMN, featureTask.getDate());

                for (int i = 0; i < len; i++) {
                    values.put(FEATURE_COLUMNS[i], featureTask.getFeature(i));
                }

                insert(FEATURE_TASK_TABLE, null, values);
            }
        } catch (Throwable e) {
            // Any failure, including a bad feature index inside the try, is logged and not passed
            // on.
            LOG.E(TAG, e.getMessage(), e);
        } finally {
            Util.close(cursor);
        }
    }

    /**
     * 按位合并所有记录的任务特征
     */
    public synchronized long[] sumFeatures() {
        // The result stays all zeros when the table is empty, when a feature column is missing, or
        // when the query fails.
        int featureCount = FEATURE_COLUMNS.length;
        int[] index = new int[featureCount];
        long[] result = new long[featureCount];
        Cursor cursor = null;

        try {
            cursor = query(FEATURE_TASK_TABLE, null, null, null, null, null, null);
            boolean hasKey = false;
            if (cursor != null && cursor.getCount() > 0) {
                hasKey = true;
                for (int i = 0; i < featureCount; i++) {
                    index[i] = cursor.getColumnIndex(FEATURE_COLUMNS[i]);
                    // hasKey stays true only if all four columns were found, so the loop below
                    // never calls getLong with index -1.
                    hasKey = hasKey && (index[i] != -1);
                }
            }

            while (hasKey && cursor.moveToNext()) {
                for (int i = 0; i < featureCount; i++) {
                    // Merges every row column by column; for example, feature1 values 1 and 4 in
                    // two rows give 5.
                    result[i] |= cursor.getLong(index[i]);
                }
            }
        } catch (Throwable e) {
            LOG.E(TAG, e.getMessage(), e);
        } finally {
            Util.close(cursor);
        }

        return result;
    }


    @Deprecated
    public JSONArray getHistoryDurationJson(String account) throws JSONException {
        // account
        String whereClause = "account =? ";
        // Returns one JSON entry per history row of the account, whatever its date.
        String[] selectionArgs = {account};
        return queryDurationJson(HISTORY_DURATION_TABLE, whereClause, selectionArgs);

    }

    /**
     * 获取历史阅读时长总计
     */
    @Deprecated
    public int getHistoryDurationTotal(String account) {
        // Rows whose resType is NULL fail both != tests in SQL, so they are left out of the total
        // along with club and listen.
        String whereClause = "account =? and resType != 'club' and resType != 'listen'";
        String[] selectionArgs = {account};
        return sumSeconds(HISTORY_DURATION_TABLE, whereClause, selectionArgs);
    }

    /**
     * 历史表更新 若没有插入。有则覆盖
     */
    @Deprecated
    public synchronized void saveHistoryDuration(ReadTask readTask) {
        if (readTask == null) {
            return;
        }
        // The caller's task is changed here: its display name becomes "0" before the upsert.
        readTask.setDisplayName("0");
        // Rows match on account, bid and resType only, so seconds saved on different dates add up
        // in the same history row.
        String whereClause = "account =? and bid =? and resType =? ";
        String[] selectionArgs = {readTask.getAccount(), readTask.getBookId(), readTask.getResType()};
        // whereArgs[0] is a slot for the new duration, filled by upsertDuration; the other three
        // values repeat selectionArgs for the where clause.
        String[] whereArgs = {readTask.getDuration(), readTask.getAccount(), readTask.getBookId(),
                readTask.getResType()};
        upsertDuration(HISTORY_DURATION_TABLE, readTask, whereClause, selectionArgs, whereArgs);

    }

    /**
     * Deletes the account's history rows for the listed bids in one statement. For example, bids
     * ["5","9"] give "... where account = ? and bid in (?,?)" bound to the account, "5" and "9".
     * An empty list would produce "in ()", so the only caller passes a non-empty list.
     */
    private synchronized void deleteHistoryBids(String account, List<String> bids) {
        try {
            // delete from histroyDuration where account = ? and bid in (?,?,?...)
            StringBuilder sql = new StringBuilder();
            sql.append("delete from ").append(HISTORY_DURATION_TABLE).append(" where account").append(" = ?")
                    .append(" and bid in (");

            Object[] args = new Object[bids.size() + 1];
            args[0] = account;
            for (int i = 0; i < bids.size(); i++) {
                String bid = bids.get(i);
                if (i != 0) {
                    sql.append(",");
                }
                sql.append("?");
                args[i + 1] = bid;
            }
            sql.append(")");
            String sqlStr = sql.toString();
            execSQL(sqlStr, args);
            LOG.I(TAG, HISTORY_DURATION_TABLE + " delete \n" + sqlStr);
        } catch (Throwable e) {
            LOG.E(TAG, HISTORY_DURATION_TABLE + " delete error", e);
        }

    }

    public JSONArray getTodayDurationJson(String account, String date) throws JSONException {
        // account and date
        String whereClause = "account =? and date =? ";
        // Unlike getTodayDurationTotal, this one filters on the date as well as the account.
        String[] selectionArgs = {account, date};
        return queryDurationJson(TODAY_DURATION_TABLE, whereClause, selectionArgs);

    }

    /**
     * 获取今日阅读时长总计
     */
    public int getTodayDurationTotal(String account) {
        // There is no date filter: the total covers the account's rows in the today table for
        // every date still stored there.
        String whereClause = "account =? and resType != 'club' and resType != 'listen'";
        String[] selectionArgs = {account};
        return sumSeconds(TODAY_DURATION_TABLE, whereClause, selectionArgs);
    }

    /**
     * 获取今日 club 和 listen 类型时长总计
     */
    public int getTodayClubListenTotal(String account) {
        // Together with getTodayDurationTotal, this covers every row of the account whose resType
        // is not NULL.
        String whereClause = "account =? and (resType = 'club' or resType = 'listen')";
        String[] selectionArgs = {account};
        return sumSeconds(TODAY_DURATION_TABLE, whereClause, selectionArgs);

    }

    /**
     * Overwrites rather than adds: a matching row's bookpath is replaced by the task's current
     * duration string and time is reset to 0. upsertDuration, by contrast, adds seconds to the
     * stored value.
     */
    public void updateTodayDuration(ReadTask readTask) {
        if (readTask == null) {
            return;
        }

        String whereClause = "account =? and date =? and bid =? and resType =? ";
        String[] selectionArgs = {readTask.getAccount(), readTask.getDate(), readTask.getBookId(), readTask.getResType()};
        Cursor cursor = null;
        try {
            cursor = query(TODAY_DURATION_TABLE, null, whereClause, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // 已有记录
                while (cursor.moveToNext()) {
                    // The same update runs once for each matching row, and each run rewrites all
                    // matching rows with identical values. The first argument binds bookpath in
                    // execUpdate; the other four bind the where placeholders.
                    execUpdate(TODAY_DURATION_TABLE, whereClause, new Object[]{readTask.getDuration(),
                            readTask.getAccount(), readTask.getDate(), readTask.getBookId(), readTask.getResType()});
                }
            } else { // 数据库无数据  插入时长
                insertDuration(TODAY_DURATION_TABLE, readTask);
            }

        } catch (Throwable e) {
            LOG.E(TAG, TODAY_DURATION_TABLE + " updateReadTime error\n" + readTask.toString(), e);
        } finally {
            Util.close(cursor);
        }

    }

    public int getTodayDurationSeconds(ReadTask readTask) {
        // Decodes the first row matching account, date, bid and resType. The result is 0 when
        // there is no such row or when its value is empty or unparsable.
        int result = 0;
        String whereClause = "account =? and date =? and bid =? and resType =? ";
        String[] selectionArgs = {readTask.getAccount(), readTask.getDate(), readTask.getBookId(), readTask.getResType()};
        Cursor cursor = null;
        try {
            cursor = query(TODAY_DURATION_TABLE, null, whereClause, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                // 已有记录
                String timeDES = cursor.getString(cursor.getColumnIndex(BOOK_PATH_COLUMN));
                try {
                    timeDES = TaskHelper.decode(timeDES);
                    if (!TextUtils.isEmpty(timeDES)) {
                        result = Integer.parseInt(timeDES);
                    }
                } catch (Throwable e) {
                    LOG.e(TAG, e);

                }
            }
        } catch (Throwable e) {
            LOG.E(TAG, e.getMessage(), e);
        } finally {
            Util.close(cursor);
        }
        return result;
    }

    /**
     * 获取累计阅读时长总计
     */
    public int getTodayAccumulateTotal(String account, String date) {
        // Unlike the today totals, this total is limited to one date.
        String whereClause = "account =? and date =? and resType != 'club' and resType != 'listen'";
        String[] selectionArgs = {account, date};
        return sumSeconds(TODAY_ACCUMULATE_DURATION_TABLE, whereClause, selectionArgs);
    }

    /**
     * 存储 累积阅读时长
     */
    public void saveAccumulateDuration(ReadTask readTask) {
        // The add-up goes through upsertDuration, so existing rows get the task's read seconds
        // added to them.
        String whereClause = "account =? and date =? and bid =? and resType =? ";

        // The display name, not getDate, fills the date placeholder when matching, while a newly
        // inserted row takes its date from getDate through toContentValues. The two must agree for
        // later calls to find that row.
        String[] selectionArgs = {readTask.getAccount(), readTask.getDisplayName(), readTask.getBookId(),
                readTask.getResType()};
        String[] whereArgs = {readTask.getDuration(), readTask.getAccount(), readTask.getDisplayName(),
                readTask.getBookId(), readTask.getResType()};

        upsertDuration(TODAY_ACCUMULATE_DURATION_TABLE, readTask, whereClause, selectionArgs, whereArgs);
    }

    /**
     * 删除非当前日期的累积时长记录
     */
    private void deleteAccumulateBefore(String currentDate) {
        // Removes every row whose date differs from currentDate, earlier or later. Rows with a
        // NULL date stay, because a != test against NULL is not true.
        String whereClause = "date !=?";
        delete(TODAY_ACCUMULATE_DURATION_TABLE, whereClause, new String[]{currentDate});
    }

    /**
     * 清除日常任务和阅读时长
     */
    public synchronized void resetFeatureTasks(String currentDate) {
        // Feature rows are removed for every date, and accumulate rows remain only for
        // currentDate. The today and history tables are not touched.
        delete(FEATURE_TASK_TABLE, null, null);
        deleteAccumulateBefore(currentDate);
    }

    public synchronized void importDurationJson(String response, String account) {
        // All deletes below run in one transaction. Because setTransactionSuccessful sits in
        // finally, the work done so far is committed even after an early return or after an
        // exception is caught partway through.
        beginTransaction();
        try {
            JSONObject data = TaskHelper.parseResponseData(response);

            if (data == null) {
                return;
            }

            JSONObject history = null;
            // Keys are dates, plus an optional "history" key. That key is set aside and handled
            // after the loop, so its place among the keys does not matter.
            Iterator<String> dates = data.keys();
            while (dates.hasNext()) {
                String date = dates.next();
                // 每个date下 可能是history为key或者一个时间 为key

                // 排除历史时长情况 账户+bid 为唯一键
                if ("history".equals(date)) {
                    history = data.optJSONObject("history");
                    continue;
                }

                // 其他情况 按账户+日期+bid 删除今日时长记录
                JSONObject dateJson = data.optJSONObject(date);
                JSONArray timesBooks = dateJson.optJSONArray("d1");
                if (timesBooks == null || timesBooks.length() == 0) {
                    continue;
                }

                // Only the bid of each entry is read. Example: key d with d1 [{"bid":"9"}] deletes
                // the today rows for this account, bid 9 and date d.
                for (int i = 0; i < timesBooks.length(); i++) {
                    JSONObject bookDuration = timesBooks.getJSONObject(i);
                    String bid = bookDuration.optString("bid");

                    String sqlStr = "delete from " + TODAY_DURATION_TABLE + " where account = ?"
                            + " and bid = ? and date = ?";
                    execSQL(sqlStr, new Object[]{account, bid, date});
                    LOG.I(TAG, TODAY_DURATION_TABLE + " delete " + "\n" + sqlStr);

                }
            }

            if (history == null) {
                return;
            }
            JSONArray historyBooks = history.optJSONArray("d1");
            if (historyBooks == null || historyBooks.length() == 0) {
                return;
            }
            // Only the listed bids are removed from history; the account's rows for other books
            // stay.
            List<String> bids = extractBids(historyBooks);

            if (bids.size() > 0) {
                deleteHistoryBids(account, bids);
            }
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            setTransactionSuccessful();
            endTransaction();
        }
    }

    private List<String> extractBids(JSONArray historyBooks) {
        List<String> resp = new ArrayList<>();
        for (int i = 0; i < historyBooks.length(); i++) {
            // optString gives an empty string for a missing bid, and that empty string is still
            // added and bound in the delete.
            String bid = historyBooks.optJSONObject(i).optString("bid");
            resp.add(bid);
        }
        return resp;
    }


    private synchronized void deleteByAccount(String tableName, String account) {
        try {
            // Deletes every row of the given table for the account. A failure is only logged.
            delete(tableName, ACCOUNT_COLUMN + " = ? ", new String[]{account});
            LOG.I(TAG, tableName + " delete ");
        } catch (Throwable e) {
            LOG.E(TAG, tableName + " delete error", e);
        }
    }

    /**
     * 插入到结构统一的readtime table
     */
    private synchronized void insertDuration(String table, ReadTask task) {
        long count = insert(table, null, toContentValues(task));
        // A -1 result is logged as a failure, but the insert log line below is written in both
        // cases.
        if (count == -1) {
            LOG.E(TAG, "insertReadTime error");
        }
        LOG.I(TAG, table + " insert \n" + task.toString());
    }

    /**
     * 获取今日阅读记录 key 为每一天 按 id 逆序
     */
    public synchronized Map<String, List<ReadTask>> getTodayRecordsByDate(String account) {

        // LinkedHashMap keeps dates in the order they are first met. With rows read by id DESC,
        // the date of the newest row comes first and each list runs from newest to oldest.
        Map<String, List<ReadTask>> itr = new LinkedHashMap<>();
        Cursor cursor = null;
        String date = null;
        try {
            cursor = query(TODAY_DURATION_TABLE, null, ACCOUNT_COLUMN + " =? ", new String[]{account}, null, null,
                    "id DESC");
            if (cursor == null || cursor.getCount() == 0) {
                return itr;
            }

            while (cursor.moveToNext()) {
                // A row that fails to read is skipped on its own, and the remaining rows still
                // load.
                try {
                    date = cursor.getString(cursor.getColumnIndex(DATE_COLUMN));
                    List<ReadTask> tasks = itr.containsKey(date) ? itr.get(date) : new ArrayList<ReadTask>();
                    ReadTask task = new ReadTask();
                    String bookPath = cursor.getString(cursor.getColumnIndex(BOOK_PATH_COLUMN));
                    // displayName carries the row's date, and the raw stored string is kept next
                    // to its decoded seconds.
                    task.displayName = date;
                    task.account = account;
                    task.encryDuration = bookPath;
                    task.readTime = parseBookSeconds(bookPath);
                    task.bookId = cursor.getString(cursor.getColumnIndex(BID_COLUMN));
                    task.format = cursor.getString(cursor.getColumnIndex(FORMAT_COLUMN));
                    task.resType = cursor.getString(cursor.getColumnIndex(RES_TYPE_COLUMN));
                    tasks.add(task);
                    itr.put(date, tasks);
                } catch (Throwable e) {
                    LOG.E(TAG, TODAY_DURATION_TABLE + " query error json", e);

                }
            }
        } catch (Throwable e) {
            LOG.E(TAG, TODAY_DURATION_TABLE + " getReadTimeJson error", e);

        } finally {
            Util.close(cursor);

        }
        return itr;
    }

    /**
     * 解析时长
     */
    private int parseBookSeconds(String bookPath) {
        // An empty string or any decode or parse error gives 0.
        int readTime = 0;
        try {
            bookPath = TaskHelper.decode(bookPath);
            if (!TextUtils.isEmpty(bookPath)) {
                readTime = Integer.parseInt(bookPath);
            }
        } catch (Throwable e) {
            LOG.e(TAG, e);
        }
        return readTime;
    }


    /**
     * 查询各种时长 表
     * 返回 [{bid:'1', format:'epub', time:624, resType:''}...]
     */
    private synchronized JSONArray queryDurationJson(String table, String whereClause, String[] selectionArgs) {
        JSONArray array = new JSONArray();
        Cursor cursor = null;
        try {
            cursor = query(table, null, whereClause, selectionArgs, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                return array;
            }

            while (cursor.moveToNext()) {

                try {
                    JSONObject json = new JSONObject();
                    // bid is read with getInt, so the JSON holds a number even though the column
                    // is text.
                    json.put(BID_COLUMN, cursor.getInt(cursor.getColumnIndex(BID_COLUMN)));
                    json.put(FORMAT_COLUMN, cursor.getString(cursor.getColumnIndex(FORMAT_COLUMN)));

                    String timeDes = cursor.getString(cursor.getColumnIndex(BOOK_PATH_COLUMN));
                    int seconds = 0;
                    try {
                        timeDes = TaskHelper.decode(timeDes);
                        if (!TextUtils.isEmpty(timeDes)) {
                            seconds = Integer.parseInt(timeDes);
                        }
                    } catch (Throwable e) {
                        LOG.e(TAG, e);
                    }

                    // time in the JSON is the decoded bookpath seconds, not the time column, which
                    // writes here keep at 0.
                    json.put(TIME_COLUMN, seconds);
                    timeDes = cursor.getString(cursor.getColumnIndex(RES_TYPE_COLUMN));

                    // A NULL or empty resType becomes "".
                    if (TextUtils.isEmpty(timeDes)) {
                        timeDes = "";
                    }
                    json.put(RES_TYPE_COLUMN, timeDes);
                    array.put(json);
                } catch (Throwable e) {
                    LOG.E(TAG, table + " query error json", e);

                }
            }
        } catch (Throwable e) {
            LOG.E(TAG, table + " getReadTimeJson error", e);
        } finally {
            Util.close(cursor);

        }
        return array;
    }

    /**
     * 保存时长 存在则更新 不存在则插入
     */
    private synchronized void upsertDuration(String table, ReadTask readTask, String whereClause,
                                             String[] selectionArgs, String[] whereArgs) {
        // Adds rather than overwrites. For each matching row, the stored seconds are decoded, the
        // task's read seconds are added, and the sum is encoded into the task and written back.
        // Both the caller's task and its whereArgs array are modified.
        if (readTask == null) {
            return;
        }

        Cursor cursor = null;

        try {
            cursor = query(table, null, whereClause, selectionArgs, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                // 记录已存在 覆盖原有时间
                while (cursor.moveToNext()) {
                    String timeDES = cursor.getString(cursor.getColumnIndex(BOOK_PATH_COLUMN));
                    int seconds;
                    // An empty or unreadable stored value counts as 0, so the row starts again
                    // from the task's seconds.
                    try {
                        timeDES = TaskHelper.decode(timeDES);
                        if (!TextUtils.isEmpty(timeDES)) {
                            seconds = Integer.parseInt(timeDES);
                        } else {
                            seconds = 0;
                        }
                    } catch (Throwable e) {
                        seconds = 0;
                        LOG.e(TAG, e);
                    }

                    // Example: a stored value that decodes to 600 plus getReadTime of 24 sets the
                    // task's duration to encode(624).
                    readTask.setEncryDuration(TaskHelper.encode(seconds + readTask.getReadTime()));
                    // Fills the bookpath slot that execUpdate expects first.
                    whereArgs[0] = readTask.getDuration();
                    // The update covers every matching row, so with several matches all of them
                    // end with the sum computed last.
                    execUpdate(table, whereClause, whereArgs);
                }
            } else { // 数据库无数据 插入
                // The insert stores the task's duration string as it is, with nothing added.
                insertDuration(table, readTask);
            }

        } catch (Throwable e) {
            LOG.E(TAG, table + " updateReadTime error\n" + readTask.toString(), e);
        } finally {
            Util.close(cursor);

        }

    }

    private synchronized void execUpdate(String table, String whereClause, Object[] args) {
        StringBuilder builder = new StringBuilder();
        // Gives "update T set time = 0, bookpath =?  where <clause>". args[0] binds bookpath and
        // the rest bind the clause's placeholders in order, so callers must put the new duration
        // first.
        builder.append("update ").append(table).append(" set ").append(TIME_COLUMN).append(" = 0, ")
                .append(BOOK_PATH_COLUMN).append(" =? ").append(" where ").append(whereClause);
        execSQL(builder.toString(), args);
        LOG.I(TAG, table + " update \n" + whereClause + args.toString());

    }

    /**
     * 统计时长总和
     */
    private synchronized int sumSeconds(String table, String whereClause, String[] selectionArgs) {
        int total = 0;
        Cursor cursor = null;
        try {
            cursor = query(table, null, whereClause, selectionArgs, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                return total;
            }

            while (cursor.moveToNext()) {

                String bookPath = cursor.getString(cursor.getColumnIndex(BOOK_PATH_COLUMN));
                int readTime;
                // An unreadable row adds 0 instead of stopping the sum. If the query itself fails,
                // the total summed so far is returned.
                try {
                    bookPath = TaskHelper.decode(bookPath);
                    if (!TextUtils.isEmpty(bookPath)) {
                        readTime = Integer.parseInt(bookPath);
                    } else {
                        readTime = 0;
                    }
                } catch (Throwable e) {
                    readTime = 0;
                    LOG.e(TAG, e);
                }

                total += readTime;
            }
        } catch (Throwable e) {
            LOG.e(TAG, e);
        } finally {
            Util.close(cursor);
        }

        return total;
    }

    /**
     * 将表 from 中的记录迁移到表 to
     */
    public void migrateRecords(String from, String to) {
        // Every legacy row is read into memory and the cursor is closed before any insert, so
        // reading and writing never overlap on one cursor.
        List<ReadTask> items = new ArrayList<>();
        final String query = "select * from " + from;
        String date = null;
        Cursor cursor = null;

        try {
            cursor = execRawQuery(query);
            if (cursor == null || cursor.getCount() == 0) {
                return;
            }

            while (cursor.moveToNext()) {
                String bookPath = cursor.getString(cursor.getColumnIndex(BOOK_PATH_COLUMN));
                // In legacy rows, time holds the seconds, and bookpath is copied over unchanged.
                int seconds = cursor.getInt(cursor.getColumnIndex(TIME_COLUMN));
                String bid = cursor.getString(cursor.getColumnIndex(BID_COLUMN));
                String format = cursor.getString(cursor.getColumnIndex(FORMAT_COLUMN));
                String account = cursor.getString(cursor.getColumnIndex(ACCOUNT_COLUMN));
                date = cursor.getString(cursor.getColumnIndex(DATE_COLUMN));
                // Each task gets a date from DATE.getFixedTimeStamp and keeps the legacy date as
                // its display name. resType is not read from the legacy row.
                ReadTask task = new ReadTask(new Date(DATE.getFixedTimeStamp()), account, bid, "", format, seconds,
                        bookPath);
                task.setDisplayName(date);
                items.add(task);
            }
        } catch (Throwable e) {
            LOG.e(TAG, e);
        } finally {
            Util.close(cursor);
        }

        if (items.size() == 0) {
            return;
        }

        // All inserts share one transaction. Each row goes through insertDuration, which writes
        // time as 0.
        beginTransaction();
        for (ReadTask task : items) {
            insertDuration(to, task);
        }
        setTransactionSuccessful();
        endTransaction();
    }

    /**
     * 从原来的表中迁移数据，并删除原来的表
     */
    public void upgradeFromLegacyTables() {
        // Runs only when the helper has flagged an upgrade; otherwise the legacy tables are left
        // alone.
        boolean upgraded = TaskDbHelper.getInstance().upgraded;
        if (!upgraded) {
            return;
        }

        LOG.E(TAG, "upgradeReadTime \n");
        // Rows are copied before their tables are dropped. A failure reading a legacy table is
        // logged inside migrateRecords, and "drop if exists" also copes with a table that is
        // already gone.
        migrateRecords(TODAY_READ_TASK_TABLE, TODAY_DURATION_TABLE);
        migrateRecords(HISTORY_READ_TIME_TABLE, HISTORY_DURATION_TABLE);
        migrateRecords(TODAY_ACCUMULATE_READ_TIME_TABLE, TODAY_ACCUMULATE_DURATION_TABLE);

        execSQL("drop table if exists " + TODAY_READ_TASK_TABLE);
        execSQL("drop table if exists " + HISTORY_READ_TIME_TABLE);
        execSQL("drop table if exists " + TODAY_ACCUMULATE_READ_TIME_TABLE);
    }
}
