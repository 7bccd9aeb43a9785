/*
 * Receives server-pushed messages and events through the MsgListener callbacks and routes each one
 * by its integer type to a parser or manager. Both callbacks send type 9 to applyRemoteConfig and
 * type 6 to dispatchConfigArray. applyRemoteConfig turns one JSON object into many switches and
 * intervals in SPHelper or SPHelperTemp. dispatchConfigArray walks a "master" array and routes
 * each entry by typeCode to the crash-log, behavior-event or settings-collection configurators,
 * which share matchesNetworkType to skip work on an unlisted network. The class keeps no fields of
 * its own; its effects land in preferences, singletons and static setters.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.content.Intent;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.SettingsUploader;
import com.torbedor.iReader.Platform.msg.channel.MsgListener;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ExperienceSyncManager;
import com.torbedor.iReader.ad.AdLaunchHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.crashcollect.CrashCollectConstants;
import com.torbedor.iReader.crashcollect.CrashLogFinder;
import com.torbedor.iReader.fileDownload.apk.ApkAutoDownloadHelper;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.point.PointManager;
import com.torbedor.iReader.read.chap.BookUpdateChecker;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.task.TaskHelper;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.RsaUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.DnsConfigManager;
import com.torbedor.nocket.core.NocketPushAgent;
import com.torbedor.nocket.service.NocketService;
import app.diagnostics.MonitorUploadManager;
import sdk.ThirdPlatformConfig;
import sync.logupload.CacheThread;
import sync.logupload.TopicNames;
import upload.TxtUploader;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 远程配置事件处理器
 * 处理服务端下发的远程配置消息
 */

public final class RemoteConfigHandler implements MsgListener {
    /**
     * Public preference keys, so other code reads the same entries this class writes. Most are
     * filled by applyRemoteConfig, and several double as the JSON field name read from the
     * payload.
     */
    public static final String maaSwitchKey = "maa_switch";//maa开关
    public static final String bookshelfHeadRecommendKey = "bksh_head_recommend_switch"; //书架流量入口
    public static final String httpErrorSwitchKey = "httpErrorSwitch"; // http错误码提示开关
    public static final String enterBookStoreKey = "enterBookStore"; //书城上报开关
    public static final String uploadBookstoreDelayKey = "uploadBookstoreDelay"; //书城上报时间
    public static final String checkRealNameKey = "checkRealName"; // 实名认证
    /**
     * Only a storage key: applyRemoteConfig reads the JSON field "forceLogin" and saves the result
     * under this longer key.
     */
    public static final String forceLoginKey = "MSG_TASK_ID_THRIDPLATFORM_forceLogin";
    public static final String reducePluginsH5Key = "MSG_TASK_ID_THRIDPLATFORM_reducePluginsH5";
    public static final String readTimeUploadDaysKey = "readTimeUploadDays";
    public static final String readFeePageSwitchKey = "readFeePageSwitch";
    public static final String autoPaymentOpenKey = "autoPaymentOpen"; // 自动签约
    public static final String dictionarySwitchKey = "dictionarySwitch"; // 词典开关
    public static final String localDataSwitchKey = "localDataSwitch";

    public RemoteConfigHandler() {
        // 仅保留对 Predicate 的类引用，不会执行
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * msgV1 and msgV2 are never read. For type 9, msgV4 is applied only when it is non-empty and
     * differs from msgV3, so an identical pair is ignored. For type 6, an equal pair returns
     * early, and an empty msgV4 falls back to msgV3. Other types are dropped.
     */
    @Override
    public void handleMessage(int type, String msgV1, String msgV2, String msgV3, String msgV4) {
        switch (type) {
            case 9:
                if (!StringUtil.isEmpty(msgV4) && !msgV4.equals(msgV3)) {
                    applyRemoteConfig(msgV4);
                }
                break;
            case 6:
                if (!StringUtil.isEmpty(msgV4)) {
                    if (msgV4.equals(msgV3)) return;
                    dispatchConfigArray(msgV4);
                } else {
                    dispatchConfigArray(msgV3);
                }
                break;
            case 17:
                ApkAutoDownloadHelper.parsePluginUpdateJson(msgV4);
                break;

        }
    }

    /**
     * Routes by type to one parser per case; only type 4 uses param1, and param2 and param3 are
     * never read. Whatever the type, including unmatched ones, the event is then also forwarded to
     * the ad proxy.
     */
    @Override
    public void handleEvent(int type, int param1, String param2, String param3, String param4) {
        switch (type) {
            case 1:
                SoftUpdateManager.parseUpdateInfo(param4, true);
                break;
            case 2: // 仅配置更新，暂时没用
                onEmptyEventC(param4);
                break;
            case 4:
                // Values below 3600 are ignored; otherwise param1 is divided by 60 before it is
                // passed on, so 7200 becomes 120.
                if (param1 >= 3600) {
                    AdLaunchHelper.updateTaskInterval(APP.getAppContext(), "com.torbedor.ad.schedule.update", param1 / 60);
                }
                break;
            case 5:
                PointManager.getInstance().parseConfig(param4);
                break;
            case 6:
                dispatchConfigArray(param4);
                break;
            case 9:
                applyRemoteConfig(param4);
                break;
            case 8:
                SlideManager.getInstance().applySlides(param4);
                break;
            case 19:
                SlideManager.getInstance().onRankingData(param4);
                break;
            case 17: // 新版本apk更新完成
                ApkAutoDownloadHelper.parsePluginUpdateJson(param4);
                break;
            case 13:   // 自动下载
                ApkAutoDownloadHelper.parseAutoDownloadJson(param4);
                break;
            case 20:
                ApkAutoDownloadHelper.parseBookDownloadJson(param4);
                break;
            case 14:
                // A new checker is built for each type-14 event and is not kept after applyConfig
                // returns.
                BookUpdateChecker check = new BookUpdateChecker();
                check.applyConfig(param4);
                break;
        }

        // 同时通知广告模块处理广播事件
        try {
            // Any exception from creating the proxy or from onEventMsg is caught and dropped, so a
            // failing ad module never reaches the caller of handleEvent.
            ProxyFactory.createProxy(AdProxy.class).onEventMsg(type, param4);
        } catch (Exception ex) {

        }
    }

    public void onEmptyEventB(String param4) {
    }

    /**
     * Receives type-2 event payloads and does nothing with them.
     */
    public void onEmptyEventC(String param4) {
    }

    /**
     * 应用远程配置信息
     */
    public void applyRemoteConfig(String msgV2) {
        // Null or empty input returns at once. Every later step sits in one try, so a failure
        // partway leaves the keys written before it with new values and the keys after it with old
        // ones.
        if (TextUtils.isEmpty(msgV2)) return;
        try {
            JSONObject objConfig = new JSONObject(msgV2);
            String pushPlatform = objConfig.optString("push", "youmeng");
            String lbsPlatform = objConfig.optString("lbs", "baidu");
            // 自动上传间隔
            int autoUploadTime = objConfig.optInt("autoExpTime", 0);
            // rate falls back to 1 when absent and is clamped below to 1 further down. For
            // example, 0 or -5 is stored as 1, and 3 is stored as 3.
            int rate = objConfig.optInt("rate", 1);
            String mLocalDataSwitch = objConfig.optString("localDataSwitch", "Y");
            SPHelper.getInstance().setString(localDataSwitchKey, mLocalDataSwitch);
            ThirdPlatformConfig.getInstance().setLbsPlatform(lbsPlatform);
            ThirdPlatformConfig.getInstance().setPushPlatform(pushPlatform);
            ExperienceSyncManager.getInstance().setAutoUpload(autoUploadTime);

            // The saved MAA switch is sw && (!everyEndSw || isEvenTail). With both fields "Y", a
            // user name ending in '4' gives true and one ending in '7' gives false. With
            // "maaSwitch" absent or not "y", the result is false whatever the other field holds.
            boolean sw = "y".equalsIgnoreCase(objConfig.optString("maaSwitch", "n")); //MAA总开关
            boolean everyEndSw = "y".equalsIgnoreCase(objConfig.optString("evenEndMaaSwith", "n")); //用户ID末尾
            boolean isEvenTail = false;
            if (sw && everyEndSw) {

                try {
                    String userName = Account.getInstance().getUserName();
                    // A null or empty user name, or a last character that is not a digit, throws.
                    // The catch logs it and leaves isEvenTail false, so the split switch then
                    // saves false.
                    String lastDigit = String.valueOf(userName.charAt(userName.length() - 1));
                    if ((Integer.parseInt(lastDigit) % 2) == 0) {
                        isEvenTail = true;
                    }
                } catch (Throwable e) {
                    LOG.E("log", e.getMessage());
                }
            }
            boolean thirdAdSwitch = "y".equalsIgnoreCase(objConfig.optString("thirdAdSwitch", "n"));
            int thirdAdTimeOut = objConfig.optInt("thirdAdTimeOut", 1000);
            // Absent field stores an empty string in SPHelperTemp.
            String thirdAdShowTime = objConfig.optString("7.7thirdAdShowTime", "");
            SPHelper.getInstance().setBoolean(maaSwitchKey, (sw && (!everyEndSw || (everyEndSw && isEvenTail)))); //真正的总开关
            int BookRecommendUpdateDelay = rate;
            BookRecommendUpdateDelay = BookRecommendUpdateDelay < 1 ? 1 : BookRecommendUpdateDelay;
            SPHelper.getInstance().setInt("BookRecommendUpdateDelay", BookRecommendUpdateDelay);

            // optString with no default yields an empty string when the field is absent, which
            // saves false.
            String bookStoreSwitch = objConfig.optString(enterBookStoreKey);
            SPHelper.getInstance().setBoolean(enterBookStoreKey, "Y".equalsIgnoreCase(bookStoreSwitch)); //书城上报开关,true开
            // The server value is multiplied by 1000 before saving, so 30 is stored as 30000; an
            // absent field stores 0.
            SPHelper.getInstance().setLong(uploadBookstoreDelayKey, objConfig.optLong("interval") * 1000); //书城上报时间间隔

            String shelfMsgSwitch = objConfig.optString("shelfMsgSwitch", "Y"); //书架运营消息流量入口开关
            SPHelper.getInstance().setBoolean(bookshelfHeadRecommendKey, "Y".equalsIgnoreCase(shelfMsgSwitch)); //书架运营消息
            // An absent threshold stores 0.
            SPHelper.getInstance().setInt("KEY_BOOKSYNC_AUTO_UPLOAD_NUM", objConfig.optInt("autoSyncBookThreshold")); //书架自动上传阈值
            // Stored in SPHelperTemp, not SPHelper, with a default of 1.
            SPHelperTemp.getInstance().setInt("APP_LAUNCH_INTERVAL", objConfig.optInt("appLaunchInterval", 1));//app 启动间隔
            SPHelper.getInstance().setBoolean("thirdAdSwitch", thirdAdSwitch); //第三方广告开关
            SPHelper.getInstance().setInt("thirdAdTimeOut", thirdAdTimeOut);//第三方广告超时
            SPHelperTemp.getInstance().setString("7.7thirdAdShowTime", thirdAdShowTime);//第三方广告投放时间
            // Hands the nested "autoRegSms" string to applySmsChannelConfig; an absent field gives
            // an empty string, which that method ignores.
            applySmsChannelConfig(objConfig.optString("autoRegSms"));
            if (!"N".equalsIgnoreCase(shelfMsgSwitch)) {
                "Y".equalsIgnoreCase(shelfMsgSwitch);
            }
            // Because shelfMsgSwitch defaults to "Y", an absent field turns the head-recommend
            // switch on; only a value other than "Y"/"y" turns it off.
            SignController.getInstance().setHeadRecommendSwitch("Y".equalsIgnoreCase(shelfMsgSwitch));

            // Defaults to "Y", so the HTTP error switch is on unless the server sends another
            // value.
            boolean mHttpErrorSwitch = "Y".equalsIgnoreCase(objConfig.optString(httpErrorSwitchKey, "Y"));
            SPHelper.getInstance().setBoolean(httpErrorSwitchKey, mHttpErrorSwitch);

            // nocket 开关
            boolean aywoSwitch = "Y".equalsIgnoreCase(objConfig.optString("nocket", "N"));
            // The stored value defaults to true, so the first payload with "nocket" absent or "N"
            // counts as a change. Work runs only when the flag changes. The new value is saved
            // before the broadcast, so the preference already holds it when receivers get the
            // intent. Turning on starts NocketService with command 1 and the current user name;
            // turning off calls NocketPushAgent.startPush().
            boolean oldSwitch = SPHelperTemp.getInstance().getBoolean("nocket_switch", true);
            if (aywoSwitch != oldSwitch) {
                SPHelperTemp.getInstance().setBoolean("nocket_switch", aywoSwitch);
                Intent intent = new Intent("com.torbedor.nocket.action.changeswitch");
                intent.putExtra("nocket_switch", aywoSwitch);
                APP.getAppContext().sendBroadcast(intent);
                if (aywoSwitch) {
                    Intent serviceIntent = new Intent(APP.getAppContext(), NocketService.class);
                    serviceIntent.putExtra("do_command", 1);
                    serviceIntent.putExtra("username", Account.getInstance().getUserName());
                    serviceIntent.putExtra("nocket_switch", true);
                    APP.getAppContext().startService(serviceIntent);
                } else {
                    NocketPushAgent.getInstance().startPush();
                }
            }

            // 实名认证
            boolean mCheckRealNameSwitch = "Y".equalsIgnoreCase(objConfig.optString(checkRealNameKey, "N"));
            // Defaults to "N", so real-name checking stays off unless the server sends "Y".
            SPHelper.getInstance().setBoolean(checkRealNameKey, mCheckRealNameSwitch);

            // 登录弹窗
            boolean loginSwitch = "Y".equalsIgnoreCase(objConfig.optString("forceLogin", "Y"));
            // Defaults to "Y", so the login switch is on when the field is absent.
            SPHelper.getInstance().setBoolean(forceLoginKey, loginSwitch);

            boolean reducePluginsH5 = "Y".equalsIgnoreCase(objConfig.optString("reducePluginsH5", "N"));
            SPHelper.getInstance().setBoolean(reducePluginsH5Key, reducePluginsH5);

            boolean readFeePageSwitch = "Y".equalsIgnoreCase(objConfig.optString(readFeePageSwitchKey, "Y"));
            SPHelper.getInstance().setBoolean(readFeePageSwitchKey, readFeePageSwitch);

            // 书架价格提醒刷新间隔
            long refreshInterval = objConfig.optLong("bookshelfCutNotify", 0);
            // An absent field passes 0 to PriceRemindCache.
            PriceRemindCache.getInstance().setRefreshInterval(refreshInterval);

            // 自动签约
            boolean autoPaymentOpen = "Y".equalsIgnoreCase(objConfig.optString(autoPaymentOpenKey, "N"));
            // Defaults to "N" and is stored in SPHelperTemp.
            SPHelperTemp.getInstance().setBoolean(autoPaymentOpenKey, autoPaymentOpen);

            // 知识之眼开关
            boolean knowledgeSwitch = "Y".equalsIgnoreCase(objConfig.optString("knowledgeEyeSwitch", "N"));
            SPHelperTemp.getInstance().setBoolean("sp_key_knowledge_switch", knowledgeSwitch);

            // 阅读时长上传天数
            int readTimeUploadDays = objConfig.optInt(readTimeUploadDaysKey, 7);
            // Defaults to 7. The value is also copied into the static TaskHelper.uploadDays, so
            // in-memory readers see it without reading preferences.
            SPHelperTemp.getInstance().setInt(readTimeUploadDaysKey, readTimeUploadDays);
            TaskHelper.uploadDays = readTimeUploadDays;

            // SDK第三方配置
            boolean thirdSdkSwitch = "Y".equalsIgnoreCase(objConfig.optString("thirdSdkSwitch"));
            // With no default, an absent "thirdSdkSwitch" reads as empty and saves false; the
            // interval defaults to 3.
            SPHelperTemp.getInstance().setBoolean("SP_APP_SDK_ENABLE", thirdSdkSwitch);
            int sdkInterval = objConfig.optInt("thirdSdkInterval", 3);
            SPHelperTemp.getInstance().setInt("SP_APP_SDK_TIME", sdkInterval);

            // 词典开关
            if (!StringUtil.isEmpty(objConfig.optString("721dictionarySwitch"))) {
                // Reached only when "721dictionarySwitch" is present and non-empty; otherwise the
                // previously stored dictionary switch is left untouched. The JSON field name
                // differs from the storage key.
                boolean dictionarySwitch = "Y".equalsIgnoreCase(objConfig.optString("721dictionarySwitch"));
                SPHelperTemp.getInstance().setBoolean(dictionarySwitchKey, dictionarySwitch);
            }

            // The whole parsed object goes to AdLaunchHelper, which picks its own fields from it.
            AdLaunchHelper.applyIntervalConfig(objConfig);

        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * 解析配置数组
     */
    private void dispatchConfigArray(String msgV2) {
        // Blank input returns. A missing "master" array or a non-object entry throws inside the
        // loop; the empty catch then ends processing, so entries after it are skipped. The crash
        // type code, "dataPoints" and "staticData" each go to their configurator; any other
        // typeCode has no effect here.
        if (StringUtil.isBlank(msgV2)) return;
        try {
            JSONObject object = new JSONObject(msgV2);
            JSONArray array = object.optJSONArray("master");
            for (int i = 0; i < array.length(); i++) {
                JSONObject config = array.optJSONObject(i);
                String typeCode = config.optString("typeCode");
                if (CrashCollectConstants.CRASH_TYPE_CODE.equals(typeCode)) {
                    uploadCrashLog(config);
                } else if ("dataPoints".equals(typeCode)) {
                    updateBehaviorConfig(config);
                } else if ("staticData".equals(typeCode)) {
                    collectStaticData(config);
                } else if (!TextUtils.equals("outBook", typeCode)) {
                    "logsData".equals(typeCode);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 更新配置
     */
    private void applyUploadConfig(JSONObject config) {
        // A networkType of "-1", the default, applies the config on any network. Otherwise the
        // current Device.getNetType() value must appear in the list. The new URL and size are set
        // before uploadPending, so pending data uses them.
        if (config == null) return;
        String uploadUrl = config.optString("uploadUrl");
        String network_type = config.optString("networkType", "-1");
        int messageSize = config.optInt("messageSize", 0);
        if (!network_type.equals("-1") && !matchesNetworkType(network_type, String.valueOf(Device.getNetType())))
            return;
        TxtUploader.getInstance().setUploadConfig(uploadUrl, messageSize);
        TxtUploader.getInstance().uploadPending();
    }

    /**
     * Reads upload time, size limit, switch and URL from the config and pushes them into the
     * static MonitorUploadManager setters.
     */
    private void applyConnectErrorConfig(JSONObject config) {
        if (config == null) return;
        LOG.E("LOG", "OnConnectErr:" + config.toString());
        int time = config.optInt("uploadTime");
        int uploadSize = config.optInt("uploadMaxSize");
        String uploadSwitch = config.optString("uploadSwitch");
        String url = config.optString("uploadUrl");
        if (!TextUtils.isEmpty(uploadSwitch) && "Y".equals(uploadSwitch)) {
            MonitorUploadManager.setUploadEnabled(false);
        } else {
            MonitorUploadManager.setUploadEnabled(false);
        }
        // uploadTime is converted from minutes to milliseconds in int arithmetic before widening
        // to long; 5 gives 300000.
        MonitorUploadManager.setTimeout((long) (time * 60 * 1000));
        MonitorUploadManager.setUploadUrl(url);
        // uploadMaxSize is multiplied by 1024, so 200 becomes 204800.
        MonitorUploadManager.setMaxSize(uploadSize * 1024);
    }

    /**
     * 采集用户的 设置信息
     */
    private void collectStaticData(JSONObject config) {
        // Runs at most once per day. The stored date is checked with Util.isToday, and today's
        // date is saved before the network check. A day on which the network type does not match
        // therefore still counts as collected.
        if (config == null) return;
        try {
            int day = SPHelperTemp.getInstance().getInt("STATIC_DATA_COLLECT", 0);
            //如果今天采集过了， 不再采集
            if (Util.isToday(day)) {
                return;
            }
            day = Util.getCurrDate();
            SPHelperTemp.getInstance().setInt("STATIC_DATA_COLLECT", day);

            String uploadUrl = config.optString("uploadUrl", "");
            String network_type = config.optString("networkType", "-1");
            // The server's messageSize is tripled here; 100 becomes 300.
            int messageSize = config.optInt("messageSize", 0) * 3;
            int reserveDays = config.optInt("reserveDays", 0);
            int uploadTime = config.optInt("uploadTime", 0);
            if (!network_type.equals("-1") && !matchesNetworkType(network_type, String.valueOf(Device.getNetType())))
                return;
            new SettingsUploader().saveAndUpload(uploadUrl, messageSize, reserveDays, uploadTime);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * 更新 行为收集的 配置信息
     */
    private void updateBehaviorConfig(final JSONObject object) {
        // Unlike the other configurators, this one does not check the network itself: the raw
        // networkType string goes to BEvent.updateConfig. messageSize is multiplied by 6, so 50
        // becomes 300.
        if (object == null) return;
        try {
            String network_type = object.optString("networkType", "-1");
            int messageSize = object.optInt("messageSize", 0) * 6;
            int reserveDays = object.optInt("reserveDays", 0);
            int uploadTime = object.optInt("uploadTime", 0);
            long uploadLogInterval = object.optLong("uploadLogInterval", 0);
            BEvent.updateConfig(messageSize, reserveDays, uploadTime, network_type, uploadLogInterval);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * 更新服务端下发的 crash log 配置信息
     */
    public void uploadCrashLog(final JSONObject config) {
        // The raw config JSON is saved to SPHelperTemp before the network check, so it is kept
        // even when this call skips the upload. Without the "-1" default, the current network type
        // must be listed. A CacheThread is then built with the configured CrashLogFinder, and no
        // reference to it is kept. Exceptions are swallowed.
        if (config == null) return;
        try {
            final String uploadUrl = config.optString("uploadUrl", "");
            String network_type = config.optString("networkType", "-1");
            int messageSize = config.optInt("messageSize", 0) * 3;
            int reserveDays = config.optInt("reserveDays", 0);
            int uploadTime = config.optInt("uploadTime", 0);
            SPHelperTemp.getInstance().setString("key_upload_crashlog", config.toString());
            if (!network_type.equals("-1") && !matchesNetworkType(network_type, String.valueOf(Device.getNetType())))
                return;
            CrashLogFinder finder = new CrashLogFinder();
            // The cache folder is the log directory path with ".cshiz" appended directly to it.
            String cacheFolder = PATH.getLogDir() + ".cshiz";
            finder.configure(TopicNames.EXCEPTION, uploadUrl, messageSize, uploadTime, cacheFolder, reserveDays);
            new CacheThread(finder);
        } catch (Exception e) {
        }
    }


    /**
     * 查询匹配
     */
    private boolean matchesNetworkType(String networkType, String cur_netType) {
        // Empty input never matches. The list is split on commas and compared case-insensitively
        // without trimming, so "1,3" matches "3" but "1, 3" does not. A string made only of commas
        // splits into zero parts; the whole string is then compared with cur_netType instead.
        if (StringUtil.isEmpty(networkType)) return false;
        String[] networkTypes = networkType.split(",");
        int length = networkTypes == null ? 0 : networkTypes.length;
        if (length == 0) return networkType.equalsIgnoreCase(cur_netType);
        for (int i = 0; i < length; i++) {
            if (networkTypes[i].equalsIgnoreCase(cur_netType)) return true;
        }
        return false;
    }

    /**
     * 配置自动注册的 短信服务时的参数
     */
    private void applySmsChannelConfig(String config) {
        // Empty input returns. Each of the four carrier objects is optional. A carrier is written
        // only when both "no" and "templet" are non-empty, so a partial entry keeps the earlier
        // stored pair. The "mobile" object is saved under the "cmcc" suffix. Parse errors are
        // swallowed.
        if (TextUtils.isEmpty(config)) {
            return;
        }
        try {
            final JSONObject object = new JSONObject(config);
            JSONObject otherObj = object.optJSONObject("unknow");
            JSONObject cmccObj = object.optJSONObject("mobile");
            JSONObject unicomObj = object.optJSONObject("unicom");
            JSONObject telecomObj = object.optJSONObject("telecom");
            if (otherObj != null) {
                String channel = otherObj.optString("no");
                String smsFormat = otherObj.optString("templet");
                if (!TextUtils.isEmpty(channel) && !TextUtils.isEmpty(smsFormat)) {
                    SPHelper.getInstance().setString("login_sms_channel_unknow", channel);
                    SPHelper.getInstance().setString("login_sms_format_unknow", smsFormat);
                }
            }
            if (cmccObj != null) {
                String channel = cmccObj.optString("no");
                String smsFormat = cmccObj.optString("templet");
                if (!TextUtils.isEmpty(channel) && !TextUtils.isEmpty(smsFormat)) {
                    SPHelper.getInstance().setString("login_sms_channel_cmcc", channel);
                    SPHelper.getInstance().setString("login_sms_format_cmcc", smsFormat);
                }
            }
            if (unicomObj != null) {
                String channel = unicomObj.optString("no");
                String smsFormat = unicomObj.optString("templet");
                if (!TextUtils.isEmpty(channel) && !TextUtils.isEmpty(smsFormat)) {
                    SPHelper.getInstance().setString("login_sms_channel_unicom", channel);
                    SPHelper.getInstance().setString("login_sms_format_unicom", smsFormat);
                }
            }
            if (telecomObj != null) {
                String channel = telecomObj.optString("no");
                String smsFormat = telecomObj.optString("templet");
                if (!TextUtils.isEmpty(channel) && !TextUtils.isEmpty(smsFormat)) {
                    SPHelper.getInstance().setString("login_sms_channel_telecom", channel);
                    SPHelper.getInstance().setString("login_sms_format_telecom", smsFormat);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 应用dns 配置
     */
    private void applyDnsConfig(String config) {
        // Both the DNS manager and the saved raw string are updated only when parsing returned a
        // map. A verified payload with no usable entries yields an empty map, which still replaces
        // the current config.
        ConcurrentHashMap<String, List<InetAddress>> configs = parseDnsConfig(config);
        if (configs != null) {
            DnsConfigManager.update(configs);
            SPHelper.getInstance().setString("dns_config", config);
        }
    }

    /**
     * Returns null when "value" or "sign" is missing or empty, when verification fails, or when
     * any step throws. For example, getString throws on a missing field, and getJSONObject throws
     * on a non-object element.
     */
    public static ConcurrentHashMap<String, List<InetAddress>> parseDnsConfig(String config) {
        try {
            JSONObject dnsObj = new JSONObject(config);
            String value = dnsObj.getString("value");
            String sign = dnsObj.getString("sign");
            ConcurrentHashMap<String, List<InetAddress>> configs = new ConcurrentHashMap<>();
            if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(sign)) {
                // 校验服务端签名
                boolean verified = RsaUtil.verify(value, sign, "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCAqSnnZ9BVOZjIMTkATIn29nM0hLOsQsXlPbqrGE4CUmDCncVBHdkfEIF73tSKjhYfLuPH1gDtHRKeCC1DQ4uYJL83oeHtXSldGUlfuv9rh0Q/2Hxl3iG8TUc1drTKTZFfkQWWseTb3vAx8Ggse9xZNTjI6enOEjNyGlAIF+RKrwIDAQAB");
                // The signature covers the raw "value" string, checked against the embedded public
                // key. The array is parsed only after a successful check.
                if (verified) {
                    JSONArray dnsArray = new JSONArray(value);
                    for (int i = 0; i < dnsArray.length(); i++) {
                        JSONObject dnsItem = dnsArray.getJSONObject(i);
                        if (dnsItem != null) {
                            String domain = dnsItem.optString("domain");
                            JSONArray ips = dnsItem.optJSONArray("ips");
                            // An entry without a domain or an "ips" array is skipped. Each address
                            // is parsed on its own, and one that throws is dropped without
                            // affecting the rest. An entry whose addresses all fail still maps to
                            // an empty list. A repeated domain is overwritten by its later entry.
                            if (!TextUtils.isEmpty(domain) && ips != null) {
                                List<InetAddress> addressList = new ArrayList<>();
                                for (int j = 0; j < ips.length(); j++) {
                                    String ip = ips.optString(j);
                                    if (!TextUtils.isEmpty(ip)) {
                                        try {
                                            // For a literal IP address, InetAddress.getByName only
                                            // parses the text; a host name here would trigger a
                                            // DNS lookup.
                                            InetAddress inetAddress = InetAddress.getByName(ip);
                                            addressList.add(inetAddress);
                                        } catch (Throwable e) {
                                        }
                                    }
                                }
                                configs.put(domain, addressList);
                            }
                        }
                    }
                    return configs;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }
}
