/*
 * Holds process-wide device and version values in mutable statics that start with defaults and are
 * filled once by init, which reads the package version code and device data through DeviceInfor.
 * The parameter helpers then build strings from these fields, with p2 taken from P2 and p3 from
 * APP_UPDATE_VERSION. The getNetType and getNetworkType variants all reach DeviceInfor.getNetType,
 * using the application context when none is given.
 */
package com.torbedor.iReader.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.tools.MD5;

/**
 * 设备与版本信息: 渠道号 (p2), 版本号 (p3), 平台, 网络类型
 */
public class Device {

    public static final String APP_ID = "ireader";
    public static final String PLATFORM = "android";
    public static final String APP_PLATFORM = "android";
    /** 免费版的版本号后缀, 替换版本号末尾两位 */
    public static final String FREE_VERSION_SUFFIX = "01";
    public static final String DEFAULT_VERSION = "7190000";
    public static final String DEFAULT_CHANNEL = "100001";

    /** 当前版本号 (免费模式下带后缀) */
    public static String CURRENT_VERSION = DEFAULT_VERSION;
    /** 升级用的版本号 (p3) */
    public static String APP_UPDATE_VERSION = DEFAULT_VERSION;
    public static String APP_UPDATE_P2 = DEFAULT_CHANNEL;
    /** 渠道号 (p2) */
    public static String P2 = DEFAULT_CHANNEL;
    public static String CHANNEL_ID = DEFAULT_CHANNEL;
    public static String channelId = DEFAULT_CHANNEL;
    public static String p2Value = DEFAULT_CHANNEL;
    public static String p4Value = "";
    public static String deviceModel = Build.MODEL;
    public static String pushAlias = "";
    public static String identifier = "";
    public static String deviceInfo = "";
    /** 拼到请求参数后的额外参数 */
    public static ArrayMap<String, String> extraParams = new ArrayMap<>();

    private static boolean sInited;

    /** 读版本号, 设备信息 */
    public static synchronized void init() {
        Context context = APP.getAppContext();
        // The flag makes repeat calls do nothing. A null context returns before the flag is set,
        // so a later call made once the context exists can still initialise.
        if (sInited || context == null) return;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A version code of 0 or less, or a lookup failure, leaves DEFAULT_VERSION in both
            // fields.
            if (info.versionCode > 0) {
                APP_UPDATE_VERSION = String.valueOf(info.versionCode);
                CURRENT_VERSION = APP_UPDATE_VERSION;
            }
        } catch (Exception e) {
            // 用默认版本
        }
        // DeviceInfor is initialised before the device id is read on the lines below.
        DeviceInfor.init(context);
        deviceModel = Build.MODEL;
        // The identifier is the MD5 of the device id, and pushAlias reuses that same value.
        identifier = MD5.getMD5(DeviceInfor.getDeviceId());
        pushAlias = identifier;
        // Gives "brand,model,release", joined by commas with no spaces.
        deviceInfo = Build.BRAND + "," + Build.MODEL + "," + Build.VERSION.RELEASE;
        sInited = true;
    }

    /** 网络类型: -1 无网络, 3 Wi-Fi, 其他为移动网络 */
    public static int getNetType() {
        return DeviceInfor.getNetType(APP.getAppContext());
    }

    public static int getNetType(Context context) {
        return DeviceInfor.getNetType(context);
    }

    public static int getNetworkType() {
        return getNetType();
    }

    public static int getNetworkType(Context context) {
        return getNetType(context);
    }

    public static int getCurrentNetType() {
        return getNetType();
    }

    public static String getDeviceId() {
        return DeviceInfor.getDeviceId();
    }

    public static String getVersionId() {
        return CURRENT_VERSION;
    }

    /**
     * With the default version this returns 7190000, and a non-numeric version string gives 0.
     */
    public static int getVersionCode() {
        try {
            return Integer.parseInt(APP_UPDATE_VERSION);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * channelId is a separate field from P2 although both start at DEFAULT_CHANNEL; getChannel and
     * getP2 return P2.
     */
    public static String getChannelId() {
        return channelId;
    }

    public static String getChannel() {
        return P2;
    }

    public static String getP2() {
        return P2;
    }

    public static String getP3() {
        return APP_UPDATE_VERSION;
    }

    /** 公共请求参数 */
    public static String getUrlParams() {
        return DeviceInfor.getURL(APP.getAppContext());
    }

    public static String getDeviceParams() {
        // With the defaults this gives "p2=100001&p3=7190000&model=" followed by the URL-encoded
        // model name.
        return "p2=" + P2 + "&p3=" + APP_UPDATE_VERSION + "&model=" + DeviceInfor.urlEncode(deviceModel);
    }

    public static String getDeviceInfo() {
        return getDeviceParams() + "&os=" + DeviceInfor.urlEncode(Build.VERSION.RELEASE);
    }

    /** 1 手机, 2 平板 */
    public static int getDeviceType(Context context) {
        // The context is not used; the result depends only on DeviceInfor.isTabletDevice.
        return DeviceInfor.isTabletDevice() ? 2 : 1;
    }
}
