/*
 * Collects device, app and account details for behavior uploads, and supplies helpers that turn
 * parameter maps into query strings and MD5 signatures. The methods are static and independent of
 * each other. buildClientDataParams calls most of the getters against BEvent's application context
 * and assembles one client-data map. Most lookups that can fail catch the exception, log it and
 * return a fallback such as an empty string, -1 or "2". Two calls also write to SPHelperTemp:
 * generateSessionId stores the session id, and buildClientDataParams records whether an IMEI was
 * found.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.ta.utdid2.device.UTDevice;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import sync.logupload.TopicNames;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * 获取设备等信息
 */
public final class DeviceParams {

    public static final int NET_TYPE_NONE = 0;
    public static final int NET_TYPE_WIFI = 1;
    public static final int NET_TYPE_MOBILE = 2;
    public static final int NET_TYPE_OTHER = 3;

    /**
     * Throws so the class cannot be instantiated, even through reflection; every member is static.
     */
    private DeviceParams() {
        throw new AssertionError();
    }

    /**
     * Returns the local date of ts as an eight-digit yyyyMMdd integer, equal to year*10000 +
     * month*100 + day. A ts of -1 means the current time.
     */
    public static int getDateKey(long ts) {
        CharSequence date = DateFormat.format("yyyyMMdd", ts == -1 ? new Date() : new Date(ts));
        return Integer.parseInt(date.toString());
    }

    /**
     * Decides whether the current network type is allowed by RepairSettings.allowNetworkType. The
     * value "-1" allows every type. Any other value is a comma-separated list of type codes,
     * compared with Device.getNetType() as text. For example, with "1,2" a net type of 2 passes
     * and 0 fails.
     */
    public static boolean isInSampleList() {
        String log = "-1";
        if (RepairSettings.allowNetworkType.equals(log)) {
            return true;
        }
        int pt = Device.getNetType();
        String logPt = String.valueOf(pt);
        String[] arr = RepairSettings.allowNetworkType.split(",");
        // An empty array only arises when the setting consists of commas; the whole setting is
        // then compared with the type instead.
        int len = arr == null ? 0 : arr.length;

        if (len == 0) {
            return RepairSettings.allowNetworkType.equalsIgnoreCase(logPt);
        }

        for (int i = 0; i < len; i++) {
            if (arr[i].equalsIgnoreCase(logPt)) {
                return true;
            }
        }

        return false;
    }

    @SuppressLint("DefaultLocale")
    public static String generateSessionId(Context context) {
        String sessionIdKey = "session_id";
        String sessionId = "";
        try {
            Calendar c = Calendar.getInstance();
            int nYear = c.get(Calendar.YEAR);
            int nMonth = c.get(Calendar.MONTH) + 1;
            int nDay = c.get(Calendar.DAY_OF_MONTH);
            int nHour = c.get(Calendar.HOUR_OF_DAY);
            int nMin = c.get(Calendar.MINUTE);
            int nSecond = c.get(Calendar.SECOND);
            int nRandomNumber;
            long now = System.currentTimeMillis(); // 当前时间

            Random random = new Random(now);
            nRandomNumber = Math.abs(random.nextInt()) % 1000000;

            sessionId = String.format("%02d%02d%02d%02d%02d%02d%06d", nYear % 100, nMonth, nDay, nHour,
                    nMin, nSecond, nRandomNumber);
            sessionId = MD5.getMD5(Account.getInstance().getUserName() + "_" + sessionId);
            LOG.d("sessionId::" + sessionId);
            return sessionId;
        } catch (Exception e) {
            sessionId = "unknown";
            LOG.e("generateSession::" + e);
            return sessionId;
        } finally {
            SPHelperTemp.getInstance().setString(sessionIdKey, sessionId);
        }
    }

    /**
     * Returns the UTDevice identifier URL-encoded so it can go straight into a query string; any
     * failure yields an empty string.
     */
    public static String getUtdid(Context context) {
        try {
            return Util.urlEncode(UTDevice.getUtdid(context));
        } catch (Exception e) {
            LOG.e("Could not get device id");
            return "";
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Returns the label of this package, or an empty string when the package lookup fails.
     */
    public static String getAppName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            return (String) pm.getApplicationLabel(pm.getApplicationInfo(
                    context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            LOG.e("Could not get app name");
            return "";
        }
    }

    /**
     * Returns the boxed version code, or -1 when the package info cannot be read.
     */
    public static Integer getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            LOG.e("Could not get versionCode:", e);
            return -1;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            LOG.e("Could not get versionName:", e);
            return "";
        }
    }

    /**
     * Returns "WIDTHxHEIGHT" with the longer side first whatever the orientation; for example, a
     * portrait 1080 by 2340 screen gives "2340x1080".
     */
    public static String getScreenResolution(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        try {
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(displayMetrics);
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            // getRealMetrics is reached by reflection and includes areas such as the navigation
            // bar that getMetrics can leave out. If the lookup or call throws, the catch block
            // uses the getMetrics values read just before. If the window service is missing, those
            // metrics were never filled and the result is "0x0".
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, realDisplayMetrics);
            int screenWidth = Math.max(realDisplayMetrics.widthPixels, realDisplayMetrics.heightPixels);
            int screenHeight = Math.min(realDisplayMetrics.widthPixels, realDisplayMetrics.heightPixels);
            return String.format(Locale.US, "%dx%d", screenWidth, screenHeight);
        } catch (Exception e) {
            return String.format(Locale.US, "%dx%d", Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels),
                    Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels));
        }
    }

    /**
     * Any exception, such as a missing permission, gives an empty string. getDeviceId itself can
     * also return null, which buildClientDataParams treats as missing.
     */
    public static String getImei(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            LOG.e("Could not get IMEI:", e);
            return "";
        }
    }

    /**
     * Returns an empty string when the call throws; a null from the platform is passed through and
     * replaced later in buildClientDataParams.
     */
    public static String getSimSerialNumber2(Context context) {
        String sim = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            sim = tm.getSimSerialNumber();
        } catch (Exception e) {
            LOG.e("Could not get Sim netCode:", e);
        }
        return sim;
    }

    /**
     * 获取sim卡的类型： "0" 中国移动 "1" 中国联通 "2" 其他网络 "3" 中国电信，其他运营商返回运营商代码
     */
    public static String getSimOperatorType(Context context) {
        // Stays "2" when there is no telephony service, the SIM is not ready, the operator code is
        // empty or null, or a call throws.
        String result = "2";
        try {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (telManager != null && telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String operator = telManager.getSimOperator();
                if (operator.length() > 0) {
                    // getSimOperator returns MCC+MNC. The listed codes map to the short codes in
                    // the Javadoc, and any other non-empty code is returned unchanged.
                    if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007")) {
                        // 中国移动
                        result = "0";
                    } else if (operator.equals("46001")) {
                        // 中国联通
                        result = "1";
                    } else if (operator.equals("46003") || operator.equals("46005") || operator.equals("46011")) {
                        // 中国电信
                        result = "3";
                    } else {
                        // 其他
                        result = operator;
                    }
                }
            }
        } catch (Exception e) {
            LOG.e("Could not get Sim netCode:", e);
        }
        return result;
    }

    /**
     * Returns the MD5 of app update version, channel id, version code and user name, concatenated
     * with no separator. When the account has no user name, the "UserName" value from SPHelper is
     * used. Any exception gives an empty string.
     */
    public static String getClientDataSign(Context context) {
        try {
            String mySystemVersion = Device.APP_UPDATE_VERSION;
            String myClientCode = Device.CHANNEL_ID;
            int myVersionCode = DeviceParams.getVersionCode(context);
            String cacheUserName = Account.getInstance().getUserName();
            cacheUserName = (TextUtils.isEmpty(cacheUserName) ?
                    SPHelper.getInstance().getString("UserName", "") : cacheUserName);
            String strParams = mySystemVersion + myClientCode + myVersionCode + cacheUserName;
            String sig = MD5.getMD5(strParams);
            return sig;
        } catch (Exception e) {
            LOG.e("Could not get clientdata sign");
            return "";
        }
    }

    /**
     * Joins entries as key=value separated by &, URL-encoding each value but not the key, in the
     * map's iteration order. Entries with an empty key or a null value are skipped. The trailing &
     * is cut off, and a map with nothing usable gives "". For example, {a: "x y", b: null} yields
     * "a=x+y".
     */
    public static String buildQueryString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder(10);
        sb.setLength(0);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry == null) {
                continue;
            }
            String key = entry.getKey();
            String value = entry.getValue();
            if (TextUtils.isEmpty(key) || value == null) {
                continue;
            }
            sb.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue()) + "&");
        }
        String result = sb.toString();
        if (result.length() < 1) {
            return "";
        }
        result = result.substring(0, result.length() - 1);
        return result;
    }

    /**
     * Sorts the keys, then joins each non-empty key that has a non-null value as key=value with &.
     * Values are not URL-encoded. It returns the MD5 of that text, with the value of ignoreKey
     * written reversed. For example, {b: "2", a: "1", topic: "xy"} with ignoreKey "topic" hashes
     * "a=1&b=2&topic=yx".
     */
    public static String buildSignature(Map<String, String> params, String ignoreKey) {
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            Object value = params.get(key);
            if (value == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(key);
            sb.append("=");
            if (key.equals(ignoreKey)) {
                value = new StringBuffer(params.get(key)).reverse();
            }
            sb.append(value);
        }
        String plainText = sb.toString();
        return MD5.getMD5(plainText);
    }

    /**
     * Gathers app, device, network and account details into the map sent under the client-data
     * topic, reading everything from BEvent's application context. The SPHelperTemp writes happen
     * on every call, so calling it twice counts a missing IMEI twice.
     */
    public static ArrayMap<String, String> buildClientDataParams() {
        String appName = getPackageName(BEvent.getAppContext());
        int versionCode = getVersionCode(BEvent.getAppContext());
        String versionName = getVersionName(BEvent.getAppContext());
        String resolution = getScreenResolution(BEvent.getAppContext());
        String imei = getImei(BEvent.getAppContext());

        // An empty or null IMEI increments "imei_count_key" and clears "imei_key", while a present
        // one sets "imei_key". Nothing here resets the counter.
        if (TextUtils.isEmpty(imei)) {
            int count = SPHelperTemp.getInstance().getInt("imei_count_key", 0);
            SPHelperTemp.getInstance().setInt("imei_count_key", count + 1);
            SPHelperTemp.getInstance().setBoolean("imei_key", false);
        } else {
            SPHelperTemp.getInstance().setBoolean("imei_key", true);
        }

        String utdid = getUtdid(BEvent.getAppContext());
        String phoneApn = getSimOperatorType(BEvent.getAppContext());
        String simSerialNumber = getSimSerialNumber2(BEvent.getAppContext());
        int networkType = DeviceInfor.getNetAndApnType(BEvent.getAppContext());

        ArrayMap<String, String> clientData = new ArrayMap<String, String>();
        clientData.put("type", "clientData");
        clientData.put("package_name", appName);
        clientData.put("app_version", Device.APP_UPDATE_VERSION);
        // device_id carries the URL-encoded identifier from getUtdid; the IMEI goes in its own
        // field below.
        clientData.put("device_id", utdid);
        clientData.put("user_id", Account.getInstance().getUserName());
        clientData.put("rgt", "7");
        clientData.put("channel_id", Device.CHANNEL_ID);
        clientData.put("channel_id2", "");
        clientData.put("channel_inner", "");
        clientData.put("os_version", Build.VERSION.RELEASE);
        clientData.put("app_platform", Device.APP_PLATFORM);
        clientData.put("resolution", resolution);
        clientData.put("network", networkType + "");
        clientData.put("version_code", versionCode + "");
        clientData.put("version_name", versionName);
        clientData.put("device_manufacturer", Build.MANUFACTURER);
        clientData.put("device_brand", Build.BRAND);
        clientData.put("device_model", Build.MODEL);
        clientData.put("imei", imei);
        clientData.put("phone_apn", phoneApn);
        // A null serial becomes an empty string; other values, imei included, go in as returned.
        clientData.put("sim_num", simSerialNumber == null ? "" : simSerialNumber);
        clientData.put("phone_num", "");
        clientData.put("topic", TopicNames.USER_CLIENTDATA);
        return clientData;
    }
}
