/*
 * Runs a process-wide periodic tick: the singleton builds one broadcast PendingIntent and
 * registers its own receiver for that action, scheduleAlarm arms the system alarm, and each
 * delivery re-arms it where needed and then notifies the registered OnAlarmLoopListener objects.
 * Creating the instance does not arm anything, so callers must call scheduleAlarm or restartAlarm
 * after getInstance. The lock field guards only the listener list, while the synchronized methods
 * serialize receiver registration and alarm cancellation.
 */
package app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;

/**
 * Description：管理系统alarm
 */
public class AlarmLooper {

    private Object lock = new Object();
    // 每隔15分钟执行一次监听逻辑。
    private long interval = DateUtils.MINUTE_IN_MILLIS * 15;

    private static AlarmLooper instance;
    private List<OnAlarmLoopListener> listeners = new ArrayList<>();

    private PendingIntent pendingIntent; // 与系统广播通信
    private AlarmManager alarmManager;

    public static final String ACTION_ALARM_LOOPER = "com.torbedor.iReader.AlarmLooper";

    private AlarmLooper() {
    }

    public static AlarmLooper getInstance() {
        if (instance == null) {
            synchronized (AlarmLooper.class) {
                if (instance == null) {
                    instance = new AlarmLooper();
                    // Runs after the constructor, so the receiver field initializer has already
                    // run and a non-null receiver is registered here.
                    instance.setUpAlarm();
                }
            }
        }
        return instance;
    }

    public static synchronized boolean isInstanceCreated() {
        return instance != null;
    }

    private void setUpAlarm() {
        alarmManager = (AlarmManager) APP.getAppContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_ALARM_LOOPER);
        // cancelAlarm passes this same PendingIntent to AlarmManager, so it matches the alarm
        // armed by scheduleAlarm.
        pendingIntent = PendingIntent.getBroadcast(APP.getAppContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        registerReceiver3();
    }

    // 动态注册广播接收器
    private void registerReceiver3() {
        try {
            IntentFilter ift = new IntentFilter();
            ift.addAction(ACTION_ALARM_LOOPER);
            APP.getAppContext().registerReceiver(receiver, ift);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     *  释放广播
     */
    public synchronized void releaseReceiver() {
        try {
            APP.getAppContext().unregisterReceiver(receiver);
        } catch (Throwable e) {
            LOG.e(e);
        }
        receiver = null;
    }

    /**
     * Both steps share one try, so an exception from unregisterReceiver also skips the alarm
     * cancel, and any error is ignored without logging.
     */
    public synchronized void cancelAlarm() {
        try {
            APP.getAppContext().unregisterReceiver(receiver);
            if (alarmManager != null && pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
            }
        } catch (Throwable e) {
        }
    }

    public synchronized void restartAlarm() {
        registerReceiver3();
        scheduleAlarm();
    }

    public void scheduleAlarm() {
        // From API 19, setExact arms a single alarm at now plus interval (default 15 min = 900000
        // ms), so the receiver re-arms it on each delivery; older versions arm one repeating alarm
        // that first fires after 1 s. ELAPSED_REALTIME counts from boot and does not wake the
        // device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + interval, pendingIntent);
            } catch (Throwable e) {
                LOG.e(e);
            }
        } else {
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + DateUtils.SECOND_IN_MILLIS, interval, pendingIntent);
        }
    }

    /**
     * Only alarms armed afterwards use the new value; a pre-19 repeating alarm keeps its old
     * period until it is rescheduled.
     */
    public AlarmLooper setInterval(long intervalInMs) {
        this.interval = intervalInMs;
        return instance;
    }

    public void addListener(OnAlarmLoopListener loop) {
        if (loop == null)
            throw new NullPointerException("OnAlarmLoopListener 不能为 null");

        synchronized (lock) {
            // The contains check means each listener gets a single onAlarm per tick.
            if (!listeners.contains(loop))
                listeners.add(loop);
        }
    }

    public void removeListener(OnAlarmLoopListener loop) {
        if (loop == null)
            throw new NullPointerException("OnAlarmLoopListener 不能为 null");

        synchronized (lock) {
            if (listeners.contains(loop)) {
                listeners.remove(loop);
            }
        }
    }

    public void notifyListeners() {

        List<OnAlarmLoopListener> snapshot;
        synchronized (lock) {
            if (listeners.size() == 0)
                return;
            // Callbacks run on a copy made under the lock, so a listener may add or remove
            // listeners inside onAlarm without disturbing this loop.
            snapshot = new ArrayList<>(listeners);
        }

        for (OnAlarmLoopListener loop : snapshot) {
            if (loop != null)
                loop.onAlarm();
        }
    }

    public void clearListeners() {
        synchronized (lock) {
            if (listeners != null)
                listeners.clear();
        }
    }

    /**
     * Registered without a Handler, so onReceive and every onAlarm callback run on the app's main
     * thread.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.I("LOG", "----onReceive-----");

            // alarm触发后重新设置alarm。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // 重新设置alarm
                scheduleAlarm();
            }

            // 通知所有监听者。
            notifyListeners();

        }
    };

    public interface OnAlarmLoopListener {
        public void onAlarm();
    }
}
