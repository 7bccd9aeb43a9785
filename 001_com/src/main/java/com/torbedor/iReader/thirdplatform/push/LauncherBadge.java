/*
 * Keeps the app's launcher badge: a count, a data string and a push id are stored in SPHelperTemp,
 * and the count is sent to the launcher by a broadcast. Every setter and the broadcast first check
 * the general config's mEnableNotificationNum and do nothing when it is off, while the getters
 * read whatever was stored last. The clear and update helpers are built from those setters plus
 * sendBadgeBroadcast, and one instance is shared through getInstance, whose synchronized methods
 * lock on it.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.IntDef;

import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <p>
 * 存储和处理badge
 */
public class LauncherBadge
{

    /**
     * Source-only marker limiting annotated ints to the four BADGE_TYPE values; Android lint
     * checks it and nothing of it remains at runtime.
     */
    @IntDef({BADGE_TYPE_NONE, BADGE_TYPE_ONE, BADGE_TYPE_TWO, BADGE_TYPE_THREE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BadgeRefreshType
    {

    }

    public static final int BADGE_TYPE_NONE = 0;
    public static final int BADGE_TYPE_ONE = 1;
    public static final int BADGE_TYPE_TWO = 2;
    public static final int BADGE_TYPE_THREE = 3;

    public static final int REFRESH_CODE = 63029;
    /**
     * Preference keys for the stored count, data string and push id.
     */
    public static final String BADGE_NUM_KEY = "push_badge_num";
    public static final String BADGE_DATA_KEY = "push_badge_data";
    public static final String PUSH_ID_KEY = "push_id_data";

    private static LauncherBadge sInstance;

    private LauncherBadge()
    {
    }

    /**
     * Double-checked lock: the class lock is taken only while no instance exists yet.
     */
    public static LauncherBadge getInstance()
    {
        if (sInstance == null)
        {
            synchronized (LauncherBadge.class)
            {
                if (sInstance == null)
                {
                    sInstance = new LauncherBadge();
                }
            }
        }
        return sInstance;
    }

    public synchronized void setBadgeNum(int num)
    {
        if (!ConfigMgr.getInstance().getGeneralConfig().mEnableNotificationNum)
        {
            return;
        }
        SPHelperTemp.getInstance().setInt(BADGE_NUM_KEY, num);
    }

    public synchronized void setBadgeData(String data)
    {
        if (!ConfigMgr.getInstance().getGeneralConfig().mEnableNotificationNum)
        {
            return;
        }
        SPHelperTemp.getInstance().setString(BADGE_DATA_KEY, data);
    }

    public synchronized void setPushId(String pushId)
    {
        if (!ConfigMgr.getInstance().getGeneralConfig().mEnableNotificationNum)
        {
            return;
        }
        SPHelperTemp.getInstance().setString(PUSH_ID_KEY, pushId);
    }

    /**
     * Goes through setBadgeNum, so with the config flag off the stored count is left as it was.
     */
    public synchronized void clearBadgeNum()
    {
        setBadgeNum(0);
    }

    public synchronized void clearBadgeData()
    {
        setBadgeData(null);
    }

    public synchronized void clearAllBadge()
    {
        clearBadgeNum();
        clearBadgeData();
        sendBadgeBroadcast(APP.getAppContext(), 0);
    }

    public synchronized int getBadgeNum()
    {
        // Falls back to BADGE_TYPE_NONE, which is 0, when no count was ever stored, so hasBadge
        // then reports false.
        return SPHelperTemp.getInstance().getInt(BADGE_NUM_KEY, BADGE_TYPE_NONE);
    }

    public synchronized String getBadgeData()
    {
        return SPHelperTemp.getInstance().getString(BADGE_DATA_KEY, null);
    }

    public boolean hasBadge()
    {
        return getBadgeNum() > 0;
    }

    public synchronized String getPushId()
    {
        return SPHelperTemp.getInstance().getString(PUSH_ID_KEY, null);
    }

    /**
     * The launcher hears the new count before it is stored; each of the three calls locks on its
     * own, so calls from other threads can run between them.
     */
    public void updateBadge(int num, String data)
    {
        sendBadgeBroadcast(APP.getAppContext(), num);
        setBadgeNum(num);
        setBadgeData(data);
    }

    public synchronized void sendBadgeBroadcast(Context context, int num)
    {
        if (!ConfigMgr.getInstance().getGeneralConfig().mEnableNotificationNum)
        {
            LOG.d("badge2", "handleBadge notifi not allow, so return");
            return;
        }

        LOG.d("badge2", "handleBadge num: " + num);
        Intent intent = new Intent();
        // The launcher is told which package and which launch class the count belongs to, along
        // with the count itself.
        intent.setAction("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
        intent.putExtra("packageName", APP.getAppContext().getPackageName());
        intent.putExtra("className", WelcomeActivity.class.getName());
        intent.putExtra("notificationNum", num);
        APP.getAppContext().sendBroadcast(intent);
    }

    public void clearBadgeWhenFirstUpdate()
    {
        boolean hasClear = SPHelperTemp.getInstance().getBoolean("key_has_clear_red_dot", false);
        LOG.d("badge2", "hasClear : " + hasClear);
        // Runs only until the key_has_clear_red_dot flag is set, which happens on the first call
        // whether or not anything was cleared; with a stored count of 0 it resets storage and
        // sends 0 to the launcher.
        if (!hasClear)
        {
            if (getBadgeNum() == 0)
            {
                LOG.d("badge2", "clearBadgeWhenFirstUpdate clearAllPushData，clear previous badge");
                clearAllBadge();
            }
            SPHelperTemp.getInstance().setBoolean("key_has_clear_red_dot", true);
        }
    }
}
