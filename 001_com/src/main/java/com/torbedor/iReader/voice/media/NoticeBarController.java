/*
 * Drives the playback notification for voice playback and handles its buttons. A single instance,
 * created when the class loads, registers a receiver on the app context for package-prefixed play
 * and exit actions. Show, update and clear commands go out through PluginRely.startService with
 * Bundles, while albumId and reqType remember which album the notification belongs to. The
 * receiver reads VoicePlayer's current chapter and state to decide whether a play press starts
 * VoiceService, pauses, stops or opens the player screen, and it reports each of these except
 * opening the screen as a click event.
 */
package com.torbedor.iReader.voice.media;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import app.relation.PlayEntryUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * 通知栏播放控制
 */
public class NoticeBarController {
    @SuppressLint("StaticFieldLeak")
    private static NoticeBarController instance = new NoticeBarController();

    public static NoticeBarController getInstance() {
        return instance;
    }

    private Context context;
    private BroadcastReceiver receiver;
    private int reqType;
    private int albumId;

    private NoticeBarController() {
        context = APP.getAppContext();
        receiver = new MediaActionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // The package name is joined to the action suffix with no separator, and onReceive
        // compares against the same concatenation.
        intentFilter.addAction(APP.getPackageName() + "com.torbedor.iReader.voice.media.play");
        intentFilter.addAction(APP.getPackageName() + "com.torbedor.iReader.voice.media.exit");
        context.registerReceiver(receiver, intentFilter);
    }

    /**
     * Compares with the pair from the last showNotification; after clearNotification both are -1,
     * so album ids and types that are never negative do not match.
     */
    public boolean isSameRequest(int albumId, int reqType) {
        return this.albumId == albumId && this.reqType == reqType;
    }

    /**
     * Records the pair and unhides updates before sending. coverpath is the local cover path from
     * PATH.getCover, and coverurl is the raw cover value.
     */
    public void showNotification(int albumId, String cover, String title, String desc, int state, int reqType) {
        this.albumId = albumId;
        this.reqType = reqType;
        notificationHidden = false;
        Bundle bundle = new Bundle();
        bundle.putInt("albumId", albumId);
        bundle.putInt("reqType", reqType);
        bundle.putInt("plugin_version", 0);
        bundle.putString("title", title);
        bundle.putString("message", desc);
        bundle.putString("coverpath", PATH.getCover(cover));
        bundle.putString("coverurl", cover);
        bundle.putInt("status", state);
        PluginRely.startService(2, context, bundle, "com.torbedor.ireader.voice.shownotification");
    }

    /**
     * Set by clearNotification and reset by showNotification; while it is true, updateNotification
     * sends nothing.
     */
    private volatile boolean notificationHidden;

    public void updateNotification(int state) {
        // The refresh runs even while the notification is hidden.
        PlayEntryUtils.refresh();
        if (notificationHidden) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("status", state);
        PluginRely.startService(2, context, bundle, "com.torbedor.ireader.voice.updatenotification");
    }

    public void clearNotification() {
        // Hidden is set before stopping, so state updates triggered by the stop send nothing.
        // Exceptions from stop or the service call are ignored, and the pair is reset either way.
        notificationHidden = true;
        try {
            VoicePlayer.getInstance().stop();
            PluginRely.startService(2, context, null,
                    "com.torbedor.ireader.voice.clearnotification");
        } catch (Exception e) {
        }
        albumId = -1;
        reqType = -1;
    }

    private class MediaActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlaybackController playbackController = VoicePlayer.getInstance();

            ChapterBean chapter = playbackController.getCurrentChapter();
            // Button presses are ignored while no chapter is current.
            if (chapter == null) {
                return;
            }
            int mPlayState = playbackController.getPlayState();
            String action = intent.getAction();
            if ((APP.getPackageName() + "com.torbedor.iReader.voice.media.play").equals(action)) {
                // State 0 or 4 starts VoiceService with a new ChapterBean carrying only book,
                // chapter and type, with percent -1, and reports a play click.
                if (mPlayState == 0 || mPlayState == 4) {
                    ChapterBean chapterTask = new ChapterBean();

                    chapterTask.mBookId = chapter.mBookId;
                    chapterTask.mChapterId = chapter.mChapterId;
                    chapterTask.mType = chapter.mType;
                    chapterTask.percent = -1;
                    Intent voiceIntent = new Intent(context, VoiceService.class);
                    voiceIntent.putExtra("task", chapterTask);
                    voiceIntent.setAction("com.torbedor.ireader.voice.play");
                    context.startService(voiceIntent);
                    reportNoticeClick(chapter.mType, String.valueOf(chapter.mBookId), 1, chapter.mChapterId, chapter.mChapterName);

                } else if (mPlayState == 5) {
                    openPlayerActivity(chapter);
                } else if (mPlayState == 3) {
                    playbackController.pause();
                    reportNoticeClick(chapter.mType, String.valueOf(chapter.mBookId), 0, chapter.mChapterId, chapter.mChapterName);
                } else if (mPlayState == 5 || mPlayState == 1) {
                    playbackController.stop();
                    reportNoticeClick(chapter.mType, String.valueOf(chapter.mBookId), 0, chapter.mChapterId, chapter.mChapterName);
                }

            } else if ((APP.getPackageName() + "com.torbedor.iReader.voice.media.exit").equals(action)) {
                // The exit button stops playback and clears the notification.
                clearNotification();
            }
        }

        /**
         * Does nothing without a current activity. It closes system dialogs so the notification
         * shade is out of the way, and picks the animation from this controller's reqType:
         * push_left_in for 0, push_bottom_in otherwise.
         */
        private void openPlayerActivity(ChapterBean chapterBean) {
            if (APP.getCurrActivity() != null) {
                APP.getAppContext().sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                Intent intent = new Intent(context, ClubPlayerActivity.class);
                intent.putExtra("albumId", chapterBean.mBookId);
                intent.putExtra("reqType", chapterBean.mType);
                intent.putExtra("plugin_version", 0);
                APP.getCurrActivity().startActivity(intent);
                Util.overridePendingTransition(APP.getCurrActivity(), reqType == 0 ? R.anim.push_left_in : R.anim.push_bottom_in,
                        R.anim.anim_none);
            }
        }
    }

    /**
     * play_mode is "local" only when the chapter's download status is FINISH. reqType 27 maps to
     * knowledge_pay and every other type to treader. playStatus 0 gives "stop", and any other
     * value gives "play". albumId arrives as text and is parsed back to int for the lookup.
     */
    private void reportNoticeClick(int reqType, String albumId, int playStatus, int cur_chapterId, String cur_chapterName) {
        DownloadStatus downloadStatus = PluginRely.getDownloadStatus(Integer.parseInt(albumId), cur_chapterId, reqType);
        String localPlayMode = "online";
        if (downloadStatus == DownloadStatus.FINISH) {
            localPlayMode = "local";
        }
        String type = "stop";
        if (playStatus != 0) {
            type = "play";
        }
        ArrayMap<String, String> pMap = new ArrayMap<>();
        pMap.put("biz_type", reqType == 27 ? "knowledge_pay" : "treader");
        pMap.put("page_type", "notice_bar");
        pMap.put("album_id", albumId);
        pMap.put("cli_res_type", "play");
        pMap.put("cli_res_id", String.valueOf(cur_chapterId));
        pMap.put("cli_res_name", cur_chapterName);
        pMap.put("type", type); // play, stop
        pMap.put("play_mode", localPlayMode);  // online,local
        PluginRely.clickEvent(pMap, true, null);
    }
}
