/*
 * Picks the mechanism that tints status bar icons on this device and reuses it afterwards. The
 * first call to either applyStatusBarStyle overload tries the vendor helpers in a fixed order. A
 * helper that succeeds also applies the requested icon style, and the result is stored in the
 * static mode. Later calls skip detection and go straight to the matching helper.
 * setTranslucentStatusBar and getStatusBarColor read the same mode, so they behave as intended
 * only after an applyStatusBarStyle call.
 */
package app.statusbar;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;

import app.statusbar.vendor.AliyunStatusBarHelper;
import app.statusbar.vendor.ColorOsStatusBarHelper;
import app.statusbar.vendor.LightStatusBarHelper;
import app.statusbar.vendor.MeizuStatusBarHelper;
import app.statusbar.vendor.MiuiStatusBarHelper;
import app.statusbar.vendor.VivoOsChecker;

public class StatusBarStyler {
    
    public static final int MODE_UNKNOWN = 0;
    public static final int MODE_LEGACY = 1;
    public static final int MODE_NONE = 2;
    public static final int MODE_NUBIA = 3;
    
    public static final int MODE_DEFAULT = 4;
    
    public static final int MODE_MIUI_LEGACY = 5;
    public static final int MODE_MIUI = 6;
    
    public static final int MODE_MEIZU = 7;

    public static final int MODE_ALIYUN = 8;

    public static final int MODE_VIVO = 9;

    public static final int MODE_COLOROS = 10;
    /**
     * Shared by every method here: 0 (MODE_UNKNOWN) until the first applyStatusBarStyle call sets
     * it, and this class never resets it afterwards.
     */
    public static int mode = 0;

    public StatusBarStyler() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * A single comparison covers MODE_DEFAULT and every code above it, so the position of a new
     * mode code relative to MODE_DEFAULT decides the answer. Before detection mode is 0, so this
     * returns false even on capable devices.
     */
    public static boolean hasNativeLightMode() {
        return MODE_DEFAULT <= mode;
    }
    
    /**
     * True only for MODE_NONE and MODE_NUBIA; MODE_UNKNOWN and MODE_LEGACY give false.
     */
    public static boolean isLimitedMode() {
        return MODE_NONE == mode || MODE_NUBIA == mode;
    }
    
    /**
     * Returns the mode in effect after the call. useLightTheme is passed to each helper as its
     * dark-icon argument, so true asks for dark icons on a light bar. Detection stops at the first
     * helper that succeeds, so a device that matches an earlier check never reaches a later one.
     */
    public static int applyStatusBarStyle(Activity aty, boolean useLightTheme) {
        Window window = aty.getWindow();
        if (MODE_UNKNOWN == mode) {
            // Below KitKat nothing is tried or applied, and MODE_LEGACY makes every later call a
            // no-op.
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
                mode = MODE_LEGACY;
            }else if (MeizuStatusBarHelper.setMeizuDarkIcon(window, useLightTheme)) {
                mode = MODE_MEIZU;
            }else if (MiuiStatusBarHelper.setMiuiDarkIcon(window, useLightTheme)) {
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                    mode = MODE_MIUI;
                }else{
                    mode = MODE_MIUI_LEGACY;
                }
            }else if (AliyunStatusBarHelper.setAliyunDarkIcon(aty, useLightTheme)) {
                mode = MODE_ALIYUN;
            }else if (VivoOsChecker.isVivoLightStatusBarSupported()) {
                mode = MODE_VIVO;
            }else if (ColorOsStatusBarHelper.setColorOsDarkIcon(window, useLightTheme)) {
                mode = MODE_COLOROS;
            }else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                LightStatusBarHelper.setLightStatusBar(window,useLightTheme);
                if ("nubia".equalsIgnoreCase(Build.BRAND)){
                    mode = MODE_NUBIA;
                }else {
                    mode = MODE_DEFAULT;
                }
            }else{
                mode = MODE_NONE;
            }
        }else {
            // Cached path: helper results are ignored, and MODE_LEGACY and MODE_NONE match no
            // branch, so nothing changes for them.
            if (MODE_MEIZU == mode) {
                MeizuStatusBarHelper.setMeizuDarkIcon(window, useLightTheme);
            }else if (MODE_MIUI_LEGACY==mode||MODE_MIUI==mode) {
                MiuiStatusBarHelper.setMiuiDarkIcon(window, useLightTheme);
            }else if (MODE_ALIYUN == mode) {
                AliyunStatusBarHelper.setAliyunDarkIcon(aty, useLightTheme);
            }else if (MODE_COLOROS == mode) {
                ColorOsStatusBarHelper.setColorOsDarkIcon(window, useLightTheme);
            }else if (MODE_VIVO == mode || MODE_NUBIA == mode || MODE_DEFAULT == mode) {
                LightStatusBarHelper.setLightStatusBar(window,useLightTheme);
            }
        }
        return mode;
    }
    /**
     * Same detection and dispatch for a view added directly through a WindowManager; helpers that
     * change lp push it with wm.updateViewLayout, so decorView must already be attached to wm.
     * Both overloads share mode, so whichever runs first decides it for the other.
     */
    public static int applyStatusBarStyle(WindowManager wm, WindowManager.LayoutParams lp, View decorView, boolean useLightTheme) {
        if (MODE_UNKNOWN == mode) {
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
                mode = MODE_LEGACY;
            }else if (MeizuStatusBarHelper.setMeizuDarkIconView(wm, lp, decorView, useLightTheme)) {
                mode = MODE_MEIZU;
            }else if (MiuiStatusBarHelper.setMiuiDarkIconView(wm, lp, decorView, useLightTheme)) {
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                    mode = MODE_MIUI;
                }else{
                    mode = MODE_MIUI_LEGACY;
                }
            }else if (AliyunStatusBarHelper.setAliyunDarkIconView(decorView, useLightTheme)) {
                mode = MODE_ALIYUN;
            }else if (VivoOsChecker.isVivoLightStatusBarSupported()) {
                mode = MODE_VIVO;
            }else if (ColorOsStatusBarHelper.setColorOsDarkIconView(decorView, useLightTheme)) {
                mode = MODE_COLOROS;
            }else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                LightStatusBarHelper.setLightStatusBar(decorView,useLightTheme);
                if ("nubia".equalsIgnoreCase(Build.BRAND)){
                    mode = MODE_NUBIA;
                }else {
                    mode = MODE_DEFAULT;
                }
            }else{
                mode = MODE_NONE;
            }
        }else {
            if (MODE_MEIZU == mode) {
                MeizuStatusBarHelper.setMeizuDarkIconView(wm, lp, decorView, useLightTheme);
            }else if (MODE_MIUI_LEGACY==mode||MODE_MIUI==mode) {
                MiuiStatusBarHelper.setMiuiDarkIconView(wm, lp, decorView, useLightTheme);
            }else if (MODE_ALIYUN == mode) {
                AliyunStatusBarHelper.setAliyunDarkIconView(decorView, useLightTheme);
            }else  if (MODE_COLOROS == mode) {
                ColorOsStatusBarHelper.setColorOsDarkIconView(decorView, useLightTheme);
            }else  if (MODE_VIVO == mode || MODE_NUBIA == mode || MODE_DEFAULT == mode) {
                LightStatusBarHelper.setLightStatusBar(decorView,useLightTheme);
            }
        }
        return mode;
    }
    
    /**
     * Draws content under the status bar and shifts the content view down instead. The height is
     * added to the current top padding, so repeated calls stack: 0 becomes 60, then 120 for a
     * height of 60. Left, right and bottom padding are reset to 0.
     */
    public static void setTranslucentStatusBar(Activity activity, int statusBarHeight, int color) {
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || activity == null)
            return;
        Window window = activity.getWindow();
        View content = window.getDecorView().findViewById(android.R.id.content);
        if(content!=null) content.setPadding(0, content.getPaddingTop() + statusBarHeight, 0, 0);

        if (MODE_MIUI_LEGACY==mode||MODE_MEIZU==mode||MODE_ALIYUN==mode) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            // API 23+: the window draws a transparent bar background. No layout-fullscreen flag is
            // set in this branch; the icon helpers used at this level set it along with their icon
            // flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.setStatusBarColor(Color.TRANSPARENT);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (MODE_VIVO == mode && color != 0) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                }
                // setSystemUiVisibility replaces the whole flag set, so a later icon-helper call
                // that sets only its own flags drops LAYOUT_STABLE.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    /**
     * Returns true once the flags are set. On KitKat only the translucent flag is added and color
     * is not used. The result is false below KitKat, or when anything throws, including a null
     * dialog or window; the exception is logged.
     */
    public static boolean setDialogStatusBarColor(Dialog dialog, int color) {
        try {
            Window window = dialog.getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(color);
                return true;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    return true;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return false;
    }

    /**
     * The cover colour is chosen only for codes below MODE_DEFAULT, and only when
     * ThemeUtil.needAddStatusCover() also agrees; that check is skipped for higher modes because
     * of the short-circuit. Because mode starts at 0, a call made before detection can still get
     * the cover colour.
     */
    public static int getStatusBarColor() {
        int color;
        if (mode<MODE_DEFAULT&&ThemeUtil.needAddStatusCover()) {
            color = ThemeManager.getInstance().getColor(R.color.theme_statusbar_cover_color);
        }else {
            color = ThemeManager.getInstance().getColor(R.color.theme_bookshelf_statusbar_color);
        }
        return color;
    }


    /**
     * With night mode on, the input is discarded and black with alpha Math.round(255 * 0.6f) = 153
     * (0x99000000) is returned; otherwise the input comes back unchanged.
     */
    public static int getNightAdjustedColor(int color) {
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            color = Color.argb(Math.round(255 * 0.6f), 0, 0, 0);
        }
        return color;
    }
}
