/*
 * Measures how long one reading or listening session lasts, in uptime milliseconds summed over
 * start and pause cycles, and on stop reports it as a "reading_time" event and passes the whole
 * seconds to TaskMgr.addReadTask. An instance comes from create() and the chained setters, and
 * start() puts it in the static activeReaders list so that stopAll() can close every started
 * tracker with the crash mark. mBeginTime is non-zero only while running, mSavedDuration holds the
 * finished runs, and mOpenBookBeginTime holds the fixed timestamp of the first start. A session
 * that was never started or is shorter than MIN_READ_DURATION sends nothing, but stop still takes
 * the tracker off the list and clears it.
 */
package com.torbedor.iReader.task;

import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.tools.DATE;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReadDuration implements DurationTracker {
    /**
     * Checked by isLongEnough against the computed total: 29,999 ms is dropped and 30,000 ms is
     * reported.
     */
    public final static int MIN_READ_DURATION = 30000; // 0.5分钟(毫秒计算)
    public final static String TYPE_READ = "read"; // 正常文本阅读
    public final static String TYPE_TTS = "TTS"; // 系统TTS阅读
    public final static String TYPE_LISTEN = "listen"; // 有声书列表阅读
    public final static String TYPE_CLUB = "club"; // 知识服务阅读
    public final static String TYPE_ONLINE = "online"; // 在线本阅读

    // 本地串行播放
    public static final String TYPE_LOCAL = "local";
    /**
     * 已开始计时的实例
     */
    private static List<ReadDuration> activeReaders = new CopyOnWriteArrayList<>();
    /**
     * 开始计时的时间戳
     */
    public long mOpenBookBeginTime;
    public String mBookId;
    /**
     * 数据来源类型
     */
    public String mReadType;
    /**
     * Uptime at which the current run began; zero means not running, which is what isRunning and
     * computeDuration test.
     */
    public long mBeginTime;
    /**
     * Sum of all runs closed by pause; the run in progress is added only by computeDuration.
     */
    public long mSavedDuration;
    /**
     * Written only by buildEventMap, just before stop reads it to pass whole seconds to the task
     * manager.
     */
    public long mReadDuration;
    /**
     * Uptime of the last pause, used by start to close a session idle for more than an hour.
     */
    public long mPauseTime;
    public String mBookType; // 文档格式类型
    public String mPlayType; // 播放类型, 有声阅读的切换
    public String mProgramId;
    /**
     * A LinkedHashSet, so the "cid" value lists each chapter once, in the order it was first
     * added.
     */
    public Set<String> mChapterSet = new LinkedHashSet<>();
    /**
     * 补充统计的埋点使用
     */
    public int mSrc = -1;

    /**
     * Sets the text fields to non-null defaults so the event map never holds null for them; reset
     * then zeroes the timing fields.
     */
    private ReadDuration() {
        mBookId = "0";
        mBookType = "";
        mReadType = "";
        mPlayType = "";
        mProgramId = "";
        reset();
    }

    public static ReadDuration create() {
        return new ReadDuration();
    }

    public ReadDuration setReadType(String type) {
        this.mReadType = type;
        return this;
    }

    public ReadDuration setBookId(String id) {
        this.mBookId = id;
        return this;
    }

    public ReadDuration setBookType(String type) {
        this.mBookType = type;
        return this;
    }

    public ReadDuration setBookAndChapter(String id, String chapterId) {
        setBookId(id);
        addChapter(chapterId);
        return this;
    }

    /**
     * Null or empty chapter ids are ignored, so the set never holds a blank entry.
     */
    public ReadDuration addChapter(String id) {
        if (!TextUtils.isEmpty(id)) {
            this.mChapterSet.add(id);
        }
        return this;
    }

    public ReadDuration setPlayInfo(String playType, String programId) {
        this.mPlayType = playType;
        this.mProgramId = programId;
        return this;
    }

    public ReadDuration setSrc(int src) {
        this.mSrc = src;
        return this;
    }

    @Override
    public void reset() {
        clearAll();
    }

    @Override
    public void start() {
        // do nothing while counting
        if (isRunning()) {
            // Returning here keeps mBeginTime, so a second start while running neither restarts
            // nor loses the current run.
            return;
        }
        // 超时1小时, 结束
        if (isTimedOut(this.mPauseTime)) {
            // A pause older than an hour ends the old session first: stop reports it if long
            // enough and clears mOpenBookBeginTime, so the lines below begin a fresh session.
            stop(false);
        }
        // Set only on the first start after a clear, so "begintime" is the first start and not the
        // latest resume.
        if (mOpenBookBeginTime == 0) { // 计时开始
            mOpenBookBeginTime = DATE.getFixedTimeStamp();
        }
        mBeginTime = now();
        // setBookId may have stored null or an empty string; "0" keeps the report's book id
        // non-empty.
        if (TextUtils.isEmpty(mBookId)) {
            mBookId = "0";
        }
        // stop removes the tracker from the list, so a tracker restarted after a timeout is added
        // back here, and only once.
        if (!activeReaders.contains(this)) {
            activeReaders.add(this);
        }
        recordEvent("start", null);
    }

    @Override
    public void pause() {
        // The pause time is stored even when not running, so a pause without a start still arms
        // the one-hour timeout.
        this.mPauseTime = now();
        if (mBeginTime == 0) { // 没有初始化
            return;
        }
        // Example: started at uptime 10,000 and paused at 25,000 adds 15,000 ms; zeroing
        // mBeginTime makes a second pause a no-op for the total.
        final long tmp = mPauseTime - mBeginTime; // 本轮记录时长
        mSavedDuration += tmp;
        mBeginTime = 0;
        recordEvent("pause", null);
    }

    /**
     * 计时结束
     */
    @Override
    public void stop(boolean crash) {
        // Null when never started or shorter than 30 s; then nothing is reported, yet the tracker
        // is still removed and cleared below.
        ArrayMap<String, String> map = buildEventMap(crash);
        if (map != null) {
            BEvent.event("reading_time", map, false);
            // Integer division drops the remainder: 45,900 ms is recorded as 45 seconds.
            TaskMgr.getInstance().addReadTask(this.mBookId, this.mBookType,
                    (int) (mReadDuration / 1000), this.mReadType);
            recordEvent("event", map);
        }
        activeReaders.remove(this);
        reset();
    }

    /**
     * Clears timing, book, source and chapters; read type, play type and program id are kept for a
     * tracker used again.
     */
    public synchronized void clearAll() {
        recordEvent("clear", null);
        mOpenBookBeginTime = 0;
        mBeginTime = 0;
        mSavedDuration = 0;
        mPauseTime = 0;
        mBookId = "0";
        mBookType = "";
        mSrc = -1;
        mChapterSet.clear();
    }

    /**
     * Besides building the map, this stores mReadDuration and, when a play type is set, sends a
     * separate click event before returning.
     */
    private ArrayMap<String, String> buildEventMap(boolean crash) {
        if (mOpenBookBeginTime == 0) {
            return null;
        }
        mReadDuration = computeDuration();
        if (!isLongEnough(mReadDuration)) {
            return null;
        }
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("begintime", String.valueOf(mOpenBookBeginTime));
        map.put("readtime", String.valueOf(mReadDuration));
        map.put("bookid", mBookId);
        map.put("tg", mBookType);
        map.put("type", mReadType);
        map.put("cid", joinChapterIds());
        // The source key is left out while mSrc still holds its default of -1.
        if (mSrc != -1) {
            map.put("src", String.valueOf(mSrc));
        }
        if (crash) { // 补充crash标签
            map.put("crash_mark", "true");
        }
        // biz_type is added only for the club and listen read types; other types send the click
        // event without it.
        if (!TextUtils.isEmpty(mPlayType)) { // 有声单独统计播放
            map.put("play_type", mPlayType);
            ArrayMap<String, String> event = new ArrayMap<>();
            if (TYPE_CLUB.equals(mReadType)) {
                event.put("biz_type", "knowledge_pay");
            } else if (TYPE_LISTEN.equals(mReadType)) {
                event.put("biz_type", "treader");
            }
            event.put("page_type", "detail");
            event.put("page_key", mBookId);
            event.put("cli_res_type", "eff_play");
            event.put("play_mode", mPlayType);
            event.put("cli_res_id", mProgramId);
            BEvent.clickEvent(event, true, null);
        }
        return map;
    }

    /**
     * Joins the chapter ids with commas in set order: {"a","b"} gives "a,b", and an empty set
     * gives "".
     */
    private String joinChapterIds() {
        if (mChapterSet.size() == 0) {
            return "";
        }
        StringBuilder ids = new StringBuilder();
        int size = mChapterSet.size();
        String[] array = mChapterSet.toArray(new String[size]);
        for (int i = 0; i < size; i++) {
            String part = array[i];
            if (i != 0) {
                ids.append(",");
            }
            ids.append(part);
        }
        return ids.toString();
    }

    /**
     * 毫秒计时
     */
    private long now() {
        // Uptime does not advance during deep sleep, so time with the device asleep is not
        // counted.
        return SystemClock.uptimeMillis();
    }

    /**
     * return 毫秒Duration
     */
    public long computeDuration() {
        // Paused: only the saved total. Running, e.g. saved 15,000, began at 40,000, now 50,000:
        // 10,000 + 15,000 = 25,000 ms.
        if (mBeginTime == 0) {
            return mSavedDuration;
        }
        // 计算累计 + 当前Run时间
        return (now() - mBeginTime) + mSavedDuration;
    }

    public boolean isRunning() {
        return mBeginTime != 0;
    }

    private boolean isTimedOut(long interruptTime) {
        // 中断 > 1小时
        if (interruptTime != 0) {
            long duration = now() - interruptTime;
            return duration > 3600000L;
        }
        return false;
    }

    @Override
    public String toString() {
        return "ReadDuration{" +
                "mOpenBookBeginTime=" + mOpenBookBeginTime +
                ", mBookId='" + mBookId + '\'' +
                ", mProgramId='" + mProgramId + '\'' +
                ", mBookType='" + mBookType + '\'' +
                ", mReadType='" + mReadType + '\'' +
                ", mPlayType='" + mPlayType + '\'' +
                ", mBeginTime=" + mBeginTime +
                ", mSavedDuration=" + mSavedDuration +
                ", mReadDuration=" + mReadDuration +
                ", mPauseTime=" + mPauseTime +
                ", mChapterSet=" + mChapterSet +
                '}';
    }

    public static void stopAll() {
        // The copy-on-write list iterates over a snapshot, so stop removing each tracker during
        // the loop does not disturb it.
        for (ReadDuration duration : activeReaders) {
            if (duration != null) {
                duration.stop(true);
            }
        }
    }

    /**
     * 目前未使用
     */
    private void recordEvent(String event, Map map) {
    }

    private boolean isLongEnough(long duration) {
        return duration >= MIN_READ_DURATION;
    }
}
