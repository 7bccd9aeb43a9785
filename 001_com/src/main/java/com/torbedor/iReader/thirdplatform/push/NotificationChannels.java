/*
 * Maps a channel type to a fixed Android notification channel ID and registers that channel with
 * the system on first use. Each getChannelId call runs the matching create method. On Android 8.0
 * (O) and later, that method builds the channel once and caches it in a static field, so later
 * calls skip registration. On older releases only the ID is returned. The activity channel uses
 * default importance, while audio and progress use low importance.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.torbedor.iReader.app.APP;

public class NotificationChannels {

    public static final int CHANNEL_TYPE_ACTIVITY = 1;
    public static final int CHANNEL_TYPE_AUDIO = 2;
    public static final int CHANNEL_TYPE_PROGRESS = 3;

    private static final String ID_ACTIVITY = "1";
    private static final String NAME_ACTIVITY = "活动通知";

    private static final String ID_AUDIO = "2";
    private static final String NAME_AUDIO = "音频通知";

    private static final String ID_PROGRESS = "3";
    private static final String NAME_PROGRESS = "进度通知";

    /**
     * Non-null only after a create method has run on O or later; volatile so other threads see the
     * cached channel.
     */
    private static volatile NotificationChannel activityChannel;
    private static volatile NotificationChannel audioChannel;
    private static volatile NotificationChannel progressChannel;

    /**
     * Any type other than CHANNEL_TYPE_AUDIO or CHANNEL_TYPE_PROGRESS, such as 0 or 7, falls
     * through to the activity channel and returns "1".
     */
    public static String getChannelId(int channelType) {
        switch (channelType) {
            case CHANNEL_TYPE_AUDIO:
                createAudioChannel();
                return ID_AUDIO;
            case CHANNEL_TYPE_PROGRESS:
                createProgressChannel();
                return ID_PROGRESS;
            case CHANNEL_TYPE_ACTIVITY:
            default:
                createActivityChannel();
                return ID_ACTIVITY;
        }
    }

    @SuppressLint("WrongConstant")
    private static void createActivityChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // In all three create methods the field is set before the manager lookup. If
        // getSystemService returns null, the channel stays unregistered and later calls do not
        // retry.
        if (activityChannel == null) {
            activityChannel = new NotificationChannel(ID_ACTIVITY, NAME_ACTIVITY, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(activityChannel);
            }
        }
    }

    @SuppressLint("WrongConstant")
    private static void createAudioChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (audioChannel == null) {
            audioChannel = new NotificationChannel(ID_AUDIO, NAME_AUDIO, NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(audioChannel);
            }
        }
    }

    @SuppressLint("WrongConstant")
    private static void createProgressChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (progressChannel == null) {
            progressChannel = new NotificationChannel(ID_PROGRESS, NAME_PROGRESS, NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(progressChannel);
            }
        }
    }
}
