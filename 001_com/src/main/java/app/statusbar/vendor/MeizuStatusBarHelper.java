/*
 * Controls a vendor status bar extension by reflection on WindowManager.LayoutParams, whose
 * meizuFlags field carries vendor bits. The dark-icon methods read that field, set or clear one
 * bit, write it back, and push the params through window.setAttributes or wm.updateViewLayout. On
 * API 23+ they also apply the platform flag. When the fields are absent, reflection throws and the
 * methods return false, which is how StatusBarStyler detects support.
 */
package app.statusbar.vendor;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.LOG;

import java.lang.reflect.Field;

public class MeizuStatusBarHelper {

    public MeizuStatusBarHelper() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * A null window returns false. On KitKat and later, only FLAG_TRANSLUCENT_STATUS is added and
     * applied, and true is returned, so the reflective meizuFlags branch runs only below KitKat.
     */
    public static boolean setMeizuImmersive(Window window, boolean immersive) {
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                lp.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                window.setAttributes(lp);
                return true;
            }
            
            try {
                Field darkFlag = lp.getClass().getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                int meizuFlags = darkFlag.getInt(lp);
                int newFlag = 0x00000040;
                if (immersive) {
                    meizuFlags |= newFlag;
                } else {
                    meizuFlags &= ~newFlag;
                }
                darkFlag.setInt(lp, meizuFlags);
                return true;
            } catch (Exception e) {
                LOG.E("anet.CookieManager", "setImmersedWindow: failed");
            }
        }
        return false;
    }
    /**
     * The bit comes from the static MEIZU_FLAG_DARK_STATUS_BAR_ICON field, hence getInt(null).
     * Example: flags 0b0110 with bit 0b0100 stay 0b0110 for dark and become 0b0010 otherwise,
     * keeping other bits. setAttributes is needed because changing lp alone does not reach the
     * window. A null window or any Throwable gives false.
     */
    public static boolean setMeizuDarkIcon(Window window, boolean dark) {
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");

                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                window.setAttributes(lp);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    LightStatusBarHelper.setLightStatusBar(window,dark);
                }
                return true;
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
        return false;
    }
    /**
     * Same bit toggle for a view added through wm, which must already hold decorView. If
     * updateViewLayout or a null argument throws, false is returned even though lp's field may
     * already have been changed.
     */
    public static boolean setMeizuDarkIconView(WindowManager wm, WindowManager.LayoutParams lp, View decorView, boolean dark) {
        try {
            Field darkFlag = WindowManager.LayoutParams.class
                    .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class
                    .getDeclaredField("meizuFlags");

            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            if (dark) {
                value |= bit;
            } else {
                value &= ~bit;
            }
            meizuFlags.setInt(lp, value);
            wm.updateViewLayout(decorView, lp);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                LightStatusBarHelper.setLightStatusBar(decorView,dark);
            }
            return true;
        } catch (Throwable e) {
            LOG.e(e);
        }
        return false;
    }
}
