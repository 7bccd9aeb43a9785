/*
 * Singleton that stores reading seconds and feature events in TaskDatabase and uploads them to the
 * task report URL. While an upload runs, the volatile uploading flag sends writes into in-memory
 * queues rather than the database, and flushPending replays them and clears the flag once the
 * upload fails, succeeds or finds nothing to send. addReadTask runs on ThreadPool, adds the book's
 * stored seconds for today, and moves any part longer than the time elapsed since midnight to a
 * record dated 24 hours earlier. postTasks builds the report with TaskHelper, posts it
 * asynchronously, and on a reply with code 0 resets the feature table and passes the sent report
 * to the database before the queued writes are replayed.
 */
package com.torbedor.iReader.task;

import android.text.TextUtils;

import com.torbedor.iReader.DB.TaskDatabase;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.StatisticsHttpRequest;
import com.torbedor.net.ResponseCallback;

import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class TaskMgr {
    public static final String TAG = "TaskMgr";
    private static TaskMgr instance = new TaskMgr();
    /**
     * Set to true only on a pool thread inside uploadTasks and cleared only in flushPending;
     * volatile so other pool threads see the change.
     */
    private volatile boolean uploading;
    /**
     * Today-duration updates deferred during an upload; pendingInserts and pendingFeatures do the
     * same for history inserts and feature records.
     */
    private Queue<ReadTask> pendingUpdates = new LinkedList<>();
    private Queue<ReadTask> pendingInserts = new LinkedList<>();
    private Queue<FeatureRecord> pendingFeatures = new LinkedList<>();
    /**
     * Whole addReadTask runnables that found an upload running; they are resubmitted after the
     * flag clears.
     */
    private Queue<Runnable> pendingReads = new LinkedList<>();

    private TaskMgr() {
    }

    public static TaskMgr getInstance() {
        return instance;
    }

    /**
     * 新功能触发
     */
    public void addFeatureTask(int feature) {
        // 获取校正后的时间
        Date nowDate = new Date(currentTimeStamp());
        FeatureRecord table = new FeatureRecord(nowDate, TaskDatabase.FEATURE_COLUMNS.length);
        try {
            // An out-of-range id throws here and is only logged, so nothing is stored for it.
            int fid = TaskHelper.checkFeatureId(feature); // 异常
            int index = TaskHelper.featureSlot(fid);
            table.setFeatureValue(index, fid);
            saveFeatureTask(table, uploading);
        } catch (Throwable e) {
            LOG.E(TAG, e.getMessage());
        }
    }

    /**
     * 阅读
     */
    public void addReadTask(final String bookId, final String format, final int duration, final String resType) {
        final String account = Account.getInstance().getUserName();
        // Without a user name the session is not recorded at all.
        if (TextUtils.isEmpty(account)) {
            return;
        }
        final String safeBookID;
        if (TextUtils.isEmpty(bookId)) {
            safeBookID = "0";
        } else {
            safeBookID = bookId;
        }
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // A session that ends during an upload is recorded once the upload is handled, so
                // it is added to the day's stored total.
                if (uploading) {
                    pendingReads.add(this);
                    return;
                }
                Throwable crash;
                try {
                    final long mStamp = currentTimeStamp();
                    Date readDate = new Date(mStamp);
                    // 时间进位处理
                    int secondDuration = duration;
                    long dayBegin = DATE.getDayBegin(mStamp);
                    // Despite its name, this is the seconds elapsed since the start of today: at
                    // 00:10:00 it is 600.
                    int todayLeftDuration = (int) ((mStamp - dayBegin) / 1000);
                    ReadTask ownerTask = new ReadTask(readDate, account, safeBookID, resType, format,
                            duration);
                    int needDeleteTime = 0;
                    // Outside an upload, the seconds already stored for this book today are added,
                    // so the split below works on the day's total. If an upload has just begun the
                    // database is not read.
                    if (!uploading) { // 非上传阶段, 补全当天
                        int curBookRemainDuration = TaskDatabase.getInstance()
                                .getTodayDurationSeconds(ownerTask);
                        // Example: 500 s already stored for this book today plus a 300 s session
                        // gives 800 s to store.
                        secondDuration += curBookRemainDuration;
                    }
                    // Example at 00:10:00 with nothing stored and a 900 s session: today keeps 600
                    // s and 300 s go to the previous day.
                    if (secondDuration > todayLeftDuration) { // 截断
                        needDeleteTime = secondDuration - todayLeftDuration;
                        secondDuration = todayLeftDuration;
                        // 今天的数据
                        ownerTask.setReadTime(secondDuration);
                        ownerTask.setEncryDuration(TaskHelper.encode(secondDuration));
                    } else {
                        ownerTask.setReadTime(secondDuration);
                        ownerTask.setEncryDuration(TaskHelper.encode(secondDuration));
                    }
                    updateReadTask(ownerTask, uploading);
                    if (needDeleteTime != 0) {
                        // 前一天的数据
                        Date before24Hours = new Date(mStamp - 86400000L);
                        ReadTask task = new ReadTask(before24Hours, account, safeBookID, resType, format,
                                needDeleteTime);
                        updateReadTask(task, uploading);
                    }
                    // The accumulated total uses only this session's seconds, capped at the time
                    // since midnight: 900 s at 00:10:00 adds 600.
                    int addDuration = duration;
                    if (duration > todayLeftDuration) {
                        addDuration = todayLeftDuration; // 进位
                    }
                    // 累计阅读时长
                    ReadTask task = new ReadTask(readDate, account, safeBookID, resType, format,
                            addDuration);
                    TaskDatabase.getInstance().saveAccumulateDuration(task);
                    crash = null;
                } catch (Throwable e) {
                    crash = e;
                }
                // Failures are logged and not rethrown, so a database error loses only this
                // session's record.
                if (crash != null) {
                    LOG.E(TAG, crash.getMessage(), crash);
                }
            }
        });
    }

    /**
     * 上传定时触发
     */
    public void uploadTasks() {
        String account = Account.getInstance().getUserName();
        uploadTasks(account);
    }

    /**
     * 上传定时触发
     */
    public void uploadTasks(final String userName) {
        // Checked here to avoid queuing work, and again on the pool thread because another upload
        // may have started in between.
        if (uploading || TextUtils.isEmpty(userName)) {
            return;
        }
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if (uploading || TextUtils.isEmpty(userName)) {
                    return;
                }
                uploading = true;
                postTasks(userName);
            }
        });
    }

    private void postTasks(final String userName) {
        try {
            // 格式化, 提前
            final String dateStr = Util.getTimeFormatStr(new Date(currentTimeStamp()), "yyyy-MM-dd");
            final String reportJson = TaskHelper.buildReportJson(userName);
            if (TextUtils.isEmpty(reportJson)) {
                // An empty report means nothing to send; the queues are flushed so the flag does
                // not stay set.
                flushPending();
                LOG.I(TAG, "postJson is empty");
                return;
            }
            LOG.I(TAG, "postJson \n" + reportJson);
            Map<String, String> params = TaskHelper.buildUploadParams(userName, reportJson);
            StatisticsHttpRequest request = new StatisticsHttpRequest(new ResponseCallback() {
                @Override
                public void onResult(int event, final Object obj) {
                    switch (event) {
                        case 0:
                            // 1. 请求失败
                            flushPending();
                            LOG.E(TAG, "doUpload fail");
                            break;
                        case 5:
                            // 2. 获取结果
                            if (TaskHelper.isUploadSuccess((String) obj)) {
                                clearTaskDb(userName, dateStr, reportJson);
                            }
                            flushPending();
                            LOG.I(TAG, "do Uploading success\n");
                            break;
                        default:
                            break;
                    }
                }
            });
            String url = URL.URL_ACCOUNT_TASK_REPORT;
            url = URL.appendURLParamNoSign(url);
            request.postFormAsync(url, params);
            LOG.I(TAG, "do Uploading");
        } catch (Exception e) {
            // An error while building the report or parameters also releases the flag through
            // flushPending.
            flushPending();
            LOG.E(TAG, e.getMessage(), e);
        }
    }

    /**
     * 新功能写入DB接口
     */
    private void saveFeatureTask(FeatureRecord record, boolean uploading) {
        if (uploading) {
            pendingFeatures.add(record);
        } else {
            TaskDatabase.getInstance().saveFeatures(record);
        }
    }

    /**
     * 按照阅读时长写入DB接口
     */
    private void saveReadTask(ReadTask task, boolean uploading) {
        if (uploading) {
            pendingInserts.add(task);
        } else {
            TaskDatabase.getInstance().saveHistoryDuration(task);
        }
    }

    /**
     * 按照阅读时长更新DB接口
     */
    private void updateReadTask(ReadTask task, boolean uploading) {
        if (uploading) {
            pendingUpdates.add(task);
        } else {
            TaskDatabase.getInstance().updateTodayDuration(task);
        }
    }

    /**
     * 整理
     */
    private void flushPending() {
        // Replays queued writes with uploading=false so they reach the database instead of queuing
        // again: updates first, then inserts, then features. The flag is cleared only after the
        // queues are empty; deferred reading sessions are then recorded.
        ReadTask task;
        while ((task = pendingUpdates.poll()) != null) {
            updateReadTask(task, false);
        }
        while ((task = pendingInserts.poll()) != null) {
            saveReadTask(task, false);
        }
        FeatureRecord feature;
        while ((feature = pendingFeatures.poll()) != null) {
            saveFeatureTask(feature, false);
        }
        uploading = false;
        Runnable read;
        while ((read = pendingReads.poll()) != null) {
            // Each resubmitted runnable checks the flag again, so if a new upload has already
            // begun it queues itself once more.
            ThreadPool.execute(read);
        }
    }

    private void clearTaskDb(final String userName, String dateStr, String respJson) {
        // 1. 记录这一天上报的功能, 清空表
        TaskDatabase.getInstance().resetFeatureTasks(dateStr);
        // 2. 将本地上传成功的记录清空
        TaskDatabase.getInstance().importDurationJson(respJson, userName);
        LOG.I(TAG, "task.db clear");
    }

    private long currentTimeStamp() {
        // Same fixed timestamp source as ReadDuration's begin time, so dates and day boundaries
        // agree.
        return DATE.getFixedTimeStamp();
    }
}
