/*
 * Fetches a server timestamp over HTTP and reports it to a DrmTimeStampListener, keeps a
 * process-wide server clock that advances with SystemClock.elapsedRealtime after the first sync,
 * builds DRM file paths through DrmFilePath, and stores fixed-length byte arrays as Base64 strings
 * in SPHelper. The listener field is read at each callback, so setListener must come before
 * fetchTimeStamp for onStart to be delivered. The clock lives in two static fields that only
 * syncServerTime writes.
 */
package com.torbedor.iReader.core.drm;

import android.os.SystemClock;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.Base64;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import app.dns.DnsManager;

import org.json.JSONObject;

public class DRMHelper {
    private HttpChannel httpChannel;
    private DrmTimeStampListener listener;

    /**
     * Zero means no sync has happened yet in this process; getServerTime and syncServerTime both
     * test for it.
     */
    public static long serverTimeStamp;
    public static long syncElapsedRealtime;

    public DRMHelper() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * With no network (net type -1) the listener gets onFailure(null) and no request is made.
     * Otherwise event 0 forwards data as the failure message, and event 5 calls onSuccess only for
     * a non-empty parsed timeStamp, else onFailure with the raw response.
     */
    public void fetchTimeStamp() {
        LOG.time("DRMHelper getTimeStamp 1");
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            if (listener != null) listener.onFailure(null);
            return;
        }
        LOG.time("DRMHelper getTimeStamp 2");
        httpChannel = new HttpChannel();
        LOG.time("DRMHelper getTimeStamp 2.1");
        httpChannel.setListener(new HttpChannelListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onHttpEvent(HttpRequestTask task, int event, Object data) {
                switch (event) {
                    case 0:
                        if (listener != null) listener.onFailure((String) data);
                        break;
                    case 5:
                        String ts = parseTimeStamp((String) data);
                        if (!TextUtils.isEmpty(ts) && listener != null) {
                            listener.onSuccess(ts);
                        } else if (listener != null) {
                            listener.onFailure(data != null ? (String) data : null);
                        }
                        break;
                }
            }
        });
        LOG.time("DRMHelper getTimeStamp 2.2");
        String url = URL.appendURLParamNoSign(URL.URL_DRM_TIMESTAMP);
        LOG.time("DRMHelper getTimeStamp 2.3");
        url = DnsManager.getInstance().resolveUrl(url);
        LOG.time("DRMHelper getTimeStamp 2.4");
        // onStart receives the URL after DnsManager has rewritten it, which is the URL actually
        // requested.
        if (listener != null) listener.onStart(url);
        httpChannel.get2(url);
        LOG.time("DRMHelper getTimeStamp 3");
    }

    /**
     * 获取服务器时间：已同步过则按开机时长推算，否则使用本地记录的服务器时间
     */
    public static long getServerTime() {
        // Example: synced with ts 1,000,000 at elapsedRealtime 5,000; at 8,000 this returns
        // 1,003,000. elapsedRealtime counts milliseconds, so ts must be in milliseconds too.
        if (serverTimeStamp != 0) return serverTimeStamp + (SystemClock.elapsedRealtime() - syncElapsedRealtime);
        return Util.getServerTime();
    }

    // 仅首次同步生效
    public static void syncServerTime(long ts) {
        // Later calls are ignored until the process restarts, and a ts of 0 leaves the clock
        // unsynced; the value is also persisted through Util.setServerTime as the fallback for
        // getServerTime.
        if (serverTimeStamp == 0) {
            serverTimeStamp = ts;
            syncElapsedRealtime = SystemClock.elapsedRealtime();
            Util.setServerTime(ts);
        }
    }

    public void setListener(DrmTimeStampListener l) {
        listener = l;
    }

    /**
     * Returns body.timeStamp only when code is 0; a non-zero code, a missing key or unparsable
     * data yields null, which fetchTimeStamp treats as failure.
     */
    private String parseTimeStamp(String data) {
        String result = null;
        try {
            JSONObject resp = new JSONObject(data);
            int retCode = resp.getInt("code");
            if (retCode == 0) {
                JSONObject body = resp.getJSONObject("body");
                result = body.getString("timeStamp");
            }
        } catch (Exception e) {
            // 解析 code 或自定义 code 错误
            e.printStackTrace();
        }
        return result;
    }

    /** The DRM file of a serialized EPUB chapter. */
    public static String getZepubPath(int bookId, int chapterId) {
        return DrmFilePath.getEpubZyesnFile(bookId, chapterId);
    }

    /** The chapter's second DRM file, the one DrmTokenTask fetches. */
    public static String getZepub2Path(int bookId, int chapterId) {
        return DrmFilePath.getEpubZyesnextFile(bookId, chapterId);
    }

    /** The DRM file of a whole book. */
    public static String getBstPath(Integer bookId) {
        // A null bookId returns null instead of failing on unboxing.
        return bookId == null ? null : DrmFilePath.getZyesnFile(bookId);
    }

    public static final String CORE_PREFIX = "DRM_CORE_PREFIX_";

    @Keep
    public static boolean getDrmCore(String key, byte[] value) {
        if (TextUtils.isEmpty(key) || value == null) return false;

        key = CORE_PREFIX + key;
        String s = SPHelper.getInstance().getString(key, null);
        if (s == null) return false;
        byte[] b = Base64.decode(s, Base64.DEFAULT);
        if (b.length != value.length) return false;
        System.arraycopy(b, 0, value, 0, value.length);
        return true;
    }

    @Keep
    public static void setDrmCore(String key, byte[] value) {
        // The same prefix as getDrmCore is added, so a set followed by a get with the same key and
        // a buffer of the stored length round-trips.
        key = CORE_PREFIX + key;
        SPHelper.getInstance().setString(key, new String(Base64.encode(value, Base64.DEFAULT)));
    }
}
