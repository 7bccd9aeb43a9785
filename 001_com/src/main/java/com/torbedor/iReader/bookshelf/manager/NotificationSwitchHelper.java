/*
 * Decides when to prompt the user to turn on app notifications, shows the prompt, and tracks its
 * history in SPHelperTemp. shouldShowDialog checks the system notification state and the stored
 * counters. showDialogWithMessage bumps the show count and date, logs exposure, then wires the
 * open and cancel buttons to openAppSettings and recordUserCancel. updateSwitchState resets all
 * counters when notifications go from on to off between two of its calls, so the prompt schedule
 * starts again.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.util.ArrayMap;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;

public class NotificationSwitchHelper {

    /**
     * Switch state from the previous updateSwitchState call in this process; it is null until the
     * first call, so that call never resets anything.
     */
    private static String lastSwitchState;

    private static final String KEY_SHOW_DIALOG_TIMES = "NOTIFICATION_SWITCH_SHOW_DIALOG_TIMES";
    private static final String KEY_SHOW_DIALOG_DATE = "NOTIFICATION_SWITCH_SHOW_DIALOG_DATE";
    private static final String KEY_USER_CANCEL_TIMES = "NOTIFICATION_SWITCH_USER_CANCEL_TIMES";

    /**
     * 满足条件时弹出
     */
    public static void showDialogIfNeeded(Context context, boolean rewardPage) {
        if (shouldShowDialog(context)) {
            showSwitchDialog(context, rewardPage);
        }
    }

    /**
     * No prompt while another bookshelf dialog shows, after 3 cancels, or when notifications are
     * on. Otherwise, with 0 or 1 shows it needs at least 5 days since the last show (date 0 means
     * never shown), with 2 shows at least 15 days, and never after 3. For example, 2 shows with
     * the last one 10 days ago gives false.
     */
    public static boolean shouldShowDialog(Context context) {
        if (GlobalFieldRely.isShowingDialogOnBookshelf()) {
            return false;
        }

        SPHelperTemp sp = SPHelperTemp.getInstance();
        final int cancelTimes = sp.getInt(KEY_USER_CANCEL_TIMES, 0);

        // 取消达到3次，不再弹
        if (cancelTimes >= 3) {
            return false;
        }

        boolean enabled = isNotificationEnabled(context);

        // 通知已开启，不再弹
        if (enabled) {
            return false;
        }

        int shownTimes = sp.getInt(KEY_SHOW_DIALOG_TIMES, 0);
        long date = sp.getLong(KEY_SHOW_DIALOG_DATE, 0);
        int days = DATE.betweenDay(new Date(date), new Date(System.currentTimeMillis()));
        if (shownTimes <= 1) {
            return days >= 5;
        } else if (shownTimes == 2) {
            return days >= 15;
        } else {
            return false;
        }
    }

    public static void recordUserCancel() {
        SPHelperTemp sp = SPHelperTemp.getInstance();
        final int cancelTimes = sp.getInt(KEY_USER_CANCEL_TIMES, 0);
        sp.setInt(KEY_USER_CANCEL_TIMES, cancelTimes + 1);
    }

    /**
     * Only an on-to-off change resets the stored date, show count and cancel count; off-to-on or
     * an unchanged state just records the new state.
     */
    public static void updateSwitchState(Context context) {
        String switchState = isNotificationEnabled(context) ? "on" : "off";
        if ("off".equals(switchState) && "on".equals(lastSwitchState)) {
            SPHelperTemp sp = SPHelperTemp.getInstance();
            sp.setLong(KEY_SHOW_DIALOG_DATE, 0);
            sp.setInt(KEY_SHOW_DIALOG_TIMES, 0);
            sp.setInt(KEY_USER_CANCEL_TIMES, 0);
        }

        lastSwitchState = switchState;
    }

    /**
     * The flag selects both the message text and the page_type reported in the analytics events.
     */
    public static void showSwitchDialog(final Context context, final boolean disabled) {
        String message = APP.getString(disabled
            ? R.string.notification_switch_dialog_msg_overstatus
            : R.string.notification_switch_dialog_msg);
        showDialogWithMessage(context, message, disabled);
    }

    public static void showDialogWithMessage(final Context context, final String message, final boolean disabled) {
        if (context == null) {
            return;
        }

        SPHelperTemp sp = SPHelperTemp.getInstance();
        // 记录弹出的时间和弹出的次数
        sp.setInt(KEY_SHOW_DIALOG_TIMES, sp.getInt(KEY_SHOW_DIALOG_TIMES, 0) + 1);
        sp.setLong(KEY_SHOW_DIALOG_DATE, System.currentTimeMillis());

        String title = APP.getString(R.string.notification_switch_dialog_title);

        ArrayMap<String, String> arr = new ArrayMap<>();
        arr.put("page_type", disabled ? "notify_dis_win" : "notify_bk_win");
        arr.put("cli_res_type", "expose");
        BEvent.showEvent(arr, true, null);

        AlertDialogController dialogController = new AlertDialogController();
        android.view.ViewGroup defaultView = DefaultView.getDefaultContent(message, null);
        dialogController.showDialog(
                context,
                defaultView,
                title,
                R.array.notification_switch,
                true,
                false
        );
        dialogController.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int event, Object msg) {
                ArrayMap<String, String> arr = new ArrayMap<>();
                switch (event) {
                    // Event 11 logs an "open" click and opens the app's system settings page.
                    case 11:
                        arr.put("page_type", disabled ? "notify_dis_win" : "notify_bk_win");
                        arr.put("cli_res_type", "open");
                        BEvent.clickEvent(arr, true, null);

                        openAppSettings(context);
                        break;
                    // Event 12 logs a "cancel" click and adds one to the cancel count that stops
                    // prompts at 3.
                    case 12:
                        arr.put("page_type", disabled ? "notify_dis_win" : "notify_bk_win");
                        arr.put("cli_res_type", "cancel");
                        BEvent.clickEvent(arr, true, null);

                        recordUserCancel();
                        break;
                    default:
                        break;
                }
            }
        });
    }


    /**
     * Below KitKat it always reports enabled. From Oreo it asks the notification service, and
     * otherwise app ops. Any failure also reports enabled, which suppresses the prompt.
     */
    public static boolean isNotificationEnabled(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return true;

        try {
            ApplicationInfo appInfo = context.getApplicationInfo();
            final String pkg = context.getApplicationContext().getPackageName();
            final int uid = appInfo.uid;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return isEnabledByService(context, pkg, uid);
            } else {
                return isEnabledByAppOps(context, pkg, uid);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return true;
    }

    /**
     * 如果是 打开 返回true
     */
    public static boolean isEnabledByAppOps(Context context, String pkg, int uid) {
        try {
            Object appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE);

            Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
            // checkOpNoThrow(int op, int uid, String packageName)
            Method checkOpNoThrowMethod =
                    appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE,
                            String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
            // The field is static, so the object passed to get is ignored.
            int value = (int) opPostNotificationValue.get(Integer.class);
            int opInt = (int) checkOpNoThrowMethod.invoke(appOpsManager, value, uid, pkg);
            return opInt == AppOpsManager.MODE_ALLOWED ? true : false;
        } catch (Exception e) {
        }
        return true;
    }


    /**
     * Calls the hidden getService and areNotificationsEnabledForPackage by reflection; any failure
     * returns true.
     */
    public static boolean isEnabledByService(Context context, String pkg, int uid) {
        try {
            // getService()
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Method getService = mNotificationManager.getClass().getDeclaredMethod("getService");
            getService.setAccessible(true);
            Object iNotificationManager = getService.invoke(mNotificationManager);
            Method areNotificationsEnabledForPackage =
                    iNotificationManager.getClass().getDeclaredMethod("areNotificationsEnabledForPackage",
                    String.class, Integer.TYPE);
            areNotificationsEnabledForPackage.setAccessible(true);
            return (boolean) areNotificationsEnabledForPackage.invoke(iNotificationManager, pkg, uid);

        } catch (Exception e) {
        }
        return true;
    }

    /**
     * NEW_TASK is added because the context may not be an activity.
     */
    public static void openAppSettings(Context context) {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // From Gingerbread on it opens the app details screen for this package; on Froyo and
        // earlier it targets the old InstalledAppDetails activity by class name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            localIntent.setAction("android.intent.action.VIEW");
            localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
        }

        context.startActivity(localIntent);
    }

}
