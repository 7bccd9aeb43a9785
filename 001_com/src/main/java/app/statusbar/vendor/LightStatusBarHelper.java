/*
 * Applies the platform light-status-bar flag to a window's decor view or a given decor view. Every
 * caller in this package reaches it only on API 23 and above.
 */
package app.statusbar.vendor;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.Window;

import com.android.internal.util.Predicate;

// Android native light status bar
@SuppressLint("InlinedApi")
public class LightStatusBarHelper {

    public LightStatusBarHelper() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * dark=true gives dark icons by setting SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; false keeps only
     * layout-fullscreen, which clears it. Both replace every other system UI flag on the view, and
     * the result is always true.
     */
    public static boolean setLightStatusBar(Window window, boolean dark) {
        if (dark) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        return true;
    }
    public static boolean setLightStatusBar(View decorView, boolean dark) {
        if (dark) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        return true;
    }
}
