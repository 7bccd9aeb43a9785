/*
 * Sets status bar icon colour through a vendor extension. For an activity window it goes through a
 * StatusBarCompat.StatusBarCompatImpl manager; for a bare view it checks that a vendor class loads
 * and then sets platform system UI flags. The return value reports support, which StatusBarStyler
 * uses to choose its mode.
 */
package app.statusbar.vendor;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;

import systembar.StatusBarCompat;

public class AliyunStatusBarHelper {

    public AliyunStatusBarHelper() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }
    
    /**
     * True only when createManager yields a non-null manager and the icon call completes. Any
     * Throwable, including a missing class, is logged and reported as false.
     */
    public static boolean setAliyunDarkIcon(Activity activity, boolean useDarkIcon) {
        Window window = activity.getWindow();
        try {
            Object instance = StatusBarCompat.StatusBarCompatImpl.createManager(window);
            if (instance != null) {
                StatusBarCompat.StatusBarCompatImpl.setStatusBarDarkIcon(instance, window, useDarkIcon);
                return true;
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
        return false;
    }
    /**
     * Support is decided by whether the app class loader can load the vendor class. Only
     * ClassNotFoundException is caught, so other exceptions reach the caller. When dark icons are
     * requested below API 23, no flags change but true is still returned. Each
     * setSystemUiVisibility call replaces all existing flags on decorView.
     */
    public static boolean setAliyunDarkIconView(View decorView, boolean useDarkIcon) {
        try {
            Class<?> clazz = IreaderApplication.getInstance().getClassLoader().loadClass("com.aliyun.ams.systembar.SystemBarColorManager");
            if (clazz != null) {
                if (useDarkIcon) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            decorView.setSystemUiVisibility(
                                    StatusBarCompat.SystemUiFlags.LIGHT_STATUS_BAR_FLAGS
                                            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                        }
                    }
                }else {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                }
                return true;
            }
        } catch (ClassNotFoundException e) {
            LOG.e(e);
        }
        return false;
    }
}
