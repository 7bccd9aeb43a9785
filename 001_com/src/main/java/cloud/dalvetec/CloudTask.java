/*
 * Base thread for one cloud request. A subclass supplies doWork, and run creates a fresh
 * HttpChannel, reports onResult(0) through the callback when the url is blank, and otherwise calls
 * doWork on the new thread. A start time shared by all tasks means only the most recently started
 * task reports itself as running.
 */
package cloud.dalvetec;

import android.os.SystemClock;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.account.SessionTimestamp;
import com.torbedor.iReader.cloud3.vo.NoteBookCallback;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;

/**
 * 云同步相关任务抽象类
 */
public abstract class CloudTask extends Thread implements SessionTimestamp {

    /**
     * Shared by every task and guarded by the CloudTask class lock.
     */
    private static long lastStartTime; // 记录上次启动时间（ms）
    private long startTime; // 记录本任务的启动时间（ms）

    protected HttpChannel channel;
    protected ArrayList<Long> ids;
    protected String url;
    protected String userName;
    protected String token;
    protected NoteBookCallback callback;

    protected CloudTask(ArrayList<Long> ids, String url, String userName, String token) {
        super();
        this.ids = ids;
        this.token = token;
        this.url = url;
        this.userName = userName;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Moves the shared stamp forward without starting a thread, so tasks already started stop
     * reporting isRunning unless they started in the same millisecond.
     */
    protected static void markStart() {
        synchronized (CloudTask.class) {
            lastStartTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * Thread.start throws on a second call, so each task can be started only once.
     */
    @Override
    public void startTask() {
        synchronized (CloudTask.class) {
            startTime = SystemClock.uptimeMillis();
            lastStartTime = startTime;
            start();
        }
    }

    // 只有最近一次启动的任务才视为仍在运行
    @Override
    public boolean isRunning() {
        // Two tasks started within the same millisecond both report true.
        synchronized (CloudTask.class) {
            return lastStartTime == startTime;
        }
    }

    /**
     * Cancels any live channel and clears the field under the class lock.
     */
    public void cancel() {
        synchronized (CloudTask.class) {
            if (channel != null)
                channel.cancel();
            channel = null;
        }
    }

    protected void setCallback(NoteBookCallback callback) {
        this.callback = callback;
    }

    protected abstract void doWork();

    /**
     * The channel is created before the url check, so cancel can reach it from then on.
     */
    @Override
    public void run() {
        channel = new HttpChannel();
        if (StringUtil.isBlank(url)) {
            if (callback != null)
                callback.onResult(0);
            return;
        }
        doWork();
    }

}
