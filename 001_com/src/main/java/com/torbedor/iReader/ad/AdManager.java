/*
 * Coordinates splash ad display. It starts and stops AdService through intents, initialises the ad
 * SDKs, and decides whether a cold or warm launch may show an ad, based on stored intervals and
 * the last show time. It also reports why no ad appeared, as delayed analytics events.
 * updateAdConfig writes the cold and warm intervals in minutes, and isColdLaunchAdEnable and
 * isWarmLaunchAdEnable read them. updateAdShowTime records the show moment both in preferences (in
 * seconds) and in ActivityBase.mCurrentTime, which the two checks measure from. Delayed reports
 * are posted on the handler from APP.getCurrHandler and are dropped when it is null.
 */
package com.torbedor.iReader.ad;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.vellelor.iReader.ui.activity.ActivityChecker;
import com.vellelor.iReader.ui.activity.AdSdkConfig;
import com.vellelor.iReader.ui.activity.SplashAdSource;
import com.vivo.adsdk.common.VivoADSDK;
import com.vivo.mobilead.manager.VivoAdManager;
import com.vivo.mobilead.util.VOpenLog;
import com.torbedor.ad.AdDebugHelper;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.module.proxy.MainProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONObject;

public class AdManager {

    public static final String ACTION_TASKTRIGGER = "action_tasktrigger";
    public static final String ACTION_UPDATETASKTIME = "action_updatetasktime";

    public static final String AD_SIGN_SOURE = "ad_sign_soure";

    public static final String AD_TYPE_VIVOAD = "vivoAD";
    public static final String AD_TYPE_VIVOADNET = "vivoADnet";
    public static final String AD_TYPE_TORBEDOR = "torbedor";
    public static final String AD_TYPE_THIRDPART = "thirdpart";
    public static final String KEY_SP_LAST_SHOW_AD_TIME = "SP_THIRDAD_LAST_TIME";//SP_THIRDAD_LAST_TIME
    public static final String KEY_SP_COLD_AD_INTERVAL_TIME = "KEY_SP_COLD_AD_INTERVAL_TIME";
    public static final String KEY_SP_WARM_AD_INTERVAL_TIME = "KEY_SP_WARM_AD_INTERVAL_TIME";
    public static final String KEY_SP_AD_SHOW_TIMES = "KEY_SP_AD_SHOW_TIMES";
    public static final String KEY_SP_AD_NEED_SHOW = "KEY_SP_AD_NEED_SHOW";
    public static final String KEY_SP_AD_TYPE = "KEY_SP_AD_TYPE";
    public static final String KEY_SP_AD_DOWNLOAD_TIME = "KEY_SP_AD_DOWNLOAD_TIME";
    public static final String KEY_SP_AD_QUERY_TIME = "KEY_SP_AD_QUERY_TIME";
    /**
     * Cached result of getPreferenceMode; -100 marks it as not yet resolved.
     */
    private static int mSharePreferenceMode = -100;
    public static final int DEFAULT_TIME_COLD_AD_INTERVAL = 15; //冷启动开屏广告默认时间间隔，单位分钟
    public static final int DEFAULT_TIME_WARM_AD_INTERVAL = 15; //热启动开屏广告默认时间间隔，单位分钟
    public static final int MILLISECOND_ONE_MIN = 60000; //毫秒一分钟
    public static final String SHAREPREFERENCES_NAME = "com.torbedor.iReader.SharedPreferences";

    public static boolean sIsAllowThirdAdByTask = false;
    public static boolean sEnableThirdAd = false;

    /**
     * Asks AdService to set the interval of the named task; a null context sends nothing.
     */
    public static void updateTaskTime(Context context, String name, int time) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, AdService.class);
        intent.setAction(ACTION_UPDATETASKTIME);
        intent.putExtra("name", name);
        intent.putExtra("interval", time);
        context.startService(intent);
    }

    /**
     * Sends AdService the trigger action; a null context sends nothing.
     */
    public static void taskTrigger(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, AdService.class);
        intent.setAction(ACTION_TASKTRIGGER);
        context.startService(intent);
    }

    public static void stopAdService(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, AdService.class);
        context.stopService(intent);
    }

    /**
     * AdSdkConfig.load runs first because both SDK inits read appId and posId from it. SDK logging
     * is then turned off, and the debug helper is enabled only when PluginRely reports a debug
     * build.
     */
    public static void init() {
        AdSdkConfig.load();
        VivoADSDK.getInstance().init(IreaderApplication.getInstance(), AdSdkConfig.appId);
        VivoAdManager.getInstance().init(IreaderApplication.getInstance(), AdSdkConfig.posId);
        VOpenLog.setEnableLog(false);
        if (PluginRely.isDebug()) {
            AdDebugHelper.getInstance().enableDebug();
        }
    }

    /**
     * Reads Context.MODE_MULTI_PROCESS by reflection once and caches it. If the field cannot be
     * read, MODE_PRIVATE is cached and 0 is returned. On Android that equals MODE_PRIVATE, so
     * later calls return the same value from the cache.
     */
    public static int getPreferenceMode() {
        if (mSharePreferenceMode != -100) {
            return mSharePreferenceMode;
        }
        Field field;
        try {
            field = Context.class.getField("MODE_MULTI_PROCESS");
            mSharePreferenceMode = field.getInt(null);
            return mSharePreferenceMode;
        } catch (IllegalArgumentException e) {
            LOG.E("log", e.getMessage());
        } catch (IllegalAccessException e) {
            LOG.E("log", e.getMessage());
        } catch (NoSuchFieldException e) {
            LOG.E("log", e.getMessage());
        }

        mSharePreferenceMode = Context.MODE_PRIVATE;
        return 0;
    }


    /** 更新冷、热启动开屏广告时间间隔*/
    public static void updateAdConfig(JSONObject jo) {
        if(jo ==null){
            return;
        }
        // Missing keys fall back to 15 minutes each.
        int vivoColdStar = jo.optInt("vivo_ColdStart",DEFAULT_TIME_COLD_AD_INTERVAL);
        int vivoWarm = jo.optInt("vivo_WarmStart",DEFAULT_TIME_WARM_AD_INTERVAL);

        //防止出错
        if(vivoColdStar<0){
            vivoColdStar=DEFAULT_TIME_COLD_AD_INTERVAL;
        }
        if(vivoWarm<=0){
            vivoWarm=DEFAULT_TIME_WARM_AD_INTERVAL;
        }
        SPHelperTemp.getInstance().setInt(KEY_SP_COLD_AD_INTERVAL_TIME, vivoColdStar);
        SPHelperTemp.getInstance().setInt(KEY_SP_WARM_AD_INTERVAL_TIME, vivoWarm);


    }

    /**冷启动开屏广告时间间隔是否允许*/
    public static boolean isColdLaunchAdEnable() {

        // The last show time is kept in seconds and turned into milliseconds here. A missing value
        // reads as 0, so the delta is huge and an ad is allowed.
        long lastAdTime = SPHelper.getInstance().getInt(KEY_SP_LAST_SHOW_AD_TIME, 0) * 1000L;
        LOG.D("ad2_Log_output", " lastAdTime 的时间: " + lastAdTime);
        final long currentTimeMillis = System.currentTimeMillis();
        LOG.D("ad2_Log_output", " currentTimeMillis 的时间: " + currentTimeMillis);
        // Math.abs makes a stored time later than now, as after a clock change, count as elapsed
        // time too.
        long timeDelta = Math.abs(currentTimeMillis - lastAdTime);
        LOG.D("ad2_Log_output", " timeDelta 的时间: " + timeDelta);
        int coldIntervalTime = SPHelperTemp.getInstance().getInt(KEY_SP_COLD_AD_INTERVAL_TIME, DEFAULT_TIME_COLD_AD_INTERVAL);
        // Example: with 15 minutes the limit is 900000 ms. An ad shown 10 minutes ago gives
        // 600000, which is less, so no ad is shown and reason 4 is reported.
        long timeIntervalLimit = coldIntervalTime * (long) MILLISECOND_ONE_MIN;
        boolean showAd = (timeDelta >= timeIntervalLimit);
        LOG.D("ad2_Log_output", " isColdLaunchAdEnable timeIntervalLimit: " + timeIntervalLimit + " timeDelta: " + timeDelta + " lastAdTime: " +
                lastAdTime + ",currentTimeMillis:" + currentTimeMillis + " showAd: " + showAd);
        if (!showAd){
            reportNoAdReason("4-开屏广告冷启动时间间隔不满足");
            reportSplashFailReason("4","4-开屏广告冷启动时间间隔不满足");
        }
        return showAd;
    }

    /**
     * True while a deferred reportNoAdReason retry is queued because the user name was empty;
     * cleared once the event is sent.
     */
    static boolean pendingFlag;

    /**
     * Does nothing unless ActivityChecker.check passes. If the user name is still empty and no
     * retry is pending, the call retries itself once after 2000 ms. That retry finds pendingFlag
     * set and goes on even if the name is still empty. The event itself is built 3000 ms later and
     * reads the ad source saved under ad_screen_soure at that time.
     */
    public static void reportNoAdReason(final String reason) {
        if (!ActivityChecker.check()) {
            return;
        }
        final Handler handler = APP.getCurrHandler();
        if (TextUtils.isEmpty(Account.getInstance().getUserName()) && !pendingFlag) {
            if (null != handler) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reportNoAdReason(reason);
                    }
                }, 2000);
            }
            pendingFlag = true;
            return;
        }
        if (null != handler) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String adSource = SPHelperTemp.getInstance().getString("ad_screen_soure", "");
                    EventMapData mapData = new EventMapData();
                    mapData.page_type = "screen_mine";
                    mapData.page_name = "商业化开屏";
                    mapData.cli_res_type = "expose";
                    HashMap mapExt = new HashMap<>();
                    mapExt.put("show_reason", reason);
                    mapExt.put("ad_source", adSource);
                    mapData.ext = mapExt;
                    ProxyFactory.createProxy(MainProxy.class).bEventExt(false, mapData);
                    pendingFlag = false;
                    LOG.D("ad2_Log_output", " reportNoAdReason reason: " + reason);
                }
            }, 3000);
        }
    }

    /**
     * 开屏广告失败原因事件上报。
     * @param fail_code 失败原因码
     * @param reason 没有出现的原因
     */
    public static void reportSplashFailReason(final String fail_code,final String reason) {
        if (!ActivityChecker.check()) {
            return;
        }
        final Handler handler = APP.getCurrHandler();
        if (null != handler) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LOG.E("ad2_Log_output", "reportSplashFailReason reason: " + reason + " ,failCode : " + fail_code);
                    EventMapData mapData = new EventMapData();
                    mapData.page_type = "screen";
                    mapData.page_name = "商业化开屏";
                    mapData.cli_res_type = "screen_fail";
                    HashMap mapExt = new HashMap<>();
                    mapExt.put("fail_code", fail_code);
                    mapExt.put("fail_reason", reason);
                    mapData.ext = mapExt;
                    Util.showEvent(mapData);
                }
            }, 4000);
        }
    }

    /**
     * Unlike the other reports, ActivityChecker is checked when the delayed task runs, 3000 ms
     * later. With third-party ads disabled, the code depends on the flag stored under
     * USER_SUPPORT_AD plus the account name, using the passed name or else the current account:
     * false gives code 6 and true gives code 10. With them enabled, code 12 is sent only when
     * isInThirdTime is false; otherwise nothing is reported.
     */
    public static void reportSplashNoAd(final String userName, final boolean enableThirdAd, final boolean isInThirdTime) {
        final Handler handler = APP.getCurrHandler();
        if (null != handler) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!ActivityChecker.check()) {
                        return;
                    }
                    LOG.E("ad2_Log_output", "reportSplashNoAd enableThirdAd: " + enableThirdAd + " ,isInThirdTime : " + isInThirdTime);
                    if (!enableThirdAd) {
                        String account = userName;
                        if (TextUtils.isEmpty(account)){
                            account = Account.getInstance().getUserName();
                        }
                        boolean userEnableThird = SPHelper.getInstance().getBoolean("USER_SUPPORT_AD" + account, false);
                        LOG.E("ad2_Log_output", "reportSplashNoAd userEnableThird: " + userEnableThird );
                        if(!userEnableThird){
                            LOG.E("ad2_Log_output", "开屏广告用户集不满足展示条件");
                            reportSplashFailReason("6","6-开屏广告用户集不满足展示条件");
                        }else{
                            LOG.E("ad2_Log_output", "配置的广告时间不满足");
                            reportSplashFailReason("10","10-配置的广告时间不满足");
                        }
                    } else {
                        if (!isInThirdTime) {
                            LOG.E("ad2_Log_output", "当前时间不属于允许显示第三方广告的范围");
                            reportSplashFailReason("12","12-当前时间不属于允许显示第三方广告的范围");
                        }
                    }
                }
            }, 3000);
        }
    }

    /**
     * Sends the expose event and the screen_fail event for code 5 at once, with no delay and no
     * ActivityChecker check; both carry the source from SplashAdSource.
     */
    public static void reportSplashAdTimeOut() {
        LOG.D("ad2_Log_output", "开屏广告超时，广告源：" + SplashAdSource.getInstance().getSource());
        EventMapData mapData = new EventMapData();
        mapData.page_type = "screen_mine";
        mapData.page_name = "商业化开屏";
        mapData.cli_res_type = "expose";
        HashMap mapExt = new HashMap<>();
        mapExt.put("ad_source", SplashAdSource.getInstance().getSource());
        mapExt.put("show_reason", "5-开屏广告资源获取超时");
        mapData.ext = mapExt;
        ProxyFactory.createProxy(MainProxy.class).bEventExt(false, mapData);
        mapData = new EventMapData();
        mapData.page_type = "screen";
        mapData.page_name = "商业化开屏";
        mapData.cli_res_type = "screen_fail";
        mapExt = new HashMap<>();
        mapExt.put("fail_code", "5");
        mapExt.put("fail_reason", "5-开屏广告资源获取超时");
        mapData.ext = mapExt;
        ProxyFactory.createProxy(MainProxy.class).bEventExt(false, mapData);
    }

    /**
     * Read from preferences only while it is -1, so a value stored later by updateAdConfig is not
     * picked up once this is set.
     */
    public static int sAdWarmIntervalTime = -1;//热启动间隔时间（分钟），-1 时从配置读取

    /**
     * 热启动广告时间间隔是否允许
     */
    public static boolean isWarmLaunchAdEnable() {
        // Elapsed time is measured from ActivityBase.mCurrentTime, which updateAdShowTime sets
        // when an ad is shown.
        long timeDelta = Math.abs(System.currentTimeMillis() - ActivityBase.mCurrentTime);
        if (sAdWarmIntervalTime == -1) {//未初始化时读取配置
            sAdWarmIntervalTime = SPHelperTemp.getInstance().getInt(KEY_SP_WARM_AD_INTERVAL_TIME, DEFAULT_TIME_WARM_AD_INTERVAL);
        }
        if (sAdWarmIntervalTime <= 0) {
            sAdWarmIntervalTime = DEFAULT_TIME_WARM_AD_INTERVAL;
        }
        // Example: the default 15 minutes gives 900000 ms, so returning after 20 minutes passes
        // and returning after 5 minutes does not.
        long adWarmIntervalTime = sAdWarmIntervalTime * MILLISECOND_ONE_MIN;
        boolean showAd = (timeDelta >= adWarmIntervalTime);
        LOG.D("ad2_Log_output", " isWarmLaunchAdEnable adWarmIntervalTime: " + adWarmIntervalTime + " timeDelta: " + timeDelta + " showAd: " + showAd);
        if (!showAd ) {
            // Failures within the first minute are not reported, so quick returns produce no
            // reason 3 events.
            if(timeDelta> MILLISECOND_ONE_MIN) {
                reportNoAdReason("3-开屏广告热启动时间间隔不满足");
                reportSplashFailReason("3","3-开屏广告热启动时间间隔不满足");
            }
        }
        return showAd;
    }

    /** 刷新当前广告显示时间 */
    public static void updateAdShowTime()
    {
        // Seconds are stored so the value fits in an int preference, and isColdLaunchAdEnable
        // multiplies it back by 1000. Setting mCurrentTime as well restarts the warm interval from
        // the same moment.
        SPHelper.getInstance().setInt(KEY_SP_LAST_SHOW_AD_TIME, (int) (System.currentTimeMillis() / 1000));
        ActivityBase.mCurrentTime = System.currentTimeMillis();
        LOG.D("ad2_Log_output"," updateAdShowTime----------------");
    }
}
