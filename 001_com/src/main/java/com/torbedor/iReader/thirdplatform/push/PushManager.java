/*
 * Builds and shows push notifications for a reading app, reports alias bindings and clicks to the
 * server, and carries out non-display push commands. Incoming pushes go through
 * handlePush/dispatchPushByType, handleTypeZeroPush or handleMultiTypePush; displayable ones reach
 * showPush, which filters them by network and by repeated id and builds a launch Intent. showPush
 * then hands off to showNotificationByStyle, which picks a layout and may load images through
 * ResourceLoader before posting. Vendor-delivered clicks skip the notification and go to
 * startPushActivity. The singleton holds state that these paths share: shelfPushType and
 * pushBookInfos are filled while a shelf push is parsed and consumed later by the renderers, and
 * requestCode is advanced for every PendingIntent created.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.android.internal.util.Predicate;
import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.vellelor.xincao.likan.R;
import com.umeng.message.UTrack;
import com.umeng.message.entity.UMessage;
import com.torbedor.iReader.BroadcastReceiver.PushBroadcastReceiver;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.DB.TmpBookPrefs;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Slide.PredCache;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.BadgeUtil;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ShelfIntentHandler;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.NetworkUtil2;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;
import com.torbedor.nocket.core.NocketHub;
import com.torbedor.nocket.core.NocketPushAgent;
import com.torbedor.nocket.core.SocketClient;
import com.torbedor.nocket.service.NocketService;

import app.diagnostics.MonitorUploadManager;
import message.center.BreakPayDialog;
import net.belderix.NetworkErrorReporter;
import push.nocket.PushMessageFilter;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App 第三方平台消息推送 管理器
 */
public class PushManager {
    /**
     * Log tag used by the vendor-click, badge and shelf-parse paths; other paths log under their
     * own literal tags.
     */
    public static final String TAG = "UmengPushAgent.PushManager";

    // PendingIntent 的请求码，随机起始，每次使用后递增
    private static int requestCode = new Random().nextInt(Integer.MAX_VALUE);

    /**
     * Fetched once from the application context in the constructor, and used by every render path
     * to post, and by cancelNotification to remove, notifications.
     */
    public NotificationManager notificationManager;

    /**
     * Filled by loadCachedData from the unsubscribe cache; nothing else in this class reads it.
     */
    private ArrayList<String> pushTags;

    /**
     * Filled by loadCachedData from the subscribe cache; nothing else in this class reads it.
     */
    private ArrayList<YunbaTopic> pushItems;
    /**
     * Holds the one in-flight alias-fetch request, so fetchAliasFromServer can cancel a previous
     * request before starting another.
     */
    private HttpChannel aliasChannel;

    /**
     * Set from the SDK result in onAliasSet, and forced to false when the alias fetch reports
     * event 0 or any event other than 5.
     */
    private boolean aliasSuccess = false;

    /**
     * Lazily created by getInstance; it is public, so callers can also read it directly and see
     * null before the first getInstance call.
     */
    public static PushManager instance = null;

    /**
     * Shelf sub-type of the push currently being handled: -1 by default, and the parsed mType of
     * an action-3 push. Value 3 switches showNotification and showDefaultNotification into the
     * merged "books updated" notification.
     */
    private int shelfPushType = -1;
    /**
     * Per push id, the pushed books that are also found in the local database. An entry is put in
     * while an action-3, type-3 push is parsed, and removed when its notification is rendered, so
     * each list is used once.
     */
    private Map<String, ArrayList<PushBookInfo>> pushBookInfos;

    /**
     * Returns the shared manager and creates it on first use. The second null check inside the
     * class lock stops two threads that pass the first check together from both constructing an
     * instance.
     */
    public static PushManager getInstance() {
        if (instance == null) {
            synchronized (PushManager.class) {
                if (instance == null) {
                    instance = new PushManager();
                }
            }
        }
        return instance;
    }

    /**
     * Private so instances come only from getInstance; it caches the system NotificationManager
     * from the application context, so a manager outlives any one Activity.
     */
    private PushManager() {
        notificationManager = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * 统计推送通知被点击
     */
    public void reportPushClick(String pushId, String pushData, String alias) {
        // Track 通知点击
        if (pushData != null) {
            // The click is sent to the vendor SDK's UTrack only when pushData parses as JSON; a
            // parse failure skips the tracking but still lets the server report below go out.
            try {
                JSONObject jsonObject = new JSONObject(pushData);
                UMessage msg = new UMessage(jsonObject);
                UTrack.getInstance(APP.getAppContext()).trackMsgClick(msg);
            } catch (JSONException e) {
            }
        }

        // 上报点击给服务器
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(new HttpChannelListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onHttpEvent(HttpRequestTask task, int eventType, Object obj) {

            }
        });
        // The report body is form-encoded by hand as pf, pkg, alias, push_id and a fixed pk, with
        // pf taken from the active MultiPushAgent platform. For example, platform 1 and alias "u"
        // give "pf=1&pkg=<package>&alias=u&push_id=<id>&pk=client_push_umeng".
        String platformCode = String.valueOf(MultiPushAgent.getInstance().getPlatformCode());
        String body = "pf=" + platformCode + "&pkg=" + APP.getPackageName() + "&alias=" + alias + "&push_id=" + pushId + "&pk=client_push_umeng";
        String url = URL.appendURLParam(URL.URL_NOTIFY_PUSH_CLICK);
        url = Util.pinUrlParam(url, "pk=client_push_umeng");
        // The listener above ignores every event, so the click report is fire-and-forget; a failed
        // post is neither retried nor logged.
        try {
            httpChannel.post(url, body.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * 将第三方的 cid、userName 和pf上传绑定服务器
     */
    public void uploadAlias(final String appId, final String cid, final int pf, final String userName) {
        // With no network (type -1) nothing is sent. No cache is written either, so a later call
        // with the same values will try again.
        if (Device.getNetType(APP.getAppContext()) == -1) {
            return;
        }
        // Only platform 1 is de-duplicated. If cid, user name, Device.P2 and the app update
        // version all match the values saved after the last successful bind, the upload is
        // skipped. Any change, such as a new login or an app update, sends it again.
        if (pf == 1) {
            String tmpCid = SPHelper.getInstance().getString("PUSH_CID_KEY", "");
            String tmpUserName = SPHelper.getInstance().getString("PUSH_USER_KEY", "");
            String p2 = SPHelper.getInstance().getString("PUSH_P2", "");
            String p3 = SPHelper.getInstance().getString("PUSH_P3", "");

            if (cid.equals(tmpCid) && userName.equals(tmpUserName) && Device.P2.equals(p2) && Device.APP_UPDATE_VERSION.equals(p3)) {
                return;
            }
        }
        // The bind URL is built from appId, cid and pf; the user name appears only in the log line
        // and in the saved cache, not in this URL.
        String url = PushUtils.buildCidBindUrl(appId, cid, pf);

        LOG.E("ALIAS", "pushRequest2S appid:" + appId + " cid:" + cid + " pf:" + pf + " userName:" + userName + " url:" + URL.appendURLParam(url));

        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(new HttpChannelListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onHttpEvent(HttpRequestTask task, int eventType, Object obj) {
                // Event 5 carries the response body as a String, and event 0 signals a failed
                // request; other event types are ignored.
                switch (eventType) {
                    case 5:
                        String jsonString = (String) obj;
                        LOG.E("ALIAS", "pushRequest2S:" + jsonString);
                        // The four cache keys are written only after the server reports success,
                        // so a failed bind leaves the old values in place and the next call
                        // retries.
                        if (PushUtils.isStatusOk(jsonString)) {
                            if (pf == 1) {
                                SPHelper.getInstance().setString("PUSH_CID_KEY", cid);
                                SPHelper.getInstance().setString("PUSH_USER_KEY", userName);
                                SPHelper.getInstance().setString("PUSH_P2", Device.P2);
                                SPHelper.getInstance().setString("PUSH_P3", Device.APP_UPDATE_VERSION);
                            }
                        }
                        // nocket 通道的别名上传完成
                        if (pf == 11) {
                            // For the nocket channel (pf 11), the flag is raised on any event-5
                            // response, whether or not PushUtils.isStatusOk accepted the body.
                            APP.mIsNocketStartAppPushSuccess = true;
                        }
                        break;

                    case 0:
                        LOG.E("ALIAS", "error pushRequest2S");
                        break;
                }
            }
        });
        // The common URL parameters are appended just before sending; the logged URL above is
        // built the same way.
        httpChannel.get(URL.appendURLParam(url));
    }

    /**
     * Used by action 6. The push payload carries only a URL; the real push is downloaded from it,
     * parsed, and shown through showPush. A payload without a URL stops here with nothing shown.
     */
    private void fetchPushFromServer(final Context context, final PushItem pushItem) {
        // 从服务器拉取推送的真实内容，再在本地展示
        String urlString = PushUtils.getUrlFromJsonSafe(pushItem.mPushData);
        if (TextUtils.isEmpty(urlString)) {
            return;
        }
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(new HttpChannelListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onHttpEvent(HttpRequestTask task, int eventType, Object obj) {
                switch (eventType) {
                    case 5: {
                        String data = (String) obj;
                        // The fetched text is parsed as a fresh PushItem, and only a successful
                        // parse reaches showPush, which applies its own network, action and
                        // duplicate filters again.
                        PushItem item = PushUtils.parsePushItem(data, null, false);
                        if (item != null) {
                            showPush(context, item);
                        }
                    }
                    break;

                    case 0: {
                        LOG.E("dalongTest", "error: getSafeData2Server");
                    }
                    break;
                }
            }
        });
        urlString = URL.appendURLParam(urlString);
        httpChannel.get(urlString);
    }

    /**
     * Main display path: checks the push switch and network rule, maps the numeric action to an
     * Intent, filters a repeated push id, then renders through showNotificationByStyle and may
     * raise the launcher badge. Malformed input such as a non-numeric action ends the call without
     * showing anything.
     */
    public void showPush(final Context context, final PushItem item) {
        if (!PushUtils.isPushEnabled()) {
            return;
        }
        // mPushNet 1 means WiFi only and 2 means non-WiFi only, with network type 3 read as WiFi.
        // For example, mPushNet 2 on type 3 is dropped, and mPushNet 1 on type 0 is dropped too.
        // Any other mPushNet value passes.
        int pushNetType = item.mPushNet;

        int netType = Device.getNetType(context);
        if (pushNetType == 2 && netType == 3) {
            // 要求非WiFi网络，当前为WiFi时过滤
            return;
        }
        if (pushNetType == 1 && netType != 3) {
            return;
        }
        int action;
        // A missing or non-numeric action throws inside Integer.valueOf and is treated as "do not
        // show".
        try {
            action = Integer.valueOf(item.mPushAction);
        } catch (Exception e) {
            return;
        }

        Intent intent = null;
        // Actions 1 (external URL), 2, 3, 4, 5 and 8 (in-app launch through WelcomeActivity) and 6
        // (delayed fetch) are handled. Any other value leaves intent null, and the push is dropped
        // below.
        switch (action) {
            // 外链跳转
            case 1: {
                String url = PushUtils.getUrlFromJson(item.mPushData);
                Uri uri = Uri.parse(url);
                intent = new Intent(Intent.ACTION_VIEW, uri);

                // The event is tagged "click" but is recorded now, when the external-link
                // notification is built, before the user taps it.
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("push_id", item.mPushID);
                map.put("push_type", PushUtils.isBadgePush(item) ? "reddot" : "noticebar");
                map.put("action", "click");
                map.put("title", item.mPushTitle);
                map.put("subtitle", item.mPushContent);
                trackPushEvent(map);
            }
            break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 8: {
                // CLEAR_TOP with WelcomeActivity makes the tap go back through the launch
                // activity, which reads action, data, pushId and the other extras below to decide
                // where to go.
                intent = new Intent(context, WelcomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                bundle.putString("action", item.mPushAction);
                bundle.putString("data", item.mPushData);
                bundle.putString("pushId", item.mPushID);
                bundle.putString("pushExtral", item.mPushExtralStr);
                bundle.putString("pushType", "anis");
                bundle.putBoolean("fromPush", true);
                bundle.putString("vendorAction", "click");
                bundle.putString("vendorPushType", PushUtils.isBadgePush(item) ? "reddot" : "noticebar");
                bundle.putString("title", item.mPushTitle);
                bundle.putString("subtitle", item.mPushContent);
                intent.putExtras(bundle);
                // The fixed data URI is set on every in-app push intent, here, in
                // handleVendorPushClick and in createActionIntent.
                intent.setData(Uri.parse("three://push/getui"));
            }
            break;
            // 随机延迟后从服务器拉取推送内容
            case 6: {
                // The delay is a random 0 to 299,999 ms, under five minutes. new Handler() binds
                // to the calling thread's Looper, so this path needs a thread that has one.
                int mRandom = new Random().nextInt(300000);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Predicate.class);
                        }
                    }

                    @Override
                    public void run() {
                        fetchPushFromServer(context, item);
                        // Removing this same Runnable after it has run leaves nothing pending on
                        // the handler; the fetched push is later shown by a separate showPush
                        // call.
                        handler.removeCallbacks(this);
                    }
                }, mRandom);
            }
            break;
        }
        // Action 6 ends here: its notification comes later from fetchPushFromServer, not from this
        // call.
        if (action == 6) {
            return;
        }

        if (intent == null) {
            return;
        }

        // The de-duplication key is normally the push id. For type-6 payloads, book_id and
        // chapter_id are appended, so an id of "7" with book "120" and chapter "3" gives "71203".
        // This makes each chapter update count as a separate push.
        try {
            String id = item.mPushID;
            if (!TextUtils.isEmpty(item.mPushData)) {
                JSONObject pushJson = new JSONObject(item.mPushData);
                int type = pushJson.optInt("type");
                if (type == 6) {
                    JSONObject data = pushJson.getJSONObject("data");
                    id = id + data.optString("book_id");
                    id = id + data.optString("chapter_id");
                }
            }
            // A key that PushMessageFilter has already seen suppresses both the notification and
            // the badge update.
            if (!PushMessageFilter.isNewPushId(id)) {
                LOG.E("dalongTest", "push with id of " + id + " is identical to previous one, thus filtered");
                return;
            }

            LOG.E("dalongTest", "to showNotificationByStyle");
            showNotificationByStyle(context, item, intent);

            // 应用在后台且推送要求显示角标时，角标数加一
            try {
                // The badge is raised only when the app counts as in the background and the
                // payload has show_badge 1. The new count is the stored app_badge_count plus one,
                // so a stored 2 shows 3. Any failure here is swallowed so it cannot undo the
                // notification already posted.
                boolean isBackground = isBackground();
                if (isBackground && !TextUtils.isEmpty(item.mPushData) && new JSONObject(item.mPushData).optInt("show_badge", 0) == 1) {
                    int badgeCount = SPHelper.getInstance().getInt("app_badge_count", 0) + 1;
                    BadgeUtil.setBadgeCount(context, badgeCount);
                }
            } catch (Throwable e) {
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 厂商 push 点击透传处理方式
     */
    public void handleVendorPushClick(final Context context, final PushItem item) {
        // Used when a vendor channel delivers the tap itself. There is no network filter and no
        // notification; the target screen is opened directly, and a non-numeric action ends the
        // call.
        int action;
        try {
            action = Integer.valueOf(item.mPushAction);
        } catch (Exception e) {
            return;
        }

        Intent intent = null;
        switch (action) {
            // 外链跳转
            case 1: {
                String url = PushUtils.getUrlFromJson(item.mPushData);
                Uri uri = Uri.parse(url);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK is needed because the supplied context may not be an Activity, and
                // Android needs that flag to start an activity from a non-Activity context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LOG.I(TAG, "跳转方式 -> 外链: " + url);
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("push_id", item.mPushID);
                map.put("push_type", PushUtils.isBadgePush(item) ? "reddot" : "noticebar");
                map.put("action", "click");
                map.put("title", item.mPushTitle);
                map.put("subtitle", item.mPushContent);
                map.put("send_way", "Youmeng-2020feb");
                trackPushEvent(map);
            }
            break;

            // 内跳页
            case 2:
                // 打开书架
            case 3:
            case 4:
            case 5:
            case 8: {
                if (action == 2) {
                    LOG.I(TAG, "跳转方式 -> 内跳 ");
                } else if (action == 3) {
                    LOG.I(TAG, "跳转方式 -> 书架");
                } else {
                    LOG.I(TAG, "跳转方式 -> 其他 action=" + action);
                }

                // Every in-app action here, not just action 3, sets needStartBookShelf so the
                // launch flow lands on the bookshelf.
                intent = new Intent(context, WelcomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle bundle = new Bundle();
                bundle.putString("action", item.mPushAction);
                bundle.putString("data", item.mPushData);
                bundle.putString("pushId", item.mPushID);
                bundle.putString("pushExtral", item.mPushExtralStr);
                bundle.putBoolean("needStartBookShelf", true);//启动后跳转到书架
                bundle.putString("pushType", "anis");
                bundle.putBoolean("fromPush", true);
                bundle.putString("vendorAction", "click");
                bundle.putString("vendorPushType", PushUtils.isBadgePush(item) ? "reddot" : "noticebar");
                bundle.putString("title", item.mPushTitle);
                bundle.putString("subtitle", item.mPushContent);
                bundle.putString("send_way", "Youmeng-2020feb");
                intent.putExtras(bundle);
                intent.setData(Uri.parse("three://push/getui"));
            }
            break;
        }

        if (action == 6) {
            return;
        }

        if (intent == null) {
            return;
        }

        try {
            // The same book/chapter key as in showPush is built. Here a repeated key is only
            // logged: the click is still carried out, because the user already tapped it.
            String id = item.mPushID;
            if (!TextUtils.isEmpty(item.mPushData)) {
                JSONObject pushJson = new JSONObject(item.mPushData);
                int type = pushJson.optInt("type");
                if (type == 6) {
                    JSONObject data = pushJson.getJSONObject("data");
                    id = id + data.optString("book_id");
                    id = id + data.optString("chapter_id");
                }
            }
            if (!PushMessageFilter.isNewPushId(id)) {
                LOG.E(TAG, "push重复，id为 " + id + "，记录下来避免其他进程再次弹出");
            }

            // startPushActivity may still decline to launch, for example when a shelf push names
            // no book found locally. showBadge runs afterwards whether or not it launched.
            startPushActivity(context, item, intent);
            showBadge(context, item);
        } catch (Exception e) {
            LOG.e(e);
            LOG.E(TAG, "handleClickVendorPush error: " + e.getMessage());
        }
    }

    // 应用在后台且推送要求显示角标时，角标数加一
    private void showBadge(Context context, PushItem item) {
        // This check matches the one inside showPush: background state plus show_badge 1 gives
        // stored app_badge_count + 1. Errors are logged and ignored.
        try {
            boolean isBackground = isBackground();
            if (isBackground && !TextUtils.isEmpty(item.mPushData) && new JSONObject(item.mPushData).optInt("show_badge", 0) == 1) {
                int originCount = SPHelper.getInstance().getInt("app_badge_count", 0);
                int badgeCount = originCount + 1;
                BadgeUtil.setBadgeCount(context, badgeCount);
            }
        } catch (Throwable e) {
            LOG.E(TAG, "showBadge error: " + e.getMessage());
        }
    }

    /**
     * 判断应用是否在后台：没有本应用进程，或本进程在运行但当前没有 Activity
     */
    private boolean isBackground() {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) IreaderApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        boolean hasAppProcess = false;
        boolean hasCurrentProcess = false;

        if (activityManager != null) {
            // Scans the running processes for this package name. It records whether any such
            // process exists, and whether one of them is this process, matched by pid.
            for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
                if (process.processName.equals(IreaderApplication.getInstance().getPackageName())) {
                    hasAppProcess = true;
                    if (process.pid == pid) {
                        hasCurrentProcess = true;
                    }
                }
            }
        }

        // Example: no matching process means background. This process running with no current
        // Activity also means background. If another process of the package runs but this pid is
        // not listed, the result is false.
        return !hasAppProcess || (hasCurrentProcess && APP.getCurrActivity() == null);
    }

    /**
     * 打开PUSH和解析书架
     */
    private void startPushActivity(Context context, PushItem item, Intent intent) {
        // shelfPushType is reset on each call, so a stale 3 from an earlier push cannot carry into
        // this one.
        shelfPushType = -1;
        try {
            int action = Integer.valueOf(item.mPushAction);
            // Only an action-3 push with shelf type 3 is checked against the local database. Each
            // pushed book is kept only if queryBookID finds it, using the bookType field as the
            // key.
            if (action == 3) {
                PushStartShelfInfo pushStartShelfInfo = ShelfIntentHandler.parseStartShelfInfo(item.mPushData);
                if (pushStartShelfInfo != null) {
                    shelfPushType = Integer.valueOf(pushStartShelfInfo.mType);
                    if (shelfPushType == 3) {
                        ArrayList<PushBookInfo> bookInfos = pushStartShelfInfo.mPushBookInfos;
                        // The map is created on first use and shared with the notification
                        // renderers, which remove the entry for this push id.
                        if (pushBookInfos == null) {
                            pushBookInfos = new HashMap<>();
                        }
                        if (bookInfos != null && bookInfos.size() > 0) {
                            ArrayList<PushBookInfo> filterBookInfos = new ArrayList<>();
                            for (PushBookInfo bookInfo : bookInfos) {
                                BookItem book = DBAdapter.getInstance().queryBookID(bookInfo.bookType);
                                if (book != null) {
                                    filterBookInfos.add(bookInfo);
                                }
                            }
                            // If none of the pushed books is found locally, the activity is not
                            // started at all. An empty or null book list skips this check and
                            // starts it anyway.
                            if (filterBookInfos.size() == 0) {
                                return;
                            }
                            pushBookInfos.put(item.mPushID, filterBookInfos);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A parse failure, such as a non-numeric mType, cancels the launch.
            LOG.I(TAG, "onVendorPushClick error, error msg: " + e.getMessage());
            return;
        }

        // The Intent built by the caller is started unchanged; the filtered book list only feeds
        // pushBookInfos.
        context.startActivity(intent);
    }


    /**
     * Shared entry point for all styled notifications. It parses the style, the notification id
     * (the push id as an int) and the action, and prepares the shelf book list for action 3. It
     * then applies the daily limit and routes style 4 to the plain builder, style 5 to the
     * icon-first image flow, and any other style to the plain builder.
     */
    private void showNotificationByStyle(final Context context, final PushItem item, final Intent intent) {
        // Reset before parsing so that showNotification and showDefaultNotification, which read
        // the field, only take the merged-shelf branch for this push.
        shelfPushType = -1;

        int pushStyle;
        int notifyId;
        try {
            // A missing style, a non-numeric style or push id, or a failed action parse all throw
            // here and end the call with nothing shown.
            pushStyle = Integer.valueOf(item.mPushStyleData.mPushStyle);
            notifyId = Integer.valueOf(item.mPushID);

            int action = Integer.valueOf(item.mPushAction);
            if (action == 3) {
                PushStartShelfInfo pushStartShelfInfo = ShelfIntentHandler.parseStartShelfInfo(item.mPushData);
                if (pushStartShelfInfo != null) {
                    shelfPushType = Integer.valueOf(pushStartShelfInfo.mType);
                    if (shelfPushType == 3) {
                        ArrayList<PushBookInfo> bookInfos = pushStartShelfInfo.mPushBookInfos;
                        if (pushBookInfos == null) {
                            pushBookInfos = new HashMap<>();
                        }
                        if (bookInfos != null && bookInfos.size() > 0) {
                            ArrayList<PushBookInfo> filterBookInfos = new ArrayList<>();
                            for (PushBookInfo bookInfo : bookInfos) {
                                BookItem book = DBAdapter.getInstance().queryBookID(bookInfo.bookType);
                                if (book != null) {
                                    filterBookInfos.add(bookInfo);
                                }
                            }
                            if (filterBookInfos.size() == 0) {
                                return;
                            }
                            pushBookInfos.put(item.mPushID, filterBookInfos);
                        }
                    }
                }
            }
        } catch (Exception e) {
            return;
        }

        // The daily cap is checked after the shelf list has been stored, so a capped push still
        // leaves its entry in pushBookInfos.
        if (!PushUtils.checkDailyPushLimit()) {
            LOG.E("dalongTest", "isShowPushNumMax");
            return;
        }
        switch (pushStyle) {
            case 4: {
                LOG.E("dalongTest", "PushItem.STYLE_ONE");
                showNotification(context, item, intent, notifyId);
            }
            break;

            case 5: {
                LOG.E("dalongTest", "PushItem.STYLE_TWO");
                String urlIcon = item.mPushIconURL;
                // Without an icon URL, the style flow starts at once with a null icon, and the app
                // icon is used in its place.
                if (TextUtils.isEmpty(urlIcon)) {
                    showSmallPicNotificationStyleOne(context, item, intent, null);
                    return;
                }
                HashSet<String> values = new HashSet<>();
                values.add(urlIcon);
                // The icon is loaded asynchronously, and rendering goes on in the callback. A null
                // result map still shows the notification with the default icon. A decode or
                // render exception is only logged.
                ResourceLoader.loadResources(context, new ResourceLoader.ResourceCallback() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Predicate.class);
                        }
                    }

                    @Override
                    public void onResourcesLoaded(Map<String, String> result) {
                        try {
                            if (result == null) {
                                showSmallPicNotificationStyleOne(context, item, intent, null);
                                return;
                            }
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // The result map is keyed by the requested URL and gives a local file
                            // path, which is decoded into the icon bitmap.
                            String iconPath = result.get(item.mPushIconURL);
                            Bitmap bitmap = BitmapUtil2.decodeFile(iconPath, options);
                            showSmallPicNotificationStyleOne(context, item, intent, bitmap);
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                    }
                }, values);
            }
            break;

            default: {
                LOG.E("dalongTest", "default");
                showNotification(context, item, intent, notifyId);
            }
            break;
        }
    }

    /**
     * Picks the image layout from the first style entry. Type 0 draws no picture. Types 1 and 3
     * load one image for the small layout. Types 2 and 4 load a big image and an optional small
     * image from the second entry. Missing style data falls back to the default layout, and an
     * unknown type posts nothing.
     */
    private void showSmallPicNotificationStyleOne(final Context context, final PushItem item, final Intent intent, final Bitmap iconBitmap) {
        if (item.mPushStyleData == null
                || item.mPushStyleData.mStyles == null
                || item.mPushStyleData.mStyles.size() <= 0) {
            showDefaultNotification(context, item, intent, iconBitmap);
            return;
        }
        // Only the first style entry decides the layout. The second entry, when present, only
        // supplies the small image for types 2 and 4.
        PushStyle.PushStyleItem styleItem = item.mPushStyleData.mStyles.get(0);
        switch (styleItem.type) {
            case 0: {
                // 无图样式
                showDefaultNotification(context, item, intent, iconBitmap);
            }
            break;

            case 1: // 单张图片
            case 3: // 单张图片and按钮
            {
                // The image is loaded before showSmallPicNotification runs. If the loader returns
                // a null map, no notification is posted for this push.
                final String urlPic = styleItem.imageUrl;
                HashSet<String> values = new HashSet<>();
                values.add(urlPic);
                ResourceLoader.loadResources(context, new ResourceLoader.ResourceCallback() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Predicate.class);
                        }
                    }

                    @Override
                    public void onResourcesLoaded(Map<String, String> result) {
                        // A null result ends the call, and so does a render exception, which is
                        // swallowed.
                        if (result == null) return;
                        try {
                            String picPath = result.get(urlPic);
                            showSmallPicNotification(context, item, styleItem, picPath, intent, iconBitmap);
                        } catch (Exception e) {
                        }
                    }
                }, values);
            }
            break;

            case 2: //大小图
            case 4:
            {
                // The second entry is optional. Without it, urlSmallPic is null and the set also
                // holds null; the null key then looks up nothing, and showBigPicNotification gets
                // a null small path.
                PushStyle.PushStyleItem smallPicStyleItem = null;
                if (item.mPushStyleData.mStyles.size() > 1) {
                    smallPicStyleItem = item.mPushStyleData.mStyles.get(1);
                }
                final String urlBigPic = styleItem.imageUrl;
                final String urlSmallPic = smallPicStyleItem == null ? null : smallPicStyleItem.imageUrl;
                HashSet<String> values = new HashSet<>();
                values.add(urlBigPic);
                // Both URLs go into one set so a single loader callback delivers both paths; if
                // the two URLs are equal, the set holds one entry.
                values.add(urlSmallPic);
                ResourceLoader.loadResources(context, new ResourceLoader.ResourceCallback() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Predicate.class);
                        }
                    }

                    @Override
                    public void onResourcesLoaded(Map<String, String> result) {
                        // As with the single-image path, a null map posts no notification.
                        if (result == null) return;
                        try {
                            String urlBigPicPath = result.get(urlBigPic);
                            String urlSmallPicPath = result.get(urlSmallPic);
                            showBigPicNotification(context, item, urlBigPicPath, urlSmallPicPath, intent, iconBitmap);
                        } catch (Exception e) {
                        }
                    }
                }, values);
            }
            break;
        }
    }

    /**
     * 默认通知样式，有图标时显示图标
     */
    private void showDefaultNotification(Context context, PushItem item, Intent intent, Bitmap iconBitmap) {
        int notifyId;
        try {
            // The push id must be numeric, because it is also the notification id; otherwise
            // nothing is posted.
            notifyId = Integer.valueOf(item.mPushID);
        } catch (Exception e) {
            return;
        }
        // Each PendingIntent takes a new request code, because Android matches PendingIntents by
        // request code and Intent without comparing extras. Sharing a code would let
        // FLAG_UPDATE_CURRENT overwrite the extras of an earlier notification.
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        String title = item.mPushTitle;
        String content = item.mPushContent;
        // In the merged-shelf branch, the book list for this push is taken out of the shared map,
        // so it is used once. A missing or empty list posts nothing.
        if (shelfPushType == 3) {
            // pushBookInfos is never null here, because shelfPushType is set to 3 only in the same
            // block that creates the map.
            ArrayList<PushBookInfo> bookInfos = pushBookInfos.remove(item.mPushID);
            if (bookInfos == null || bookInfos.size() == 0) {
                return;
            }

            // Clearing the notification sends the "com.torbedor.iReader.push.remove" broadcast.
            // The accumulated text and count are kept only in SPHelperTemp.
            Intent deleteIntent = new Intent();
            deleteIntent.setAction("com.torbedor.iReader.push.remove");
            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, 0);
            mBuilder.setDeleteIntent(deletePendingIntent);
            // All shelf updates share notification id -1000, so each new one replaces the previous
            // notification rather than stacking.
            notifyId = -1000;
            String oldContent = SPHelperTemp.getInstance().getString("PUSH_BU_REMOVE_PF", "");
            int oldNum = SPHelperTemp.getInstance().getInt("PUSH_BU_NUM_PF", 0);

            StringBuilder builder = new StringBuilder();
            // Each book adds bookName, the fixed text and coverUrl, then a comma. The trailing
            // comma is removed below. For example, books A with u1 and B with u2 give
            // "A已更新至u1,B已更新至u2".
            for (PushBookInfo bookInfo : bookInfos) {
                builder.append(bookInfo.bookName + "已更新至");
                builder.append(bookInfo.coverUrl);
                builder.append(",");
            }
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
            // Earlier text is appended after the new text, and the count grows. Example: one
            // earlier book stored with count 1, plus two new books, gives title "3本书有更新" and count
            // 3. Without stored text, the count restarts at the size of this list.
            if (!TextUtils.isEmpty(oldContent)) {
                content = builder.toString() + "," + oldContent;
                oldNum = oldNum + bookInfos.size();
                LOG.E("dalongTest", "content:" + content);
                LOG.E("dalongTest", "oldNum:" + oldNum);
                title = oldNum + "本书有更新";
                SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", content);
                SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", oldNum);
            } else {
                content = builder.toString();
                oldNum = bookInfos.size();
                title = oldNum + "本书有更新";
                SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", content);
                SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", oldNum);
            }
        }
        // The custom layout carries title, content and the time of posting. The builder's own
        // title and text are set too, for the collapsed and ticker displays.
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.push_style_one);
        remoteView.setTextViewText(R.id.tvTitlePush, title);
        remoteView.setTextViewText(R.id.tvContentPush, content);
        String sendTimeStr = PushUtils.formatTime(System.currentTimeMillis());
        remoteView.setTextViewText(R.id.tvTimePush, sendTimeStr);
        // A decoded icon replaces the default app icon; a null icon keeps the default.
        if (iconBitmap != null) {
            remoteView.setImageViewBitmap(R.id.ivIcon, iconBitmap);
        } else {
            remoteView.setImageViewResource(R.id.ivIcon, R.mipmap.icon);
        }
        // Sound is turned on only outside silent hours; otherwise defaults are 0, so the
        // notification arrives without the default sound.
        Notification mNotification = mBuilder.setSmallIcon(Util.getNotificationIconId())
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(contentIntent)
                .setTicker(title)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setDefaults(PushUtils.isNotSilentTime() ? Notification.DEFAULT_SOUND : 0)//非静默时段添加声音
                .setContent(remoteView)
                .setChannelId(NotificationChannels.getChannelId(1))
                .build();
        notificationManager.notify(notifyId, mNotification);
    }


    /**
     * 大小图通知样式
     */
    private void showBigPicNotification(Context context, PushItem item, String urlBigPicPath,
                                        String urlSmallPicPath, Intent intent, Bitmap iconBitmap) {
        // Posts a notification with a custom collapsed view and an expanded big-picture view.
        // Missing context, item or intent ends the call. A non-numeric push id, a missing first
        // style, a platform without expanded views, an undecodable big image or a failed
        // reflection step all fall back to showSmallPicNotification or return.
        if (context == null || item == null || intent == null) return;
        int notifyId;
        try {
            notifyId = Integer.valueOf(item.mPushID);
        } catch (NumberFormatException e) {
            return;
        }
        String title = item.mPushTitle;
        String content = item.mPushContent;
        PushStyle.PushStyleItem styleItem = null;
        PushStyle.PushStyleItem smallPicStyleItem = null;
        // The first style entry holds the big image and the optional left/right buttons; the
        // second, when present, describes the small collapsed view.
        if (item.mPushStyleData != null && item.mPushStyleData.mStyles != null && item.mPushStyleData.mStyles.size() > 0) {
            styleItem = item.mPushStyleData.mStyles.get(0);
        }

        if (item.mPushStyleData != null && item.mPushStyleData.mStyles != null && item.mPushStyleData.mStyles.size() > 1) {
            smallPicStyleItem = item.mPushStyleData.mStyles.get(1);
        }
        // Expanded custom views exist only from Jelly Bean (API 16), so older devices, or pushes
        // without a first style entry, get the small-picture notification.
        if (styleItem == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            showSmallPicNotification(context, item, smallPicStyleItem, urlSmallPicPath,
                    intent, iconBitmap);
            return;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // One Options instance is shared by both decodes. A null path is passed through to
        // decodeFile, and isInvalid then decides what is used.
        Bitmap bigPicBitmap = BitmapUtil2.decodeFile(urlBigPicPath, options);
        Bitmap smallPicBitmap = BitmapUtil2.decodeFile(urlSmallPicPath, options);
        if (BitmapUtil2.isInvalid(bigPicBitmap)) {
            showSmallPicNotification(context, item, smallPicStyleItem, urlSmallPicPath,
                    intent, iconBitmap);
            return;
        }
        // The expanded view shows the big image; its button row stays hidden until one of the
        // button texts below is non-empty.
        final RemoteViews oldRv = new RemoteViews(context.getPackageName(), R.layout.push_style_bigpic);
        oldRv.setImageViewBitmap(R.id.iv_bigpic_bg, bigPicBitmap);

        // Each button gets its own PendingIntent tagged with a bid value, "push_button_02" for the
        // left button and "push_button_03" for the right. createActionIntent routes a tap to that
        // button's link rather than to the main Intent.
        if (!TextUtils.isEmpty(styleItem.leftButtonText)) {
            oldRv.setInt(R.id.ll_bippic_btn, "setVisibility", View.VISIBLE);
            oldRv.setInt(R.id.tv_action_left, "setVisibility", View.VISIBLE);
            PendingIntent pendingIntent = createActionIntent(context, item, styleItem.leftButtonLink, "push_button_02");
            oldRv.setTextViewText(R.id.tv_action_left, styleItem.leftButtonText);
            oldRv.setOnClickPendingIntent(R.id.tv_action_left, pendingIntent);
        }
        if (!TextUtils.isEmpty(styleItem.rightButtonText)) {
            oldRv.setInt(R.id.ll_bippic_btn, "setVisibility", View.VISIBLE);
            oldRv.setInt(R.id.tv_action_right, "setVisibility", View.VISIBLE);
            oldRv.setTextViewText(R.id.tv_action_right, styleItem.rightButtonText);
            PendingIntent pendingIntent = createActionIntent(context, item, styleItem.rightButtonLink, "push_button_03");
            oldRv.setOnClickPendingIntent(R.id.tv_action_right, pendingIntent);
        }

        // Collapsed view: the plain small-picture layout with a timestamp, unless the second entry
        // is type 3 and its image decoded. In that case the layout with a single action button is
        // used.
        RemoteViews smallRv;
        if (smallPicStyleItem == null) {
            smallRv = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic);
            smallRv.setTextViewText(R.id.tv_time, PushUtils.formatTime(System.currentTimeMillis()));
        } else {
            switch (smallPicStyleItem.type) {
                case 3:
                    // If the image is invalid, case 3 falls through to default, so a type-3 entry
                    // without a usable image gets the plain layout and no button.
                    if (!BitmapUtil2.isInvalid(smallPicBitmap)) {
                        smallRv = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic_with_btn);
                        smallRv.setTextViewText(R.id.btn_action, smallPicStyleItem.rightButtonText);
                        smallRv.setOnClickPendingIntent(R.id.btn_action, createActionIntent(context, item, smallPicStyleItem.rightButtonLink, "push_button_01"));
                        break;
                    }
                default:
                    smallRv = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic);
                    smallRv.setTextViewText(R.id.tv_time, PushUtils.formatTime(System.currentTimeMillis()));
                    break;
            }
        }


        // Custom colors apply to title, content and time. The background color is only painted
        // when there is no small image to cover it. A color error is logged, and the view keeps
        // its default colors.
        if (item.mPushStyleData.hasStyleColor()) {
            try {
                smallRv.setTextColor(R.id.tv_title, item.mPushStyleData.getTitleColor());
                smallRv.setTextColor(R.id.tv_content, item.mPushStyleData.getContentColor());
                if (BitmapUtil2.isInvalid(smallPicBitmap)) {
                    smallRv.setInt(R.id.iv_smallpic_bg, "setBackgroundColor", item.mPushStyleData.getBackgroundColor());
                }
                smallRv.setTextColor(R.id.tv_time, item.mPushStyleData.getContentColor());
                smallRv.setTextViewText(R.id.tv_time, PushUtils.formatTime(System.currentTimeMillis()));
            } catch (Exception e) {
                LOG.e(e);
            }
        }

        if (!BitmapUtil2.isInvalid(smallPicBitmap)) {
            smallRv.setImageViewBitmap(R.id.iv_smallpic_bg, smallPicBitmap);
        }
        smallRv.setTextViewText(R.id.tv_title, title);
        smallRv.setTextViewText(R.id.tv_content, content);
        if (!BitmapUtil2.isInvalid(iconBitmap)) {
            smallRv.setImageViewBitmap(R.id.iv_icon, iconBitmap);
        } else {
            smallRv.setImageViewResource(R.id.iv_icon, R.mipmap.icon);
        }

        // The main tap Intent takes its own request code, separate from the button intents created
        // above.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(Util.getNotificationIconId())
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(contentIntent).setChannelId(NotificationChannels.getChannelId(1));
        Notification notification = mBuilder.build();
        // The collapsed custom view is set straight on the built Notification rather than through
        // the builder.
        notification.contentView = smallRv;
        try {
            // 设置展开后的大图视图
            Field field = Notification.class.getDeclaredField("bigContentView");
            // bigContentView is set by reflection on the Notification field. If that fails, this
            // notification is dropped and the small-picture version is posted instead.
            field.setAccessible(true);
            field.set(notification, oldRv);
        } catch (Exception e) {
            showSmallPicNotification(context, item, smallPicStyleItem, urlSmallPicPath,
                    intent, iconBitmap);
            return;
        }
        // DEFAULT_SOUND is OR-ed into the existing defaults, and only outside silent hours.
        if (PushUtils.isNotSilentTime()) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        if (BitmapUtil2.isInvalid(bigPicBitmap)) {
            showSmallPicNotification(context, item, smallPicStyleItem, urlSmallPicPath,
                    intent, iconBitmap);
            return;
        }
        // The notification id is the numeric push id, so a later push with the same id replaces
        // this one.
        notificationManager.notify(notifyId, notification);
    }

    /**
     * 小图通知样式
     */
    private void showSmallPicNotification(Context context, PushItem item,
                                          PushStyle.PushStyleItem styleItem, String tempPath,
                                          Intent intent, Bitmap iconBitmap) {
        // Posts the single-image custom notification for style types 1 and 3. A missing style
        // entry, an undecodable image or any other type falls back to showDefaultNotification,
        // with the same icon.
        if (context == null || item == null || intent == null) return;
        int notifyId;
        try {
            notifyId = Integer.valueOf(item.mPushID);
        } catch (NumberFormatException e) {
            return;
        }
        String title = item.mPushTitle;
        String content = item.mPushContent;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The image path comes from ResourceLoader; a null or unreadable path gives an invalid
        // bitmap, which leads to the default layout.
        Bitmap smallPicBitmap = BitmapUtil2.decodeFile(tempPath, options);

        if (styleItem == null || BitmapUtil2.isInvalid(smallPicBitmap)) {
            showDefaultNotification(context, item, intent, iconBitmap);
            return;
        }
        RemoteViews remoteView;
        // Type 1 uses the plain small-picture layout with a timestamp. Type 3 uses the layout with
        // one action button, whose tap carries bid "push_button_01".
        switch (styleItem.type) {
            case 1: {
                remoteView = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic);
                remoteView.setTextViewText(R.id.tv_time, PushUtils.formatTime(System.currentTimeMillis()));
            }
            break;

            case 3: {
                remoteView = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic_with_btn);
                remoteView.setTextViewText(R.id.btn_action, styleItem.rightButtonText);
                PendingIntent btnActionIntent = createActionIntent(context, item, styleItem.rightButtonLink, "push_button_01");
                remoteView.setOnClickPendingIntent(R.id.btn_action, btnActionIntent);
            }
            break;

            default: {
                showDefaultNotification(context, item, intent, iconBitmap);
                return;
            }
        }
        // Colors follow the same rules as in showBigPicNotification, and an error only logs.
        if (item.mPushStyleData.hasStyleColor()) {
            try {
                remoteView.setTextColor(R.id.tv_title, item.mPushStyleData.getTitleColor());
                remoteView.setTextColor(R.id.tv_content, item.mPushStyleData.getContentColor());
                if (BitmapUtil2.isInvalid(smallPicBitmap)) {
                    remoteView.setInt(R.id.iv_smallpic_bg, "setBackgroundColor", item.mPushStyleData.getBackgroundColor());
                }
                remoteView.setTextColor(R.id.tv_time, item.mPushStyleData.getContentColor());
                remoteView.setTextViewText(R.id.tv_time, PushUtils.formatTime(System.currentTimeMillis()));
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        remoteView.setImageViewBitmap(R.id.iv_smallpic_bg, smallPicBitmap);
        remoteView.setTextViewText(R.id.tv_title, title);
        remoteView.setTextViewText(R.id.tv_content, content);
        if (!BitmapUtil2.isInvalid(iconBitmap)) {
            remoteView.setImageViewBitmap(R.id.iv_icon, iconBitmap);
        } else {
            remoteView.setImageViewResource(R.id.iv_icon, R.mipmap.icon);
        }
        // A fresh request code keeps this content intent separate from the button intent created
        // above it.
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode++,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContent(remoteView)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(Util.getNotificationIconId())
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setChannelId(NotificationChannels.getChannelId(1));

        Notification notification = mBuilder.build();
        if (PushUtils.isNotSilentTime()) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        // The numeric push id is the notification id, so a repeated id replaces the earlier
        // notification.
        notificationManager.notify(notifyId, notification);
    }

    /**
     * Builds the PendingIntent for a notification button. The launch is always action 2 with data
     * {"url": buttonLink}, so WelcomeActivity treats the tap as an in-app jump to the button's
     * link. bid names the button for tracking.
     */
    private PendingIntent createActionIntent(Context context, PushItem item, String buttonLink, String kTrackButtonValue) {
        Intent schemeJump = new Intent(context, WelcomeActivity.class);
        schemeJump.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("action", String.valueOf(2));
        JSONObject jsonObject = new JSONObject();
        try {
            // A null buttonLink is allowed: JSONObject.put with a null value removes the key, so
            // the data becomes "{}".
            jsonObject.put("url", buttonLink);
        } catch (JSONException e) {
            LOG.e(e);
        }
        bundle.putString("data", jsonObject.toString());
        bundle.putString("pushId", item.mPushID);
        bundle.putString("pushExtral", item.mPushExtralStr);
        bundle.putString("pushType", "anis");
        bundle.putBoolean("fromPush", true);
        bundle.putString("bid", kTrackButtonValue);
        schemeJump.putExtras(bundle);
        schemeJump.setData(Uri.parse("three://push/getui"));
        // Each button takes its own request code, so buttons on the same or on later notifications
        // keep their own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode++,
                schemeJump, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Adds the books named in a shelf push. Books already in the database, matched by local path,
     * are skipped. Files already on disk are inserted directly, and the rest are queued for
     * download. Afterwards message 3004 is sent through APP, whether or not anything changed.
     */
    public void addPushBooksToShelf(PushStartShelfInfo pushStartShelfInfo) {
        if (pushStartShelfInfo == null || pushStartShelfInfo.mPushBookInfos == null) {
            return;
        }

        int auto = pushStartShelfInfo.mAuto;
        // mAuto 1 always sets the WiFi-sync flag; mAuto 0 sets it only when the current network is
        // type 3. For example, mAuto 0 on network type 0 gives false. Any other mAuto gives false.
        boolean isWifiSync = (auto == 1 || (auto == 0 && Device.getCurrentNetType() == 3));
        for (PushBookInfo bookInfo : pushStartShelfInfo.mPushBookInfos) {
            // Matching uses the local file path, so a book stored under a different path is not
            // counted as present.
            BookItem item = DBAdapter.getInstance().queryBook(bookInfo.getLocalPath());
            if (item != null) {
                continue;
            }
            if (FILE.isExist(bookInfo.getLocalPath())) {
                insertBookToShelf(bookInfo);
            } else {
                // The download options are filled from PushBookInfo fields exactly as listed, with
                // DRM auth off and book version 0.
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("getDRMAuth", false);
                hashMap.put("bookVersion", 0);
                hashMap.put("resourceName", bookInfo.bookMd5);
                hashMap.put("resourceId", bookInfo.downloadProgress);
                hashMap.put("resourceType", bookInfo.bookSize);
                hashMap.put("resourceVersion", bookInfo.downloadState);
                DownloadManager.getInstance().startBookDownloadSimple(bookInfo.bookType, bookInfo.getLocalPath(),
                        0, bookInfo.bookAuthor, isWifiSync, hashMap);
            }
        }
        Message message = new Message();
        message.what = 3004;
        APP.sendMessage(message);
    }

    /**
     * PUSH, 存在于物理磁盘不在数据库中的文件 插入数据库
     */
    public void insertBookToShelf(PushBookInfo bookInfo) {
        if (bookInfo == null) {
            return;
        }
        // Builds a shelf entry from the local path: the name is the file name without extension,
        // the cover path comes from PATH, and the shelf class is the one currently selected. Any
        // exception is swallowed, and the book is then not added.
        try {
            BookItem bookItem = new BookItem();
            String path = bookInfo.getLocalPath();
            bookItem.mFile = path;
            bookItem.mName = FILE.getNameNoPostfix(path);
            bookItem.mCoverPath = PATH.getCoverPathName(path);
            bookItem.mBookID = bookInfo.bookType;
            bookItem.mDownStatus = 0;
            bookItem.mDownTotalSize = 0;
            bookItem.mReadTime = System.currentTimeMillis();
            bookItem.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
            // Books inserted from a push get type 9, download status 0 and total size 0, with the
            // read time set to now.
            bookItem.mType = 9;
            DBAdapter.getInstance().insertBook(bookItem);
        } catch (Exception e) {
        }
    }

    //登录后用户信息更新，重新获取cid使用新别名上传
    public void updateUser() {
        LOG.E("dalongTest", "updateUser myLooper:" + Looper.myLooper() + " getMainLooper:" + Looper.getMainLooper() + " " + Thread.currentThread().getName());
        // The stored cid is cleared before bindAliasIfNeeded runs, so that call works from the
        // cleared state.
        PushUtils.clearDeviceCid();
        MultiPushAgent.getInstance().setDebugMode(false);
        // SDK debug mode is turned off before the alias is bound again.
        bindAliasIfNeeded();
        //登录后用户信息更新，更新nocket别名
        if (SPHelperTemp.getInstance().getBoolean("nocket_switch", true)) {
            Intent intent = new Intent("com.torbedor.nocket.action.changeaccount");
            intent.putExtra("userName", Account.getInstance().getUserName());
            APP.getAppContext().sendBroadcast(intent);
            //如果通过nocket方式推送，上传别名
            if (!TextUtils.isEmpty(SocketClient.getInstance().getDeviceIdString()) && !TextUtils.isEmpty(Account.getInstance().getUserName())) {
                // The nocket alias goes up as platform 11 only when both a socket device id and a
                // logged-in user name exist. Its success sets APP.mIsNocketStartAppPushSuccess
                // inside uploadAlias.
                uploadAlias(NocketPushAgent.getInstance().getAid(), SocketClient.getInstance().getDeviceIdString(), 11, Account.getInstance().getUserName());
            }
            // 把新的用户名通知给 nocket 服务
            Intent intent1 = new Intent(NocketHub.getInstance().getContext(), NocketService.class);
            intent1.putExtra("do_command", 4);
            intent1.putExtra("username", Account.getInstance().getUserName());
            // Command 4 with the new user name is sent to NocketService; this service call also
            // runs when the alias upload above was skipped.
            APP.getAppContext().startService(intent1);
        }
    }

    /**
     * 加载缓存的订阅信息
     */
    private void loadCachedData() {
        // Reloads both subscription caches into the fields they fill.
        pushItems = PushUtils.loadSubscribeInfo();
        pushTags = PushUtils.loadUnsubscribeInfo();
    }

    /**
     * Posts a notification with no image. When shelfPushType is 3, it merges this push's filtered
     * books into the shared "books updated" notification under id -1000. Otherwise it posts a
     * standard notification under the given notifyId.
     */
    public void showNotification(Context context, PushItem item, Intent intent, int notifyId) {
        // shelfPushType comes from the last showNotificationByStyle call, so this method depends
        // on being called after it for the same push.
        if (shelfPushType == 3) {
            ArrayList<PushBookInfo> bookInfos = pushBookInfos.remove(item.mPushID);
            if (bookInfos == null || bookInfos.size() == 0) {
                return;
            }

            // The builder keeps the push's own title and content only until the merge below
            // replaces them with the book summary and count.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setSmallIcon(Util.getNotificationIconId())
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true);
            String title = item.mPushTitle;
            String content = item.mPushContent;
            Intent deleteIntent = new Intent();
            deleteIntent.setAction("com.torbedor.iReader.push.remove");
            // The delete PendingIntent uses request code 0 and no flags, so every shelf
            // notification shares one removal broadcast, the same as in showDefaultNotification.
            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, 0);
            mBuilder.setDeleteIntent(deletePendingIntent);
            String oldContent = SPHelperTemp.getInstance().getString("PUSH_BU_REMOVE_PF", "");
            int oldNum = SPHelperTemp.getInstance().getInt("PUSH_BU_NUM_PF", 0);

            StringBuilder builder = new StringBuilder();
            for (PushBookInfo bookInfo : bookInfos) {
                builder.append(bookInfo.bookName + "已更新至");
                builder.append(bookInfo.coverUrl);
                builder.append(",");
            }
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
            // The merge follows showDefaultNotification: new text first, then the stored text,
            // with the count added up. The result is written back to SPHelperTemp for the next
            // update.
            if (!TextUtils.isEmpty(oldContent)) {
                content = builder.toString() + "," + oldContent;
                oldNum = oldNum + bookInfos.size();
                title = oldNum + "本书有更新";
                LOG.E("dalongTest", "content:" + content);
                LOG.E("dalongTest", "oldNum:" + oldNum);
                SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", content);
                SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", oldNum);
            } else {
                content = builder.toString();
                oldNum = bookInfos.size();
                title = oldNum + "本书有更新";
                SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", content);
                SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", oldNum);
            }
            mBuilder.setTicker(title);
            if (PushUtils.isNotSilentTime()) {
                mBuilder.setDefaults(Notification.DEFAULT_SOUND);
            }
            RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.push_style_one);
            remoteView.setTextViewText(R.id.tvTitlePush, title);
            remoteView.setTextViewText(R.id.tvContentPush, content);
            String sendTimeStr = PushUtils.formatTime(System.currentTimeMillis());
            remoteView.setTextViewText(R.id.tvTimePush, sendTimeStr);
            remoteView.setImageViewResource(R.id.ivIcon, R.mipmap.icon);
            mBuilder.setContent(remoteView);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setChannelId(NotificationChannels.getChannelId(1));
            Notification mNotification = mBuilder.build();

            // The shelf branch returns after posting, so the standard notification below is never
            // built for it.
            notificationManager.notify(-1000, mNotification);
            return;
        }

        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode++,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = item.mPushTitle;
        String content = item.mPushContent;
        // Default sound is enabled only outside silent hours.
        int defaults = PushUtils.isNotSilentTime() ? Notification.DEFAULT_SOUND : 0;

        Notification mNotification = new NotificationCompat.Builder(context)
                .setSmallIcon(Util.getNotificationIconId())
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(contentIntent)
                .setTicker(title)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setDefaults(defaults)//非静默时段添加声音
                .setChannelId(NotificationChannels.getChannelId(1)).build();
        notificationManager.notify(notifyId, mNotification);
    }

    /**
     * Removes a posted notification by id. Errors from the system service are logged rather than
     * passed to the caller.
     */
    public void cancelNotification(int notifyId) {
        try {
            if (null != notificationManager) {
                notificationManager.cancel(notifyId);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 存储可用时，将设备 cid 作为别名绑定；本地没有 cid 时先从服务器获取
     */
    public void bindAliasIfNeeded() {
        // Nothing is bound while shared storage is unavailable or the backup directory is missing.
        if (!StorageUtil.isStorageReady(false)) {
            return;
        }

        File file = new File(PATH.getBackupDir());
        if (!file.exists()) {
            return;
        }
        String deviceCid = PushUtils.loadDeviceCid();
        LOG.E("ALIAS", "cid :" + deviceCid);
        // With no stored cid, one is first fetched from the server, and that response then saves
        // and binds it. Otherwise the stored cid is bound at once.
        if (TextUtils.isEmpty(deviceCid)) {
            fetchAliasFromServer();
        } else {
            MultiPushAgent.getInstance().bindAlias(APP.getAppContext(), deviceCid);
        }
    }

    /**
     * Callback for the alias-set result. It records success, and on failure sends a tracking event
     * carrying the stored cid joined with the alias.
     */
    public void onAliasSet(boolean success, String alias) {
        LOG.E("dalongTest", "set alias result:" + success);
        aliasSuccess = success;
        if (!success) {
            BEvent.event("yunba_alias_fail", PushUtils.loadDeviceCid() + alias);
        }
    }

    /**
     * Requests a device id from the server. A response with code 0 and a non-empty body is saved
     * as the device cid and bound as the alias. Failures only clear aliasSuccess.
     */
    private void fetchAliasFromServer() {
        // Any earlier request is cancelled first, so at most one alias fetch runs and a late
        // response from an older request cannot also bind.
        if (aliasChannel != null) {
            aliasChannel.cancel();
            aliasChannel = null;
        }
        aliasChannel = new HttpChannel();
        aliasChannel.setOnHttpEventListener(new HttpChannelListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onHttpEvent(HttpRequestTask task, int eventType, Object obj) {
                switch (eventType) {
                    case 5:
                        try {
                            String jsonString = (String) obj;
                            if (!TextUtils.isEmpty(jsonString)) {
                                JSONObject jsonObject = new JSONObject(jsonString);
                                int code = jsonObject.optInt("code");
                                String body = jsonObject.optString("body");
                                LOG.E("ALIAS", "get alias success :" + body);
                                // Both conditions are needed: a non-zero code or an empty body
                                // leaves the stored cid unchanged, and nothing is bound.
                                if (code == 0 && !TextUtils.isEmpty(body)) {
                                    PushUtils.saveDeviceCid(body);
                                    MultiPushAgent.getInstance().bindAlias(APP.getAppContext(), body);
                                }
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                        break;

                    // Event 0 and any other non-5 event both mark the alias as not set.
                    case 0:
                        aliasSuccess = false;
                        break;

                    default:
                        aliasSuccess = false;
                        break;
                }
            }
        });
        String requestURL = URL.appendURLParam(URL.URL_UUID_YUNBA);
        LOG.E("ALIAS", "to get alias requestURL:" + requestURL);
        aliasChannel.get(requestURL);
    }

    /**
     * 处理推送Type为0时候的逻辑
     */
    public void handleTypeZeroPush(Context context, PushItem item) {
        if (item == null) {
            return;
        }
        String pushData = item.mPushData;
        if (TextUtils.isEmpty(pushData)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(pushData);
            // Only payloads whose type is 0 go on to showPush. Other types, unparsable JSON or a
            // missing type (which reads as 0 through optInt) are handled as the code shows: a
            // missing type is shown, and bad JSON is logged.
            int type = json.optInt("type");
            if (type == 0) {
                showPush(context, item);
                return;
            }
        } catch (JSONException e) {
            LOG.E("PushManager", "PushManager:doAction2Push exception");
        }
    }

    /**
     * 处理推送Type为1,2,3,4,6时候的逻辑
     */
    public void handleMultiTypePush(Context context, final PushItem item) {
        if (item == null) {
            return;
        }
        String pushData = item.mPushData;
        if (TextUtils.isEmpty(pushData)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(pushData);
            int type = json.optInt("type");
            // getJSONObject throws when data is missing, and the catch below then drops the whole
            // push.
            JSONObject dataObject = json.getJSONObject("data");
            // Type 1 shows the desc text as a toast, but only when a current Activity exists and
            // is not stopped. Activities of other classes count as not stopped.
            if (type == 1) {
                String message = dataObject.optString("desc");
                Activity activity = APP.getCurrActivity();
                if (activity != null) {
                    boolean isActivityStop = false;
                    if (activity instanceof ActivityBase) {
                        isActivityStop = ((ActivityBase) activity).isStoped();
                    } else if (activity instanceof WelcomeActivity) {
                        isActivityStop = ((WelcomeActivity) activity).isStopped();
                    }
                    if (!isActivityStop) {
                        APP.showToast(message);
                    }
                }
            } else if (type == 2) {
                // Type 2 adds the pushed count to the stored unread count and broadcasts the sum
                // only when it is above zero. For example, num 3 with 2 stored gives 5, stored and
                // broadcast.
                int newNum = dataObject.optInt("num");
                int oldNum = PushManager2.getInstance().getUnreadNum();
                int newUnRead = newNum + oldNum;

                PushManager2.getInstance().setUnreadNum(newUnRead);
                if (newUnRead > 0) {
                    PushBroadcastReceiver.sendUnreadNum(context, newUnRead);
                }

            } else if (type == 3) {
                // Type 3 requires source_type, and a missing one throws. Source 0 adds to the
                // unread count like type 2. Source 1 asks for a pull through notify_url and
                // module_type. Other values do nothing.
                int sourceType = dataObject.getInt("source_type");
                if (sourceType == 0) {
                    int newNum = dataObject.optInt("num", 0);
                    int oldNum = PushManager2.getInstance().getUnreadNum();
                    int newUnRead = newNum + oldNum;
                    PushManager2.getInstance().setUnreadNum(newUnRead);
                    if (newUnRead > 0) PushBroadcastReceiver.sendUnreadNum(context, newUnRead);
                } else if (sourceType == 1) {
                    JSONObject sourceObj = dataObject.optJSONObject("source");
                    String notifyUrl = null;
                    String moduleType = null;
                    if (sourceObj != null) {
                        notifyUrl = sourceObj.optString("notify_url");
                        moduleType = sourceObj.optString("module_type");
                    }
                    // A non-empty sub_type is added to PredCache and saved before the pull
                    // broadcast is sent.
                    if (sourceObj != null) {
                        String prePage = sourceObj.optString("sub_type");
                        if (!TextUtils.isEmpty(prePage)) {
                            PredCache.getInstance().add(prePage);
                            PredCache.getInstance().savePending();
                        }
                    }
                    // The pull request is sent even when source is missing, in which case both
                    // values are null.
                    PushBroadcastReceiver.sendPullRequest(context, notifyUrl, moduleType);
                }
            } else if (type == 4) {
                final String desc = dataObject.optString("desc");
                final String url = dataObject.optString("url");
                final String popTitle = dataObject.optString("popTitle");
                // Type 4 is shown as a notification only when BreakPayDialog reports its
                // notification state as shown; otherwise desc, url and popTitle are stored for the
                // dialog.
                if (BreakPayDialog.isNotificationShown()) {
                    showPush(context, item);
                } else {
                    BreakPayDialog.saveDialogInfo(desc, url, popTitle);
                }
            } else if (type == 6) {
                final int bookId = dataObject.optInt("book_id");
                final int chapterId = dataObject.optInt("chapterCount");
                // 记录章节数，书架中有此书时展示推送
                BookItem item1 = DBAdapter.getInstance().queryBookID(bookId);
                // The highest chapterCount seen per book is kept under "bookKey" plus the book id.
                // For example, a stored 35 and a pushed 40 give 40, while a pushed 30 keeps 35.
                int count = TmpBookPrefs.getInstance().getInt("bookKey" + bookId, 0);
                TmpBookPrefs.getInstance().putInt("bookKey" + bookId, Math.max(chapterId, count));
                if (item1 != null) {
                    showPush(context, item);
                }
            }
        } catch (JSONException e) {
            LOG.E("PushManager", "PushManager:doAction8Push() exception");
        }
    }

    /**
     * Reads the command type from the payload itself, by passing -1.
     */
    public void handlePush(Context context, PushItem item) {
        dispatchPushByType(context, item, -1);
    }

    /**
     * Push处理分发
     *
     * @param bundleType 为 -1 时从推送数据的 type 字段读取，并取 data 字段作为数据
     */
    public void dispatchPushByType(final Context context, final PushItem item, int bundleType) {
        if (item == null) {
            return;
        }
        String pushData = item.mPushData;
        if (TextUtils.isEmpty(pushData)) {
            return;
        }

        try {
            JSONObject json = new JSONObject(pushData);
            JSONObject dataObject;
            // With -1, the type comes from the payload's type field and the arguments from its
            // data object. Otherwise the caller's type applies, and the whole payload is used as
            // the arguments.
            if (bundleType == -1) {
                bundleType = json.optInt("type");
                dataObject = json.getJSONObject("data");
            } else {
                dataObject = json;
            }
            if (bundleType == 1) {
                // Bit 0 of monitor_flag chooses a full report. For example, a flag of 3 gives 3 &
                // 1 = 1, which is true, and a flag of 2 gives false.
                boolean isReportAll = (dataObject.optInt("monitor_flag", 0) & 0x01) == 0x01;
                MonitorUploadManager.startUpload(isReportAll);
            } else if (bundleType == 2) {
                String id = dataObject.optString("id");
                boolean isUpload = dataObject.optBoolean("upload_body");
                // upload_url is required, and a missing one throws JSONException, which the empty
                // catch below drops together with the whole command.
                final String urlUpload = dataObject.getString("upload_url");
                final boolean isPing = dataObject.optBoolean("with_ping");
                JSONArray urls = dataObject.optJSONArray("urls");
                if (urls != null) {
                    for (int i = 0; i < urls.length(); i++) {
                        final String reqURL = urls.optString(i);
                        if (!TextUtils.isEmpty(reqURL)) {
                            // Each URL is saved under the cache directory by appending the URL
                            // text to the directory path.
                            final String respPath = PATH.getCacheDir() + reqURL;
                            // Targets whose canonical path leaves the cache directory are skipped.
                            // For example, a URL of "../x" resolves outside the directory and is
                            // not downloaded.
                            if (!isPathInsideDir(PATH.getCacheDir(), respPath)) {
                                continue;
                            }
                            final HttpChannel channel = new HttpChannel();
                            channel.setRecordStats(true);
                            // Retries are off, so the recorded stats describe a single attempt.
                            channel.setMaxRetry(0);
                            final String alertId = id;
                            channel.setOnHttpEventListener(new HttpChannelListener() {
                                {
                                    if (Boolean.FALSE) {
                                        System.out.println(Predicate.class);
                                    }
                                }

                                @Override
                                public void onHttpEvent(HttpRequestTask task, int eventType, Object obj) {
                                    switch (eventType) {
                                        // On event 0, stats are reported with the upload marked
                                        // off, whatever upload_body said.
                                        case 0:
                                            reportChannelStats(alertId, isPing, channel, false, null);
                                            break;
                                        case 7:
                                            reportChannelStats(alertId, isPing, channel, isUpload, urlUpload);
                                            // After event 7, the downloaded file at respPath is
                                            // posted as a form to upload_url when upload_body was
                                            // true.
                                            if (isUpload) {
                                                HttpChannel channel2 = new HttpChannel();
                                                channel2.postFormToFile(urlUpload, null, respPath, true);
                                            }
                                            break;
                                    }
                                }
                            });
                            // Each URL gets its own channel and listener; the common URL
                            // parameters are appended only to the request, not to the saved file
                            // name.
                            channel.download(URL.appendURLParam(reqURL), respPath);
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. A
     * separator is appended to the base so that "/cacheX" does not match "/cache". An I/O error
     * counts as outside.
     */
    private static boolean isPathInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds one JSON record from the channel's host, path and timing and error stats, adds the
     * local network environment, and may add a ping. It then uploads the record under a fixed tag.
     * A JSON error is logged, and the partial record is still uploaded.
     */
    private void reportChannelStats(String alertID, boolean isReportPing, HttpChannel channel, boolean isUpload, String urlUpload) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", alertID);
            jsonObject.put("protocol", channel.stats.protocol);
            jsonObject.put("host", channel.host);
            jsonObject.put("path", channel.path);
            jsonObject.put("connect_latency", channel.stats.connectLatency);
            jsonObject.put("tls_latency", channel.stats.tlsLatency);
            jsonObject.put("request_latency", channel.stats.requestLatency);
            jsonObject.put("response_latency", channel.stats.responseLatency);
            jsonObject.put("total_latency", channel.stats.totalLatency);
            jsonObject.put("err_name", channel.stats.errName);
            jsonObject.put("err_detail", channel.stats.errDetail);
            jsonObject.put("socket_reused", channel.stats.socketReused);
            NetworkErrorReporter.getInstance().recordLocalNetEnvironment(jsonObject);
            if (isReportPing) {
                StringBuffer sbPing = new StringBuffer();
                // One ping to the remote IP recorded in the stats is run, and its output is stored
                // as text.
                NetworkUtil2.appendPing(channel.stats.remoteIp, 1, sbPing);
                jsonObject.put("ping", sbPing.toString());
            }
            if (isUpload) {
                jsonObject.put("uploaded_to", urlUpload);
            }
        } catch (JSONException e) {
            LOG.e(e);
        }
        NetworkErrorReporter.getInstance().upload(jsonObject, "ireader.client.force_test");
    }

    /**
     * Forwards the event map to BEvent.pushEvent with true and null as the extra arguments.
     */
    public static void trackPushEvent(ArrayMap<String, String> map) {
        BEvent.pushEvent(map, true, null);
    }
}
