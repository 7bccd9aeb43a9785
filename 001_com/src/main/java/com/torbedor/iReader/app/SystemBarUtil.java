/*
 * Static helpers for an Activity's system bars. They switch the decor view between immersive full
 * screen and normal bars, turn on a translucent tinted status bar, and colour the navigation bar
 * from the night-mode setting. The day colour is one settable static shared by all activities.
 */
package com.torbedor.iReader.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * 状态栏与导航栏: 全屏阅读时隐藏, 退出时恢复, 导航栏随日/夜间着色
 */
public class SystemBarUtil {

    /**
     * Opaque dark grey, used instead of the day colour when night mode is on.
     */
    private static final int NIGHT_NAVIGATION_BAR_COLOR = 0xFF1A1A1A;
    private static int sDefaultNavigationBarColor = Color.BLACK;

    public static void setDefaultNavigationBarColor(int color) {
        sDefaultNavigationBarColor = color;
    }

    public static boolean isTransparentStatusBarAble() {
        // Translucent status bars need API 19 or higher.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** 隐藏导航栏与状态栏 (沉浸式) */
    public static void closeNavigationBar(Activity activity) {
        if (activity == null) return;
        // IMMERSIVE_STICKY keeps the bars hidden again after an edge swipe shows them briefly. The
        // LAYOUT flags lay the content out as if the bars were gone, so it does not jump when they
        // appear.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** 显示导航栏与状态栏 */
    public static void openNavigationBar(Activity activity) {
        if (activity == null) return;
        // Setting only LAYOUT_STABLE replaces the whole flag set, which clears every hide and
        // fullscreen flag that closeNavigationBar set.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /** 只显示状态栏, 内容不延伸到状态栏下 */
    public static void setSystemBarNoFull(Activity activity) {
        if (activity == null) return;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        openNavigationBar(activity);
    }

    public static void setNavVisibility(boolean visible, Activity activity) {
        if (visible) {
            openNavigationBar(activity);
        } else {
            closeNavigationBar(activity);
        }
    }

    /** 透明状态栏, 并在状态栏位置放着色视图 */
    public static SystemBarTintManager getSystemBar(Activity activity, boolean enabled) {
        Window window = activity.getWindow();
        // The translucent flag is added here and never cleared by these helpers, so
        // setSystemBarEnabled later only toggles the tint view.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        SystemBarTintManager tint = new SystemBarTintManager(activity);
        tint.setStatusBarTintEnabled(enabled);
        return tint;
    }

    public static void setSystemBarEnabled(SystemBarTintManager tint, boolean enabled) {
        if (tint != null) tint.setStatusBarTintEnabled(enabled);
    }

    /** 导航栏颜色随日/夜间 */
    public static void adjustNavigationBarColorForDayOrNightMode(View view) {
        // Returns early unless the view's context is itself an Activity (a wrapped context is
        // skipped) and the API is 21 or higher, where Window.setNavigationBarColor exists.
        if (view == null || !(view.getContext() instanceof Activity) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        boolean night = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        ((Activity) view.getContext()).getWindow().setNavigationBarColor(night ? NIGHT_NAVIGATION_BAR_COLOR : sDefaultNavigationBarColor);
    }
}
