/*
 * Sets dark status bar icons through a vendor extension found by reflection. The flag value comes
 * from the static EXTRA_FLAG_STATUS_BAR_DARK_MODE field of
 * android.view.MiuiWindowManager$LayoutParams. The window variant passes it to the window's
 * setExtraFlags method; the view variant writes it into the given params and pushes them. Both add
 * the platform light flag on API 23+, and any reflection failure returns false, which
 * StatusBarStyler uses for detection.
 */
package app.statusbar.vendor;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MiuiStatusBarHelper {

    public MiuiStatusBarHelper() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Dark passes the flag as both setExtraFlags arguments; light passes 0 and the flag. result
     * becomes true only after every step succeeds. A null window or any Throwable, including the
     * class lookup failing, gives false.
     */
    public static boolean setMiuiDarkIcon(final Window window, boolean dark) {
        boolean result = false;
        if (window != null) {
            Class<? extends Window> clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                if (layoutParams == null) {
                    return false;
                }
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);

                // invoke
                Method method = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (dark) {
                    method.invoke(window, darkModeFlag, darkModeFlag);
                } else {
                    method.invoke(window, 0, darkModeFlag);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (dark) {
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    } else {
                        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    }
                }
                result = true;
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
        return result;
    }
    /**
     * The new extraFlags value is the flag alone or 0, not combined with the field's previous
     * bits. The change takes effect only through wm.updateViewLayout, so decorView must already be
     * attached to wm. Failures are logged and return false.
     */
    public static boolean setMiuiDarkIconView(WindowManager wm, WindowManager.LayoutParams layoutParams, View decorView, boolean dark) {
        boolean result = false;
        try {
            Class<?> layoutParamsCls = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParamsCls.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            int darkModeFlag = field.getInt(layoutParamsCls);

            if (dark) {
                Util.setField(layoutParams,"extraFlags", darkModeFlag);
            } else {
                Util.setField(layoutParams,"extraFlags", 0);
            }

            wm.updateViewLayout(decorView, layoutParams);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (dark) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                } else {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                }
            }
            result = true;
        } catch (Throwable e) {
            LOG.e(e);
        }
        return result;
    }
}
