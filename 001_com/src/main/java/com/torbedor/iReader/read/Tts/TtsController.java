/*
 * Reads a book aloud through a text-to-speech plugin player. The controller loads the plugin and
 * builds the player. It then feeds the player sentence batches pulled from the reader core and
 * answers the player's callbacks by moving the on-page highlight, refreshing a notification
 * service and informing a UI listener. Nearly every public method does nothing while player is
 * null, so playback only works after ensurePlugin has led to a successful initPlayer. Actual
 * playback starts in the init callback, which applies the saved mode, speed, voice and volume,
 * requests audio focus and shows the notification. Media buttons, headset unplug, network changes,
 * notification actions and audio focus changes are routed to pause, resume, skip or stop.
 * stopPlayback clears the player and resets the timer state shared with the progress callback.
 */
package com.torbedor.iReader.read.Tts;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIPositionContent;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.IPlug;
import com.torbedor.iReader.Plug.Tts.ErrorCode;
import com.torbedor.iReader.Plug.Tts.ITtsPlay;
import com.torbedor.iReader.Plug.Tts.ITtsPlayListener;
import com.torbedor.iReader.Plug.Tts.ITtsPlayProgressListener;
import com.torbedor.iReader.Plug.Tts.LoadDirction;
import com.torbedor.iReader.Plug.Tts.TTSContent;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.PlatForm;
import com.torbedor.iReader.plugin.PluginCallback;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.ZipPluginInstaller;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.ui.MediaButtonReceiver;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.voice.media.NoticeBarController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TtsController implements AudioManager.OnAudioFocusChangeListener {

    /**
     * One minute in milliseconds: the progress callback advances the sleep timer and runs
     * checkTimeout at most once per interval this long.
     */
    private static final int ONE_MINUTE_MS = 60000;
    /**
     * 7,200,000 ms is 120 minutes; playing longer than this since lastActivityTime makes
     * checkTimeout pause and show the rest dialog.
     */
    private static final int IDLE_TIMEOUT_MS = 7200000;
    /**
     * Number of sentences asked of the core per batch; loadContent asks for only one when loading
     * backward.
     */
    private static final int CONTENT_BATCH_SIZE = 100;

    /**
     * Source of sentence text, positions, chapter moves and highlight marks; setReader can swap
     * it, and a null reader makes the loading methods return early.
     */
    private core reader;
    private BaseBook book;
    private Context context;
    private AudioManager audioManager;
    private ComponentName mediaButtonComponent;
    private BroadcastReceiver mediaReceiver;
    private PlatForm platform;
    /**
     * Null until initPlayer creates it and again after stopPlayback, so the null checks throughout
     * decide whether a TTS session exists.
     */
    private ITtsPlay player;

    // Capability bits reported by the plugin: 1 volume, 2 voice, 4 speed, 8 mode, 16 supplier
    private int capabilities;
    /**
     * Voice ids and display names arrive together from a successful onInitComplete and share
     * indices, so ids[i] is named names[i]; all four stay null before that.
     */
    private String[] localVoiceIds;
    private String[] onlineVoiceIds;
    private String[] localVoiceNames;
    private String[] onlineVoiceNames;
    /**
     * When false, a Pause status from the player does not call notifyPaused; the network-loss
     * branch lowers it around its automatic pause.
     */
    private boolean autoShowPauseUi = true;
    private TtsUiListener uiListener;
    /**
     * While true, a Play status from the player does not call notifyPlayStarted; the setters raise
     * it for the length of a plugin call.
     */
    private boolean suppressStatusCallback = false;
    /**
     * Set only when a transient focus loss paused playback, so regaining focus resumes that pause
     * and not one the user made.
     */
    private boolean pausedByFocus = false;
    /**
     * Uptime of the last counted user activity, compared with IDLE_TIMEOUT_MS in checkTimeout.
     */
    private long lastActivityTime = SystemClock.uptimeMillis();
    /**
     * Minutes left on the sleep timer: -1 until setTimeLimit is called, and reset to 0 by
     * stopPlayback.
     */
    private int remainingMinutes = -1;
    /**
     * Length of the sleep timer in minutes; the countdown and the timeout stop only run when it is
     * above zero.
     */
    private int timeLimitMinutes;
    /**
     * Counts sentences started by the player; every 20th one posts a save of the read offset.
     */
    private long contentCount;
    /**
     * Uptime of the last timer tick; 0 means the next progress callback only starts the clock and
     * counts no time.
     */
    private long lastCheckTime;
    /**
     * Play time added up since setTimeLimit, in milliseconds, from which remainingMinutes is
     * derived.
     */
    private long elapsedMs;

    /**
     * Without a context, audioManager and mediaButtonComponent stay null and no receiver is
     * registered. The plugin is not loaded here, so callers still need ensurePlugin.
     */
    public TtsController(Context context, core reader, BaseBook book) {
        this.reader = reader;
        this.book = book;
        this.context = context;

        if (context != null) {
            this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            this.mediaButtonComponent = new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName());
            registerMediaReceiver(context);
        }
    }

    /**
     * Loads the plugin in the background, and only while no player exists, so a call after a
     * successful load does nothing. The callback shows a progress dialog during the load. When the
     * plugin must be downloaded or updated it records an event and starts the download. On success
     * it hands the loaded class to initPlayer and shows a toast if that returns false.
     */
    public void ensurePlugin() {
        if (player == null) {
            ZipPluginInstaller installer = new ZipPluginInstaller("plugin_tts");
            // The same PlatForm is reused across calls, and initPlayer is given this instance.
            if (platform == null) {
                platform = new PlatForm("plugin_tts");
            }
            installer.loadInBackground(platform, new PluginCallback() {
                @Override
                public void onLoadStart() {
                    APP.showProgressDialog(getStringById(R.string.tts_plg_init_progress));
                }

                @Override
                public void onLoadEnd() {
                    APP.hideProgressDialog();
                }

                @Override
                public void onDownloadRequired() {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("pos", String.valueOf(1));
                    map.put("bid", String.valueOf(book.getBookItem().mBookID));
                    BEvent.event("bkmu1301", map);
                    startPluginDownload();
                }

                @Override
                public void onNotInstalled() {
                    // If a download task for the plugin archive already exists, that download is
                    // continued directly; otherwise the user is asked through the install dialog.
                    String taskId = FileDownloadConfig.getDownloadFullPath("plugin_tts");
                    if (FileDownloadManager.getInstance().getTask(taskId) != null) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("pos", String.valueOf(1));
                        map.put("bid", String.valueOf(book.getBookItem().mBookID));
                        BEvent.event("bkmu1301", map);
                        startPluginDownload();
                    } else {
                        showInstallDialog();
                    }
                }

                @Override
                public void onUpdateRequired() {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("pos", String.valueOf(1));
                    map.put("bid", String.valueOf(book.getBookItem().mBookID));
                    BEvent.event("bkmu1301", map);
                    startPluginDownload();
                }

                @Override
                public void onLoadSuccess(Class<?> cls) {
                    // initPlayer returns false for a null class, a failed instantiation or a
                    // platform without an app context; the result of the plugin's own init arrives
                    // later in onInitComplete.
                    if (!initPlayer(platform, cls)) {
                        APP.showToast(R.string.tts_tip_init_tts_fail);
                    }
                }
            });
        }
    }

    /**
     * Asks the user to install the plugin. Footer code 1 does nothing, 11 records an event and
     * starts the download, and any other code falls through the switch with no action.
     */
    public void showInstallDialog() {
        APP.showDialog_custom(
                getStringById(R.string.install_tts_plugin),
                getStringById(R.string.tts_dlg_notinstall_message),
                R.array.alert_btn_tip_install_tts,
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int what, Object obj) {
                        switch (what) {
                            case 1:
                                return;
                            case 11:
                                ArrayMap<String, String> map = new ArrayMap<>();
                                map.put("pos", String.valueOf(1));
                                map.put("bid", String.valueOf(book.getBookItem().mBookID));
                                BEvent.event("bkmu1301", map);
                                startPluginDownload();
                                return;
                        }
                    }
                },
                true, null);
    }

    /**
     * Like the install dialog for codes 1 and 11, but any other footer code calls ensurePlugin,
     * which goes on to load the plugin already present.
     */
    public void showUpdateDialog() {
        APP.showDialog_custom(
                getStringById(R.string.tts_dlg_restmind_title),
                getStringById(R.string.tts_dlg_has_update_message),
                R.array.alert_btn_tip_update_tts,
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int what, Object obj) {
                        switch (what) {
                            case 1:
                                return;
                            case 11:
                                ArrayMap<String, String> map = new ArrayMap<>();
                                map.put("pos", String.valueOf(1));
                                map.put("bid", String.valueOf(book.getBookItem().mBookID));
                                BEvent.event("bkmu1301", map);
                                startPluginDownload();
                                return;
                            default:
                                ensurePlugin();
                        }
                    }
                },
                true, null);
    }

    /**
     * Code 11 starts the download without recording the event the other dialogs record; every
     * other code does nothing.
     */
    public void showForceUpdateDialog() {
        APP.showDialog_custom(
                getStringById(R.string.update_tip),
                getStringById(R.string.tts_dlg_force_update_message),
                R.array.alert_btn_tip_update_tts,
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int what, Object obj) {
                        switch (what) {
                            case 1:
                                return;
                            case 11:
                                startPluginDownload();
                                return;
                        }
                    }
                },
                true, null);
    }

    /**
     * Returns null rather than a status when there is no player, so callers must check for null.
     */
    public TTSStatus getStatus() {
        if (player == null) return null;
        return player.getStatus();
    }

    public int getRemainingMinutes() {
        return remainingMinutes;
    }

    public String[] getLocalVoiceIds() {
        return localVoiceIds;
    }

    public String[] getOnlineVoiceIds() {
        return onlineVoiceIds;
    }

    public String[] getLocalVoiceNames() {
        return localVoiceNames;
    }

    public String[] getOnlineVoiceNames() {
        return onlineVoiceNames;
    }

    /**
     * Returns 0 when there is no player or capability bit 16 was not reported; otherwise it
     * returns the plugin's value.
     */
    public int getSupplier() {
        if (player != null && (capabilities & 16) == 16) {
            return player.getSupplier();
        }
        return 0;
    }

    public boolean isPlayerReady() {
        return player != null;
    }

    /**
     * Always false without a player, so a true result also guarantees player is non-null for the
     * caller.
     */
    public boolean isStatus(TTSStatus status) {
        return player != null && status == player.getStatus();
    }

    /**
     * Treats a paused session as playing: true for both Play and Pause.
     */
    public boolean isPlaying() {
        return player != null && (player.getStatus() == TTSStatus.Play || player.getStatus() == TTSStatus.Pause);
    }

    public void setReader(core reader) {
        this.reader = reader;
    }

    /**
     * Only takes effect while a player exists; a call before init is dropped and the default true
     * stays.
     */
    public void setAutoShowPauseUi(boolean autoShow) {
        if (player != null) {
            autoShowPauseUi = autoShow;
        }
    }

    /**
     * Like setAutoShowPauseUi, this is ignored while there is no player.
     */
    public void setSuppressStatusCallback(boolean suppress) {
        if (player != null) {
            suppressStatusCallback = suppress;
        }
    }

    public void setUiListener(TtsUiListener listener) {
        uiListener = listener;
    }

    public void play() {
        if (player != null) {
            player.play();
        }
    }

    /**
     * lastCheckTime is zeroed first, so the first progress callback after resuming restarts the
     * clock instead of adding paused time to elapsedMs.
     */
    public void pause() {
        lastCheckTime = 0;
        if (player != null) {
            player.pause();
        }
    }

    public void nextSentence() {
        if (player != null) {
            player.nextSentence();
        }
    }

    public void preSentence() {
        if (player != null) {
            player.preSentence();
        }
    }

    public void resume() {
        if (player != null) {
            player.resume();
        }
    }

    /** false keeps the next status change from reaching the screen, as setSuppressStatusCallback(true). */
    public void setNotifyState(boolean notify) {
        setSuppressStatusCallback(!notify);
    }

    /** Reads on from the start of the next chapter. */
    public void nextChapter() {
        if (player == null || reader == null) return;
        // The core moves first so that getPosition returns the new chapter's position; loadContent
        // then clears the queued sentences and reads from there.
        reader.onNextChap();
        loadContent(new JNIMessageStrs(reader.getPosition(), null), LoadDirction.next_here.ordinal(), 0);
    }

    /** Reads on from the start of the previous chapter. */
    public void prevChapter() {
        if (player == null || reader == null) return;
        // Same order as nextChapter: move the core, then reload from its new position with
        // next_here.
        reader.onPrevChap();
        loadContent(new JNIMessageStrs(reader.getPosition(), null), LoadDirction.next_here.ordinal(), 0);
    }

    public void cancel(boolean clearQueue) {
        if (player != null) {
            player.cancel(clearQueue);
        }
    }

    /**
     * The player is stopped only if one exists, but the reader's TTS state is stopped whenever
     * stopReader is true, even without a player.
     */
    public void stop(BID.TTSStopBy by, boolean stopReader) {
        if (player != null) {
            stopPlayback(by);
        }
        if (reader != null && stopReader) {
            reader.stopTTS();
        }
    }

    /**
     * Ignored without a player; resetting the timestamp pushes back the two-hour rest check.
     */
    public void updateActivityTime() {
        if (player != null) {
            lastActivityTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * Replaces the player's queue. It cancels and clears what is queued, fetches sentences from
     * position msg.str1, wraps each non-empty one with its start and end positions, and starts
     * playing. If the core returns null or only empty entries, the queue has already been cleared
     * and play is not called.
     */
    public void loadContent(JNIMessageStrs msg, int direction, int index) {
        if (player == null || reader == null) return;

        player.cancel(true);

        JNIPositionContent[] contents = reader.getTTSContent(msg.str1, direction,
                direction != LoadDirction.pre.ordinal() ? CONTENT_BATCH_SIZE : 1);
        if (contents == null) return;

        List<TTSContent> contentList = new ArrayList<>();
        for (int i = 0; i < contents.length; i++) {
            // Null entries and entries with empty text are skipped, so the player never receives a
            // blank sentence.
            if (contents[i] != null && !TextUtils.isEmpty(contents[i].content)) {
                TtsPosition pos = new TtsPosition(contents[i].posStart, contents[i].posEnd);
                contentList.add(new TTSContent(pos, contents[i].content));
            }
        }
        if (contentList.isEmpty()) return;

        player.pushContent(contentList);
        player.play();
    }

    /**
     * Each setter runs only if its capability bit was reported. The suppress flag is raised for
     * the plugin call so a Play status reported during the change does not re-notify the UI. It is
     * set back to false afterwards, which also drops any suppression set earlier through
     * setSuppressStatusCallback.
     */
    public void setTtsMode(int mode) {
        if (player != null && (capabilities & 8) == 8) {
            suppressStatusCallback = true;
            // Any nonzero mode is passed as true, and 0 as false.
            player.setTTSMode(mode != 0);
            suppressStatusCallback = false;
        }
    }

    public void setVolume(int volume) {
        if (player != null && (capabilities & 1) == 1) {
            suppressStatusCallback = true;
            player.setVolume(volume);
            suppressStatusCallback = false;
        }
    }

    public void setSpeed(int speed) {
        if (player != null && (capabilities & 4) == 4) {
            suppressStatusCallback = true;
            player.setSpeed(speed);
            suppressStatusCallback = false;
        }
    }

    public void setVoice(String voiceId) {
        if (player != null && (capabilities & 2) == 2) {
            suppressStatusCallback = true;
            // Errors from the plugin are logged and swallowed so the suppress flag is always
            // lowered again.
            try {
                player.setVoice(voiceId);
            } catch (Throwable e) {
                LOG.e(e);
            }
            suppressStatusCallback = false;
        }
    }

    /**
     * Restarts the countdown. For example, setTimeLimit(30) gives 30 remaining; after ticks adding
     * up to 61,000 ms, 61000/60000 = 1, so 29 remain. Passing 0 disables the timeout stop but also
     * sets remainingMinutes to 0.
     */
    public void setTimeLimit(int minutes) {
        timeLimitMinutes = minutes;
        remainingMinutes = minutes;
        elapsedMs = 0;
        lastCheckTime = 0;
    }

    /**
     * Asks TTSService to show the playback notification. It passes the book title, the current
     * chapter name as the message, the local cover path, a cover download URL built only for a
     * nonzero book id, and the status ordinal.
     */
    private void showNotification() {
        String speakText = reader.getChapterNameCur();
        String title = book.getBookItem().mName;
        String coverPath = book.getBookItem().mCoverPath;
        String coverUrl = "";
        // Uninit is reported when there is no player.
        TTSStatus status = TTSStatus.Uninit;

        if (book != null) {
            BookItem bookItem = book.getBookItem();
            if (bookItem != null && bookItem.mBookID != 0) {
                coverUrl = URL.URL_COVER_DOWNLOAD + bookItem.mBookID;
                coverUrl = URL.appendURLParam(coverUrl);
            }
        }
        if (player != null) {
            status = player.getStatus();
        }

        Intent intent = new Intent(context, TTSService.class);
        intent.setAction("com.torbedor.ireader.tts.shownotification");
        intent.putExtra("title", title);
        intent.putExtra("message", speakText);
        intent.putExtra("coverpath", coverPath);
        intent.putExtra("coverurl", coverUrl);
        intent.putExtra("status", status.ordinal());
        context.startService(intent);
    }

    /**
     * Sends title, chapter name and status without cover data; it runs on every player status
     * change, and a failure to start the service is only logged.
     */
    public void updateNotification() {
        String speakText = reader.getChapterNameCur();
        String title = book.getBookItem().mName;
        TTSStatus status = TTSStatus.Uninit;

        if (player != null) {
            status = player.getStatus();
        }

        Intent intent = new Intent(context, TTSService.class);
        intent.setAction("com.torbedor.ireader.tts.updatenotification");
        intent.putExtra("title", title);
        intent.putExtra("message", speakText);
        intent.putExtra("status", status.ordinal());
        try {
            context.startService(intent);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Any earlier receiver is removed first so only one is registered. The receiver maps each
     * action to a player command and then records an event carrying submitAction as "tg" and
     * setting as "set", unless the branch cleared submit.
     */
    private void registerMediaReceiver(Context context) {
        unregisterMediaReceiver();

        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                String action = intent.getAction();
                // Defaults used by branches that do not override them; for example, the next-media
                // branch reports tg 1 and set 2.
                int setting = 2;
                int submitAction = 0;
                boolean submit = true;

                // The package-prefixed play action and the media play button both toggle: Play
                // becomes paused, Pause is resumed, and any other status records nothing.
                if (player != null && ((APP.getPackageName() + "com.torbedor.iReader.tts.play").equals(action) || "com.torbedor.iReader.mediabutton.playmedia".equals(action))) {
                    TTSStatus status = player.getStatus();
                    if (status == TTSStatus.Play) {
                        player.pause();
                        // submitAction is 1 only when the hardware media button triggered the
                        // toggle and 0 for the play action.
                        submitAction = "com.torbedor.iReader.mediabutton.playmedia".equals(action) ? 1 : 0;
                        setting = 0;
                    } else if (status == TTSStatus.Pause) {
                        player.resume();
                        if ("com.torbedor.iReader.mediabutton.playmedia".equals(action)) {
                            submitAction = 1;
                        }
                        setting = 1;
                    } else {
                        submit = false;
                    }
                } else if (player != null && ((APP.getPackageName() + "com.torbedor.iReader.tts.exit").equals(action))) {
                    // Stops both the player and the reader's TTS state.
                    stop(BID.TTSStopBy.statusbar, true);
                    setting = 4;
                } else if (player != null && "com.torbedor.iReader.mediabutton.unpluged".equals(action)) {
                    // Unplugging only pauses when playing; otherwise nothing is recorded.
                    if (player.getStatus() == TTSStatus.Play) {
                        player.pause();
                        setting = 0;
                        submitAction = 2;
                    } else {
                        submit = false;
                    }
                } else if (player != null && "com.torbedor.iReader.mediabutton.nextmedia".equals(action)) {
                    player.nextSentence();
                    submitAction = 1;
                } else if (player != null && "com.torbedor.iReader.mediabutton.prevmedia".equals(action)) {
                    player.preSentence();
                    setting = 3;
                    submitAction = 1;
                } else if (player != null && "com.torbedor.iReader.net.change".equals(action)) {
                    // Only matters in online mode (mTTSMode 1). newType -1 switches to the local
                    // voice at once, newType 3 records nothing, and any other value pauses and
                    // asks the user.
                    final Config_Read c = ConfigMgr.getInstance().getReadConfig();
                    intent.getIntExtra("lastType", -2);
                    int newType = intent.getIntExtra("newType", -2);
                    if (c.mTTSMode == 1) {
                        if (newType == -1) {
                            LOG.E("LOG", "NETTYPE TO INVALID");
                            // autoShowPauseUi is lowered around the pause so onStatusChange does
                            // not report the paused state, then raised again before the mode and
                            // voice change.
                            setAutoShowPauseUi(false);
                            player.pause();
                            setAutoShowPauseUi(true);
                            if (uiListener != null) {
                                uiListener.onTtsModeChange(0);
                            }
                            setTtsMode(0);
                            setVoice(c.mTTSVoiceL);
                            notifyPlayStarted();
                            APP.showToast("自动切换到离线朗读");
                            setting = 0;
                            submitAction = 3;
                        } else if (newType == 3) {
                            submit = false;
                        } else {
                            LOG.E("LOG", "NETTYPE WIFI TO 2G/3G");
                            player.pause();
                            APP.showDialog_custom(
                                    getStringById(R.string.play_tts),
                                    getStringById(R.string.tts_dlg_offline_message),
                                    R.array.alert_btn_tip_offline_tts,
                                    new IDefaultFooterListener() {
                                        @Override
                                        public void onEvent(int what, Object obj) {
                                            // Code 11 switches to the local mode and voice; any
                                            // other code resumes the online playback paused above.
                                            if (what == 11) {
                                                if (uiListener != null) {
                                                    uiListener.onTtsModeChange(0);
                                                }
                                                setTtsMode(0);
                                                setVoice(c.mTTSVoiceL);
                                                notifyPlayStarted();
                                            } else {
                                                resume();
                                            }
                                        }
                                    },
                                    false, null);
                            // Set right after the dialog is shown, not when the user answers it.
                            setting = 0;
                            submitAction = 3;
                        }
                    } else {
                        submit = false;
                    }
                } else {
                    submit = false;
                }
                if (submit) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", String.valueOf(submitAction));
                    map.put("set", String.valueOf(setting));
                    BEvent.event("bkmu130401", map);
                }
            }
        };

        // The play and exit actions are prefixed with the package name, so they match only the
        // strings built the same way; the other actions are fixed strings.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torbedor.iReader.net.change");
        filter.addAction(APP.getPackageName() + "com.torbedor.iReader.tts.play");
        filter.addAction(APP.getPackageName() + "com.torbedor.iReader.tts.exit");
        filter.addAction("com.torbedor.iReader.mediabutton.unpluged");
        filter.addAction("com.torbedor.iReader.mediabutton.nextmedia");
        filter.addAction("com.torbedor.iReader.mediabutton.prevmedia");
        filter.addAction("com.torbedor.iReader.mediabutton.playmedia");

        // A failed registration is only logged, and mediaReceiver still holds the receiver.
        try {
            context.registerReceiver(mediaReceiver, filter);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Any exception from unregistering is swallowed, and mediaReceiver is cleared only when
     * unregistering succeeds.
     */
    public void unregisterMediaReceiver() {
        try {
            context.unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        } catch (Exception e) {
        }
    }

    /**
     * Permanent loss ends the session. Both transient losses, including the can-duck case, pause
     * and set pausedByFocus. Gain resumes only a pause that focus loss caused.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // isStatus guarantees player is non-null before resume is called.
                if (isStatus(TTSStatus.Pause) && pausedByFocus) {
                    pausedByFocus = false;
                    player.resume();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (player != null) {
                    // Stops both player and reader and records the audio-focus stop reason.
                    stop(BID.TTSStopBy.audioFoucs, true);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (isStatus(TTSStatus.Play)) {
                    pausedByFocus = true;
                    player.pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (isStatus(TTSStatus.Play)) {
                    pausedByFocus = true;
                    player.pause();
                }
                break;
        }
    }

    /**
     * Asks TTSService to remove the playback notification; stopPlayback calls this.
     */
    public void clearNotification() {
        Intent intent = new Intent(context, TTSService.class);
        intent.setAction("com.torbedor.ireader.tts.clearnotification");
        context.startService(intent);
    }

    /**
     * Creates the player through the class's no-argument constructor and hands it the platform. It
     * then attaches a progress listener and a play listener and calls init. It returns true as
     * soon as init is requested; whether init worked is only known in onInitComplete.
     */
    private boolean initPlayer(PlatForm platForm, Class<?> cls) {
        if (cls == null) return false;

        try {
            player = (ITtsPlay) cls.newInstance();
        } catch (InstantiationException e) {
            LOG.e(e);
            return false;
        } catch (IllegalAccessException e1) {
            LOG.e(e1);
            return false;
        }

        // The plugin class must implement both ITtsPlay and IPlug, or this cast throws
        // ClassCastException.
        IPlug plug = (IPlug) player;
        if (platForm.getAPPContext() == null) return false;
        plug.setPlatform(platForm);

        // Handles two jobs per progress update: moving the highlight across a page break and
        // ticking the sleep timer.
        player.setPlayProgressListener(new ITtsPlayProgressListener() {
            @Override
            public void onSpeakProgress(TTSContent content, float progress) {
                if (content == null) return;

                TtsPosition pos = (TtsPosition) content.mPos;
                // Move the highlight to the next page once speech passes the page tail
                if (pos != null && pos.acrossPage) {
                    LOG.E("LOG", "SpeakProgress:" + progress + "," + pos.pageTailStart + "," + pos.pageTailEnd + ",hasAcrossPage" + pos.hasAcrossPage);
                    // Progress inside [pageTailStart, pageTailEnd), or past pageTailEnd before the
                    // move has happened, triggers the move once. hasAcrossPage then stops it
                    // repeating for the same sentence.
                    if ((progress >= pos.pageTailStart && progress < pos.pageTailEnd) || (progress >= pos.pageTailEnd && !pos.hasAcrossPage)) {
                        LOG.E("LOG", "goto--------");
                        pos.hasAcrossPage = true;
                        reader.clrTTSMark();
                        reader.addTTSMark(pos.startPosition, pos.endPosition, false);
                    }
                }
                // The first update after start, pause or setTimeLimit only stamps the time, so
                // that time is never counted.
                if (lastCheckTime <= 0) {
                    lastCheckTime = SystemClock.uptimeMillis();
                    return;
                }
                long diff = SystemClock.uptimeMillis() - lastCheckTime;
                // Ticks when at least a minute has passed. For example, with a 30-minute limit,
                // ticks of 60,500 and 61,000 ms give elapsedMs 121,500; 121500/60000 truncates to
                // 2, so 28 minutes remain.
                if (diff >= ONE_MINUTE_MS) {
                    lastCheckTime = SystemClock.uptimeMillis();
                    if (timeLimitMinutes > 0) {
                        elapsedMs = elapsedMs + diff;
                        remainingMinutes = timeLimitMinutes - (int) (elapsedMs / 60000);
                    }
                    // checkTimeout is posted to the main handler on every tick, even without a
                    // limit, so the rest check also runs about once a minute.
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            checkTimeout();
                        }
                    });
                }
            }
        });

        player.init(new ITtsPlayListener() {
            @Override
            public void onInitComplete(boolean success, int capability,
                                       String[] localVoiceIds, String[] localVoiceNames,
                                       String[] onlineVoiceIds, String[] onlineVoiceNames) {
                // Capabilities and voice lists are stored on the callback's thread; the rest runs
                // on the main handler.
                if (success) {
                    capabilities = capability;
                    TtsController.this.localVoiceIds = localVoiceIds;
                    TtsController.this.onlineVoiceIds = onlineVoiceIds;
                    TtsController.this.localVoiceNames = localVoiceNames;
                    TtsController.this.onlineVoiceNames = onlineVoiceNames;
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // stopPlayback may have cleared the player between init and this
                            // posted runnable, so that case only reports failure.
                            if (player == null) {
                                APP.showToast(R.string.tts_tip_init_tts_fail);
                                APP.hideProgressDialog();
                                return;
                            }
                            if (uiListener != null) {
                                uiListener.onPlayerReady();
                            }
                            TaskMgr.getInstance().addFeatureTask(10);
                            Config_Read c = ConfigMgr.getInstance().getReadConfig();
                            int netType = Device.getNetType();
                            // "##_##_##" marks a voice that has not been chosen yet
                            if (c.mTTSVoiceL != null && "##_##_##".equals(c.mTTSVoiceL)) {
                                // A placeholder voice is replaced by the first listed voice and
                                // its name, both saved through the config change methods; an empty
                                // or null list leaves the placeholder as it is.
                                if (getLocalVoiceIds() != null && getLocalVoiceIds().length > 0) {
                                    c.mTTSVoiceL = TtsController.this.localVoiceIds[0];
                                    c.changeTTSVoiceLocalTo(c.mTTSVoiceL);
                                    c.mTTSNameL = TtsController.this.localVoiceNames[0];
                                    c.changeTTSVoiceNameLocalTo(c.mTTSNameL);
                                }
                            }
                            if (c.mTTSVoiceO != null && "##_##_##".equals(c.mTTSVoiceO)) {
                                if (getOnlineVoiceIds() != null && getOnlineVoiceIds().length > 0) {
                                    c.mTTSVoiceO = TtsController.this.onlineVoiceIds[0];
                                    c.changeTTSVoiceOnlineTo(c.mTTSVoiceO);
                                    c.mTTSNameO = TtsController.this.onlineVoiceNames[0];
                                    c.changeTTSVoiceNameOnlineTo(c.mTTSNameO);
                                }
                            }
                            // Clears other notifications before the TTS notification is shown
                            // further down.
                            NoticeBarController.getInstance().clearNotification();
                            PluginRely.startService(1, context, null, "com.torbedor.ireader.subscribe.clearnotification");

                            // Online mode without network falls back to the local voice
                            if (c.mTTSMode == 1 && netType == -1) {
                                if (uiListener != null) {
                                    uiListener.onTtsModeChange(0);
                                }
                                // The reader's TTS state is started before the player is
                                // configured. Then local mode, saved speed, local voice and volume
                                // 100 are applied and play begins.
                                reader.startTTS();
                                setTtsMode(0);
                                setSpeed(c.mTTSSpeed);
                                setVoice(c.mTTSVoiceL);
                                setVolume(100);
                                player.play();
                                ArrayMap<String, String> map = new ArrayMap<>();
                                map.put("tg", String.valueOf(0));
                                map.put("bid", String.valueOf(book.getBookItem().mBookID));
                                map.put("set", String.valueOf(0));
                                BEvent.event("bkmu13", map);

                                // Starting a session counts as activity for the two-hour rest
                                // check.
                                lastActivityTime = SystemClock.uptimeMillis();
                                // A failure to register the media button receiver is ignored;
                                // audio focus is still requested and the notification shown.
                                try {
                                    audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
                                } catch (Exception e) {
                                }
                                audioManager.requestAudioFocus(TtsController.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                                showNotification();
                                // With no saved local voice name, the name at the index of the
                                // saved voice id is saved and recorded. If the id is not in the
                                // list, nothing is saved or recorded.
                                if (TextUtils.isEmpty(c.mTTSNameL)) {
                                    for (int i = 0; i < TtsController.this.localVoiceIds.length; i++) {
                                        if (TtsController.this.localVoiceIds[i].equals(c.mTTSVoiceL)) {
                                            c.mTTSNameL = TtsController.this.localVoiceNames[i];
                                            c.changeTTSVoiceNameLocalTo(c.mTTSNameL);
                                            ArrayMap<String, String> map2 = new ArrayMap<>();
                                            map2.put("val", c.mTTSNameL);
                                            BEvent.event("bkmu13020101", map2);
                                            break;
                                        }
                                    }
                                } else {
                                    ArrayMap<String, String> map2 = new ArrayMap<>();
                                    map2.put("val", c.mTTSNameL);
                                    BEvent.event("bkmu13020101", map2);
                                }
                            } else {
                                // Mode 0 uses the saved local id and name; any other mode uses the
                                // online ones.
                                String voiceId;
                                if (c.mTTSMode == 0) {
                                    voiceId = c.mTTSVoiceL;
                                } else {
                                    voiceId = c.mTTSVoiceO;
                                }
                                String voiceName;
                                if (c.mTTSMode == 0) {
                                    voiceName = c.mTTSNameL;
                                } else {
                                    voiceName = c.mTTSNameO;
                                }

                                // Same start order as the fallback branch, but with the saved mode
                                // and the voice chosen above.
                                reader.startTTS();
                                setTtsMode(c.mTTSMode);
                                setSpeed(c.mTTSSpeed);
                                setVoice(voiceId);
                                setVolume(100);
                                player.play();
                                ArrayMap<String, String> map = new ArrayMap<>();
                                map.put("tg", String.valueOf(c.mTTSMode));
                                map.put("set", String.valueOf(netType == 3 ? 1 : 2));
                                map.put("val", String.valueOf(c.mTTSSpeed));
                                map.put("pos", String.valueOf(1));
                                map.put("bid", String.valueOf(book.getBookItem().mBookID));
                                BEvent.event("bkmu13", map);
                                lastActivityTime = SystemClock.uptimeMillis();
                                try {
                                    audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
                                } catch (Exception e) {
                                }
                                audioManager.requestAudioFocus(TtsController.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                                showNotification();
                                // A missing name is resolved by index from the mode's id list, as
                                // in the fallback branch, and saved to the matching config field.
                                // The recorded event id depends on the mode.
                                if (TextUtils.isEmpty(voiceName)) {
                                    String[] voiceIds;
                                    if (c.mTTSMode == 0) {
                                        voiceIds = TtsController.this.localVoiceIds;
                                    } else {
                                        voiceIds = TtsController.this.onlineVoiceIds;
                                    }
                                    for (int i = 0; i < voiceIds.length; i++) {
                                        if (voiceIds[i].equals(voiceId)) {
                                            ArrayMap<String, String> map2 = new ArrayMap<>();
                                            if (c.mTTSMode == 0) {
                                                c.mTTSNameL = TtsController.this.localVoiceNames[i];
                                                c.changeTTSVoiceNameLocalTo(c.mTTSNameL);
                                                map2.put("val", c.mTTSNameL);
                                                BEvent.event("bkmu13020101", map2);
                                            } else {
                                                c.mTTSNameO = TtsController.this.onlineVoiceNames[i];
                                                c.changeTTSVoiceNameOnlineTo(c.mTTSNameO);
                                                map2.put("val", c.mTTSNameO);
                                                BEvent.event("bkmu130202", map2);
                                            }
                                            break;
                                        }
                                    }
                                } else {
                                    ArrayMap<String, String> map2 = new ArrayMap<>();
                                    map2.put("val", voiceName);
                                    BEvent.event(c.mTTSMode == 0 ? "bkmu13020101" : "bkmu130202", map2);
                                }
                            }
                        }
                    });
                } else {
                    // A failed init ends the session with notRecord, so no stop event is recorded,
                    // and shows the failure toast.
                    stopPlayback(BID.TTSStopBy.notRecord);
                    APP.showToast(R.string.tts_tip_init_tts_fail);
                }
                // Runs on the callback's thread whether init succeeded or not.
                APP.hideProgressDialog();
            }

            @Override
            public void onContentChange(TTSContent content) {
                if (content == null || reader == null) return;
                TtsPosition pos = (TtsPosition) content.mPos;
                // Only a non-negative index is treated as a page tail inside this sentence.
                int acrossIndex = reader.getPageTailCharIndexInPosition(pos.startPosition, pos.endPosition);
                int contentLen = content.mContent == null ? 0 : content.mContent.length();
                // The sentence crosses a page break: remember where the page tail lies as a fraction
                if (acrossIndex >= 0 && contentLen > 0) {
                    pos.acrossPage = true;
                    // Example: acrossIndex 9 in a 40-character sentence gives pageTailStart 10/40
                    // = 0.25 and pageTailEnd 11/40 = 0.275, which onSpeakProgress compares with
                    // the progress value.
                    pos.pageTailStart = (float) (acrossIndex + 1) / contentLen;
                    pos.pageTailEnd = (float) (acrossIndex + 2) / contentLen;
                    LOG.E("LOG", "Content:" + content.mContent);
                    LOG.E("LOG", "PageTail:" + pos.pageTailStart + "," + pos.pageTailEnd);
                }
                reader.clrTTSMark();
                reader.addTTSMark(pos.startPosition, pos.endPosition, true);
                contentCount++;
                // Fires on the 20th, 40th and later sentences; the save is posted to the main
                // handler.
                if (contentCount % 20 == 0 && book != null) {
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            book.setReadOffset(0.0F, 0.0F);
                        }
                    });
                }
            }

            @Override
            public void onContentComplete(TTSContent content) {
            }

            @Override
            public void onStatusChange(TTSStatus newStatus) {
                if (newStatus == TTSStatus.Pause && autoShowPauseUi) {
                    notifyPaused();
                } else if (newStatus == TTSStatus.Play && !suppressStatusCallback) {
                    notifyPlayStarted();
                }
                if (uiListener != null) {
                    uiListener.onStatusChange(newStatus);
                }
                updateNotification();
            }

            @Override
            public void onNeedMoreContent(final LoadDirction direction, final TTSContent content) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The session may have stopped between the request and this posted run.
                        if (reader == null || player == null) return;

                        LoadDirction dir = direction;
                        if (content == null) {
                            dir = LoadDirction.next_here;
                        }

                        String position;
                        if (content == null) {
                            position = reader.getPosition();
                        } else {
                            if (dir == LoadDirction.pre) {
                                position = ((TtsPosition) content.mPos).startPosition;
                            } else {
                                position = ((TtsPosition) content.mPos).endPosition;
                            }
                        }

                        JNIPositionContent[] contents = reader.getTTSContent(position, dir.ordinal(), CONTENT_BATCH_SIZE);
                        // When the core has nothing more, the player's queue is cancelled and
                        // cleared, which ends reading in that direction.
                        if (contents == null || contents.length <= 0) {
                            player.cancel(true);
                            return;
                        }
                        ArrayList<TTSContent> contentList = new ArrayList<>();
                        for (int i = 0; i < contents.length; i++) {
                            if (contents[i] != null && !TextUtils.isEmpty(contents[i].content)) {
                                LOG.E("MD_DEBUG", "Position:[" + contents[i].posStart + "," + contents[i].posEnd + "]");
                                TtsPosition pos = new TtsPosition(contents[i].posStart, contents[i].posEnd);
                                contentList.add(new TTSContent(pos, contents[i].content));
                            }
                        }
                        if (!contentList.isEmpty()) {
                            player.pushContent(contentList);
                        } else {
                            player.cancel(true);
                        }
                    }
                });
            }

            @Override
            public void onError(ErrorCode errorCode) {
                APP.showToast("error:" + errorCode.name());
            }
        });
        return true;
    }

    /**
     * Stops the player and drops it, so every guarded method becomes a no-op. The timer state is
     * zeroed so a later session starts fresh. The listener and notification are updated, media
     * button and audio focus are released, and the stop reason's ordinal is recorded unless it is
     * notRecord.
     */
    private void stopPlayback(BID.TTSStopBy by) {
        if (player != null) {
            player.stop();
            // The field is cleared under the controller's lock after the player has been stopped.
            synchronized (this) {
                player = null;
            }
            remainingMinutes = 0;
            timeLimitMinutes = 0;
            elapsedMs = 0;
            lastCheckTime = 0;
            if (uiListener != null) {
                uiListener.onStopped();
            }
            notifyPlayStarted();
            APP.showToast(R.string.tts_tip_exit);
            clearNotification();
            // audioManager is null when the controller was built without a context, so release is
            // skipped then.
            if (audioManager != null) {
                try {
                    audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
                } catch (Throwable e) {
                    LOG.e(e);
                }
                audioManager.abandonAudioFocus(this);
            }
            if (by != BID.TTSStopBy.notRecord) {
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("set", String.valueOf(by.ordinal()));
                BEvent.event("bkmu1306", map);
            }
        }
    }

    /**
     * Runs on the main thread after each minute tick. It stops when playing with an active limit
     * and remainingMinutes at or below 0. For example, a 1-minute limit reaches 0 after one 60,000
     * ms tick and stops. Otherwise it reports the remaining minutes and runs the rest check.
     */
    private void checkTimeout() {
        if (isStatus(TTSStatus.Play) && timeLimitMinutes > 0 && remainingMinutes <= 0) {
            stop(BID.TTSStopBy.timeout, true);
        } else {
            if (uiListener != null) {
                uiListener.onRemainingTimeChange(remainingMinutes);
            }
            // After a long uninterrupted session, pause and ask the user whether to go on
            if (isStatus(TTSStatus.Play) && SystemClock.uptimeMillis() - lastActivityTime > IDLE_TIMEOUT_MS) {
                player.pause();
                APP.showDialog_custom(
                        getStringById(R.string.tanks_tip),
                        getStringById(R.string.tts_dlg_restmind_message),
                        R.array.alert_btn_tip_exit_tts,
                        new IDefaultFooterListener() {
                            @Override
                            public void onEvent(int what, Object obj) {
                                // Code 1 leaves playback paused. Code 11 with a live player counts
                                // as activity and resumes. Any other code, or a stopped player,
                                // ends the session.
                                if (what == 1) {
                                    return;
                                }
                                if (what == 11 && player != null) {
                                    lastActivityTime = SystemClock.uptimeMillis();
                                    player.resume();
                                } else {
                                    stop(BID.TTSStopBy.dlg, true);
                                }
                            }
                        },
                        false, null);
            }
        }
    }

    private String getStringById(int resId) {
        return APP.getString(resId);
    }

    private void notifyPlayStarted() {
        if (uiListener != null) {
            uiListener.onPlayStarted();
        }
    }

    private void notifyPaused() {
        if (uiListener != null) {
            uiListener.onPaused();
        }
    }

    private void startPluginDownload() {
        // Passes the plugin archive's download path with the current activity to
        // Plugin.startPlugin; this method does not wait for the download.
        String zipPath = FileDownloadConfig.getDownloadFullPath("plugin_tts");
        String[] dirs = {zipPath};
        Plugin.startPlugin(APP.getCurrActivity(), dirs);
    }
}
