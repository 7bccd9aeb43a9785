/*
 * Shows and removes an ongoing foreground notification for a book, driven by intents sent to this
 * service. showReadNotification packs the book id, type, title, message, cover and caller activity
 * into an ACTION_SHOW intent. onStartCommand routes that intent through refreshNotification, which
 * clears any current notification and then builds the new one on the UI thread. The built
 * RemoteViews and Notification are kept in fields so that a later cover download can patch and
 * repost them. The close button broadcasts ACTION_HIDE; NotificationReceiver turns that broadcast
 * back into a service intent, which tears everything down and stops the service.
 */
package com.torbedor.iReader.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.EventActivity;

import com.torbedor.net.HttpChannel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import statistics.StatisticsUtil;
import com.torbedor.iReader.thirdplatform.push.NotificationChannels;
import com.torbedor.iReader.tools.BitmapUtil;

public class BackgroundService extends Service {
    public static final String ACTION_SHOW_NOTIFICATION = "com.vellelor.iReaderFree.book.notification.show";
    /**
     * Used both as the service action that removes the notification and as the broadcast action
     * sent by its close button.
     */
    public static final String ACTION_HIDE_NOTIFICATION = "com.vellelor.iReaderFree.book.notification.hide";
    /**
     * Notification types carried in EXTRA_TYPE; only 0, 1 and 3 are displayed, and any other value
     * makes the service stop itself.
     */
    public static final int TYPE_READING_NOTICE = 0;
    public static final int TYPE_NEW_NOTICE_ONE = 1;
    public static final int TYPE_NEW_NOTICE_TWO = 2;
    public static final int TYPE_CONTINUE_READING = 3;
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_BOOK_ID = "book_id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_COVER = "cover";
    public static final String EXTRA_ACTIVITY_CLASS = "activity_class";
    /**
     * The single id passed to every startForeground call, so each new notification replaces the
     * previous one.
     */
    public static final int NOTIFICATION_ID = 7001002;
    /**
     * Current notification state, set at the end of showNotification and cleared by
     * stopNotification; the delayed cover callback reads remoteViews and notification through
     * these fields.
     */
    public NotificationReceiver receiver;
    public HttpChannel netChannel;
    public RemoteViews remoteViews;
    public Notification notification;
    public static final String RANK_URL = "https://ah2.bookapp.example/zybk/rank/index";

    public BackgroundService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A started-only service; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action, or with another action, are ignored and only the default
        // start result is returned.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case ACTION_SHOW_NOTIFICATION:
                        refreshNotification(intent.getExtras());
                        break;
                    case ACTION_HIDE_NOTIFICATION:
                        stopNotification(true);
                        break;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 删除通知栏
     */
    private void stopNotification(boolean needStopSelf) {
        if (notification != null) {
            // stopForeground(true) also removes the notification from the status bar.
            stopForeground(true);
            remoteViews = null;
            notification = null;
        }
        // Unregistering here keeps the receiver from being registered twice when
        // refreshNotification shows a new notification.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        if (netChannel != null) {
            netChannel.cancel();
        }
        // refreshNotification passes false, so the service keeps running while the replacement
        // notification is built.
        if (needStopSelf) {
            stopSelf();
        }
    }

    /**
     * 刷新通知栏
     */
    private void refreshNotification(Bundle bundle) {
        // Clearing first means a show request always replaces, rather than stacks on, the existing
        // notification, receiver and views.
        stopNotification(false);
        // No JSON is passed here, so all text and cover values come from the bundle and noticeType
        // stays at old_1.
        showNotificationOnUiThread(bundle, null);
    }

    /**
     * 构建关闭按钮的点击PendingIntent
     */
    private PendingIntent createHidePendingIntent(Context context, String eventContent, int bookId) {
        // The action matches the filter registered in showNotification, so tapping close reaches
        // NotificationReceiver.
        Intent intent = new Intent(ACTION_HIDE_NOTIFICATION);
        intent.putExtra("eventContent", eventContent);
        intent.putExtra("bookId", bookId);
        // Request code 0 with FLAG_UPDATE_CURRENT means every close intent shares one
        // PendingIntent whose extras are replaced by the latest values.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * 从JSON或者bundle获取字符串
     */
    private String getStringFromJsonOrBundle(JSONObject object, String key, Bundle bundle, String key2) {
        // optString yields an empty string for a missing key, so a missing or empty JSON value
        // falls back to the bundle; e.g. with object null and key2 EXTRA_TITLE, the title extra is
        // returned.
        String result = object != null ? object.optString(key) : null;
        return TextUtils.isEmpty(result) && bundle != null ? bundle.getString(key2) : result;
    }

    /**
     * 构建ContentPendingIntent
     */
    private PendingIntent createContentPendingIntent(Context context, String activityClassName, int type, int bookId) {
        // Two-step launch: the given activity class comes first, then EventActivity on top with
        // book id and type, so backing out of EventActivity lands in the app.
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setClassName(context, activityClassName);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        Intent eventIntent = new Intent();
        eventIntent.setClass(context, EventActivity.class);
        eventIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        eventIntent.putExtra(EXTRA_BOOK_ID, bookId);
        eventIntent.putExtra(EXTRA_TYPE, type);

        final Intent[] intents = new Intent[]{launchIntent, eventIntent};
        // type doubles as the request code, so different types stay separate PendingIntents while
        // a repeat of the same type updates the extras; e.g. a button jumpType of 3 shares a
        // PendingIntent with notice type 3.
        return PendingIntent.getActivities(context, type, intents, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * 构建通知布局
     */
    private RemoteViews createRemoteViews() {
        return new RemoteViews(getPackageName(), R.layout.layout_notification_background);
    }

    /**
     * 构建Notification
     */
    private Notification buildNotification(RemoteViews remoteViews, PendingIntent contentPendingIntent) {
        // Ongoing and not auto-cancelled, so the notification stays until stopNotification removes
        // it.
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(Util.getNotificationIconId())
                .setContent(remoteViews)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(contentPendingIntent);
        // Android 8.0 and above require a channel id for the notification to be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NotificationChannels.getChannelId(4));
        }
        return builder.build();
    }

    /**
     * 完成通知显示，包括图片下载、埋点上报等
     */
    private void showNotification(int type, Bundle bundle, JSONObject jsonObject) {
        // This label is only carried on the close button intent as eventContent.
        String reportContent = type == TYPE_READING_NOTICE ? "阅读中系统通知栏" : "有阅读记录系统通知栏";

        // 初始化RemoteViews
        RemoteViews remoteViews = createRemoteViews();

        // 构建标题描述布局
        remoteViews.setTextViewText(R.id.id_title, getStringFromJsonOrBundle(jsonObject, "title", bundle, EXTRA_TITLE));
        remoteViews.setTextViewText(R.id.id_msg, getStringFromJsonOrBundle(jsonObject, "desc", bundle, EXTRA_MESSAGE));

        // 构建关闭按钮的点击PendingIntent
        remoteViews.setOnClickPendingIntent(R.id.id_hide, createHidePendingIntent(this, reportContent, bundle.getInt(EXTRA_BOOK_ID)));

        // Falls back to old_1 when there is no JSON or no noticeType key.
        String noticeType = "old_1";// 默认按原来样式处理
        JSONObject buttonConf = null;

        boolean showRead = true;
        boolean showAction = false;

        if (jsonObject != null) {
            noticeType = jsonObject.optString("noticeType", noticeType);
            buttonConf = jsonObject.optJSONObject("buttonConf");
        }
        // new-1 shows both the read and action buttons, new-2 only the action button, and anything
        // else only the read button.
        switch (noticeType) {
            case "new-1":
                showAction = true;
                showRead = true;
                break;
            case "new-2":
                showAction = true;
                showRead = false;
                break;
            case "old_1":
            default:
                showAction = false;
                showRead = true;
                break;
        }

        if (showRead) {
            remoteViews.setViewVisibility(R.id.id_read, View.VISIBLE);
            // The reading and continue-reading types get the continue label; TYPE_NEW_NOTICE_ONE
            // gets the other label.
            if (type == TYPE_READING_NOTICE || type == TYPE_CONTINUE_READING) {
                remoteViews.setTextViewText(R.id.id_read, "继续阅读");
            } else {
                remoteViews.setTextViewText(R.id.id_read, "去看看");
            }
        } else {
            remoteViews.setViewVisibility(R.id.id_read, View.GONE);
        }

        // The action button needs both a new style and non-empty buttonConf content; its click
        // passes jumpType as the type given to EventActivity and as the request code.
        if (showAction && buttonConf != null && !TextUtils.isEmpty(buttonConf.optString("content"))) {
            remoteViews.setViewVisibility(R.id.id_action, View.VISIBLE);
            remoteViews.setTextViewText(R.id.id_action, buttonConf.optString("content"));
            remoteViews.setOnClickPendingIntent(R.id.id_action, createContentPendingIntent(this, bundle.getString(EXTRA_ACTIVITY_CLASS), buttonConf.optInt("jumpType"), bundle.getInt(EXTRA_BOOK_ID)));
        } else {
            remoteViews.setViewVisibility(R.id.id_action, View.GONE);
        }

        String coverUrl = getStringFromJsonOrBundle(jsonObject, "img", bundle, EXTRA_COVER);
        // 构建书籍封面布局
        if (!TextUtils.isEmpty(coverUrl)) {
            remoteViews.setViewVisibility(R.id.id_default_cover, View.GONE);
            remoteViews.setViewVisibility(R.id.id_cover, View.VISIBLE);
            // The default cover stays in place until the downloaded bitmap arrives.
            remoteViews.setImageViewResource(R.id.id_cover, R.drawable.book_cover_default);

            // Target decode size for the cover: 33 dp by 44 dp converted to pixels.
            int pixel25 = Util.dipToPixel2(this, 33);
            int pixel36 = Util.dipToPixel2(this, 44);
            PluginRely.loadImage(coverUrl, new ZyImageLoaderListener() {
                @Override
                public void onResponse(Bitmap bitmap, String imageUriString, boolean cache) {
                    // The bitmap is applied after 400 ms on the application handler. The
                    // callback reads the service fields at that point, not the local views, so it
                    // updates whatever notification is current then.
                    IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If stopNotification ran during the delay, remoteViews is null and
                            // the bitmap is dropped; an invalid bitmap is skipped too.
                            if (!BitmapUtil.isInvalid(bitmap) && BackgroundService.this.remoteViews != null) {
                                BackgroundService.this.remoteViews.setImageViewBitmap(R.id.id_cover, BitmapUtil.toRoundCorner(bitmap, Util.dipToPixel2(BackgroundService.this, 3)));
                                if (BackgroundService.this.notification != null) {
                                    // Calling startForeground again with the same id reposts the
                                    // notification, so the changed RemoteViews appear.
                                    startForeground(NOTIFICATION_ID, BackgroundService.this.notification);
                                }
                            }
                        }
                    }, 400L);
                }

                @Override
                public void onError(Exception ex, String imageUriString, Drawable errorDrawable) {
                    // On failure the default cover set above stays.
                    LOG.e(ex);
                }
            }, pixel25, pixel36, Bitmap.Config.ARGB_8888);
        } else {
            remoteViews.setViewVisibility(R.id.id_default_cover, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.id_cover, View.GONE);
            remoteViews.setImageViewResource(R.id.id_default_cover, R.mipmap.icon);
        }

        // 构建点击事件PendingIntent
        PendingIntent contentPendingIntent = createContentPendingIntent(this, bundle.getString(EXTRA_ACTIVITY_CLASS), type, bundle.getInt(EXTRA_BOOK_ID));

        // Tapping the notification body opens the caller activity and then EventActivity with this
        // notification's type.
        Notification notification = buildNotification(remoteViews, contentPendingIntent);
        startForeground(NOTIFICATION_ID, notification);// 第一个参数：通知的唯一标识
        // The cover callback reads these fields, so they must describe the notification just
        // passed to startForeground.
        this.notification = notification;
        this.remoteViews = remoteViews;
        // 注册广播接收者
        this.receiver = new NotificationReceiver();
        // Registered for each notification and unregistered in stopNotification.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_HIDE_NOTIFICATION);
        registerReceiver(receiver, intentFilter);

        // 埋点
        try {
            // Reports a display event with the book id as a string; any failure is only printed,
            // so the notification still stands.
            JSONObject object = new JSONObject();
            object.put("pointId", "1586");
            JSONArray bookInfo = new JSONArray();
            JSONObject bookObject = new JSONObject();
            StatisticsUtil.putString(bookObject, "book_id", String.valueOf(bundle.getInt(EXTRA_BOOK_ID)));
            bookInfo.put(bookObject);
            object.put("bookInfo", bookInfo);
            StatisticsUtil.trackEvent("pop_push", object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * UI线程显示通知
     */
    private void showNotificationOnUiThread(final Bundle bundle, @Nullable final JSONObject jsonObject) {
        PluginRely.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A missing type defaults to TYPE_NEW_NOTICE_ONE; TYPE_NEW_NOTICE_TWO and unknown
                // types stop the service instead of showing anything.
                int type = bundle.getInt(EXTRA_TYPE, TYPE_NEW_NOTICE_ONE);
                if (type == TYPE_READING_NOTICE || type == TYPE_NEW_NOTICE_ONE || type == TYPE_CONTINUE_READING) {
                    showNotification(type, bundle, jsonObject);
                } else {
                    stopNotification(true);
                }
            }
        });
    }

    /**
     * Receives the close button broadcast and turns it into a hide request to the service.
     */
    public static class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_HIDE_NOTIFICATION.equals(intent.getAction())) {
                hideNotification(context);
            }
        }
    }

    public static void hideNotification(Context context) {
        // Sends the hide request only while the service runs, so closing never starts a stopped
        // service just to stop it.
        if (isServiceRunning(context, BackgroundService.class)) {
            Intent service = new Intent(context, BackgroundService.class);
            service.setAction(BackgroundService.ACTION_HIDE_NOTIFICATION);
            try {
                context.startService(service);
            } catch (Exception e) {
                // A failure to start the service is handed to CrashHandler rather than thrown to
                // the caller.
                CrashHandler.throwCustomCrash(e);
            }
        }
    }

    /**
     * 判断某Service是否在Android系统中运行
     *
     * @param context
     * @param serviceClass
     * @return false：没有运行；true：正在运行
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        // Walks the running services list and matches by fully qualified class name; returns false
        // when none matches.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : list) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entry point for callers: the activity's class name is stored so that tapping the
     * notification relaunches that activity.
     */
    public static void showReadNotification(Activity activity, int type, int bookId, String title, String message, String cover) {
        Intent service = new Intent(activity, BackgroundService.class);
        service.setAction(BackgroundService.ACTION_SHOW_NOTIFICATION);
        service.putExtra(EXTRA_ACTIVITY_CLASS, activity.getClass().getName());
        service.putExtra(EXTRA_TYPE, type);
        service.putExtra(EXTRA_BOOK_ID, bookId);
        service.putExtra(EXTRA_TITLE, title);
        service.putExtra(EXTRA_MESSAGE, message);
        service.putExtra(EXTRA_COVER, cover);
        try {
            activity.startService(service);
        } catch (Exception e) {
            CrashHandler.throwCustomCrash(e);
        }
    }
}
