/*
 * Base class for ad views that each hold one ad candidate and report what happens to it.
 * Subclasses supply the Context and handle results. reportExposure, reportClick and reportClose
 * each check their flag on the slot's action. If the flag is set, sendReport fills device values
 * into that action's URL and hands the URL to AdService. reportEvent separately counts an event
 * locally, keyed by day, ad id and event name.
 */
package ad.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import ads.AdAction;
import ads.AdCandidate;
import ads.ShowCounter;

import com.torbedor.ad.AdService;

import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import ad.util.DeviceUtils;
import ad.util.TemplateReplacer;

import java.util.Date;
import java.util.Map;

public abstract class AdBase{

    /**
     * Stays null until setListener is called.
     */
    protected DialogCallback listener;
    protected AdCandidate adInfo;

    protected abstract Context getContext();

    public AdBase(AdCandidate candidate) {
        adInfo = candidate;
    }

    public void setListener(DialogCallback callback) {
        listener = callback;
    }

    /**
     * Does nothing when the counter, candidate or event name is missing. Otherwise it counts the
     * event under the date taken from DeviceUtils time.
     */
    protected void reportEvent(ShowCounter counter, String event) {
        if(counter == null || adInfo == null || TextUtils.isEmpty(event)) {
            return;
        }
        long now = DeviceUtils.getCurrentTimeMillis();
        Date today = new Date(now);
        counter.increment(today, adInfo.getAdInfo().getAdId(), event);
    }

    /**
     * Assumes the candidate, its slot and its action are all non-null. Unlike getAdId, nothing is
     * checked here.
     */
    protected void reportExposure() {
        AdAction action = adInfo.getSlot().getAction();
        if(action.isExposeEnabled()) {
            sendReport(action.getExposeUrl());
        }
    }

    protected void reportClick() {
        AdAction action = adInfo.getSlot().getAction();
        if(action.isClickEnabled()) {
            sendReport(action.getClickUrl());
        }
    }

    protected void reportClose() {
        AdAction action = adInfo.getSlot().getAction();
        if(action.isCloseEnabled()) {
            sendReport(action.getCloseUrl());
        }
    }

    public abstract void handleResult(int operation, Map<String, String> data);

    public String getAdId() {
        return adInfo != null && adInfo.getAdInfo() != null ? adInfo.getAdInfo().getAdId() : null;
    }

    public String getSourceId() {
        return adInfo != null && adInfo.getSlot() != null ? adInfo.getSlot().getPosId() : null;
    }

    /**
     * The raw IMEI, MAC and Android ID are MD5-hashed and upper-cased, and the user agent is
     * URL-encoded. IP is always the empty string.
     */
    private ArrayMap<String, String> buildReportParams() {
        Context ctx = getContext();
        ArrayMap<String, String> params = new ArrayMap<>();

        String imei = DeviceUtils.getDeviceId(ctx);
        String mac = DeviceUtils.getMacAddress(ctx);
        String androidId = DeviceUtils.getAndroidId(ctx);
        String ua = DeviceUtils.getUserAgent(ctx);

        String deviceId = MD5.getMD5(imei);
        String macAddr = MD5.getMD5(mac);
        String androidID = MD5.getMD5(androidId);
        String userAgent = Util.urlEncode(ua);

        params.put("OS", "Android");
        params.put("TS", String.valueOf(System.currentTimeMillis()));
        params.put("UA", userAgent);
        params.put("IP", "");

        // Each hashed identifier is added only when it is non-empty.
        if(!TextUtils.isEmpty(deviceId)) {
            params.put("IMEI", deviceId.toUpperCase());
        }

        if(!TextUtils.isEmpty(macAddr)) {
            params.put("MAC", macAddr.toUpperCase());
        }

        if(!TextUtils.isEmpty(androidID)) {
            params.put("ANDROIDID", androidID.toUpperCase());
        }

        return params;
    }

    /**
     * The report goes to AdService with the report-log action and max_retry set to 1.
     */
    private void sendReport(String url) {
        url = TemplateReplacer.replacePlaceholders(url, buildReportParams());
        Context context = getContext();
        Intent intent = new Intent(context, AdService.class);
        intent.setAction("com.torbedor.ad.report.log");
        intent.putExtra("max_retry", 1);
        intent.putExtra("url", url);
        context.startService(intent);
    }
}
