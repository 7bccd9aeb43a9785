/*
 * Sets status bar icon colour on devices where the com.color.os.ColorBuild class exists, for
 * either a window or a bare decor view. Both methods return false before touching any flags when
 * the class is absent, which lets StatusBarStyler use them as detection checks.
 */
package app.statusbar.vendor;

import android.os.Build;
import android.view.View;
import android.view.Window;

import com.android.internal.util.Predicate;

public class ColorOsStatusBarHelper {

    /**
     * Lowest API level at which the dark-icon visibility value is written.
     */
    public static final int MIN_COLOROS_SDK = Build.VERSION_CODES.JELLY_BEAN;

    public ColorOsStatusBarHelper() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Returns true whenever the class loads, even when nothing was set (dark requested below
     * MIN_COLOROS_SDK). On API 23+ LightStatusBarHelper then overwrites the value just set,
     * leaving the platform light-status flag plus layout-fullscreen.
     */
    public static boolean setColorOsDarkIcon(Window window, boolean useDarkTextIcon) {
        try {
            Class.forName("com.color.os.ColorBuild");
        } catch (ClassNotFoundException e) {

            return false;
        }

        if (useDarkTextIcon) {
            if (Build.VERSION.SDK_INT >= MIN_COLOROS_SDK) {
                // 0x10 is the ColorOS flag for dark status bar icons
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 0x00000010);
            }
        } else {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LightStatusBarHelper.setLightStatusBar(window,useDarkTextIcon);
        }
        return true;
    }
    /**
     * View variant of setColorOsDarkIcon with the same steps and results, acting on decorView
     * directly.
     */
    public static boolean setColorOsDarkIconView(View decorView, boolean useDarkTextIcon) {
        try {
            Class.forName("com.color.os.ColorBuild");
        } catch (ClassNotFoundException e) {

            return false;
        }

        if (useDarkTextIcon) {
            if (Build.VERSION.SDK_INT >= MIN_COLOROS_SDK) {
                // 0x10 is the ColorOS flag for dark status bar icons
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 0x00000010);
            }
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LightStatusBarHelper.setLightStatusBar(decorView,useDarkTextIcon);
        }
        return true;
    }
}
