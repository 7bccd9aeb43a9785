/*
 * Voice playback service that turns start intents into calls on the VoicePlayer singleton and
 * gives AudioNotificationServiceBase the values it asks for: notification id 2, the notification
 * action strings, the two media action suffixes and ClubPlayerActivity. onStartCommand matches the
 * intent action against the ACTION_* constants and runs the matching helper. It then always hands
 * the same intent to the base class, so the base sees every start, including those with no action
 * or an unmatched one. Each helper reads its own extras, such as task, showDialog or speed, and
 * forwards them.
 */
package com.torbedor.iReader.service;

import android.content.Intent;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayer;

import java.util.ArrayList;

@VersionCode(750)
public class VoiceService extends AudioNotificationServiceBase {
    /**
     * Returned by getServiceId as the id that the base class receives.
     */
    public static final int FOREGROUND_NOTIFICATION_ID = 2;

    /**
     * Actions are compared as exact strings, so senders must use these constants verbatim; their
     * prefix differs in case from the media suffixes returned further down.
     */
    public static final String ACTION_SHOW_NOTIFICATION = "com.torbedor.ireader.voice.shownotification";
    public static final String ACTION_UPDATE_NOTIFICATION = "com.torbedor.ireader.voice.updatenotification";
    public static final String ACTION_CLEAR_NOTIFICATION = "com.torbedor.ireader.voice.clearnotification";
    public static final String ACTION_STOP_FOREGROUND = "com.torbedor.ireader.voice.stopforground";
    public static final String ACTION_START_FOREGROUND = "com.torbedor.ireader.voice.startforground";

    // 添加多种action，用于区别不同的控制命令
    public static final String ACTION_RELEASE_LOCK = "com.torbedor.ireader.voice.releaselock";
    public static final String ACTION_PLAY = "com.torbedor.ireader.voice.play";
    public static final String ACTION_PAUSE = "com.torbedor.ireader.voice.pause";
    public static final String ACTION_STOP = "com.torbedor.ireader.voice.stop";
    public static final String ACTION_SPEED = "com.torbedor.ireader.voice.speed";
    public static final String ACTION_SEEK_BY = "com.torbedor.ireader.voice.seekby";

    // 设置朗读列表
    public static final String ACTION_SET_PLAYLIST = "com.torbedor.ireader.voice.setplaylist";

    public VoiceService() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A switch on a null String throws NullPointerException, so a null intent or action skips
        // the switch and goes straight to the base class.
        if (null != intent && null != intent.getAction()) {
            switch (intent.getAction()) {
                case ACTION_PLAY:
                    playFromIntent(intent);

                    break;
                case ACTION_PAUSE:
                    pauseFromIntent(intent);
                    break;
                case ACTION_STOP:
                    stopFromIntent(intent);
                    break;
                case ACTION_SPEED:
                    setSpeedFromIntent(intent);
                    break;
                case ACTION_SEEK_BY:
                    seekByFromIntent(intent);
                    break;
                case ACTION_RELEASE_LOCK:
                    // releaseLocks is inherited from the base class.
                    releaseLocks();
                    break;
                case ACTION_SET_PLAYLIST:
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public Class getActivityClass() {
        return ClubPlayerActivity.class;
    }

    private void playFromIntent(Intent intent) {
        // The task extra must be a ChapterBean or the cast throws ClassCastException;
        // playChapterBean receives null when the extra is absent.
        ChapterBean chapterBean = (ChapterBean) intent.getSerializableExtra("task");
        // showDialog defaults to true and is stored before playChapterBean runs, so playback
        // starts with the flag already set.
        VoicePlayer.getInstance().mNoWifiTipShown = intent.getBooleanExtra("showDialog", true);
        VoicePlayer.getInstance().playChapterBean(chapterBean);

    }

    private void pauseFromIntent(Intent intent) {
        VoicePlayer.getInstance().pause();
    }

    private void stopFromIntent(Intent intent) {
        VoicePlayer.getInstance().stop();
    }

    private void setPlaylistFromIntent(Intent intent) {
        ArrayList list = (ArrayList) intent.getSerializableExtra("list");
        String name = intent.getStringExtra("name");
        VoicePlayer.getInstance().setChapterList(list, name);
    }

    private void setSpeedFromIntent(Intent intent) {
        // A missing speed extra gives 1.0f, which is passed to setPlaybackRate unchanged.
        float speed = intent.getFloatExtra("speed", 1.0f);
        VoicePlayer.getInstance().setPlaybackRate(speed);
    }

    private void seekByFromIntent(Intent intent) {
        // Reads the same task extra as playFromIntent and passes the ChapterBean, or null when the
        // extra is absent, to seekOrPlay.
        ChapterBean chapterBean = (ChapterBean) intent.getSerializableExtra("task");
        VoicePlayer.getInstance().seekOrPlay(chapterBean);
    }

    @Override
    public int getServiceId() {
        return FOREGROUND_NOTIFICATION_ID;
    }

    @Override
    public String getActionStart() {
        return ACTION_SHOW_NOTIFICATION;
    }

    @Override
    public String getActionStatus() {
        return ACTION_UPDATE_NOTIFICATION;
    }

    @Override
    public String getActionStop() {
        return ACTION_CLEAR_NOTIFICATION;
    }

    @Override
    public String getPlayActionSuffix() {
        return "com.torbedor.iReader.voice.media.play";
    }

    /**
     * getActionStopForeground and getActionRestore give the base class ACTION_STOP_FOREGROUND and
     * ACTION_START_FOREGROUND.
     */
    @Override
    public String getActionStopForeground() {
        return ACTION_STOP_FOREGROUND;
    }

    @Override
    public String getActionRestore() {
        return ACTION_START_FOREGROUND;
    }

    @Override
    public String getCloseActionSuffix() {
        return "com.torbedor.iReader.voice.media.exit";
    }

}
