/*
 * Singleton that owns the MsgChannel and its broadcast receiver and drives the alarm cycle. One of
 * the init methods must run first, since restartAlarm, dispatch and notifyResult use channel
 * without a null check. enableAlarmChannel registers the receiver for MSG_ACTION and sets the
 * first alarm. restartAlarm dispatches the check task and, on KitKat and later, sets the next
 * exact alarm. dispatch attaches the per-id lock before handing the task to the LockPool.
 * notifyResult resets the channel type before forwarding results to the listener.
 */
package com.torbedor.iReader.Platform.msg.channel;

import android.content.Context;
import android.content.IntentFilter;

import com.torbedor.iReader.tools.LOG;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 事件管理类<br>
 * 拉取任务逻辑集中在后台线程处理。
 */
public class MsgChannelManager
{

    private static MsgChannelManager instance;
    /**
     * 默认不开启
     */
    private boolean enabled = false;
    private MsgChannel channel;
    private BroadcastReceiverRate receiver;

    private MsgChannelManager()
    {
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public static MsgChannelManager getInstance()
    {
        if (instance == null)
        {

            synchronized (MsgChannelManager.class)
            {
                instance = new MsgChannelManager();
            }
            return instance;
        } else
        {
            return instance;
        }
    }

    public synchronized MsgChannel getChannel()
    {
        return channel;
    }

    /**
     * 自定义渠道
     */
    public synchronized void init(Context context, MsgListener listener, String channelType)
    {
        // Each init builds a new channel and receiver, replacing the previous ones.
        channel = new MsgChannel(context, listener, channelType);
        receiver = new BroadcastReceiverRate();
    }

    /**
     * 在使用之前先调用
     */
    public synchronized void init(Context context, MsgListener listener)
    {
        channel = new MsgChannel(context, listener, "N");
        receiver = new BroadcastReceiverRate();
    }

    /**
     * 启动Alarm定时任务机制
     */
    public synchronized void enableAlarmChannel()
    {
        LOG.I("LOG", "----enableAlarmChannel-----");
        try
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(MsgChannel.MSG_ACTION);
            // Registration and scheduling are skipped when init has not run, and any failure is
            // logged rather than rethrown.
            if (channel != null && channel.context != null)
            {
                channel.context.registerReceiver(receiver, filter);
                channel.scheduleAlarm(MsgChannel.INITIAL_DELAY_MS);
            }
        } catch (Throwable e)
        {
            LOG.I("LOG", "----enableAlarmChannel-----Exception");
            LOG.e(e);
        }
    }

    /**
     * 取消Alarm定时任务
     */
    public synchronized void stopAlarmChannel()
    {
        // Clears the locks (and the ThreadPool queue), then unregisters the receiver, then cancels
        // the alarm. The first exception skips the remaining steps and is only logged.
        try
        {
            LOG.I("LOG", "----stopAlarmChannel-----");
            channel.lockPool.clearLocks();
            channel.context.unregisterReceiver(receiver);
            channel.cancelAlarm();
        } catch (Exception e)
        {
            LOG.I("LOG", "----stopAlarmChannel-----Exception");
        }
    }

    /**
     * 启动Alarm定时任务
     */
    public synchronized void restartAlarm()
    {
        // The check task is dispatched on every call. The next alarm is set only on KitKat and
        // later, because earlier versions keep the repeating alarm.
        sendCheckMsg();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            channel.scheduleAlarm(MsgChannel.REPEAT_INTERVAL_MS);
    }

    public synchronized void dispatch(ChannelTask task)
    {
        // The lock must be attached first, because recycleTask only runs tasks whose id already
        // has a lock.
        attachLock(task);
        channel.lockPool.recycleTask(task);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // 状态转换函数
    // ///////////////////////////////////////////////////////////////////////////

    final void notifyResult(int respType, int respCode, String rejectRate,
                            String intervalSec, String data)
    {
        // Both overloads reset the type to "N", so check tasks built after any result use "N".
        channel.resetChannelType();
        if (channel.listener != null)
        {
            channel.listener.handleEvent(respType, respCode, rejectRate,
                    intervalSec, data);
        }
    }

    final void notifyResult(int respType, String intervalSec, String flag, String version,
                            String data)
    {
        channel.resetChannelType();
        if (channel.listener != null)
        {
            channel.listener.handleMessage(respType, intervalSec, flag, version,
                    data);
        }
    }

    // ////////////////////////////////////////////////////
    // Internal functions
    // ///////////////////////////////////////////////////
    private void sendCheckMsg()
    {
        ChannelTask task = null;
        // The check task takes the channel type current at this moment, which is "N" after any
        // notifyResult.
        task = new RemoteChannelTask(MsgChannel.CHECK_MSG_ID, channel.channelType);
        dispatch(task);
    }

    private void attachLock(ChannelTask task)
    {
        if (task == null)
        {
            return;
        }
        ReentrantLock lock = channel.lockPool.getLock(task.getTaskId());
        task.setLock(lock);
    }
}
