/*
 * Tracks the window's display cutout safe insets and derives layout flags and padding values from
 * them for other code to read. applyWindowLayout sets short-edge cutout mode and installs an
 * insets listener. Each insets dispatch runs readCutout, which refills the shared sInsets array
 * and recomputes every public static field. Before the first dispatch, and on API levels below 28,
 * everything keeps its default of 0 or false. The state is global, so the most recent dispatch
 * from any window determines all values.
 */
package com.torbedor.iReader.tools;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * 刘海屏/全面屏的安全区. applyWindowLayout 从窗口的 DisplayCutout 取得各边的安全距离,
 * 其余成员由它算出. 数组按 {左, 上, 右, 下} 排列 (getInsets 为 {上, 下}).
 */
public class DisplayUtil {

    /** 是否刘海屏 (有非零的安全距离) */
    public static boolean isNotchScreen;
    /** 是否全面屏 (高宽比大于 2:1 或刘海屏) */
    public static boolean isFullScreen;
    /** 横屏时刘海在侧边 */
    public static boolean isSideBarShown;
    public static boolean isSideBarOnRight;
    public static boolean isStatusBarImmersive;
    public static boolean hasTopOffset;
    public static boolean needSafeInset;
    public static boolean stretchTopPadding;
    /** 顶部有刘海时, 阅读页上边距至少为 minPaddingTop */
    public static boolean hasMinPaddingTop;
    public static int minPaddingTop;

    public static int topInset;
    public static int horizontalInset;
    public static int rightPaddingOffset;
    public static int sidePadding;
    public static int sideBarWidth;
    public static int safeInsetSize;
    public static int fullScreenPadding;

    private static final int[] sInsets = new int[4];

    /** 窗口内容延伸到刘海区 */
    public static void setDisplayCutoutShortEdges(Window window) {
        // layoutInDisplayCutoutMode exists only from API 28, so older windows are left untouched.
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
    }

    /** 视图贴到窗口后读取安全区 */
    public static void applyWindowLayout(Window window, final View view) {
        setDisplayCutoutShortEdges(window);
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        // The listener runs on every insets pass, for example after a rotation, so the fields
        // track the current orientation. Passing the insets on to v.onApplyWindowInsets keeps the
        // view's own default handling.
        view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                readCutout(insets);
                return v.onApplyWindowInsets(insets);
            }
        });
        // Requests a dispatch right away, so the values fill in without waiting for the next
        // layout change.
        view.requestApplyInsets();
    }

    /** 同 applyWindowLayout, 并让视图留出安全区 */
    public static void fitWindow(Window window, View view) {
        applyWindowLayout(window, view);
        if (view != null) view.setFitsSystemWindows(false);
    }

    @TargetApi(Build.VERSION_CODES.P)
    private static void readCutout(WindowInsets insets) {
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        sInsets[0] = cutout == null ? 0 : cutout.getSafeInsetLeft();
        sInsets[1] = cutout == null ? 0 : cutout.getSafeInsetTop();
        sInsets[2] = cutout == null ? 0 : cutout.getSafeInsetRight();
        sInsets[3] = cutout == null ? 0 : cutout.getSafeInsetBottom();
        // Only the left, top and right insets take part in this test.
        isNotchScreen = sInsets[0] > 0 || sInsets[1] > 0 || sInsets[2] > 0;
        int width = com.torbedor.iReader.app.APP.getResources().getDisplayMetrics().widthPixels;
        int height = com.torbedor.iReader.app.APP.getResources().getDisplayMetrics().heightPixels;
        // The ratio is the long side over the short side. For example, 2340 by 1080 gives about
        // 2.17, which is above 2, so the screen counts as full even without a cutout. Math.max(1,
        // ...) prevents a division by zero.
        isFullScreen = isNotchScreen || Math.max(width, height) * 1f / Math.max(1, Math.min(width, height)) > 2f;
        topInset = sInsets[1];
        hasTopOffset = topInset > 0;
        needSafeInset = isNotchScreen;
        isSideBarShown = sInsets[0] > 0 || sInsets[2] > 0;
        // Right is chosen only when its inset is strictly larger. Equal side insets are treated as
        // a bar on the left.
        isSideBarOnRight = sInsets[2] > sInsets[0];
        // Uses the wider side inset: left 0 and right 80 gives 80. horizontalInset and sidePadding
        // copy this value.
        sideBarWidth = Math.max(sInsets[0], sInsets[2]);
        horizontalInset = sideBarWidth;
        sidePadding = sideBarWidth;
        rightPaddingOffset = sInsets[2];
        safeInsetSize = Math.max(topInset, sideBarWidth);
        // 20 dp, converted through Util.dipToPixel2, applies only when the screen counts as full;
        // otherwise the padding is 0.
        fullScreenPadding = isFullScreen ? Util.dipToPixel2(20) : 0;
        stretchTopPadding = hasTopOffset;
        hasMinPaddingTop = hasTopOffset;
        minPaddingTop = topInset;
    }

    /**
     * Every array getter returns a clone, so a caller writing into it never changes the shared
     * insets.
     */
    private static int[] copy() {
        return sInsets.clone();
    }

    public static boolean isNotchScreen() {
        return isNotchScreen;
    }

    public static boolean hasTopInset() {
        return sInsets[1] > 0;
    }

    public static boolean needsExtraPadding() {
        return isNotchScreen;
    }

    public static int getTopOffset() {
        return sInsets[1];
    }

    public static int getNotchTopPadding() {
        return sInsets[1];
    }

    public static int getNotchLeftPadding() {
        return sInsets[0];
    }

    public static int getLeftPadding() {
        return sInsets[0];
    }

    public static int getSideBarWidth() {
        return sideBarWidth;
    }

    public static int getStatusBarHeight() {
        // Takes the larger of the system status bar height and the top cutout inset, so content
        // clears both.
        return Math.max(Util.getStatusBarHeight(), sInsets[1]);
    }

    public static int[] getScreenPadding() {
        return copy();
    }

    public static int[] getNotchPadding() {
        return copy();
    }

    public static int[] getSideInsets() {
        return copy();
    }

    public static int[] getSafeAreaInsets() {
        return copy();
    }

    public static int[] getSafeInsets() {
        return copy();
    }

    public static int[] getPaddings() {
        return copy();
    }

    public static int[] getDisplayPadding() {
        return copy();
    }

    public static int[] getScreenInsets() {
        return copy();
    }

    /** {上, 下} */
    public static int[] getInsets() {
        // Unlike the other array getters, this returns only the top and bottom values, in that
        // order.
        return new int[]{sInsets[1], sInsets[3]};
    }

    /** 华为的可隐藏导航栏 ROM */
    public static boolean isHwNavigationRom() {
        // Compares case-insensitively against the device manufacturer and brand strings.
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER) || "honor".equalsIgnoreCase(Build.BRAND);
    }
}
