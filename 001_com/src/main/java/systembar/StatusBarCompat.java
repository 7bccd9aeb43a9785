/*
 * Sets the shade of the status-bar icons through a system manager class that is looked up by name
 * at run time. createManager gives null when the class is absent, and setStatusBarDarkIcon finds
 * its method on the given manager and calls it. A caller checks createManager's result for null
 * before the second call, which otherwise fails on manager.getClass().
 */
package systembar;

import android.view.View;
import android.view.Window;

import java.lang.reflect.Method;

/**
 * Dark status-bar icons on Aliyun OS, whose SystemBarColorManager the system provides; reached by
 * reflection, so elsewhere createManager gives null.
 */
public class StatusBarCompat {

    public static class SystemUiFlags {
        /** The flag that asks for dark status-bar icons (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR). */
        public static final int LIGHT_STATUS_BAR_FLAGS = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    }

    public static class StatusBarCompatImpl {
        private static final String MANAGER_CLASS = "com.aliyun.ams.systembar.SystemBarColorManager";

        /** The window's SystemBarColorManager, or null where the system has none. */
        public static Object createManager(Window window) throws Exception {
            Class<?> cls;
            try {
                cls = Class.forName(MANAGER_CLASS);
            } catch (ClassNotFoundException e) {
                return null;
            }
            // The constructor takes an Activity, so the window's context must be one; otherwise
            // newInstance throws and the exception reaches the caller.
            return cls.getConstructor(android.app.Activity.class).newInstance(window.getContext());
        }

        public static void setStatusBarDarkIcon(Object manager, Window window, boolean dark) throws Exception {
            Method method = manager.getClass().getMethod("setStatusBarDarkIcon", boolean.class);
            method.invoke(manager, dark);
        }
    }
}
