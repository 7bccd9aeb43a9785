/*
 * A process-wide singleton that holds ad configuration and the loaded schedule, and hands all
 * network work to AdService through intents. Setters store supported platforms, ad-type values and
 * position codes in static AdConstants fields and collect extra request parameters.
 * buildScheduleRequest combines these with a timestamp and a signature from the AdSigner set
 * through setListener. loadSchedule parses the cached schedule file into the AdSelector that getAd
 * and startResourceDownloads read; the in-memory schedule changes only when loadSchedule runs
 * again. Show history is read from a file at construction and written back by refreshAdLoader.
 */
package com.torbedor.ad;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import ads.ShowCounter;
import ads.AdCandidate;
import ads.AdSelector;
import ads.AdConfig;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import ad.util.AdConstants;
import ad.util.DeviceUtils;
import ad.util.ExternalCacheDirs;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 自研广告管理接口
 * 注：该类作为广告SDK的总接口，提供以下功能：
 * <p>1.提供广告排期的加载与更新</p>
 * <p>2.提供自研广告各类资源的下载</p>
 * <p>3.提供自研广告日志的上报</p>
 * <p>4.提供广告应用层自定义参数的上报</p>
 * <p>PS:该类属于SDK的入口</p>
 */
public class AdManager {

    /** APP自定义加入的APP_ID字段 */
    private static final String APP_ID_KEY = "app_id";
    /** 支持的平台 */
    private static final String SUPPORT_PLATFORM_KEY = "support_platform";
    /** 支持的广告类型 */
    private static final String SUPPORT_AD_TYPE_KEY = "support_ad_type";
    /** 支持的的位置编号 */
    private static final String SUPPORT_POSITION_KEY = "support_position";

    /** 单例 */
    private static AdManager instance;

    /**
     * Show counter parsed from the history path when the singleton is created; refreshAdLoader
     * writes it back to the same path.
     */
    private ShowCounter adLoader;
    /** 额外的字段 */
    private ArrayMap<String, String> extraParams = new ArrayMap<>();

    /**
     * Null until loadSchedule parses a schedule; while null, getAd returns null and
     * startResourceDownloads does nothing.
     */
    private AdSelector schedule;
    /** 请求接口的签名工具 */
    private AdSigner listener;

    //单例模式
    private AdManager() {
        // The download directory is created before the counter is parsed.
        ensureCacheDir();
        adLoader = ShowCounter.parse(ExternalCacheDirs.getHistoryDbPath());
    }

    public static AdManager getInstance() {
        // The lock is taken on every call, so concurrent first calls create exactly one instance.
        synchronized (AdManager.class) {
            if (instance == null) {
                instance = new AdManager();
            }
        }
        return instance;
    }

    /**
     * 使用自研测试接口
     */
    public void useTestServer() {
        // Changes the shared boot URL that updateSchedule reads when it builds the service intent,
        // so every later schedule request uses it.
        AdConstants.BOOT_URL = "http://mtest.ad.example/api/internal.do";
    }

    /**
     * 设置请求接口的签名工具
     *
     * @param signer
     */
    public void setListener(AdSigner signer) {
        listener = signer;
    }

    /**
     * 设置支持的平台
     *
     * @param allowed
     */
    public void setPlatforms(int[] allowed) {
        // A null array is ignored and the previous value is kept. The array is joined with commas
        // into support_platform at request time.
        if (allowed != null) {
            AdConstants.ALLOWED_RESOURCE_TYPES = allowed;
        }
    }

    /**
     * 设置广告类型
     *
     * @param adTypes
     */
    public void setAdTypes(int[] adTypes) {
        if (adTypes != null) {
            // Stored in AdConstants.RETRY_INTERVALS, which buildScheduleRequest sends as
            // support_ad_type.
            AdConstants.RETRY_INTERVALS = adTypes;
        }
    }

    /**
     * 设置支持的广告位
     *
     * @param codes 广告位的名称
     */
    public void setPositions(String[] codes) {
        if (codes != null) {
            AdConstants.SUPPORTED_CODES = codes;
        }
    }

    /**
     * 宿主的app_id
     *
     * @param appId
     */
    public void setAppId(String appId) {
        // Any entry makes extraParams non-empty, which buildScheduleRequest requires before it
        // builds anything.
        extraParams.put(APP_ID_KEY, appId);
    }

    /**
     * 设置用户自定义参数
     *
     * @param params
     */
    public void putParams(Map<String, String> params) {
        // Keys already present are overwritten by the new values.
        extraParams.putAll(params);
    }

    public ShowCounter getAdLoader() {
        return adLoader;
    }


    /**
     * 根据广告位获取广告, 排期未加载或广告位为空时返回null
     *
     * @param posCode 广告位的名称
     * @return 对应的广告
     */
    public AdCandidate getAd(String posCode) {
        if (schedule != null && !TextUtils.isEmpty(posCode)) {
            return schedule.selectAd(posCode);
        }
        return null;
    }


    /**
     * 加载本地缓存的广告排期
     *
     * @param context
     */
    public boolean loadSchedule(Context context) {
        // A missing file or empty content returns false and keeps the current schedule; content
        // that fails to parse sets the schedule to null.
        File schedule = DeviceUtils.getScheduleFile(context);
        if (schedule == null) {
            return false;
        }
        String content = FILE.read(schedule.getPath());
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        LOG.I("AD", "AdSchedule:" + content);
        this.schedule = AdSelector.parse(content);
        LOG.I("AD", "load AdSchedule:" + (this.schedule != null));
        return this.schedule != null;
    }

    /**
     * 刷新广告,这里不保证能刷回来，只是在需要刷新的时候去获取
     *
     * @param context
     */
    public void updateSchedule(Context context) {
        // Nothing is sent without a context or a payload; the payload is null when no signer is
        // set or no extra parameters exist.
        if (context == null) {
            return;
        }
        byte[] data = buildScheduleRequest();
        if (data == null) {
            return;
        }
        Intent intent = new Intent(context, AdService.class);
        intent.setAction("com.torbedor.ad.update.adschedule");
        intent.putExtra("url", AdConstants.BOOT_URL);
        intent.putExtra("data", data);
        context.startService(intent);
    }

    /**
     * 下载排期中各广告对应的资源
     *
     * @param context
     */
    public void startResourceDownloads(Context context) {
        if (schedule == null || context == null) {
            return;
        }
        // Starts one service intent per non-null config; AdService skips URLs whose file is
        // already cached or still downloading.
        List<AdConfig> all = this.schedule.getAvailableAds();
        for (int i = 0; i < all.size(); i++) {
            AdConfig adConfig = all.get(i);
            if (adConfig == null) {
                continue;
            }
            Intent intent = new Intent(context, AdService.class);
            intent.setAction("com.torbedor.ad.download.resource");
            intent.putExtra("type", adConfig.getResource().getType());
            intent.putExtra("url", adConfig.getResource().getUrl());
            context.startService(intent);
        }
    }

    /**
     * 保存广告展示记录
     */
    public void refreshAdLoader() {
        if (adLoader != null) {
            adLoader.save(ExternalCacheDirs.getHistoryDbPath());
        }
    }

    /**
     * 自研广告日志上报
     *
     * @param context
     * @param action
     * @param paramsMap
     */
    public void reportLog(Context context, int action, Map<String, String> paramsMap) {
        // Nothing is sent when no signer is set or the parameters are null or empty.
        byte[] data = buildLogPayload(action, paramsMap);
        if (data == null) {
            return;
        }
        Intent intent = new Intent(context, AdService.class);
        intent.setAction("com.torbedor.ad.report.log");
        intent.putExtra("data", data);
        intent.putExtra("url", "http://log.example/ad-agent/slog");
        context.startService(intent);
    }

    /**
     * Builds the form body data=<encoded JSON>&sign_type=RSA&sign=<encoded signature>, where the
     * signature is computed over the raw JSON before encoding. Any exception yields null, so
     * nothing is reported.
     */
    private byte[] buildLogPayload(int action, Map<String, String> params) {
        if (listener == null || params == null || params.isEmpty()) {
            return null;
        }
        byte[] data = null;
        try {
            JSONObject jsonObject = new JSONObject();
            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                if (entry != null) {
                    jsonObject.put(entry.getKey(), entry.getValue());
                }
            }
            // Added after the caller's entries, so they replace any entries with the same keys.
            jsonObject.put("action", String.valueOf(action));
            jsonObject.put("timestamp", String.valueOf(System.currentTimeMillis()));
            String json = jsonObject.toString();
            final String fixName = "data";
            String content = fixName + "=" + Util.urlEncode(json)
                    + "&" + "sign_type" + "=" + "RSA"
                    + "&" + "sign" + "=" + Util.urlEncode(listener.sign(json));
            try {
                data = content.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (Exception ignore) {
        }
        return data;
    }

    private byte[] buildScheduleRequest() {
        // Requires a signer and at least one extra parameter.
        if (listener == null || extraParams.isEmpty()) {
            return null;
        }
        byte[] data = null;
        try {
            // These keys are written into extraParams itself, so they persist between calls, and
            // each call overwrites them with current values.
            extraParams.put(SUPPORT_PLATFORM_KEY, DeviceUtils.join(AdConstants.ALLOWED_RESOURCE_TYPES, ','));
            extraParams.put(SUPPORT_AD_TYPE_KEY, DeviceUtils.join(AdConstants.RETRY_INTERVALS, ','));
            extraParams.put(SUPPORT_POSITION_KEY, DeviceUtils.join(AdConstants.SUPPORTED_CODES, ','));
            extraParams.put("timestamp", String.valueOf(System.currentTimeMillis()));
            // The signature covers the sorted parameter string. The sign entry is added
            // afterwards, and the URL-encoded string that includes it is what gets sent.
            String query = Util.getSortedParamStr(extraParams);
            extraParams.put("sign", listener.sign(query));

            query = Util.getUrledParamStr(extraParams);
            LOG.D("http", "send:" + query);
            try {
                data = query.getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Returns early when no download directory path is configured or the directory already exists;
     * otherwise mkdirs also creates any missing parents.
     */
    private void ensureCacheDir() {
        String downloadDir = ExternalCacheDirs.getDownloadDirPath();
        if (TextUtils.isEmpty(downloadDir)) {
            return;
        }
        File dir = new File(downloadDir);
        if (dir.exists() && dir.isDirectory()) {
            return;
        }
        dir.mkdirs();
    }
}
