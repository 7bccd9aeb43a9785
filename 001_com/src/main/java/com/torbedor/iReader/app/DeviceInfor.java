/*
 * Collects device, screen, telephony and network facts into static fields and turns them into
 * request parameters and layout decisions. init fills the fields in a fixed order: build info,
 * then device and display data, app name and version, ROM channel, the last network type, and
 * finally the cached query string from setURL. Network state is packed into one integer by
 * getNetAndApnType and unpacked into a coarse category by parserNetType. The OAID may arrive later
 * through a callback, which updates oaid and forwards the value to the updater registered by
 * setOAIdsUpdater. The navigation-bar helpers combine settings keys, vendor build properties and
 * reflective calls on Display to size or detect system bars.
 */
package com.torbedor.iReader.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.ta.utdid2.device.UTDevice;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

/**
 * 设备信息的工具类
 */

public class DeviceInfor {

    private static String originIMEI; // 原始 设备的IMEI 可能为Null

    /**
     * The SIM_* values match the strings initDeviceInfo stores in simType ("0", "1", "2", "3"),
     * and "2" is the default when no listed operator matches.
     */
    public static final int SIM_MOBILE = 0;

    public static final int SIM_UNICOM = 1;

    public static final int SIM_INVALID = 2;

    public static final int SIM_TELECOM = 3;

    /**
     * NET_UNKNOW and NET_WIFI to NET_4G are the categories that parserNetType returns. They are
     * not the raw codes of getNetTypeImmediately, where a Wi-Fi connection is reported as 3.
     */
    public static final int NET_UNKNOW = -1;

    public static final int NET_WIFI = 1;
    public static final int NET_2G = 2;
    public static final int NET_3G = 3;
    public static final int NET_4G = 4;

    /**
     * Android 版本号
     */
    public static String mAndroidVersion;
    /**
     * 设备品牌 HUAWEI 等
     */
    public static String mBrand;
    /**
     * 设备型号
     */
    public static String mModelNumber;
    /**
     * Android SDK 版本号
     */
    public static int mSDKVersion;

    /**
     * Derived in initDisplayMetrics from the rounded diagonal in inches.
     */
    public static ScreenType mScreenType;

    /**
     * Set after the first init call even if that call threw. A later init still reruns whenever
     * either screen dimension is zero.
     */
    private static boolean sInitialized;
    /**
     * 应用版本号
     */
    private static int appVersionCode;
    /**
     * 本地应用名字
     */
    private static String appName;
    /**
     * 显示版本
     */
    private static String displayVersion;

    /**
     * One of "10", "12", "16" or "19", computed once by getLCDType from the pixel area and then
     * kept.
     */
    private static String lcdType;
    /**
     * After initDisplayMetrics, screenWidth holds the shorter side and screenHeight the longer
     * one, whatever the orientation.
     */
    private static int screenWidth;
    private static int screenHeight;

    private static String androidId;// android.id
    private static float screenInch;// sqrt(width * width + height * height) / densityDpiY
    private static float densityDpiY;
    /**
     * The diagonal rounded to whole inches, which drives ScreenType and the lower ScreenInch
     * bands.
     */
    private static int screenInchValue;
    /**
     * Filled from a system property by initRomChannel, and left empty when reflection fails.
     */
    private static String romId = "";
    private static String apkPackageName;
    private static String simType;
    /**
     * The raw TelephonyManager network type read in initDeviceInfo.
     */
    private static int networkType;
    private static String oaid;
    /** OAID 请求的结果码: -1 尚未答复, 0 已答复 (取不到时 oaid 为空) */
    private static int oaidErrCode = -1;
    /** Told of the OAID answer when it comes after it was set; null lets go of it. */
    private static BookshelfCutNotifier.OaidCallback oaidUpdater;

    /**
     * The encoding in getNetAndApnType uses NET_BASE_MULTIPLIER to put each part into its own pair
     * of decimal digits. NET_ERROR (99) fills the lowest pair when the connection code is unknown
     * or the encoding throws.
     */
    private static final int NET_NONE = 0;
    private static final int NET_OTHER = 0;
    private static final int NET_ONE = 0x1;
    private static final int NET_TWO = 0x2;
    private static final int NET_MOBILE = 0x0;
    private static final int NET_ERROR = 99;
    private static final int NET_BASE_MULTIPLIER = 100;
    /**
     * Holds -1 until setNetType is called, which init does with the connection code at startup.
     */
    private static int lastNetType = -1;

    /**
     * A settings key name, read as an integer flag where non-zero means the navigation bar is
     * minimized.
     */
    public static final String NAVIGATIONBAR_IS_MIN = "navigationbar_is_min";
    private static final String NAVIGATION_BAR_HEIGHT = "navigation_bar_height";

    /**
     * 判断是否是平板电脑
     */
    public static boolean isTabletDevice() {
        // Masks out the screen-size bits of screenLayout, so both large and xlarge layouts count
        // as tablets.
        return (APP.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isEMUI() {
        boolean rtn = false;

        try {
            Properties prop = new Properties();
            // Reads build.prop under the system root directory. Presence of the property alone
            // gives true, and any read failure gives false.
            prop.load(new FileInputStream(new File(Environment.getRootDirectory(), "build.prop")));
            if (prop.getProperty("ro.build.hw_emui_api_level", null) != null) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return rtn;
    }

    /**
     * 屏幕尺寸（英寸）分档
     */
    public enum ScreenInch {
        THREE,
        FOUR,
        FIVE,
        SIX,
        SEVEN,
        TEN;
    }

    /**
     * Coarse device class picked from the rounded diagonal in inches.
     */
    public enum ScreenType {
        PHONE, PAD, TV;

        public static ScreenType getScreenType(int zoom) {
            // Sizes 1 to 6 give PHONE and 7 to 14 give PAD. Anything else, including 0 from zero
            // dimensions or a negative value, gives TV.
            if (zoom > 0 && zoom <= 6) {
                return ScreenType.PHONE;
            } else if (zoom > 6 && zoom < 15) {
                return ScreenType.PAD;
            } else {
                return ScreenType.TV;
            }
        }
    }

    /**
     * Synchronized so that concurrent callers cannot interleave the field writes. Any exception is
     * only logged, so fields filled before the failure keep their values and the rest stay unset.
     */
    public static synchronized void init(Context context) {
        try {
            // A repeat call is skipped only when both screen dimensions are known. Otherwise every
            // step runs again.
            if (sInitialized) {
                if (screenWidth != 0 && screenHeight != 0)
                    return;
            }
            apkPackageName = context.getPackageName();
            if (TextUtils.isEmpty(apkPackageName)) {
                apkPackageName = "";
            }

            // Build, device and version data must be set before getUrlParams. setURL reads
            // mModelNumber, simType, simSerialNumber, oaid and the version code when it assembles
            // the query string.
            initBuildInfo();
            initDeviceInfo(context);
            getAPPName(context);
            getAppVersionCode(context);
            initRomChannel();
            // Seeds lastNetType, which getLastNetType returns without querying the system again.
            setNetType(getNetTypeImmediately(context));
            getUrlParams(context);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        sInitialized = true;
    }

    public static synchronized String getURL(Context context) {
        return getUrlParams(context);
    }

    /**
     * Lazily fills the metrics. The result is the shorter side in pixels, unlike
     * DisplayWidth(Context), which follows the current orientation.
     */
    public static int DisplayWidth() {
        if (screenWidth == 0) {
            initDisplayMetrics();
        }
        return screenWidth;
    }

    public static int DisplayWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    public static int DisplayHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    public static int DisplayHeight() {
        if (screenHeight == 0) {
            initDisplayMetrics();
        }
        return screenHeight;
    }

    public static ScreenInch getScreenInch() {
        // The first two bands test the rounded value and the rest test the raw diagonal. For
        // example, 4.6 inches rounds to 5, fails the "< 5" test and lands in FIVE. A 6.4-inch
        // screen gives SIX.
        if (screenInchValue < 4) {
            return ScreenInch.THREE;
        } else if (screenInchValue < 5) {
            return ScreenInch.FOUR;
        } else if (screenInch < 6) {
            return ScreenInch.FIVE;
        } else if (screenInch < 7) {
            return ScreenInch.SIX;
        } else if (screenInch < 8) {
            return ScreenInch.SEVEN;
        } else {
            return ScreenInch.TEN;
        }
    }

    public static float getScreenInchF() {
        return screenInch;
    }

    public static float getDensityDpiY() {
        return densityDpiY;
    }

    /**
     * Always queries the system, unlike getLastNetType, which returns the value stored by
     * setNetType.
     */
    public static int getNetType(Context context) {
        if (context == null) {
            return NET_UNKNOW;
        }

        return getNetTypeImmediately(context);
    }

    public static int getNetAndApnType(Context context) {
        int netType = 0;
        try {
            // Packs the mobile code above the connection code. For example, mobile code 313 (class
            // 3, type 13) times 100 plus connection code 1 gives 31301. A Throwable anywhere
            // yields 99, which parserNetType maps to NET_UNKNOW.
            final int type = getMobileNetworkCode(context) * NET_BASE_MULTIPLIER;
            netType = type + getNetTypeSafe(context);
            return netType;
        } catch (Throwable e) {
            return NET_ERROR;
        }
    }

    private static int getNetTypeSafe(Context context) {
        if (context == null) {
            return NET_ERROR;
        }
        int code = getNetTypeImmediately(context);
        // Mapping -1 to 99 keeps the packed value from going negative and lets parserNetType
        // detect the failure in its lowest two digits.
        if (code == NET_UNKNOW) {
            return NET_ERROR;
        } else {
            return code;
        }
    }

    /**
     * 返回移动网络类型码
     */
    @SuppressWarnings("unchecked")
    private static int getMobileNetworkCode(Context context) {
        if (context == null) {
            return NET_MOBILE;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return NET_MOBILE;
        }
        int type = tm.getNetworkType();
        // 未知网络
        if (type == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            return NET_MOBILE;
        }

        Class base = tm.getClass();
        int typeclass = NET_MOBILE;
        try {
            // Calls a hidden TelephonyManager method by reflection to get the network class. If
            // the call fails, typeclass stays 0, and parserNetType then falls back to the raw
            // type.
            typeclass = (Integer) base.getDeclaredMethod("getNetworkClass", int.class).invoke(tm, type);
        } catch (Exception e) {
        }

        // For example, type 13 with class 3 gives 313, and with the reflection failing it gives
        // 13.
        int code = type + typeclass * NET_BASE_MULTIPLIER;
        return code;
    }

    public static int getLastNetType(Context context) {
        if (context == null) {
            return NET_UNKNOW;
        }

        // Returns whatever was last stored, possibly -1, and never refreshes it.
        return lastNetType;
    }

    public static void setNetType(int type) {
        lastNetType = type;
    }

    public static int getNetTypeImmediately(Context context) {
        return getNetTypeImmediately(context, null);
    }

    /**
     * A caller may pass a NetworkInfo it already holds. Otherwise the active network is fetched
     * here.
     */
    public static int getNetTypeImmediately(Context context, NetworkInfo networkInfo) {
        if (context == null) {
            return NET_UNKNOW;
        }
        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 被用来获得活跃的网络信息
        if (networkInfo == null) {
            try {
                networkInfo = connectMgr.getActiveNetworkInfo();
            } catch (Throwable e) {
                LOG.E("log", e.getMessage());
                return 1; // ANR包容，默认是非2G 3G,保证显示不受网络影响
            }
        }

        if (networkInfo == null) {
            return NET_UNKNOW;
        }
        // A connected Wi-Fi network gives 3. A connected mobile network is classified by its APN
        // name, where an empty name or an unlisted name gives 1 and other connection types also
        // give 1.
        if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return 3;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                String apnType = networkInfo.getExtraInfo();// 得到网络类型
                if (TextUtils.isEmpty(apnType)) {
                    return NET_ONE;
                }
                apnType = apnType.toLowerCase();
                if (apnType.equals("cmwap")) {
                    return 0;
                } else if (apnType.equals("cmnet")) {
                    return 1;
                } else if (apnType.equals("3gwap")) {
                    return 4;
                } else if (apnType.equals("3gnet")) {
                    return 5;
                } else if (apnType.equals("uniwap")) {
                    return NET_TWO;
                } else if (apnType.equals("uninet")) {
                    return 8;
                } else if (apnType.equals("ctwap")) {
                    return 9;
                } else if (apnType.equals("ctnet") || apnType.equals("#777")) {
                    return 10;
                } else if (apnType.equals("ctlte")) {
                    return 11;
                } else {
                    return 1;
                }
            } else {
                return NET_ONE;
            }
        } else {
            // When the given network is not connected, the loop looks for any connected mobile
            // network and classifies by the APN name the same way, except that "ctlte" is not
            // matched. With no connected mobile network, it falls through to NET_UNKNOW.
            NetworkInfo[] infos = connectMgr.getAllNetworkInfo(); // 实时
            if (infos == null)
                return NET_UNKNOW;
            for (int i = 0, len = infos.length; i < len; i++) {
                if (infos[i].getState() == NetworkInfo.State.CONNECTED) { // 是否已经建立连接
                    if (infos[i].getType() == ConnectivityManager.TYPE_MOBILE) {
                        String apnType = networkInfo.getExtraInfo();// 得到网络类型
                        if (TextUtils.isEmpty(apnType)) {
                            return NET_ONE;
                        }
                        apnType = apnType.toLowerCase();
                        if (apnType.equals("cmwap")) {
                            return 0;
                        } else if (apnType.equals("cmnet")) {
                            return 1;
                        } else if (apnType.equals("3gwap")) {
                            return 4;
                        } else if (apnType.equals("3gnet")) {
                            return 5;
                        } else if (apnType.equals("uniwap")) {
                            return NET_TWO;
                        } else if (apnType.equals("uninet")) {
                            return 8;
                        } else if (apnType.equals("ctwap")) {
                            return 9;
                        } else if (apnType.equals("ctnet") || apnType.equals("#777")) {
                            return 10;
                        } else {
                            return 1;
                        }
                    }
                }
            }
        }
        return NET_UNKNOW;
    }

    public static String getIMEI() {
        String deviceId = getDeviceId();
        // Builds on getDeviceId's fallback chain, so it yields a value even when the device has no
        // IMEI.
        return MonitorQueueHandler.encodeDeviceId(deviceId);
    }

    public static String getOriginIMEI() {
        // Queries the system only while the cached value is empty. The slot-1 lookup is wrapped
        // separately so that its failure still leaves slot 0's result.
        if (TextUtils.isEmpty(originIMEI)) {
            try {
                TelephonyManager tm = (TelephonyManager) IreaderApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                originIMEI = tm.getDeviceId();
                try {
                    if (TextUtils.isEmpty(originIMEI)) {
                        originIMEI = tm.getDeviceId(1);
                    }
                } catch (Throwable e) {

                }
            } catch (Exception e) {
                LOG.E("log", e.getMessage());
            }
            if (TextUtils.isEmpty(originIMEI)) {
                // The fallback value is returned but not stored, so the system is queried again on
                // the next call.
                return getDeviceId();
            }
        }
        return originIMEI;
    }

    public static String getAndroidId() {
        return androidId;
    }

    public static String getApkPackageName() {
        return apkPackageName;
    }

    public static String getAPPName(Context context) {
        if (!TextUtils.isEmpty(appName)) {
            return appName;
        } else {
            // Cached after the first call, so later changes to the suffix are not seen.
            appName = "ireader_" + ApkInstaller.getAppNameSuffix(context);
        }
        return appName;
    }

    public static int getAppVersionCode(Context context) {
        // Only a positive code is cached, so a 0 result is looked up again on each call.
        if (appVersionCode > 0) {
            return appVersionCode;
        } else {
            appVersionCode = ApkInstaller.getVersionCode(context, ApkInstaller.getPackageName(context));
        }
        return appVersionCode;
    }

    private static void initBuildInfo() {
        mBrand = Build.BRAND;
        mModelNumber = Build.MODEL;
        mAndroidVersion = Build.VERSION.RELEASE;
        displayVersion = Build.DISPLAY;

        if (displayVersion != null) {
            // Build.DISPLAY is cut to its first 32 characters.
            if (displayVersion.length() > 32) {
                displayVersion = displayVersion.substring(0, 32);
            }
        }
        mSDKVersion = Build.VERSION.SDK_INT;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private static void initDeviceInfo(Context context) {
        if (context == null) {
            return;
        }
        //获取匿名设备标识
        BookshelfCutNotifier notifier = new BookshelfCutNotifier(new BookshelfCutNotifier.OaidCallback() {

            @Override
            public void onOaidResult(@NonNull String oaid) {
                oaidErrCode = 0;
                if (!TextUtils.isEmpty(oaid)) {
                    DeviceInfor.oaid = oaid;
                    SPHelperTemp.getInstance().setString("sp_key_miithelper_oaid", oaid);
                }
                // Copies the field into a local so that a concurrent setOAIdsUpdater(null) cannot
                // cause a null call between the check and the invocation.
                BookshelfCutNotifier.OaidCallback updater = oaidUpdater;
                if (updater != null) {
                    updater.onOaidResult(oaid);
                }
            }
        });

        notifier.requestOaid(context);
        appName = getAPPName(context);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null && wm.getDefaultDisplay() != null) {
            // These raw display sizes are overwritten straight away by initDisplayMetrics with the
            // short/long-side values.
            screenWidth = wm.getDefaultDisplay().getWidth();
            screenHeight = wm.getDefaultDisplay().getHeight();
        }
        initDisplayMetrics();
        simType = "2";

        TelephonyManager tm = null;
        try {
            tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Exception e) {
            return;
        }
        if (tm == null) {
            return;
        }

        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            String operator = tm.getSimOperator();
            // Listed operator codes map to the string values of SIM_MOBILE, SIM_UNICOM and
            // SIM_TELECOM. Any other non-empty code is stored as it is.
            if (operator.length() > 0) {
                if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007")) {
                    simType = "0";
                } else if (operator.equals("46001")) {
                    simType = "1";
                } else if (operator.equals("46003") || operator.equals("46005") || operator.equals("46011")) {
                    simType = "3";
                } else {
                    simType = operator;
                }
            }
        }

        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
        }
        originIMEI = tm.getDeviceId();
        try {
            if (TextUtils.isEmpty(originIMEI)) {
                originIMEI = tm.getDeviceId(1);
            }
        } catch (Throwable e) {

        }
        simSerialNumber = tm.getSimSerialNumber();

        // Trimming only when non-null keeps null as null.
        originIMEI = (originIMEI == null ? originIMEI : originIMEI.trim());
        simSerialNumber = (simSerialNumber == null ? simSerialNumber : simSerialNumber.trim());
        // After this line, oaid is reloaded from preferences, where the callback saves each
        // non-empty answer.
        networkType = tm.getNetworkType();
        //shareprefrence 获取
        oaid = SPHelperTemp.getInstance().getString("sp_key_miithelper_oaid", "");
    }

    /**
     * 获得手机宽高和dpi
     */
    private static void initDisplayMetrics() {
        DisplayMetrics dm = IreaderApplication.getInstance().getResources().getDisplayMetrics();
        // Width and height are normalized to the short and long sides, so the values do not depend
        // on orientation.
        screenWidth = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
        screenHeight = dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;

        // ydpi is used only when it lies strictly between 0.8 and 1.2 times densityDpi, computed
        // with integer division. For example, with densityDpi 480 the accepted range is 384 to
        // 576, so a ydpi of 403 is kept.
        if ((dm.ydpi > dm.densityDpi * 4 / 5) && (dm.ydpi < dm.densityDpi * 6 / 5)) {
            densityDpiY = dm.ydpi;
        } else {
            densityDpiY = dm.densityDpi;
        }

        // For example, 1080x2340 pixels at 403 dpi gives sqrt(1080² + 2340²) ≈ 2577.2, which
        // divided by 403 is about 6.40 inches. That rounds to 6, which makes the device a PHONE.
        screenInch = (float) (Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2)) / densityDpiY);
        screenInchValue = Math.round(screenInch);

        LOG.E("LOG", "initDisplayMetrics ScreenInch:" + screenInchValue + "," + screenInch + " mScreenWidth:" + screenWidth + " mScreenHeight:" + screenHeight);
        mScreenType = ScreenType.getScreenType(screenInchValue);
        // getLCDType keeps its first result, so a later call here returns the cached type without
        // recomputing.
        lcdType = getLCDType();
    }

    private static void initRomChannel() {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method method = c.getDeclaredMethod("get", new Class[]{String.class});
            // Invokes the static SystemProperties.get(String) by reflection. Any failure resets
            // romId to "".
            romId = (String) method.invoke(c, new Object[]{"ro.ireader.channel"});

        } catch (Exception e) {
            romId = "";
        }
    }

    /**
     * A cached query string built once. Later changes to oaid, network state or extraParams appear
     * only after setURL or resetURL rebuilds it.
     */
    private static String urlParams;

    private static String getUrlParams(Context context) {
        if (TextUtils.isEmpty(urlParams)) {
            setURL(context);
        }
        return urlParams;
    }

    public static String resetURL() {
        setURL(APP.getAppContext());
        return urlParams;
    }

    /**
     * Concatenates key=value pairs in a fixed order. The device id is encoded with encodeDeviceId,
     * the SIM serial has its digits shifted, and the model and Android version are URL-encoded.
     * The packed network code is computed at call time.
     */
    public static void setURL(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("pc=10");
        String p2 = Device.p2Value;
        sb.append("&p2=" + p2);
        String p3 = Device.APP_UPDATE_VERSION;
        sb.append("&p3=" + p3);
        String p4 = Device.p4Value;
        sb.append("&p4=" + p4);
        String p5 = "";
        p5 = TextUtils.isEmpty(lcdType) ? getLCDType() : lcdType;
        sb.append("&p5=" + p5);
        String p6 = scrambleDigits(simSerialNumber);
        sb.append("&p6=" + p6);
        String p7 = MonitorQueueHandler.encodeDeviceId(getDeviceId());
        sb.append("&p7=" + p7);
        sb.append("&p9=" + simType);
        sb.append("&p12=" + romId);
        String p16;
        p16 = urlEncode(mModelNumber);
        sb.append("&p16=" + p16);
        String p21;
        p21 = String.valueOf(getNetAndApnType(context));// 1027
        sb.append("&p21=" + p21);// 网络状态
        String p22 = "";
        p22 = urlEncode(mAndroidVersion);
        sb.append("&p22=" + p22);
        String p25 = String.valueOf(DeviceInfor.getAppVersionCode(context));
        sb.append("&p25=" + p25);
        sb.append("&p26=" + mSDKVersion);
        // 添加部分参数
        sb.append("&p28=" + oaid);

        // Extra parameters are appended after the fixed ones, so a repeated key appears twice in
        // the string.
        if (Device.extraParams != null && Device.extraParams.size() > 0) {
            Set<String> keys = Device.extraParams.keySet();
            if (keys != null) {
                for (String key : keys) {
                    sb.append("&" + key + "=" + Device.extraParams.get(key));
                }
            }
        }

        urlParams = sb.toString();
    }

    /**
     * Holds the same values as setURL keyed by name, but without pc. The map is built fresh on
     * each call, and an extra parameter with the same key replaces the base value.
     */
    public static ArrayMap<String, String> getBaseParams(Context context) {
        ArrayMap<String, String> params = new ArrayMap<>();

        String p2 = Device.p2Value;
        params.put("p2", p2);
        String p3 = Device.APP_UPDATE_VERSION;
        params.put("p3", p3);
        String p4 = Device.p4Value;
        params.put("p4", p4);
        String p5 = "";
        p5 = TextUtils.isEmpty(lcdType) ? getLCDType() : lcdType;
        params.put("p5", p5);
        String p6 = scrambleDigits(simSerialNumber);
        params.put("p6", p6);
        String p7 = MonitorQueueHandler.encodeDeviceId(getDeviceId());
        params.put("p7", p7);
        params.put("p9", simType);
        params.put("p12", romId);
        String p16;
        p16 = urlEncode(mModelNumber);
        params.put("p16", p16);
        String p21;
        p21 = String.valueOf(getNetAndApnType(context));// 1027
        params.put("p21", p21);// 网络状态
        String p22 = "";
        p22 = urlEncode(mAndroidVersion);
        params.put("p22", p22);
        String p25 = String.valueOf(DeviceInfor.getAppVersionCode(context));
        params.put("p25", p25);
        String p26 = mSDKVersion + "";
        params.put("p26", p26);

        params.put("p28", oaid);

        if (Device.extraParams != null && Device.extraParams.size() > 0) {
            Set<String> keys = Device.extraParams.keySet();
            if (keys != null) {
                for (String key : keys) {
                    params.put(key, Device.extraParams.get(key));
                }
            }
        }
        return params;
    }

    public static String getLCDType() {
        if (lcdType == null) {
            if (screenWidth == 0 || screenHeight == 0) {
                DisplayMetrics dm = IreaderApplication.getInstance().getResources().getDisplayMetrics();
                screenWidth = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
                screenHeight = dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;
            }
            // Area bands: up to 307200 gives "10", up to 518400 "12", up to 1024000 "16", and
            // above that "19". For example, 1080x2340 = 2527200 gives "19".
            int rs = screenWidth * screenHeight;
            if (rs <= 640 * 480) {
                lcdType = "10";
            } else if (rs <= 720 * 720) {
                lcdType = "12";
            } else if (rs <= 1280 * 800) {
                lcdType = "16";
            } else {
                lcdType = "19";
            }
        }
        return lcdType;
    }

    public static String getRomId() {
        return romId;
    }

    /**
     * 获取设备Id（IMEI>OAID>AndroidId）
     */
    public static String getOaid() {
        return oaid;
    }

    public static int getOAIDErrCode() {
        return oaidErrCode;
    }

    public static void setOAIdsUpdater(BookshelfCutNotifier.OaidCallback updater) {
        oaidUpdater = updater;
    }

    /**
     * Picks the first non-empty value in this order: IMEI, OAID, Android ID, URL-encoded utdid. If
     * the utdid lookup throws, it returns a fixed fallback string.
     */
    public static String getDeviceId() {
        if (!TextUtils.isEmpty(originIMEI)) {
            return originIMEI;
        } else if (!TextUtils.isEmpty(oaid)) {
            return oaid;
        } else if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        } else {
            try {
                String utdid = UTDevice.getUtdid(APP.getAppContext());
                return Util.urlEncode(utdid);
            } catch (Throwable e) {
                LOG.E("log", e.getMessage());
                return "ffffffffffffffffffffffff";
            }
        }
    }

    public static String getSimType() {
        return simType;
    }

    @SuppressWarnings("deprecation")
    public static boolean isLowMemory(Context context) {
        long runtime = Runtime.getRuntime().maxMemory();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Uses the display size in the current orientation, as reported by the deprecated getters.
        double screensize = wm.getDefaultDisplay().getWidth() * wm.getDefaultDisplay().getHeight();
        double needSize = screensize * 7 * 4;
        // Low memory means 28 bytes per screen pixel exceed half the heap limit. For example,
        // 1080x1920 needs 58060800 bytes, which is below half of a 256 MB limit (134217728), so
        // the result is false.
        if (needSize > runtime / 2) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSimReady(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            return true;
        } else {
            return false;
        }
    }

    public static String urlEncode(String s) {
        try {
            // Encodes as UTF-8 form data, so spaces become '+'. A null input triggers the caught
            // NullPointerException and comes back as null.
            return URLEncoder.encode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
        } catch (NullPointerException e) {
        }
        return s;
    }

    /**
     * Trimmed in initDeviceInfo, and sent only after scrambleDigits.
     */
    private static String simSerialNumber;

    /**
     * 将数字字符 0-9 偏移为 A-J
     */
    private static String scrambleDigits(String s) {
        if (s == null) {
            return "";
        }
        int len = s.length();
        StringBuilder ret = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            // Adding 17 moves '0' (48) to 'A' (65), so "8986" becomes "IJIG". Non-digits pass
            // through unchanged.
            if (c >= '0' && c <= '9') {
                c = (char) (s.charAt(i) + 17);
            }
            ret.append(c);
        }
        return ret.toString();
    }

    /**
     * 是否有虚拟按键
     *
     * @return true：有
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean hasNavigationBar(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display == null) return false;
        int displayHeight = display.getHeight();
        int displayWidth = display.getWidth();
        boolean flag = true;
        try {
            // getRealSize includes the area taken by system bars, while getWidth and getHeight
            // exclude it.
            Method method = Display.class.getMethod("getRealSize", Point.class);
            Point realSize = new Point();
            method.setAccessible(true);
            method.invoke(display, realSize);
            int realHeight = realSize.y;
            int realWidth = realSize.x;
            // In portrait, only a height difference counts. In landscape, a difference on either
            // side counts. If reflection fails, flag stays true.
            if (displayHeight > displayWidth) {//竖屏状态
                flag = realHeight != displayHeight;
            } else {
                flag = realWidth != displayWidth || realHeight != displayHeight;
            }

        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }

        return flag;
    }

    /**
     * 获得屏幕密度
     *
     * @param context 上下文
     * @return 密度
     */
    public static final float displayDensity(Context context) {
        return context == null ? 0f : context.getResources().getDisplayMetrics().density;
    }

    public static int getNavigationBarHeightNew(Activity activity) {
        Resources resources = activity.getResources();
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        // Portrait uses the platform's bar height dimension and landscape its bar width dimension.
        if (defaultDisplay.getHeight() > defaultDisplay.getWidth()) {
            return resources.getDimensionPixelSize(resources.getIdentifier("navigation_bar_height", "dimen", "android"));
        } else {
            return resources.getDimensionPixelSize(resources.getIdentifier("navigation_bar_width", "dimen", "android"));
        }
    }

    public static boolean hasHWNavigationBar(Context context) {
        // Returns true, meaning the bar is shown, unless the settings flag is non-zero. It also
        // returns true on older releases or with a null context.
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Settings.Global.getInt(context.getContentResolver(), NAVIGATIONBAR_IS_MIN, 0) != 0) {
            return false;
        }
        return true;
    }

    public static boolean navigationGestureEnabled(Context mContext) {
        boolean isInteractiveNavigationGesturesEnable = false;
        int val = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The key depends on the brand. The Global table is checked first and the System table
            // only when Global yields 0.
            val = Settings.Global.getInt(mContext.getContentResolver(), getDeviceInfo(), 0);

            if (val == 0) {
                val = Settings.System.getInt(mContext.getContentResolver(), getDeviceInfo(), 0);
            }
        }

        if (val != 0) {
            isInteractiveNavigationGesturesEnable = true;
        }
        return isInteractiveNavigationGesturesEnable;
    }

    /**
     * 根据不同的厂商，返回不同的key
     */
    public static String getDeviceInfo() {
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand))
            return NAVIGATIONBAR_IS_MIN;

        // Brands are matched case-insensitively. An empty or unlisted brand uses the
        // NAVIGATIONBAR_IS_MIN key.
        if (brand.equalsIgnoreCase("HUAWEI")) {
            return NAVIGATIONBAR_IS_MIN;
        } else if (brand.equalsIgnoreCase("XIAOMI")) {
            return "force_fsg_nav_bar";
        } else if (brand.equalsIgnoreCase("VIVO")) {
            return "navigation_gesture_on";
        } else if (brand.equalsIgnoreCase("OPPO")) {
            return "navigation_gesture_on";
        } else if (brand.equalsIgnoreCase("GIONEE")) {
            return "gesture_replace_navigation_bar";
        }
        return NAVIGATIONBAR_IS_MIN;
    }

    /**
     * 获取虚拟按键的高度
     *
     * @param activity
     * @return 0 则表示无
     */
    public static int getNavigationBarHeight(Activity activity) {
        if (activity == null) {
            return 0;
        }
        // 多窗口模式下，永远显示,高度为一个背景条的高度
        if (APP.isInMultiWindowMode) {
            return getNavigationBarHeightNew(activity);
        }
        // On these ROMs the height is the platform dimension when the bar is not minimized, and 0
        // when it is.
        if ((isEMUI() || DisplayUtil.isHwNavigationRom()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Resources resources = activity.getResources();
            boolean has = hasHWNavigationBar(activity);
            if (has) {
                return getDimenPixelSize(resources, "navigation_bar_height");
            }
            return 0;

        } else if (navigationGestureEnabled(activity)) {
            return 0;
        } else {
            Display display = activity.getWindowManager().getDefaultDisplay();
            if (display == null) {
                return 0;
            }
            int displayHeight = display.getHeight();
            int displayWidth = display.getWidth();
            DisplayMetrics realMetrics = new DisplayMetrics();
            try {
                Class<?> displayClazz = Class.forName("android.view.Display");
                Method method = displayClazz.getMethod("getRealMetrics", DisplayMetrics.class);
                method.invoke(display, realMetrics);
                // The bar height is the real size minus the usable size along the long axis. For
                // example, a real height of 2340 and a display height of 2214 give 126 pixels.
                if (displayHeight > displayWidth) {
                    //竖 以物理高度为准
                    return realMetrics.heightPixels - displayHeight;
                } else {//横屏
                    //以物理宽度为准
                    return realMetrics.widthPixels - displayWidth;
                }
            } catch (Exception e) {
                LOG.E("log", e.getMessage());
                return 0;
            }
        }
    }

    private static int getDimenPixelSize(Resources resources, String paramName) {
        int resourceId = resources.getIdentifier(paramName, "dimen", "android");
        int hh = 0;
        // getIdentifier returns 0 for a missing name, and this guard turns that into a height of
        // 0.
        if (resourceId > 0) {
            hh = resources.getDimensionPixelSize(resourceId);
        }
        return hh;
    }

    @SuppressLint("NewApi")
    public static boolean isCanImmersive(Context context) {
        // Before KitKat the answer is false. A missing display or a reflection failure gives true,
        // and landscape gives false.
        boolean empressive = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (display == null) return true;
            int displayHeight = display.getHeight();
            int displayWidth = display.getWidth();
            try {
                Method method = Display.class.getMethod("getRealSize", Point.class);
                Point realSize = new Point();
                method.setAccessible(true);
                method.invoke(display, realSize);
                int realHeight = realSize.y;
                int realWidth = realSize.x;
                if (displayHeight <= displayWidth) {
                    //横向的
                    return false;
                } else {
                    boolean hasNavigationBar = false;
                    try {
                        // Once a navigation bar view has been seen, the preference stays true, and
                        // later calls skip the view lookup.
                        hasNavigationBar = SPHelperTemp.getInstance().getBoolean("HAS_NAVIGATIONBAR", false);
                        if (!hasNavigationBar) {
                            View decorView = APP.getCurrActivity().getWindow().getDecorView();
                            View navigationBar = decorView.findViewById(android.R.id.navigationBarBackground);
                            hasNavigationBar = navigationBar != null ? true : false;
                            if (hasNavigationBar) {
                                SPHelperTemp.getInstance().setBoolean("HAS_NAVIGATIONBAR", true);
                            }
                        }
                    } catch (Exception e) {
                        LOG.E("log", e.getMessage());
                    }
                    // In portrait, immersive mode is allowed when the real height differs from the
                    // usable height or a navigation bar is known to exist.
                    return (realHeight != displayHeight) || hasNavigationBar;
                }
            } catch (Exception e) {
                LOG.E("log", e.getMessage());
            }
        } else {
            return false;
        }
        return empressive;
    }

    /**
     * 获取网络类型
     */
    public static int parserNetType() {

        int netType = DeviceInfor.getNetAndApnType(APP.getAppContext());

        // Unpacks the value from getNetAndApnType. For example, 31301 gives net = 1, type = 13 and
        // typeTh = 3, so the class check returns NET_4G.
        int net = netType % 100;
        int type = (netType / 100) % 100;
        int typeTh = (netType / 10000) % 100;

        // The order of checks matters: an error comes first, then Wi-Fi (connection code 3), then
        // the network class. The raw type and the APN-based connection code are consulted only
        // when no class was obtained.
        if (net == DeviceInfor.NET_ERROR) {
            return DeviceInfor.NET_UNKNOW;
        }

        if (net == 3) {
            return DeviceInfor.NET_WIFI;
        }

        if (typeTh == 3) {
            return DeviceInfor.NET_4G;
        }

        if (typeTh == 2) {
            return DeviceInfor.NET_3G;
        }
        if (typeTh == 1) {
            return DeviceInfor.NET_2G;
        }

        // This switch is used when reflection gave no class. For example, 1301 has typeTh 0 and
        // type 13 and returns NET_4G.
        switch (type) {
            case NET_ONE:
            case NET_TWO:
            case 4:
            case 7:
            case 11:
                return DeviceInfor.NET_2G;
            case 13:
                return DeviceInfor.NET_4G;
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
            case 15:
                return DeviceInfor.NET_3G;
        }
        // With no mobile type either, the APN-based connection code decides. For example, 4 on its
        // own returns NET_3G.
        switch (net) {
            case 0:
            case 1:
            case 2:
            case 8:
            case 9:
            case 10:
                return DeviceInfor.NET_2G;
            case 4:
            case 5:
                return DeviceInfor.NET_3G;
        }
        if (typeTh != 0 && type != 0) {
            return DeviceInfor.NET_3G;
        }
        return DeviceInfor.NET_UNKNOW;
    }

    /**
     * 获取本机 WLAN 的 mac 地址，失败时返回缓存值
     */
    public static String getLocalMacAddress() {
        String macAddress = "";
        try {
            byte[] hardwareAddress = NetworkInterface.getByInetAddress(getLocalInetAddress()).getHardwareAddress();
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < hardwareAddress.length; i++) {
                if (i != 0) {
                    buffer.append(':');
                }
                // Each byte is masked to 0–255 and padded to two hex digits. For example, bytes
                // 0x0A and 0x1B become "0A:1B" after upper-casing.
                String hex = Integer.toHexString(hardwareAddress[i] & 0xFF);
                if (hex.length() == 1) {
                    hex = "0" + hex;
                }
                buffer.append(hex);
            }
            macAddress = buffer.toString().toUpperCase();
            if (!TextUtils.isEmpty(macAddress)) {
                SPHelper.getInstance().setString("wlan_mac_address", macAddress);
            }
        } catch (Throwable e) {
        }
        // Any failure, including finding no local address, falls back to the last address saved in
        // preferences, or "" if none was saved.
        return TextUtils.isEmpty(macAddress) ? SPHelper.getInstance().getString("wlan_mac_address", "") : macAddress;
    }

    /**
     * 获取第一个非回环的 IPv4 地址
     */
    public static InetAddress getLocalInetAddress() {
        InetAddress address = null;
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            address = null;
            while (networkInterfaces.hasMoreElements()) {
                Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    address = inetAddresses.nextElement();
                    // An address without ':' in its text form is treated as IPv4. The break keeps
                    // the match, and resetting to null after a rejected address ensures a finished
                    // inner loop leaves null.
                    if (!address.isLoopbackAddress() && address.getHostAddress().indexOf(":") == -1) {
                        break;
                    }
                    address = null;
                }
                if (address != null) {
                    return address;
                }
            }
        } catch (SocketException e) {
            LOG.E("log", e.getMessage());
        }
        return address;
    }

    public static boolean setGestureNavMode(boolean isShow) {
        // Checks that one of the two reflective entry points exists before trying to call it.
        if (!hasGestureNavMode()) {
            return false;
        }
        try {
            Class<?> managerClass = Class.forName("com.huawei.android.view.HwWindowManager");
            Method setGestureNavMode;
            try {
                // The method is looked up first on HwWindowManager and then on WindowManagerEx. It
                // is invoked as static, with one fixed argument set for showing and another for
                // hiding.
                setGestureNavMode = managerClass.getMethod("setGestureNavMode", Context.class, int.class, int.class, int.class);
            } catch (NoSuchMethodException e) {
                setGestureNavMode = null;
            }
            if (setGestureNavMode == null) {
                managerClass = Class.forName("com.huawei.android.app.WindowManagerEx");
                setGestureNavMode = managerClass.getMethod("setGestureNavMode", Context.class, int.class, int.class, int.class);
            }
            if (setGestureNavMode != null) {
                if (isShow) {
                    setGestureNavMode.invoke(null, APP.getAppContext(), 1, 1, 1);
                } else {
                    setGestureNavMode.invoke(null, APP.getAppContext(), 2, 2, 1);
                }
            }
            // Reports true once the lookup and call complete without an exception. Any exception
            // is logged and gives false.
            return true;
        } catch (Exception e) {
            LOG.e("setGestureNavMode fail", e);
            return false;
        }
    }

    public static boolean hasGestureNavMode() {
        try {
            Class<?>managerClass = Class.forName("com.huawei.android.view.HwWindowManager");
            Method setGestureNavMode = null;
            try {
                setGestureNavMode = managerClass.getMethod("setGestureNavMode", Context.class, int.class, int.class, int.class);
            } catch (NoSuchMethodException e) {
            }
            boolean hasGestureNavMode = false;
            if (setGestureNavMode != null) {
                hasGestureNavMode = true;
            } else {
                // getMethod throws rather than returning null, so a missing method on the second
                // class ends in the outer catch and gives false.
                setGestureNavMode = Class.forName("com.huawei.android.app.WindowManagerEx").getMethod("setGestureNavMode", Context.class, int.class, int.class, int.class);
                if (setGestureNavMode != null) {
                    hasGestureNavMode = true;
                }
            }
            return hasGestureNavMode;
        } catch (Exception e) {
            return false;
        }
    }


}
