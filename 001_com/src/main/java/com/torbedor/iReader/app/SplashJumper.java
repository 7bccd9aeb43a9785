/*
 * Tracks launch state in static fields and reads a crash flag kept across restarts through
 * SPHelperTemp. jumpTo(Activity, Intent) turns the stored flag into state 2 or 1, clears it so the
 * recovery happens at most once, then starts the target. getRecoverBook loads the book recorded as
 * open.
 */
package com.torbedor.iReader.app;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.BookItem2;

/**
 * 欢迎页之后的跳转. 状态 1 正常进入; 状态 2 表示上次运行崩溃, 书架要重新打开崩溃时在读的书
 * (书架打开书时记下的 state_recover_key_id).
 */
public class SplashJumper {

    private static final String KEY_CRASH_FLAG = "splash_crash_flag";

    private static int sState = 1;
    private static int sJumpState = 1;
    private static int sStartSource;

    /** 从欢迎页进入目标页 */
    public static void jumpTo(Activity activity, Intent target) {
        // Only a stored flag of exactly 1 gives state 2. Any other value, including the default 0
        // when nothing was stored, gives 1.
        jumpTo(SPHelperTemp.getInstance().getInt(KEY_CRASH_FLAG, 0) == 1 ? 2 : 1);
        // Cleared before the target starts, so the next launch without a new crash gets state 1
        // again.
        SPHelperTemp.getInstance().setInt(KEY_CRASH_FLAG, 0);
        if (activity != null && target != null) {
            activity.startActivity(target);
        }
    }

    /** 不启动页面, 只记下状态 (如由 scheme 启动时) */
    public static void jumpTo(int state) {
        sState = state;
    }

    public static int getState() {
        return sState;
    }

    public static void setState(int state) {
        sState = state;
    }

    public static int getJumpState() {
        return sJumpState;
    }

    public static void setJumpState(int state) {
        sJumpState = state;
    }

    public static void setStartSource(int source) {
        sStartSource = source;
    }

    /** 崩溃时记下, 下次启动据此恢复 */
    public static void setCrashFlag(int flag) {
        SPHelperTemp.getInstance().setInt(KEY_CRASH_FLAG, flag);
    }

    /** 崩溃前在读的书 */
    public static BookItem2 getRecoverBook(ActivityBase activity) {
        long id = SPHelperTemp.getInstance().getLong("state_recover_key_id", -1);
        // Ids of 0 or less, including the -1 default when none was saved, give null without a
        // database query.
        return id > 0 ? DBAdapter.getInstance().queryBookWithHolder(id) : null;
    }
}
