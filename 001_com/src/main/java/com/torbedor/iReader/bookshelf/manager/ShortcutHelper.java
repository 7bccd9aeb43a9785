/*
 * Deals with a home-screen launcher shortcut for the app. hasShortcut looks for a favorites row
 * titled with the app label through a launcher content provider. addShortcut sends the
 * install-shortcut broadcast at most once, guarded by an SPHelper flag. The shortcut starts the
 * app's welcome activity as a launcher intent.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.torbedor.ad.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.Util;

public final class ShortcutHelper {

    private static ShortcutHelper instance;

    private ShortcutHelper() {
    }

    /**
     * The instance is created lazily without locking.
     */
    public static ShortcutHelper getInstance() {
        if (instance == null) {
            instance = new ShortcutHelper();
        }
        return instance;
    }

    /**
     * 判断是否已经创建过快捷方式
     *
     * @return 没有创建返回false
     */
    @SuppressWarnings("deprecation")
    public boolean hasShortcut(Context context) {
        // If the label lookup fails, appName stays null and the query below runs with a null title
        // argument.
        String appName = null;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo =
                pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            appName = pm.getApplicationLabel(applicationInfo).toString();
        } catch (Exception e) {
            appName = null;
        }

        boolean isInstallShortcut = false;

        Cursor cursor = null;
        String AUTHORITY = "com.android.launcher2.settings";
        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");

        try {
            ContentResolver cr = context.getContentResolver();
            // Any row matching the title counts as installed. A null cursor or zero rows gives
            // false, and the cursor is closed in finally either way.
            cursor = cr.query(CONTENT_URI, null, "title=?", new String[] {appName}, null);
            if (cursor != null && cursor.getCount() > 0) {
                // 如果游标不为空，则说明在数据库中已经存在快捷方式了
                isInstallShortcut = true;
            }
        } finally {
            Util.close(cursor);
        }
        return isInstallShortcut;
    }

    /**
     * 创建快捷方式
     */
    public void addShortcut(Context context) {
        // The flag is set after the broadcast whether or not the launcher accepted it, so later
        // calls never send again.
        boolean has = SPHelper.getInstance().getBoolean("HasAddShorCut", false);
        if (has) {
            return;
        }
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        String title = context.getResources().getString(R.string.app_name);
        // 快捷方式的标题
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        // 不允许重复创建
        shortcut.putExtra("duplicate", false);
        ComponentName comp = new ComponentName(context.getPackageName(), "com.vellelor.iReader.ui.activity.WelcomeActivity");
        // ACTION_MAIN with the launcher category, so the shortcut opens the app the way the
        // launcher icon does.
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(comp);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        // 快捷方式的图标
        Intent.ShortcutIconResource icon =
            Intent.ShortcutIconResource.fromContext(context, com.vellelor.xincao.likan.R.mipmap.icon);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        context.sendBroadcast(shortcut);
        SPHelper.getInstance().setBoolean("HasAddShorCut", true);
    }


    /**
     * Callback that receives an {@link Intent}.
     */
    public interface ShortcutIntentCallback {

        /**
         * @param intent the intent to handle
         */
        void handleIntent(Intent intent);

    }

}
