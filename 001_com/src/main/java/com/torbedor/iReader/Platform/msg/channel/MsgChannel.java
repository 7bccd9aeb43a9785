/*
 * Holds the state of the message channel together with its shared constants: task ids, the JSON
 * field names used in BackupStore records, and the broadcast action. The constructor builds a
 * PendingIntent that broadcasts MSG_ACTION, and scheduleAlarm sets AlarmManager to fire it.
 * MsgChannelManager registers the receiver, dispatches tasks through this object's LockPool and
 * passes results to its listener. The static helpers work from one fixed list of default task ids.
 * They find which ids have no stored BackupStore file and build the query string that requests all
 * of them.
 */
package com.torbedor.iReader.Platform.msg.channel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;

import com.alibaba.fastjson.JSONObject;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.Map;

/**
 * 短消息通道类
 */
public class MsgChannel
{
    /**
     * Only the ids in getDefaultTaskIds are requested by buildTaskQuery, and only 0, 1 and 9 count
     * as system tasks.
     */
    public static final int TASK_9 = 9;
    public final static int TASK_10 = 10;
    public final static int TASK_11 = 11;
    public final static int TASK_12 = 12;
    public final static int TASK_13 = 13;
    public final static int TASK_14 = 14;
    public final static int TASK_17 = 17;
    public final static int TASK_18 = 18;

    public final static int TASK_19 = 19;
    public final static int TASK_20 = 20;


    public final static int TASK_21 = 21;

    /**
     * 首次启动任务的延迟时间
     **/
    public final static int INITIAL_DELAY_MS = 1000;
    /**
     * 每五分钟启动一次
     **/
    public final static int REPEAT_INTERVAL_MS = 5 * 60 * 1000;
    /**
     * Id of the task that restartAlarm dispatches. It is not in the default list, so it never
     * appears in the query or in the uncached check.
     */
    public final static int CHECK_MSG_ID = 999;
    /**
     * 任务
     **/
    public final static String KEY_TASK = "task";
    /**
     * 是否开启/开启状态
     **/
    public final static String KEY_FLAG = "flag";
    /**
     * 发送任务的间隔时间
     **/
    public final static String KEY_INTERVAL = "interval";
    /**
     * 版本
     **/
    public final static String KEY_VERSION = "version";
    /**
     * 数据
     **/
    public final static String KEY_DATA = "data";
    /**
     * 上次时间
     **/
    public final static String KEY_PRE_TIME = "preTime";
    public static final String KEY_MAA_SWITCH = "maaSwitch";
    public static final String KEY_EVEN_END_MAA_SWITCH = "evenEndMaaSwith";
    public final static String KEY_SHELF_MSG_SWITCH = "shelfMsgSwitch";
    public final static String KEY_ROUTE = "route";
    public static final String KEY_THIRD_AD_SWITCH = "thirdAdSwitch";
    public static final String KEY_THIRD_AD_TIMEOUT = "thirdAdTimeOut";
    public static final String KEY_THIRD_AD_SHOW_TIME = "7.7thirdAdShowTime";
    public static final String MSG_ACTION = "com.torbedor.iReader.msg";
    public final static int TASK_0 = 0;
    public final static int TASK_1 = 1;
    public final static int TASK_2 = 2;
    public final static int TASK_3 = 3;
    public final static int TASK_4 = 4;
    public final static int TASK_5 = 5;
    public final static int TASK_6 = 6;
    public final static int TASK_7 = 7;
    public final static int TASK_8 = 8;
    /**
     * Filled once by the static block below, and only read by isSystemTask.
     */
    private static ArrayList<Integer> systemTasks = new ArrayList<Integer>();

    static
    {
        systemTasks.add(MsgChannel.TASK_0);
        systemTasks.add(MsgChannel.TASK_1);
        systemTasks.add(MsgChannel.TASK_9);

    }

    final Context context;
    final LockPool lockPool;
    final Map<Integer, Integer> taskCounts;
    final AlarmManager alarmManager;
    /**
     * Request code 0 with the same action makes every MsgChannel in the process share one
     * PendingIntent, so cancelAlarm also cancels an alarm set through an earlier instance.
     */
    final PendingIntent alarmIntent;
    final MsgListener listener;
    String channelType;
    final ArrayList<Integer> enabledTasks;

    public MsgChannel(Context applicationContext, MsgListener listener, String channelType)
    {
        this.context = applicationContext.getApplicationContext();
        lockPool = new LockPool();
        taskCounts = new ArrayMap<Integer, Integer>();
        alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        alarmIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(MSG_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT);
        this.listener = listener;
        this.channelType = channelType;
        enabledTasks = new ArrayList<Integer>();
        enabledTasks.add(MsgChannel.TASK_6);
    }

    /**
     * 开启定时任务
     *
     * @param initialDelayMs 第一次启动的时候的延迟时间
     */
    public void scheduleAlarm(long initialDelayMs)
    {
        // On KitKat and later, setExact sets one exact alarm that does not repeat, and
        // restartAlarm sets the next one. If setExact throws, or before KitKat, a repeating alarm
        // starting INITIAL_DELAY_MS from now is used, and initialDelayMs is ignored.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
        {
            try
            {
                alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + initialDelayMs,
                        alarmIntent);
            } catch (Throwable e)
            {
                LOG.e(e);
                alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis()
                        + INITIAL_DELAY_MS, REPEAT_INTERVAL_MS, alarmIntent);
            }
        } else
        {
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis()
                    + INITIAL_DELAY_MS, REPEAT_INTERVAL_MS, alarmIntent);
        }
    }

    // 恢复渠道状态
    public void resetChannelType()
    {
        // "N" is also the channel type given by the two-argument init.
        channelType = "N";
    }

    /**
     * 取消定时任务
     */
    public void cancelAlarm()
    {
        alarmManager.cancel(alarmIntent);
    }

    /**
     * Returns the default ids whose BackupStore file is missing for the current device and user.
     * When all the files exist it returns null, never an empty array.
     */
    protected static Integer[] getUncachedTasks()
    {
        int[] defauts = getDefaultTaskIds();
        int size = defauts == null ? 0 : defauts.length;
        ArrayList<Integer> uncaches = new ArrayList<Integer>();

        for (int i = 0; i < size; i++)
        {
            String id = String.valueOf(defauts[i]);
            String path = BackupStore.getInstance().getFilePath(id);
            if (!FILE.isExist(path))
            {
                uncaches.add(defauts[i]);
            }
        }

        if (uncaches.isEmpty())
            return null;

        return uncaches.toArray(new Integer[uncaches.size()]);
    }

    /**
     * With the current list the result is "tasks=0,1,6,8,9,10,11,13,17,20,21&versions=" followed
     * by eleven zeros separated by commas, since every version is sent as 0. Because task 17 is
     * listed, "&data=" plus the plugin JSON is appended whenever PluginManager returns non-null.
     */
    protected static String buildTaskQuery()
    {
        int[] defauts = getDefaultTaskIds();
        int size = defauts == null ? 0 : defauts.length;
        StringBuilder sb = new StringBuilder();
        StringBuilder versions = new StringBuilder();
        sb.append("tasks=");
        versions.append("&versions=");
        boolean containsPlugin = false;
        for (int i = 0; i < size; i++)
        {
            if (defauts[i] == MsgChannel.TASK_17)
            {
                containsPlugin = true;
            }
            sb.append(defauts[i] + ",");
            versions.append("0,");
        }
        JSONObject pluginJson = null;
        if (containsPlugin)
        {
            pluginJson = PluginManager.getDefaultPluginJson();
        }
        // The trailing commas are removed only when at least one id was appended; an empty list
        // returns "".
        if (size > 0)
        {
            sb.deleteCharAt(sb.length() - 1);
            versions.deleteCharAt(versions.length() - 1);// 去掉最后一个逗号
            if (pluginJson != null)
            {
                sb.append(versions.toString()).append("&data=").append(pluginJson.toString());
            } else
            {
                sb.append(versions.toString());
            }
            return sb.toString();
        } else
        {
            return "";
        }
    }

    /**
     * The order of this array sets the order of the ids in the query.
     */
    private static int[] getDefaultTaskIds()
    {
        int[] result = new int[]
                {
                        MsgChannel.TASK_0,
                        MsgChannel.TASK_1,
                        MsgChannel.TASK_6,
                        MsgChannel.TASK_8,
                        MsgChannel.TASK_9,
                        MsgChannel.TASK_10,
                        MsgChannel.TASK_11,
                        MsgChannel.TASK_13,
                        MsgChannel.TASK_17,
                        MsgChannel.TASK_20,
                        MsgChannel.TASK_21,
                };
        return result;
    }

    /**
     * 判断任务是否为系统任务
     */

    public static boolean isSystemTask(int taskId)
    {

        // The int is boxed, and contains compares it by equals, so values match rather than
        // references.
        return systemTasks.contains(taskId);


    }

}
