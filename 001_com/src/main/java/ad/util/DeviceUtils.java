package ad.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Device, time, file-path and URL helpers of the own ad SDK. */
public class DeviceUtils {

    public static int dipToPx(Context context, float dip) {
        return Util.dipToPixel(context, dip);
    }

    public static int dipToPx(Resources res, float dip) {
        return Util.dipToPixel(res, dip);
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** The day of a date, e.g. 2020-05-01. */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /** "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" to milliseconds; 0 when it can't be read. */
    public static long parseDateTime(String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        String pattern = text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text.trim()).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** -1 no network, 3 Wi-Fi, other values a mobile network. */
    public static int getApnType(Context context) {
        return Device.getNetType(context);
    }

    public static String getDeviceId(Context context) {
        return DeviceInfor.getDeviceId();
    }

    public static String getAndroidId(Context context) {
        return DeviceInfor.getAndroidId();
    }

    public static String getMacAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifi.getConnectionInfo().getMacAddress();
        } catch (Throwable e) {
            return null;
        }
    }

    public static String getUserAgent(Context context) {
        return System.getProperty("http.agent");
    }

    /** The locale in lower case, e.g. zh_cn. */
    public static String getLocaleString(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale == null ? null : locale.toString().toLowerCase(Locale.US);
    }

    public static void enableImmersiveMode(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static String join(int[] values, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; values != null && i < values.length; i++) {
            sb.append(i == 0 ? "" : String.valueOf(separator)).append(values[i]);
        }
        return sb.toString();
    }

    public static String join(String[] values, char separator) {
        return values == null ? "" : TextUtils.join(String.valueOf(separator), values);
    }

    /** Where the resource of this url and type is cached. */
    public static String getCachedFilePath(String url, int type) {
        return ExternalCacheDirs.getDownloadDirPath() + "/" + MD5.getMD5(url) + "_" + type;
    }

    /** The cached resource, or null when it is not downloaded yet. */
    public static File getCachedFile(String url, int type) {
        File file = new File(getCachedFilePath(url, type));
        return file.exists() ? file : null;
    }

    public static String getScheduleFilePath(Context context) {
        ExternalCacheDirs.init(context);
        return ExternalCacheDirs.getRoot() + "/schedule";
    }

    /** The cached schedule, or null when none was saved yet. */
    public static File getScheduleFile(Context context) {
        File file = new File(getScheduleFilePath(context));
        return file.exists() ? file : null;
    }
}
