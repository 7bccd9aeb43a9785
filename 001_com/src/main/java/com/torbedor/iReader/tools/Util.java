/*
 * Collects app-wide helpers that share a few static fields. These are the last click time behind
 * inQuickClick, a popup counter, a server-to-phone clock offset read by the time methods, and two
 * recorded bookshelf screen positions. Most methods are stateless conversions for sizes, colours,
 * dates, URLs and files. Settings and reading-time totals come from SharedPreferences or SPHelper,
 * the reflection helpers walk class hierarchies, and analytics objects are flattened into string
 * maps for BEvent.
 */
package com.torbedor.iReader.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.bean.TopicIdea;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 通用工具: 尺寸换算, 设置读写, 反射, 时间, 颜色, 打点
 */
public class Util {

    public static final String UTF_8 = "UTF-8";

    /** 共用的日期对象与格式 (备份信息显示用) */
    public static Date mDate = new Date();
    /**
     * Uses a fixed pattern in the device's default locale. It is one shared instance, unlike the
     * time helpers below, which build a new formatter per call.
     */
    public static SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /** 书架首个、第二个位置在屏幕上的坐标, x 为 0 表示未取 */
    public static int[] position1 = new int[2];
    /**
     * getLocationOnScreen writes x into index 0 and y into index 1. The two determin methods fill
     * these arrays in place.
     */
    public static int[] position2 = new int[2];

    /**
     * One timestamp serves every inQuickClick caller, so a click anywhere throttles clicks
     * everywhere until the interval passes.
     */
    private static long sLastClickTime;
    /**
     * Offset in milliseconds from the phone clock to the server clock. sServerTimeSet separates a
     * real zero offset from never having been set.
     */
    private static long sServerTimeOffset;
    private static boolean sServerTimeSet;
    /**
     * Number of open popups; showPopupView raises it and dismissPopupView lowers it, never below
     * zero.
     */
    private static int sPopupViewCount;

    // ---------------- 尺寸 ----------------

    public static int dipToPixel(Context context, float dip) {
        // Adding 0.5 before the int cast rounds positive values to nearest: 10 dip at density 2.75
        // is 27.5 + 0.5, giving 28 px.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dipToPixel(android.content.res.Resources res, float dip) {
        return (int) (dip * res.getDisplayMetrics().density + 0.5f);
    }

    public static int dipToPixel2(float dip) {
        return dipToPixel(APP.getAppContext(), dip);
    }

    public static int dipToPixel2(Context context, float dip) {
        return dipToPixel(context, dip);
    }

    public static float dipToPixel3(Context context, float dip) {
        // Returns the unrounded float for drawing code that keeps fractional pixels.
        return dip * context.getResources().getDisplayMetrics().density;
    }

    public static float dipToPixel4(float dip) {
        return dip * APP.getAppContext().getResources().getDisplayMetrics().density;
    }

    public static int sp2px(Context context, float sp) {
        // scaledDensity includes the user's font scale, so sp sizes grow with the system text size
        // setting, unlike dip.
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    public static int spToPixel(Context context, float sp) {
        return sp2px(context, sp);
    }

    /** 英寸转像素 */
    public static int inToPixel(Context context, float in) {
        // xdpi is the physical horizontal density, so the result follows real inches rather than
        // the density bucket.
        return (int) (in * context.getResources().getDisplayMetrics().xdpi + 0.5f);
    }

    /** 像素转英寸 */
    public static float pixelToIn(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().xdpi;
    }

    public static int getStatusBarHeight() {
        Context context = APP.getAppContext();
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The system dimen is looked up by name; if it is absent, 25 dip is used instead.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : dipToPixel(context, 25);
    }

    public static int getNavigationBarHeight(Context context) {
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** 底部虚拟键的高度: 屏幕真实高度减去可用高度 */
    public static int getBottomStatusHeight(Activity activity) {
        Point real = new Point();
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(real);
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        // getRealSize includes the system bars while getSize leaves them out, so the height
        // difference is the bottom bar. max turns any negative result into 0.
        return Math.max(0, real.y - size.y);
    }

    public static boolean isScreenPortrait() {
        // Anything other than landscape, including an undefined orientation, counts as portrait.
        return APP.getAppContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static float getFractionFromAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The attribute must resolve and be a fraction; getFraction(1, 1) returns it unscaled.
        // Every other case gives 0.9.
        if (context.getTheme().resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_FRACTION) {
            return value.getFraction(1, 1);
        }
        return 0.9f;
    }

    public static void applyAlertDialogCenterMargin(View view) {
        if (view == null) return;
        int margin = dipToPixel2(20);
        // Adds 20 dip to the current left and right padding, so a second call adds another 20 on
        // each side.
        view.setPadding(view.getPaddingLeft() + margin, view.getPaddingTop(), view.getPaddingRight() + margin, view.getPaddingBottom());
    }

    // ---------------- 页面 ----------------

    public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
        if (activity != null) {
            activity.overridePendingTransition(enterAnim, exitAnim);
        }
    }

    public static void setStartActivitTransition(Activity activity) {
        overridePendingTransition(activity, android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /** 控件的无障碍描述; 不是 View 的 (如设置项) 有 setContentDescription 方法时也设上 */
    public static void setContentDesc(Object target, CharSequence desc) {
        if (target instanceof View) {
            ((View) target).setContentDescription(desc);
        } else if (target != null) {
            // Objects that are not views are searched reflectively up their class chain for
            // setContentDescription(CharSequence); objects without it are left unchanged.
            Method method = getMethod(target.getClass(), "setContentDescription", CharSequence.class);
            try {
                if (method != null) method.invoke(target, desc);
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    /**
     * Uses a 500 ms window.
     */
    public static boolean inQuickClick() {
        return inQuickClick(500);
    }

    /**
     * 距上次点击不足 interval 毫秒时返回 true. 10 毫秒内的再次检查是同一次点击过第二道关
     * (如书架"更多"面板的条目, 再到它的监听)
     */
    public static boolean inQuickClick(long interval) {
        long now = System.currentTimeMillis();
        // Suppose a check passes at time t with interval 500. A check at t+5 also passes and moves
        // the reference to t+5. A check at t+300 returns true without moving it, so rejected
        // clicks never extend the window.
        if (now - sLastClickTime < interval && now - sLastClickTime >= 10) {
            return true;
        }
        sLastClickTime = now;
        return false;
    }

    public static boolean doubleClickFilter(long interval) {
        return inQuickClick(interval);
    }

    public static void resetLastClickTime() {
        // Zero makes the next check pass for any interval, since the gap is then the whole epoch
        // time.
        sLastClickTime = 0;
    }

    public static void showPopupView() {
        sPopupViewCount++;
    }

    public static void dismissPopupView() {
        if (sPopupViewCount > 0) sPopupViewCount--;
    }

    public static int getCurPopupViewCount() {
        return sPopupViewCount;
    }

    public static void setPopupWindowLayoutType(PopupWindow popupWindow, int layoutType) {
        // setWindowLayoutType exists from API 23, so older versions skip the call.
        if (popupWindow != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow.setWindowLayoutType(layoutType);
        }
    }

    public static void showVirtualKeyboard(Context context, View view) {
        if (context == null || view == null) return;
        // Focus is requested first so the view is the focused input target when showSoftInput
        // runs.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideVirtualKeyboard(Context context, View view) {
        if (context == null || view == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding goes by the view's window token, so any view attached to the same window can be
        // passed.
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyBoard(View view, Context context) {
        hideVirtualKeyboard(context, view);
    }

    public static void showInputMethodManagerKeyStore(View view, boolean show) {
        if (show) {
            showVirtualKeyboard(view.getContext(), view);
        } else {
            hideVirtualKeyboard(view.getContext(), view);
        }
    }

    public static void limitInputLength(TextView editText, int maxLength) {
        // setFilters replaces all existing input filters on the view with this one length limit.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public static void setCursorColor(EditText editText, int color) {
        // setTextCursorDrawable needs API 29, so below that the cursor keeps its theme colour. The
        // drawable is 2 dip wide and as tall as the text size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GradientDrawable cursor = new GradientDrawable();
            cursor.setColor(color);
            cursor.setSize(dipToPixel2(2), (int) editText.getTextSize());
            editText.setTextCursorDrawable(cursor);
        }
    }

    public static void disableAccessibility(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager != null && manager.isEnabled()) {
            // mIsEnabled is looked up on the manager's class and its superclasses.
            // setFieldAllClass returns false without throwing when the field is missing.
            setFieldAllClass(manager, "mIsEnabled", false);
        }
    }

    /** 去掉系统给 WebView 注入的 JS 接口 (可被网页利用) */
    public static void fixWebView(WebView webView) {
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
    }

    public static void closeHardwareAccelerated(View view) {
        // Changes the layer type of this view only; OpenHardwareAccelerated switches the same view
        // to a hardware layer.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public static void OpenHardwareAccelerated(View view) {
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /** 透明化窗口: 调用 Activity 的隐藏方法 convertToTranslucent */
    public static void convertActivityToTranslucent(Activity activity) {
        try {
            Class<?> listener = null;
            // The listener type is found among Activity's nested classes by name. If none matches,
            // listener stays null, getDeclaredMethod throws, and the catch logs it.
            for (Class<?> clazz : Activity.class.getDeclaredClasses()) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    listener = clazz;
                }
            }
            // From API 21 the hidden method also takes ActivityOptions, so the overload is picked
            // by version and every argument passed is null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Method method = Activity.class.getDeclaredMethod("convertToTranslucent", listener, android.app.ActivityOptions.class);
                method.setAccessible(true);
                method.invoke(activity, null, null);
            } else {
                Method method = Activity.class.getDeclaredMethod("convertToTranslucent", listener);
                method.setAccessible(true);
                // The null is wrapped in an Object array so invoke gets one null argument rather
                // than a null argument array.
                method.invoke(activity, new Object[]{null});
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    public static void convertActivityFromTranslucent(Activity activity) {
        try {
            // Throwable is caught, so a missing method or a reflection error is only logged.
            Method method = Activity.class.getDeclaredMethod("convertFromTranslucent");
            method.setAccessible(true);
            method.invoke(activity);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    public static void setActionBarBackground(View view, Activity activity) {
        if (view == null || activity == null) return;
        TypedValue value = new TypedValue();
        // With resolveRefs true, data holds the theme's colorPrimary as a colour int. An
        // unresolved attribute leaves the background unchanged.
        if (activity.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true)) {
            view.setBackgroundColor(value.data);
        }
    }

    public static void determinFirstPosition(View view) {
        if (view != null) view.getLocationOnScreen(position1);
    }

    public static void determinSecondPosition(View view) {
        if (view != null) view.getLocationOnScreen(position2);
    }

    /** 已登录则执行, 否则先去登录, 登录成功后执行 */
    public static void checkLoginOrExecute(Activity activity, Runnable runnable) {
        com.torbedor.iReader.account.LoginLauncher.requireLogin(activity, runnable);
    }

    /** 是否有写外部存储: 没有时提示 */
    public static boolean toastSdcard() {
        // The result is the inverse of hasSdcard: true means storage is missing and the toast was
        // shown.
        if (!StorageUtil.hasSdcard()) {
            APP.showToast("SD card not available");
            return true;
        }
        return false;
    }

    public static boolean copyText(CharSequence text) {
        try {
            ClipboardManager cm = (ClipboardManager) APP.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // Any failure, including a null clipboard service, is caught and reported as false.
            cm.setPrimaryClip(ClipData.newPlainText("text", text));
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }

    // ---------------- 护眼 (MIUI) ----------------

    public static void changeProtectEyesMIUILocal(boolean enable) {
        // The choice is stored in the read config before the screen filter service is started or
        // stopped.
        com.torbedor.iReader.read.Config.ConfigMgr.getInstance().getReadConfig().changeProtectEyes(enable);
        if (enable) {
            com.torbedor.iReader.service.ScreenFilterService.startFilterService(APP.getAppContext());
        } else {
            com.torbedor.iReader.service.ScreenFilterService.stopFilterService(APP.getAppContext());
        }
    }

    /** 设置页切换护眼: 本地护眼直接生效, 返回 true; 两个回调用于无法切换时复位开关, 本地切换不会失败 */
    public static boolean changeProtectEyesMIUILocal(Object preference, boolean enable, Runnable onDenied, Runnable onFailed) {
        changeProtectEyesMIUILocal(enable);
        return true;
    }

    public static void checkMIUIScreenPermission(Activity activity, String tip) {
        // Shows the tip as a toast only when isMIUI holds, an activity is given and the tip is
        // non-empty; no permission is requested here.
        if (isMIUI() && activity != null && !TextUtils.isEmpty(tip)) {
            APP.showToast(tip);
        }
    }

    // ---------------- 设置 ----------------

    public static void setSetting(SharedPreferences preferences, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so
        // setSetting returns without waiting for the file.
        preferences.edit().putString(key, value).apply();
    }

    public static void setSetting(SharedPreferences preferences, String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static void setSetting(SharedPreferences preferences, String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public static void setSetting(SharedPreferences preferences, String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public static void setSetting(SharedPreferences preferences, String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static int getIntValue(SharedPreferences preferences, String key, int def) {
        try {
            // If the key holds another type, getInt throws ClassCastException, and the method
            // returns def instead of crashing.
            return preferences.getInt(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    public static String getStrValue(SharedPreferences preferences, String key, String def) {
        try {
            return preferences.getString(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    /** 备份时写一行 key=value */
    public static void saveSetting(OutputStream out, String key, Object value) throws java.io.IOException {
        // The line is built by string concatenation and encoded as UTF-8, so key font with value
        // 16 gives "font=16" and a null value is written as the text null.
        out.write((key + "=" + value + "\n").getBytes(UTF_8));
    }

    // ---------------- 反射 ----------------

    public static Method getMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        // Walks from clazz up through its superclasses, so private methods declared in a parent
        // are found. The first match is made accessible and returned; if none is found, the result
        // is null.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (Throwable e) {
                // 往父类找
            }
        }
        return null;
    }

    public static Field getFieldInClass(Class<?> clazz, String name) {
        // Same walk as getMethod, applied to fields. A subclass field hides a parent field of the
        // same name because it is found first.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (Throwable e) {
                // 往父类找
            }
        }
        return null;
    }

    public static Object getField(Object obj, String name) {
        if (obj == null) return null;
        Field field = getFieldInClass(obj.getClass(), name);
        try {
            // A missing field and a failed read both return null, just like a field that holds
            // null.
            return field == null ? null : field.get(obj);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /** 设置对象自身类声明的字段 */
    public static boolean setField(Object obj, String name, Object value) {
        try {
            // The object's own class is tried first. Any failure there, including a missing field
            // or a rejected value, falls back to the hierarchy walk.
            Field field = obj.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(obj, value);
            return true;
        } catch (Throwable e) {
            return setFieldAllClass(obj, name, value);
        }
    }

    /** 设置对象类及其父类中的字段 */
    public static boolean setFieldAllClass(Object obj, String name, Object value) {
        if (obj == null) return false;
        Field field = getFieldInClass(obj.getClass(), name);
        if (field == null) return false;
        try {
            // field.set checks and unboxes the value's type; a mismatch throws, which is logged
            // and reported as false.
            field.set(obj, value);
            return true;
        } catch (Throwable e) {
            LOG.e(e);
            return false;
        }
    }

    public static String getSystemProperty(String key) {
        try {
            // The system properties class is reached by reflection. Any failure returns null,
            // which the callers here treat like an empty value.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            return (String) clazz.getMethod("get", String.class).invoke(null, key);
        } catch (Throwable e) {
            return null;
        }
    }

    public static boolean isMIUI() {
        // A non-empty version-name property is the whole test; an empty or unreadable property
        // gives false.
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    public static boolean isFlyme() {
        return Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme");
    }

    public static boolean isVivoPhone() {
        return "vivo".equalsIgnoreCase(Build.BRAND) || "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isBrandAndLowerAndroid50(String brand) {
        // True only below API 21 and when brand matches Build.BRAND ignoring case; a null brand
        // gives false.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && brand != null && brand.equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isGreaterAndroidP() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /** EMUI 推送通道: 华为系统上可用 */
    public static boolean canUseEasePush() {
        return !TextUtils.isEmpty(getSystemProperty("ro.build.version.emui"));
    }

    public static boolean isEasePush() {
        return canUseEasePush();
    }

    public static int getCpuCoreNum() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static int getNotificationIconId() {
        int icon = APP.getAppContext().getApplicationInfo().icon;
        // If the application has no icon (icon is 0), a platform drawable is used instead.
        return icon != 0 ? icon : android.R.drawable.stat_notify_more;
    }

    // ---------------- 包 ----------------

    public static PackageInfo getPackageInfoByPackageName(Context context, String packageName) {
        try {
            // GET_SIGNATURES fills the signatures array. A package that is not installed throws,
            // and null is returned.
            return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (Exception e) {
            return null;
        }
    }

    /** 包签名的 MD5 */
    public static String getPackageSignatureByPackageName(Context context, String packageName) {
        PackageInfo info = getPackageInfoByPackageName(context, packageName);
        if (info == null || info.signatures == null || info.signatures.length == 0) return null;
        // Only the first signature is hashed, over its raw bytes from toByteArray.
        Signature signature = info.signatures[0];
        return MD5.getMD5(signature.toByteArray());
    }

    public static String getPackageNameByPid(Context context, int pid) {
        android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<android.app.ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
        if (list != null) {
            for (android.app.ActivityManager.RunningAppProcessInfo info : list) {
                if (info.pid == pid) {
                    // A process can host several packages; the first listed one is returned, or
                    // the process name when the list is empty.
                    return info.pkgList != null && info.pkgList.length > 0 ? info.pkgList[0] : info.processName;
                }
            }
        }
        return null;
    }

    public static String getPackageNameByUidForZyGame(Context context, int uid) {
        String[] names = context.getPackageManager().getPackagesForUid(uid);
        // Several packages can share one uid, and the first one reported is returned.
        return names != null && names.length > 0 ? names[0] : null;
    }

    // ---------------- 流与文件 ----------------

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                // Close failures are logged and not rethrown, so cleanup in finally blocks never
                // throws; closeQuietly does the same without logging.
                closeable.close();
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    public static void close(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // 忽略
            }
        }
    }

    public static String readString(InputStream is) {
        if (is == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            // All bytes are collected and decoded once as UTF-8, so characters split across
            // 4096-byte reads still decode correctly. The stream is closed in every case.
            return out.toString(UTF_8);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            close(is);
        }
    }

    public static String readJson(String path) {
        try {
            // A missing file throws from FileInputStream before readString runs, so that case is
            // logged here and returns null.
            return readString(new FileInputStream(path));
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /** 读文件为文本 */
    public static String readString(String path) {
        return FILE.read(path);
    }

    public static boolean writeString(String path, String content) {
        // content is encoded with the platform default charset, and a null content throws.
        return FILE.writeFile(content.getBytes(), path);
    }

    /** 从 assets 拷贝文件到目录 */
    public static boolean copy(Context context, String assetName, String destDir, String destName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(assetName);
            // The destination directory is created first. A separator is added only when destDir
            // lacks one, so "/a/b" and "f" give "/a/b/f", and a FILE.copy result of -1 means
            // failure.
            new File(destDir).mkdirs();
            return FILE.copy(in, destDir + (destDir.endsWith(File.separator) ? "" : File.separator) + destName) != -1;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            close(in);
        }
    }

    /** 试写一个文件, 返回结果说明 (写 DRM 文件失败时附在错误信息里) */
    public static String testWriteFile() {
        String path = PATH.getCacheDir() + "test_write.tmp";
        // The probe file is deleted straight away. The returned text carries the write result and
        // the free bytes, e.g. "testWrite:true,free:123456".
        boolean ok = FILE.writeFile("test".getBytes(), path);
        FILE.delete(path);
        return "testWrite:" + ok + ",free:" + StorageUtil.getFreeSpace();
    }

    public static String getLegalFileName(String name) {
        if (name == null) return "";
        // Path and wildcard characters, quotes, angle brackets, the pipe, CR, LF and tab become
        // underscores before trimming, so "a/b:c" gives "a_b_c".
        return name.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_").trim();
    }

    /** 去掉书名两边的书名号、引号 */
    public static String getClearBookName(String name) {
        if (name == null) return "";
        // Runs of opening marks at the start and closing marks at the end are removed, so "《《书》》"
        // gives "书" while marks inside the name stay.
        return name.replaceAll("^[《\"“『]+|[》\"”』]+$", "").trim();
    }

    public static String getMaxLenStr(String str, int maxLen) {
        if (str == null) return "";
        str = str.trim();
        // Trimming comes before the length check, so surrounding spaces never count toward maxLen.
        // A negative maxLen makes substring throw.
        return str.length() > maxLen ? str.substring(0, maxLen) : str;
    }

    public static Uri getFileUrl(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the file is exposed through a FileProvider content URI whose authority
            // is the package name plus ".fileprovider", which has to match the provider declared
            // for the app. Older versions use a plain file URI.
            return android.support.v4.content.FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    /** uri 所指文件的路径: file 直接取, content 查 _data 列 */
    public static String parseUriFile(Context context, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        Cursor cursor = null;
        try {
            // Only providers that expose a _data column yield a path; a failed query, no row or a
            // null cell gives null.
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            close(cursor);
        }
        return null;
    }

    /** FileProvider 的 root 路径: content://x/root/path -> /path */
    public static String parseUriByFileProviderRoot(Uri uri) {
        if (uri == null || uri.getPath() == null) return null;
        String path = uri.getPath();
        if (path.startsWith("/root/")) {
            // Only the "/root" prefix is cut and the next slash is kept, so "/root/sdcard/a.txt"
            // becomes "/sdcard/a.txt". A path that does not exist on disk gives null.
            path = path.substring("/root".length());
        }
        return new File(path).exists() ? path : null;
    }

    /** 拷 uri 内容到目录, 返回新文件路径 */
    public static String parseAndCopyUriFile(Context context, Uri uri, String destDir) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            close(cursor);
        }
        // Without a display name, the last path segment is used. Either way, the name is cleaned
        // by getLegalFileName and appended directly, so destDir has to end in a separator.
        if (TextUtils.isEmpty(name)) name = uri.getLastPathSegment();
        String dest = destDir + getLegalFileName(name);
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            new File(destDir).mkdirs();
            // The new path is returned only when FILE.copy does not report -1.
            return FILE.copy(in, dest) != -1 ? dest : null;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            close(in);
        }
    }

    // ---------------- 大小/数字格式 ----------------

    public static String fileSizeToM(long size) {
        // Always megabytes with two decimals, so 1572864 bytes gives "1.50M". DecimalFormat uses
        // the default locale's decimal separator.
        return new DecimalFormat("0.00").format(size / 1024f / 1024f) + "M";
    }

    public static String fastFileSizeToM(long size) {
        return String.format(Locale.US, "%.1fM", size / 1024f / 1024f);
    }

    public static String getFileSizeFormatStr(long size) {
        DecimalFormat format = new DecimalFormat("0.00");
        // Each threshold picks the largest unit the size reaches, so 1023 gives "1023B" and 1536
        // gives "1.50KB".
        if (size < 1024) return size + "B";
        if (size < 1024 * 1024) return format.format(size / 1024f) + "KB";
        if (size < 1024L * 1024 * 1024) return format.format(size / 1024f / 1024f) + "MB";
        return format.format(size / 1024f / 1024f / 1024f) + "GB";
    }

    /** 万以上显示为 x.x万 */
    public static String getFormatNum(long num) {
        if (num < 10000) return String.valueOf(Math.max(0, num));
        // From 10000 up, values show in units of 10000 with at most one decimal: 12345 gives
        // "1.2万" and 20000 gives "2万". Negative numbers print 0.
        return new DecimalFormat("0.#").format(num / 10000f) + "万";
    }

    // ---------------- 时间 ----------------

    public static void setServerTime(long serverTime) {
        // Only the offset is stored, so server time keeps advancing with the phone clock. A later
        // change to the phone clock shifts it too.
        sServerTimeOffset = serverTime - System.currentTimeMillis();
        sServerTimeSet = true;
    }

    public static long getServerTime() {
        // Returns 0 until setServerTime has run, while getServerTimeOrPhoneTime falls back to the
        // phone clock.
        return sServerTimeSet ? System.currentTimeMillis() + sServerTimeOffset : 0;
    }

    public static long getServerTimeOrPhoneTime() {
        return System.currentTimeMillis() + (sServerTimeSet ? sServerTimeOffset : 0);
    }

    /** 从响应头的 Date 取服务器时间 */
    public static void setServerTimeFromHeader(Object headers) {
        String date = null;
        if (headers instanceof Map) {
            for (Object entry : ((Map<?, ?>) headers).entrySet()) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
                // Header names match ignoring case. List values contribute their first entry, and
                // a later matching key overwrites an earlier one.
                if (e.getKey() != null && "date".equalsIgnoreCase(e.getKey().toString())) {
                    Object v = e.getValue();
                    date = v instanceof List ? (((List<?>) v).isEmpty() ? null : String.valueOf(((List<?>) v).get(0))) : String.valueOf(v);
                }
            }
        } else if (headers instanceof okhttp3.Headers) {
            // okhttp3 Headers.get matches the name ignoring case and returns null when the header
            // is absent.
            date = ((okhttp3.Headers) headers).get("Date");
        }
        if (date == null) return;
        try {
            // Locale.US keeps English day and month names parseable whatever the device locale. A
            // parse failure is logged and leaves the offset unchanged.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            setServerTime(format.parse(date).getTime());
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public static long currentTimeSecond() {
        return getServerTimeOrPhoneTime() / 1000;
    }

    /** 当前日期 yyyyMMdd 数值 */
    public static int getCurrDate() {
        // The date is formatted as yyyyMMdd and parsed back, so days compare as integers and a
        // later day is always larger.
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
    }

    public static long getCurrentDayTimestamp() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Returns midnight at the start of today in the default time zone, in milliseconds.
        return cal.getTimeInMillis();
    }

    /** time: yyyyMMdd 日期 (getCurrDate 的形式), 是否今天 */
    public static boolean isToday(long time) {
        // time has to be in yyyyMMdd form; a millisecond timestamp never equals it.
        return time == getCurrDate();
    }

    /** 两个时间是否同一天 */
    public static boolean compareToday(long time, long now) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(time);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(now);
        // Both values are read in the default time zone, and year plus day-of-year decide, so
        // 23:59 and 00:01 the next day differ.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** 相差的天数 */
    public static long dateDiff(long start, long end) {
        // Counts whole 24-hour spans between the two instants in either order, so 36 hours gives 1
        // whatever the calendar days.
        return Math.abs(end - start) / (24L * 60 * 60 * 1000);
    }

    public static String getTimeFormatStr(long time, String pattern) {
        return getTimeFormatStr(new Date(time), pattern);
    }

    public static String getTimeFormatStr(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String getyyyy_MM_dd(long time) {
        return getTimeFormatStr(time, "yyyy-MM-dd");
    }

    public static String getyyyy_MM_dd_HH_mm_ss(long time) {
        return getTimeFormatStr(time, "yyyy-MM-dd HH:mm:ss");
    }

    public static String getHH_mm(long time) {
        return getTimeFormatStr(time, "HH:mm");
    }

    public static String getDateStr(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
    }

    public static String getSystemTime() {
        return getHH_mm(System.currentTimeMillis());
    }

    public static String getSystemDate() {
        return getTimeFormatStr(System.currentTimeMillis(), "MM月dd日");
    }

    public static String getWeekOfDate() {
        String[] weeks = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        Calendar cal = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7, hence the -1 into an array that starts with
        // Sunday.
        return weeks[cal.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /** 按 pattern 取整 (如 "MM/dd/yyyy" 为当天零点) 的日期 */
    public static Date transferLongToDate(String pattern, Long time) {
        // Formatting and then parsing drops whatever the pattern leaves out, so "yyyy-MM-dd"
        // truncates to midnight. A pattern that cannot be parsed back gives null.
        return stringToDate(getTimeFormatStr(time, pattern), pattern);
    }

    public static Date stringToDate(String time, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(time);
        } catch (Exception e) {
            return null;
        }
    }

    public static long stringToTimeStamp(String time, String pattern, long def) {
        Date date = stringToDate(time, pattern);
        return date == null ? def : date.getTime();
    }

    /** 距今过去的毫秒数 */
    public static long getTimePassed(long time) {
        // Uses server time when it is known, so the elapsed time is measured against server
        // timestamps even if the phone clock is off.
        return getServerTimeOrPhoneTime() - time;
    }

    /** 按过去时长显示: 刚刚, x分钟前, x小时前, 否则日期 */
    public static String getTimeString(long passed, long time) {
        if (passed < 60 * 1000L) return "刚刚";
        // Whole units come from integer division, so 125000 ms gives "2分钟前" and 23.9 hours gives
        // "23小时前".
        if (passed < 60 * 60 * 1000L) return passed / 60000 + "分钟前";
        if (passed < 24 * 60 * 60 * 1000L) return passed / 3600000 + "小时前";
        return getyyyy_MM_dd(time);
    }

    /** 毫秒 -> mm:ss 或 HH:mm:ss */
    public static String timeToMediaString(long ms) {
        long total = Math.max(0, ms) / 1000;
        long h = total / 3600, m = total % 3600 / 60, s = total % 60;
        // Hours appear only when non-zero: 3725000 ms gives "01:02:05" and 65000 ms gives "01:05".
        // Negative input counts as 0.
        return h > 0 ? String.format(Locale.US, "%02d:%02d:%02d", h, m, s) : String.format(Locale.US, "%02d:%02d", m, s);
    }

    /** 秒 -> HH:mm:ss */
    public static String getFormatDuration(long seconds) {
        // Hours are not wrapped, so 90000 seconds gives "25:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    // ---------------- 阅读时长 ----------------

    public static final String KEY_ALL_READ_TIME = "local_all_reading_time";
    public static final String KEY_ALL_LISTEN_TIME = "local_all_listen_time";
    public static final String KEY_TODAY_READ_TIME = "today_reading_time_";

    /** 本地累计阅读秒数 */
    public static long getLocalAllReadingTime() {
        return com.torbedor.iReader.DB.SPHelper.getInstance().getLong(KEY_ALL_READ_TIME, 0);
    }

    public static long getLocalAllListenTime() {
        return com.torbedor.iReader.DB.SPHelper.getInstance().getLong(KEY_ALL_LISTEN_TIME, 0);
    }

    public static int getTodayReadingTime() {
        // Each day's total has its own key, the prefix followed by the yyyyMMdd date, so a new day
        // starts from 0.
        return com.torbedor.iReader.DB.SPHelper.getInstance().getInt(KEY_TODAY_READ_TIME + getCurrDate(), 0);
    }

    // ---------------- URL/参数 ----------------

    public static String urlEncode(String s) {
        if (s == null) return "";
        try {
            // URLEncoder uses form encoding, so spaces become "+" rather than "%20"; null input
            // gives the empty string.
            return URLEncoder.encode(s, UTF_8);
        } catch (Exception e) {
            return s;
        }
    }

    public static String getUrledParamStr(Map<String, ?> params) {
        return getUrledParamStr(params, "");
    }

    /** k1=v1&k2=v2, 值经 URL 编码, 名为 firstKey 的参数放在最前 */
    public static String getUrledParamStr(Map<String, ?> params, String firstKey) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            // firstKey is written first and skipped in the loop, while the rest follow the map's
            // own iteration order. With firstKey a, entries b=2 and a=1 give "a=1&b=2".
            if (firstKey != null && params.containsKey(firstKey)) {
                appendUrledParam(sb, firstKey, params.get(firstKey));
            }
            for (Map.Entry<String, ?> e : params.entrySet()) {
                if (!e.getKey().equals(firstKey)) {
                    appendUrledParam(sb, e.getKey(), e.getValue());
                }
            }
        }
        return sb.toString();
    }

    private static void appendUrledParam(StringBuilder sb, String key, Object value) {
        if (sb.length() > 0) sb.append('&');
        // A null value is written as an empty value, "key=", because urlEncode maps null to "".
        sb.append(key).append('=').append(urlEncode(value == null ? null : String.valueOf(value)));
    }

    /** 按 key 排序的 k1=v1&k2=v2 (签名用, 不编码) */
    public static String getSortedParamStr(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            // TreeMap sorts keys in natural String order, so upper case comes before lower case:
            // {b=2, A=1, a=3} gives "A=1&a=3&b=2". Values are not encoded, and null becomes empty.
            for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
            }
        }
        return sb.toString();
    }

    public static String pinUrlParam(String url, String param) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(param)) return url;
        // Adds "&" when the URL already contains "?", otherwise "?": "x?a=1" and "b=2" give
        // "x?a=1&b=2".
        return url + (url.contains("?") ? "&" : "?") + param;
    }

    public static String getBookChapTmpDownloadURL(int bookId, int chapId) {
        return URL.URL_BASE_CHAP_DOWNLOAD + "&bid=" + bookId + "&cid=" + chapId;
    }

    public static boolean isHtmlSource(String content) {
        if (content == null) return false;
        String s = content.trim().toLowerCase();
        // Only the start is checked, after trimming and lowercasing, so a page that begins with a
        // comment or other markup returns false.
        return s.startsWith("<!doctype html") || s.startsWith("<html");
    }

    public static boolean isPhoneNumber(String phone) {
        // Needs exactly 11 digits starting with 1, with no plus sign, spaces or country code.
        return phone != null && phone.matches("^1\\d{10}$");
    }

    /** 网络是否可用 */
    public static boolean checkNetValid() {
        return com.torbedor.iReader.app.Device.getNetType() != -1;
    }

    public static InetAddress intToInet(int ip) {
        // Byte 0 takes the lowest 8 bits, so the int is read low byte first: 0x0100A8C0 becomes
        // 192.168.0.1.
        byte[] bytes = {(byte) (ip & 0xff), (byte) (ip >> 8 & 0xff), (byte) (ip >> 16 & 0xff), (byte) (ip >> 24 & 0xff)};
        try {
            return InetAddress.getByAddress(bytes);
        } catch (Exception e) {
            return null;
        }
    }

    /** 本地书没有书城的书 ID (为空或不大于 0) */
    public static boolean isLocalBookByBookId(String bookId) {
        try {
            // Unparseable ids such as "abc" or "" also count as local, while " 12 " parses after
            // trimming and is not local.
            return bookId == null || Integer.parseInt(bookId.trim()) <= 0;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static Spanned searchKeyWords2Html(String text, String keyword) {
        if (text == null) text = "";
        // The text is HTML-escaped first so its own markup shows literally. The keyword is escaped
        // the same way so it still matches inside the escaped text, and every occurrence is
        // wrapped, case-sensitively.
        String html = TextUtils.htmlEncode(text);
        if (!TextUtils.isEmpty(keyword)) {
            html = html.replace(TextUtils.htmlEncode(keyword), "<font color=\"#e8554d\">" + TextUtils.htmlEncode(keyword) + "</font>");
        }
        return Html.fromHtml(html);
    }

    // ---------------- 加解密 ----------------

    /** 按位异或的对称编码, 两次调用还原 */
    public static String encrypt(String s) {
        if (s == null) return null;
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Each UTF-16 unit is changed on its own, so the length stays the same.
            chars[i] = (char) (chars[i] ^ 0x5);
        }
        return new String(chars);
    }

    public static byte[] desEncrypt(byte[] data, String key) {
        return des(data, key, Cipher.ENCRYPT_MODE);
    }

    public static byte[] desDecrypt(byte[] data, String key) {
        return des(data, key, Cipher.DECRYPT_MODE);
    }

    private static byte[] des(byte[] data, String key, int mode) {
        try {
            // The key's UTF-8 bytes are cut or zero-padded to the 8 bytes DESKeySpec reads, so a
            // 3-byte key gets 5 zero bytes appended.
            byte[] keyBytes = java.util.Arrays.copyOf(key.getBytes(UTF_8), 8);
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes)));
            // With PKCS5 padding, ciphertext length rounds up to the next multiple of 8, and a
            // full extra block is added when already aligned, so 8 bytes in gives 16 out. Any
            // failure, including bad padding on decrypt, returns null.
            return cipher.doFinal(data);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    // ---------------- 颜色/图形 ----------------

    /** 夜间模式下的颜色: 压暗 */
    public static int getNightColor(int color) {
        // Applies only while night mode is on. Each RGB channel is halved and alpha is kept, so
        // 0xFFCC8844 becomes 0xFF664422.
        if (!com.torbedor.iReader.read.Config.ConfigMgr.getInstance().getGeneralConfig().mEnableNight) return color;
        return Color.argb(Color.alpha(color), Color.red(color) / 2, Color.green(color) / 2, Color.blue(color) / 2);
    }

    public static int getNightShadowColor() {
        return 0x80000000;
    }

    public static ColorMatrixColorFilter getNightModeColorFilter() {
        ColorMatrix matrix = new ColorMatrix();
        // Scales RGB by one half and keeps alpha, the same darkening as getNightColor but for
        // drawables and bitmaps.
        matrix.setScale(0.5f, 0.5f, 0.5f, 1f);
        return new ColorMatrixColorFilter(matrix);
    }

    public static int getAlphaColor(float alpha, int color) {
        // alpha runs from 0 to 1 and replaces the colour's own alpha: 0.5 rounds to 128, giving
        // 0x80 in the top byte.
        return (Math.round(alpha * 255) << 24) | (color & 0x00ffffff);
    }

    /** 十六进制颜色串换透明度: "FF0000" + "4C" -> "4CFF0000" */
    public static String colorChangeAlpha(String color, String alpha) {
        if (color == null) return alpha;
        String c = color.startsWith("#") ? color.substring(1) : color;
        // A leading # is dropped, and an 8-digit value loses its old alpha pair, so "#80FF0000"
        // and "FF0000" both end as alpha + "FF0000".
        if (c.length() == 8) c = c.substring(2);
        return alpha + c;
    }

    public static String colorToString(int color) {
        // Upper-case ARGB with the alpha always shown, so opaque red gives "#FFFF0000".
        return String.format("#%08X", color);
    }

    /** 按进度在两色间插值 */
    public static int getColor(float progress, int startColor, int endColor) {
        // Each channel is interpolated linearly and truncated, so halfway from 0 to 255 gives 127.
        int a = (int) (Color.alpha(startColor) + (Color.alpha(endColor) - Color.alpha(startColor)) * progress);
        int r = (int) (Color.red(startColor) + (Color.red(endColor) - Color.red(startColor)) * progress);
        int g = (int) (Color.green(startColor) + (Color.green(endColor) - Color.green(startColor)) * progress);
        int b = (int) (Color.blue(startColor) + (Color.blue(endColor) - Color.blue(startColor)) * progress);
        return Color.argb(a, r, g, b);
    }

    public static ColorStateList createColorStateList(int normal, int pressed, int disabled) {
        // ColorStateList uses the first matching state set, so pressed wins over disabled and the
        // empty set has to come last as the default.
        return new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {-android.R.attr.state_enabled}, {}},
                new int[]{pressed, disabled, normal});
    }

    public static GradientDrawable getShapeRoundBg(int strokeWidth, int strokeColor, float radius, int fillColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        drawable.setStroke(strokeWidth, strokeColor);
        drawable.setColor(fillColor);
        return drawable;
    }

    public static GradientDrawable getShapeRoundBg(int strokeWidth, int strokeColor, float[] radii, int fillColor) {
        GradientDrawable drawable = new GradientDrawable();
        // radii holds eight values, an x and a y radius for each corner, starting top-left and
        // going clockwise.
        drawable.setCornerRadii(radii);
        drawable.setStroke(strokeWidth, strokeColor);
        drawable.setColor(fillColor);
        return drawable;
    }

    /** 列表项的按下态背景 */
    public static Drawable getItemBackground() {
        StateListDrawable drawable = new StateListDrawable();
        // The pressed state draws a translucent dark fill and every other state is transparent;
        // pressed is added first because the first match is used.
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x1A000000));
        drawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return drawable;
    }

    private static Typeface sNumberTypeface;

    public static Typeface getNumberTypeFace() {
        // Loaded once and cached; if the asset is missing, the default typeface is cached instead.
        if (sNumberTypeface == null) {
            try {
                sNumberTypeface = Typeface.createFromAsset(APP.getAppContext().getAssets(), "Number.ttf");
            } catch (Exception e) {
                sNumberTypeface = Typeface.DEFAULT;
            }
        }
        return sNumberTypeface;
    }

    public static void rgb2hsl(int color, float[] hsl) {
        // hsl receives hue in degrees from 0 to 360 and saturation and lightness from 0 to 1, the
        // same ranges hsl2rgb expects.
        android.support.v4.graphics.ColorUtils.colorToHSL(color, hsl);
    }

    public static int hsl2rgb(float h, float s, float l) {
        return android.support.v4.graphics.ColorUtils.HSLToColor(new float[]{h, s, l});
    }

    // ---------------- 手势 ----------------

    /** 两点连线的斜率的绝对值 */
    public static float calculateGradient(Point a, Point b) {
        float dx = Math.abs(b.x - a.x);
        // A vertical line returns Float.MAX_VALUE instead of dividing by zero, and 1 means a
        // 45-degree line.
        return dx == 0 ? Float.MAX_VALUE : Math.abs(b.y - a.y) / dx;
    }

    public static int calculateA2B(Point a, Point b) {
        // The products are taken in double so large coordinates do not overflow int before the
        // square root; the distance is then truncated.
        return (int) Math.sqrt((double) (b.x - a.x) * (b.x - a.x) + (double) (b.y - a.y) * (b.y - a.y));
    }

    /** 翻页吸附的时长系数 (同 ViewPager) */
    public static float distanceInfluenceForSnapDuration(float f) {
        // Maps 0..1 through sin((f - 0.5) * 0.3π/2), giving about -0.233 at 0, 0 at 0.5 and 0.233
        // at 1.
        f -= 0.5f;
        f *= 0.3f * Math.PI / 2.0f;
        return (float) Math.sin(f);
    }

    public static int getJNIKeyEventCode(KeyEvent event) {
        return event.getKeyCode();
    }

    public static int getJNIKeyEventAction(KeyEvent event) {
        return event.getAction();
    }

    public static int getJNIMotionEventAction(MotionEvent event) {
        // ACTION_MASK strips the pointer index bits, so a second finger going down reads as
        // ACTION_POINTER_DOWN whichever pointer it is.
        return event.getAction() & MotionEvent.ACTION_MASK;
    }

    // ---------------- 资源数组 ----------------

    /** 值在数组资源里的下标, 没有则 -1 */
    public static int getResArrayIndex(Context context, int arrayId, String value) {
        String[] values = context.getResources().getStringArray(arrayId);
        for (int i = 0; i < values.length; i++) {
            // Matching is exact and case-sensitive; the first of any duplicates wins, and a null
            // value never matches.
            if (values[i].equals(value)) return i;
        }
        return -1;
    }

    public static String getResArrayValue(Context context, int arrayId, int index) {
        String[] values = context.getResources().getStringArray(arrayId);
        // An out-of-range index, including -1 from getResArrayIndex, returns null instead of
        // throwing.
        return index >= 0 && index < values.length ? values[index] : null;
    }

    // ---------------- 想法 ----------------

    /** 按在章节中的位置排序 */
    public static void sortServerIdeaBeanList(List<TopicIdea> ideas) {
        Collections.sort(ideas, new Comparator<TopicIdea>() {
            @Override
            public int compare(TopicIdea a, TopicIdea b) {
                // Orders by startPos, then by endPos when starts are equal; Integer.compare avoids
                // the overflow of subtracting.
                return a.startPos != b.startPos ? Integer.compare(a.startPos, b.startPos) : Integer.compare(a.endPos, b.endPos);
            }
        });
    }

    /** newList 中 oldList 里没有的项 */
    public static <T> List<T> getDifferent(List<T> oldList, List<T> newList) {
        List<T> diff = new ArrayList<>();
        for (T t : newList) {
            // Each lookup uses equals on oldList, so the cost grows with old size times new size.
            // Duplicates in newList are kept.
            if (!oldList.contains(t)) diff.add(t);
        }
        return diff;
    }

    // ---------------- 打点 ----------------

    public static void clickEvent(Object data) {
        clickEvent(data, true);
    }

    public static void clickEvent(Object data, boolean realTime) {
        // realTime goes straight to BEvent: the one-argument overloads send true, and exposeEvent
        // sends a show event with false.
        BEvent.clickEvent(eventToMap(data), realTime, null);
    }

    public static void showEvent(Object data) {
        showEvent(data, true);
    }

    public static void showEvent(Object data, boolean realTime) {
        BEvent.showEvent(eventToMap(data), realTime, null);
    }

    public static void exposeEvent(Object data) {
        showEvent(data, false);
    }

    /** 事件对象的公有字段转为 map, ext 里的键值并入 */
    private static Map<String, String> eventToMap(Object data) {
        Map<String, String> map = new android.support.v4.util.ArrayMap<>();
        if (data == null) return map;
        if (data instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
                // A map is copied entry by entry, with null values stored as the empty string.
                map.put(String.valueOf(e.getKey()), e.getValue() == null ? "" : String.valueOf(e.getValue()));
            }
            return map;
        }
        // getFields lists public fields, inherited ones included. Static fields are skipped and
        // null values are left out, and a map-valued field is merged in recursively, so its keys
        // can overwrite same-named fields.
        for (Field field : data.getClass().getFields()) {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
            try {
                Object value = field.get(data);
                if (value instanceof Map) {
                    map.putAll(eventToMap(value));
                } else if (value != null) {
                    map.put(field.getName(), String.valueOf(value));
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        return map;
    }

    // ---------------- 封面 ----------------

    public static void setCover(ImageView imageView, String url) {
        if (imageView == null || TextUtils.isEmpty(url)) return;
        // Glide ties the request to the view's context; an empty url leaves the current image
        // untouched.
        com.bumptech.glide.Glide.with(imageView.getContext()).load(url).into(imageView);
    }
}
