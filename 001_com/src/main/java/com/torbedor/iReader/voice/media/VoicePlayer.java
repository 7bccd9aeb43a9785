/*
 * Plays book chapters as audio through one main-thread instance that wraps a NetAudioPlayer, holds
 * the current chapter and a play list, and sends events to weighted listeners. A play request goes
 * from playChapter or playChapterBean to one of three paths: a seek on the current stream, a
 * locally saved token and source in loadChapterMedia, or a fee request through ClubFeeHelper. The
 * fee request's callbacks then start the full stream, start a preview clip or stop. Player events
 * return through playerCallback, which writes position and duration into currentChapter and, when
 * a chapter completes, advances to the next one or plays guide audio. DRM errors go to
 * handlePlayError, which resyncs time, fetches a new token, or posts message 412 to
 * DrmErrorHandler, which shows a dialog. Callbacks that run later read shared fields such as
 * bookId, chapterId, tokenType and vipCode, so several of them check their saved ids against the
 * current ones before acting.
 */
package com.torbedor.iReader.voice.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.JNI.aac;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.download.logic.DownloadTaskMigrator;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.core.drm.DrmTimeStampListener;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.ClubFeeBean;
import com.torbedor.iReader.voice.entity.OldPlayTask;
import com.torbedor.iReader.voice.exception.DrmException;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportField;

import app.fee.AudioRequestState;
import app.fee.ClubFeeHelper;
import app.fee.FeeListenerAdapter;
import app.fee.FeeUrlBuilder;
import mine.MineUrls;
import trace.TraceLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VoicePlayer implements PlaybackController {
    /**
     * Guide types for playGuide. GUIDE_ERROR and GUIDE_NONE have no case in its switch, so passing
     * them leaves the URL null and nothing plays.
     */
    public static final int GUIDE_TYPE_VOICE = 1;
    public static final int GUIDE_TYPE_LIST_END = 2;
    public static final int GUIDE_TYPE_CLUB_END = 3;
    public static final int GUIDE_TYPE_NEED_FEE = 4;
    public static final int GUIDE_ERROR = -1;
    public static final int GUIDE_NONE = 0;

    // 非WiFi提示弹窗是否正在显示
    public boolean mNoWifiTipShown;

    /**
     * Chapter that player callbacks write position, duration and percent into. It stays null until
     * the first playChapterBean, and several callbacks read it without a null check.
     */
    public ChapterBean currentChapter;
    /**
     * Play order for getNextChapter, getPreviousChapter and findChapter. setChapterList stores the
     * caller's list reference, and playChapterBean appends chapters that are not yet in the list.
     */
    public List<ChapterBean> chapterList;
    public String bookName;

    /**
     * A TreeSet treats listeners that the comparator ranks equal as one element. This is why
     * addListener gives a weight-1 listener a fresh weight before inserting it.
     */
    private TreeSet<PlayerListener> listeners = new TreeSet<>(new WeightComparator());
    /**
     * Created when the class is initialised. The constructor throws unless it runs on the main
     * thread, so the first use of this class must come from that thread.
     */
    private static VoicePlayer instance = new VoicePlayer();
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;
    private int mediaType;
    /**
     * While true, updatePlayState does not forward state changes to listeners. playChapterBean
     * sets it on a chapter switch and clears it once it has chosen a load path.
     */
    private boolean mChapterChanged;
    /**
     * Set by pause and stop, cleared by playChapterBean. handleSuccess checks it so that a fee
     * result arriving after the user stopped does not start playback.
     */
    private boolean mUserStopped;
    /**
     * Cleared when the user picks option 11 in a no-Wi-Fi dialog. After that, neither
     * playChapterBean nor checkWifiAndLoad prompts again while this instance lives.
     */
    private boolean mShowWifiTip = true;

    /**
     * Ids of the most recently requested chapter. Fee and token callbacks compare their own ids
     * against these to tell whether the user has switched chapters since the request.
     */
    private int bookId;
    private int chapterId;
    /**
     * Values written in this class are 0 (stopped, notifyPlayStopped), 4 (paused, notifyPaused)
     * and 5 (fee loading, notifyFeeLoading). isPlayingChapter reads 3 as playing. Player callbacks
     * can write other values through updatePlayState.
     */
    private int playState;
    /**
     * Key of the form bookId_chapterId_play, set when a token response arrives. If a later play
     * error yields the same key, handlePlayError treats the token as lost instead of fetching yet
     * another one. playChapterBean resets it to null.
     */
    private String tokenRequestKey;
    /**
     * Token type sent in the token request URL. It is replaced from saved assets and fee results,
     * and reset to "3" if found empty just before a request.
     */
    private String tokenType = "3";
    private int mQuality;
    /**
     * Qualities getPlayQuality has handed out for the current request. playChapterBean creates it
     * on first use and clears it for each new request.
     */
    private Set<Integer> mQualityTried;
    private String vipCode = "";
    private String pendingUrl;
    private float playbackRate = 1.0f;
    private boolean mDrmSingleButton;
    /*
     * 已计费章节的记录，最多 2000 条
     */
    private final int maxPlayedRecords = 2000;
    /**
     * Keys are user_book_chapter for fee status 1 and book_chapter otherwise. playChapterBean uses
     * them through isNotRecorded: a recorded chapter goes straight to loadChapterMedia instead of
     * a scene-7 fee request. The copy-on-write list tolerates reads while fee callbacks add
     * records.
     */
    private CopyOnWriteArrayList<String> playedRecords = new CopyOnWriteArrayList<>();

    public NetAudioPlayer player;
    private Handler handler;
    /**
     * ProgressRecorder registered as a listener in the constructor. It is also the source for
     * getTrackedTime and resetTracker.
     */
    private ProgressRecorder playTimeTracker;
    /**
     * 播放器回调
     */
    private MediaCallback playerCallback = new MediaCallback() {
        @Override
        public void onCompletion() {
            // The flag is true only when less than one unit of duration is left. For example,
            // duration 300 and position 300 gives 0 < 1 (true), but position 299 gives 1 (false).
            // When false, mode 0 does not advance to the next chapter.
            boolean nextChapterBought = false;
            if (currentChapter != null && currentChapter.mDuration - currentChapter.mPosition < 1) {
                nextChapterBought = true;
            }

            for (PlayerListener listener : listeners) {
                listener.onCompletion(currentChapter);
            }
            // The state is reported as stopped before deciding whether to continue. A following
            // playChapter or guide therefore starts from state 0.
            onPlayStateChanged(0);
            if (player.getPlayMode() == 1) {
                // In mode 1 the guide plays first. Then the chapter's percent moves to the end of
                // the preview: preAudioDuration 60 over mDuration 300 gives 0.2. A scene-8 fee
                // request follows, and listeners see 20% progress and a paused state.
                playGuide(GUIDE_TYPE_VOICE, false);
                if (currentChapter != null) {
                    currentChapter.percent = currentChapter.preAudioDuration * 1.0f / currentChapter.mDuration;
                    requestFeeAndPlay(currentChapter, currentChapter.percent, 8);
                    onPosition((int) (currentChapter.percent * 100), currentChapter.preAudioDuration, currentChapter.mDuration);
                    notifyPaused(currentChapter.mBookId, currentChapter.mChapterId);
                }
            } else if (player.getPlayMode() == 0) {
                // Mode 0 continues to the next list entry only if the flag above is set. Otherwise
                // the service stops, and a finishing guide plays if this chapter is the last list
                // entry.
                ChapterBean next = getNextChapter(currentChapter.mChapterId);
                if (next == null || !nextChapterBought) {

                    if (next == null && chapterList != null && !chapterList.isEmpty()) {
                        ChapterBean last = chapterList.get(chapterList.size() - 1);
                        if (last != null && last.mChapterId == currentChapter.mChapterId) {
                            // isEnd == 1 on the last entry selects the whole-book-finished guide
                            // instead of the end-of-list guide.
                            if (last.isEnd == 1) {//书籍已经播放完
                                playGuide(GUIDE_TYPE_CLUB_END, true);
                            } else {//列表已播放完
                                playGuide(GUIDE_TYPE_LIST_END, true);
                            }
                        }
                    }
                    stopVoiceService();
                } else {
                    playChapter(next.mBookId, next.mChapterId, next.mType);
                    // Saves the next chapter's progress right after starting it, so a restart
                    // resumes there.
                    ProgressRecorder.saveProgress(next);
                }
            } else {
                stopVoiceService();
            }
        }

        @Override
        public void onPrepared(int duration) {
            TraceLog.log("onParepared");
            // In mode 0 the player's duration becomes the chapter's duration. In mode 1 the player
            // reports the preview clip's length, which is replaced by the chapter's full duration,
            // so listeners always see the whole chapter's length.
            if (player.getPlayMode() == 0) {
                currentChapter.mDuration = duration;
            } else if (player.getPlayMode() == 1) {
                duration = currentChapter.mDuration;
            }
            for (PlayerListener listener : listeners) {
                listener.onMediaParepared(currentChapter, duration);
            }
        }

        @Override
        public void onBufferingProgress(int progress) {
            // Stores the buffering value on the chapter so listeners registered later can read it
            // from the bean.
            currentChapter.mBufferingProgress = progress;
            for (Iterator it = listeners.iterator(); it.hasNext(); ) {
                PlayerListener listener = (PlayerListener) it.next();
                listener.onBufferingProgressChanged(currentChapter, progress);
            }
        }

        @Override
        public void onError(Exception ex) {
            // The error is attributed to the current chapter's ids, whichever chapter the player
            // was loading.
            onPlayError(currentChapter.mBookId, currentChapter.mChapterId, ex);
        }

        @Override
        public void onPlayStateChanged(int state) {
            updatePlayState(state);
        }

        @Override
        public void onPosition(int progress, int position, int duration) {
            // In mode 1, progress is recomputed from the chapter's previously stored mPosition
            // against the full duration. For example, 30 * 100 / 300 = 10. This happens before
            // mPosition is overwritten with the player's position below.
            if (player.getPlayMode() == 1) {
                if (currentChapter != null && currentChapter.mDuration != 0) {
                    progress = currentChapter.mPosition * 100 / currentChapter.mDuration;
                    duration = currentChapter.mDuration;
                }
            }
            currentChapter.mPosition = position;
            currentChapter.mDuration = duration;
            // This ratio is what reloadMedia, DrmErrorHandler and onCompletion use as the resume
            // point for this chapter.
            currentChapter.percent = currentChapter.mPosition * 1.0f / currentChapter.mDuration;
            for (PlayerListener listener : listeners) {
                listener.onPlayPositionChanged(currentChapter, progress);
            }
        }
    };

    /**
     * When the sleep timer finishes, playback is paused (not stopped), and only if the player is
     * playing. Per-tick updates are ignored.
     */
    private SleepTimer.ClockTimerListener clockTimerCallback = new SleepTimer.ClockTimerListener() {
        @Override
        public void clockTimerFinish() {
            if (player.isPlaying()) {
                pause();
                APP.showToast("定时结束，关闭语音朗读");
            }
        }

        @Override
        public void clockTimer(long time) {

        }
    };
    /**
     * On an account change, the main-thread handler stops playback and clears the URL and token of
     * every listed chapter. The next play then fetches new credentials through the fee path. Both
     * hooks return false.
     */
    private final IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {
        @Override
        public boolean onAfterAccountChange(String userName, String token) {
            // 如果在播放中，关闭播放；重置token，下次播放时重新获取
            handler.post(new Runnable() {
                @Override
                public void run() {
                    VoicePlayer.this.stop();
                    if (chapterList != null) {
                        for (ChapterBean bean : chapterList) {
                            bean.mMediaUrl = null;
                            bean.mToken = null;
                        }
                    }
                }
            });
            return false;
        }

        @Override
        public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
            return false;
        }
    };

    /**
     * Must run on the main thread because the Handler and its DrmErrorHandler callback are bound
     * to the main looper. Messages with what 412 therefore always reach DrmErrorHandler on that
     * thread.
     */
    private VoicePlayer() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalMonitorStateException("must invoke methods in main thread");
        }
        handler = new Handler(Looper.getMainLooper(), new DrmErrorHandler());
        player = new NetAudioPlayer(playerCallback);
        playTimeTracker = new ProgressRecorder();

        // The two built-in listeners are added before any caller can register one.
        listeners.add(playTimeTracker);
        listeners.add(new PlayNotifier());
        SleepTimer.getInstance().addListener(clockTimerCallback);
        Account.getInstance().addAccountChangeListener(accountChangeCallback);
    }

    public static VoicePlayer getInstance() {
        return instance;
    }

    /**
     * Weight 1 is replaced with WeightComparator.nextValue(), so each such listener gets its own
     * place in the ordered set instead of being merged with another as a duplicate.
     */
    public synchronized void addListener(PlayerEventAdapter listener) {
        if (listener.getWeight() == 1) {
            listener.setWeight(WeightComparator.nextValue());
        }
        listeners.add(listener);
    }

    public synchronized void removeListener(PlayerEventAdapter listener) {
        listeners.remove(listener);
    }

    @Override
    public ChapterBean getCurrentChapter() {
        return currentChapter;
    }

    /**
     * Returns currentChapter if it belongs to the same book. Otherwise it migrates old saved
     * progress for that book and deletes the old file in the finally block, even after a parse
     * failure. It returns null when the book is not in the database.
     */
    public ChapterBean loadBookChapter(int bookId) {
        if (currentChapter != null && currentChapter.mBookId == bookId) return currentChapter;
        BookItem book = DBAdapter.getInstance().queryBookID(bookId);
        ChapterBean chapter = null;
        if (book != null) {
            try {
                // Type 26 keeps chapter_position_duration in mReadPosition. For example,
                // "12_3000_60000" gives chapter 12, position 3000 and duration 60000. Replacing
                // "_" with "#" and saving stops the contains("_") test from parsing it again.
                if (book.mType == 26) {
                    //旧版本的播放进度保存在mReadPosition中，格式为 章节_位置_时长
                    String position = book.mReadPosition;
                    if (!StringUtil.isEmpty(position) && position.contains("_")) {
                        String[] parts = position.split("_");
                        chapter = new ChapterBean();
                        chapter.mBookId = book.mBookID;
                        chapter.mBookName = book.mName;
                        chapter.mChapterId = Integer.parseInt(parts[0]);
                        chapter.mPosition = Integer.parseInt(parts[1]);
                        chapter.mDuration = Integer.parseInt(parts[2]);
                        chapter.mType = book.mType;
                        book.mReadPosition = book.mReadPosition.replace("_", "#");
                        DBAdapter.getInstance().updateBook(book);
                    }
                } else {
                    String planText = FILE.read(DownloadTaskMigrator.getInstance().getPathProvider(book.mType).getBaseDirByType(bookId));
                    OldPlayTask task = JSON.parseObject(planText, OldPlayTask.class);
                    if (task != null) {
                        chapter = new ChapterBean();
                        chapter.mBookId = task.bookId;
                        chapter.mChapterId = task.chapterId;
                        chapter.mDuration = task.duration;
                        chapter.mPosition = task.position;
                        chapter.mBookName = task.bookName;
                        chapter.mChapterName = task.chapterName;
                        chapter.mType = book.mType;
                    }
                }
            } catch (Exception ex) {
                LOG.e(ex);
            } finally {
                //旧播放记录文件读取后删除
                try {
                    FILE.delete(DownloadTaskMigrator.getInstance().getPathProvider(book.mType).getBaseDirByType(bookId));
                } catch (Throwable ignored) {
                }
            }
        }

        try {
            // A migrated chapter with a name is saved through ProgressRecorder. Otherwise the JSON
            // in the album directory is parsed instead, and it replaces any chapter built above.
            if (chapter != null && !StringUtil.isEmpty(chapter.mChapterName)) {
                ProgressRecorder.saveProgress(chapter);
            } else if (book != null) {
                String text = FILE.read(DownloadTaskMigrator.getInstance().getPathProvider(book.mType).getAlbumDir("" + bookId));
                chapter = JSON.parseObject(text, ChapterBean.class);
            }
        } catch (Exception ex) {
            LOG.e(ex);
        }
        return chapter;
    }

    @Override
    public int getPlayState() {
        return playState;
    }

    /**
     * Returns 0 for any book other than the current one, so that book's UI shows stopped.
     */
    public int getPlayStateOfBook(int bookId) {
        if (currentChapter != null && currentChapter.mBookId == bookId) {
            return playState;
        }
        return 0;
    }

    public int getPlayStateOfChapter(int bookId, int chapterId) {
        if (currentChapter != null && currentChapter.mBookId == bookId && currentChapter.mChapterId == chapterId) {
            return playState;
        }
        return 0;
    }

    public boolean isPlayingChapter(int bookId, int chapterId) {
        if (currentChapter == null) {
            return false;
        }
        // Playing here means state 3 on exactly this book and chapter.
        return (currentChapter.mBookId == bookId && currentChapter.mChapterId == chapterId && getPlayState() == 3);
    }

    public void clearChapterList(int mediaType, int bookId) {
        // Clears the shared list only when the current chapter matches both the book and the media
        // type.
        if (currentChapter != null && currentChapter.mBookId == bookId && currentChapter.mType == mediaType) {
            chapterList.clear();
        }
    }

    public int getPlayerMode() {
        return player.getDataSourceType();
    }

    @Override
    public void playChapter(int bookId, int chapterId, int SIGN) {
        playChapterWithGuide(bookId, chapterId, SIGN, false);
    }

    public void playChapterWithGuide(int bookId, int chapterId, int SIGN, boolean needPlayFeeGuide) {
        // A percent of -1 tells playChapterBean to take the start point from saved progress
        // instead of from the caller.
        ChapterBean chapter = new ChapterBean();
        chapter.mBookId = bookId;
        chapter.mChapterId = chapterId;
        chapter.mType = SIGN;
        chapter.percent = -1;
        chapter.needPlayFeeGuide = needPlayFeeGuide;
        playChapterBean(chapter);
    }

    public void playChapterBean(ChapterBean _chapter) {
        //登录页或付费页在前台时不播放
        Activity currentAct = APP.getCurrActivity();
        // The check compares exact classes, so subclasses of these two activities do not block
        // playback.
        if (currentAct != null && (currentAct.getClass() == LoginActivity.class
                || currentAct.getClass() == ActivityFee.class)) {
            return;
        }

        // The background service is started before any state check, including on paths that end in
        // a dialog.
        startVoiceService(APP.getAppContext());
        if (chapterList == null) {
            chapterList = new ArrayList<ChapterBean>();
        }
        if (mQualityTried == null) {
            mQualityTried = new HashSet<>();
        }
        mQualityTried.clear();
        mediaType = _chapter.mType;

        // A request at percent -1 for the chapter that is already in state 3 is ignored. Otherwise
        // the start point comes from saved progress plus seekBy. For example, (30000 + 15000) *
        // 100 / 60000 * 0.01 = 0.75.
        if (_chapter.percent == -1) {
            if (isCurrentChapter(_chapter.mBookId, _chapter.mChapterId) && player.getState() == 3) {
                return;
            }
            _chapter.percent = 0;
            ChapterBean last = loadBookChapter(_chapter.mBookId);
            if (last != null && last.mChapterId == _chapter.mChapterId) {
                _chapter.percent = (last.mPosition + _chapter.seekBy) * 100.0f / last.mDuration * 0.01f;
            }
            // A result of 1 or more restarts at 0, unless a seekBy was given, in which case it is
            // clamped to the end (1).
            if (_chapter.percent >= 1) {
                _chapter.percent = _chapter.seekBy != 0 ? 1 : 0;
            }
        }

        // Computed before currentChapter is reassigned, so it compares against the previous
        // chapter.
        mChapterChanged = !isCurrentChapter(_chapter.mBookId, _chapter.mChapterId);
        //切换章节时停止之前的播放
        boolean needResume;
        // When switching chapters, any stream in player state 1, 3 or 4 is stopped. Otherwise
        // needResume is true except in play mode 2, and the local-load branch below pauses the
        // player when it is true.
        if ((player.getState() == 4 || player.getState() == 3 || player.getState() == 1) && mChapterChanged) {
            player.stop();
            needResume = false;
        } else {
            needResume = player.getPlayMode() != 2;
        }
        ChapterBean curChapter = null;
        // An existing list entry is reused, so it keeps its token, URL and duration. Only the
        // request flags are copied onto it.
        if ((curChapter = findChapter(_chapter.mBookId, _chapter.mChapterId)) == null) {
            chapterList.add(_chapter);
            curChapter = _chapter;
        } else {
            curChapter.percent = _chapter.percent;
            curChapter.checkNet = _chapter.checkNet;
            curChapter.playFree = _chapter.playFree;
            curChapter.needPlayFeeGuide = _chapter.needPlayFeeGuide;
        }
        //同一本书切换章节且当前章节已购买时，需要播放计费引导
        if (currentChapter != null && currentChapter.mBookId == _chapter.mBookId
                && currentChapter.mChapterId != _chapter.mChapterId
                && currentChapter.isBuy == 1) {
            curChapter.needPlayFeeGuide = true;
        }

        // The local file path is recomputed for each request and decides below whether to skip the
        // fee request.
        curChapter.mFilePath = DownloadTaskMigrator.getInstance().getPathProvider(curChapter.mType)
                .getChapterFilePath("" + curChapter.mBookId, curChapter.mChapterId);

        // The book name is shared both ways: a named chapter updates bookName, and an unnamed one
        // takes the last known name.
        if (!TextUtils.isEmpty(curChapter.mBookName)) {
            bookName = curChapter.mBookName;
        } else if (!TextUtils.isEmpty(bookName)) {
            curChapter.mBookName = bookName;
        }

        mUserStopped = false;
        bookId = curChapter.mBookId;
        chapterId = curChapter.mChapterId;
        currentChapter = curChapter;
        // The position is derived from the stored duration. For example, 60000 * 0.75 = 45000.
        currentChapter.mPosition = (int) (currentChapter.mDuration * curChapter.percent);

        // Listeners learn of the new chapter before any token, fee or network step.
        notifyChapterLoaded(currentChapter);

        // Clearing the key means the next DRM error is handled as a new failure, not as a lost
        // token.
        tokenRequestKey = null;
        final int state = player.getState();
        float localPercent = -1;
        //试听模式下将整体进度换算为试听音频内的进度
        if (player.getPlayMode() == 1 && curChapter.preAudioDuration != 0) {
            // In preview mode, a whole-chapter percent of 0.1 with duration 300 and a 60-long
            // preview becomes 0.1 * 300 / 60 = 0.5 inside the clip.
            localPercent = curChapter.percent * curChapter.mDuration / curChapter.preAudioDuration;
        } else {
            localPercent = curChapter.percent;
        }

        // If the same chapter is still loaded in state 3 or 4 and the target is within the clip,
        // the player only seeks.
        if (isCurrentChapter(curChapter.mBookId, curChapter.mChapterId)
                && localPercent <= 1
                && (state == 3 || state == 4) && !player.isStopped()) {
            player.seekTo(localPercent);
        } else if (false
                || FILE.isExist(curChapter.mFilePath)
                || !isNotRecorded(curChapter.mBookId, curChapter.mChapterId)) {
            // This path runs when the audio file is on disk or the chapter was already billed this
            // session. Scene 1 is used for normal play and scene 2 for playFree.
            if (needResume) {
                player.pause();
            }
            mChapterChanged = false;
            int scene = 1;
            if (curChapter.playFree){
                scene = 2;
            }

            // checkNet chooses whether a no-Wi-Fi prompt may come before loading.
            if (curChapter.checkNet) {
                checkWifiAndLoad(currentChapter, curChapter.percent, scene);
            } else {
                loadChapterMedia(currentChapter, curChapter.percent, scene);
            }
        } else {
            //无网络，或试听已播放到试听时长时，停止播放
            if (Device.getNetType() == -1
                    || (currentChapter.isPreview
                    && currentChapter.preAudioDuration > 0
                    && currentChapter.percent * currentChapter.mDuration >= currentChapter.preAudioDuration
                    && player.getPlayMode() != 2)) {
                player.stop();
            }
            // On this path the player's listeners are detached before the fee request or the
            // prompt.
            player.detachListeners();
            mChapterChanged = false;
            // No prompt when there is no network (-1) or the network type is 3. mNoWifiTipShown
            // stops a second dialog from stacking while one is open, and every choice resets it.
            if (mShowWifiTip && (Device.getNetType() != -1 && Device.getNetType() != 3)) {
                if (!mNoWifiTipShown) {
                    APP.showDialog(APP.getString(R.string.play_tip), APP.getString(R.string.no_wifi_tip),
                            new IDefaultFooterListener() {
                                @Override
                                public void onEvent(int what, Object msg) {
                                    mNoWifiTipShown = false;
                                    // Option 1 and unknown choices stop. Option 11 turns the
                                    // prompt off and goes on with a scene-7 fee request.
                                    if (what == 1) {
                                        notifyPlayStopped(currentChapter.mBookId, currentChapter.mChapterId);
                                    } else if (what == 11) {//不再提示
                                        mShowWifiTip = false;
                                        requestFeeAndPlay(currentChapter, currentChapter.percent, 7);
                                    } else {
                                        notifyPlayStopped(currentChapter.mBookId, currentChapter.mChapterId);
                                    }
                                }
                            }, null);
                    mNoWifiTipShown = true;
                }
            } else {
                // Without a prompt, the fee request runs at once with scene 7, which checkFee
                // treats as the preview-capable scene.
                requestFeeAndPlay(curChapter, curChapter.percent, 7);
            }
        }
    }

    private boolean isCurrentChapter(int bookId, int chapterId) {
        return (currentChapter != null
                && currentChapter.mBookId == bookId
                && currentChapter.mChapterId == chapterId);
    }

    /**
     * Prompts only when no local file exists, the tip is enabled, and the network is neither -1
     * nor type 3. Unlike the dialog in playChapterBean, it does not set mNoWifiTipShown.
     */
    private void checkWifiAndLoad(final ChapterBean chapter, final float percent, final int scene) {
        final int bookId = chapter.mBookId;
        final int chapterId = chapter.mChapterId;
        if (!FILE.isExist(DownloadTaskMigrator.getInstance().getPathProvider(chapter.mType).getChapterFilePath("" + bookId, chapterId)) && mShowWifiTip && (Device.getNetType() != -1 && Device.getNetType() != 3)) {
            APP.showDialog(APP.getString(R.string.play_tip), APP.getString(R.string.no_wifi_tip),
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int what, Object msg) {
                            if (what == 1) {
                                notifyPlayStopped(chapter.mBookId, chapter.mChapterId);
                            } else if (what == 11) {
                                mShowWifiTip = false;
                                loadChapterMedia(chapter, percent, scene);
                            } else {
                                notifyPlayStopped(chapter.mBookId, chapter.mChapterId);
                            }
                        }
                    }, null);
        } else {
            loadChapterMedia(chapter, percent, scene);
        }
    }

    /**
     * The saved asset fills in the token and URL only where the chapter lacks them, but it always
     * overwrites the instance-wide tokenType, vipCode and mQuality. A token with a local file
     * plays the file. A token with a URL streams. Otherwise a fee request runs with the given
     * scene.
     */
    private void loadChapterMedia(ChapterBean chapter, float percent, int scene) {
        // 读取本地保存的token信息
        AlbumAssetBean assetBean = DownloadTaskMigrator.getInstance().getFileManager(chapter.mType).loadAsset(chapter.mBookId, chapter.mChapterId);
        // Sets state 5 before either path, so listeners see loading even when a saved token lets
        // playback start immediately.
        notifyFeeLoading(chapter);
        if (assetBean != null) {
            tokenType = assetBean.mTokenType;
            vipCode = assetBean.mVipCode;
            mQuality = assetBean.mQuality;
            if (StringUtil.isBlank(chapter.mToken)) {
                chapter.mToken = assetBean.mToken;
            }
            if (StringUtil.isEmpty(chapter.mMediaUrl)) {
                chapter.mMediaUrl = assetBean.mUrl;
            }
        }

        if (!StringUtil.isBlank(chapter.mToken)) {
            if (FILE.isExist(chapter.mFilePath)) {
                chapter.isBuy = 1;
                player.playDefault(chapter.mFilePath, chapter.mToken, percent);
                return;
            } else if (!StringUtil.isEmpty(chapter.mMediaUrl)) {
                chapter.isBuy = 1;
                player.playDefault(chapter.mMediaUrl, chapter.mToken, percent);
                return;
            }
        }
        requestFeeAndPlay(chapter, percent, scene);
    }

    /**
     * Returns currentChapter directly when the ids match. Otherwise it scans the list and sets the
     * match's mNextId from the entry after it. requestFeeAndPlay passes that value on, and the
     * last entry keeps its existing mNextId.
     */
    private ChapterBean findChapter(int bookId, int chapterId) {
        if (chapterList == null) return null;

        if (currentChapter != null && bookId == currentChapter.mBookId && chapterId == currentChapter.mChapterId) {
            return currentChapter;
        }

        int i = 0;
        for (; i < chapterList.size(); i++) {
            ChapterBean chapter = chapterList.get(i);
            if (bookId == chapter.mBookId && chapterId == chapter.mChapterId) {
                if (chapterList.size() > i + 1) {
                    ChapterBean next = chapterList.get(i + 1);
                    chapter.mNextId = next.mChapterId;
                }
                return chapter;
            }
        }
        return null;
    }

    @Override
    public void pause() {
        //尚未启动播放或者已经停止，只通知停止
        mUserStopped = true;
        // With no chapter loaded, listeners only hear a stop for the last requested ids. pause
        // releases the lock through the service but leaves the service running.
        if (currentChapter == null) {
            notifyPlayStopped(bookId, chapterId);
        } else
            player.pause();
        releaseVoiceLock();
    }

    @Override
    public void stop() {
        mUserStopped = true;
        // Also just notifies when the current book's state is already 0, then stops the foreground
        // service in every case.
        if (currentChapter == null || getPlayStateOfBook(bookId) == 0) {
            notifyPlayStopped(bookId, chapterId);
        } else {
            player.stop();
        }
        stopVoiceService();
    }

    private synchronized void notifyPlayStopped(int bookId, int chapterId) {
        // State 0 is set before the loop. Each listener gets cancel, and gets a state change only
        // when a chapter is loaded.
        playState = 0;
        for (PlayerListener listener : listeners) {
            listener.cancel(bookId, chapterId);
            if (currentChapter != null) {
                listener.onPlayerStateChanged(currentChapter, bookName, playState);
            }
        }
    }

    private synchronized void notifyPaused(int bookId, int chapterId) {
        // Same as notifyPlayStopped but reports paused (4). onCompletion uses it to leave a
        // preview at its end point.
        playState = 4;
        for (PlayerListener listener : listeners) {
            listener.cancel(bookId, chapterId);
            if (currentChapter != null) {
                listener.onPlayerStateChanged(currentChapter, bookName, playState);
            }
        }
    }

    private synchronized void notifyChapterLoaded(ChapterBean chapter) {
        // The playing key tells ClubFeeHelper which book and chapter are active. isResumeFor in
        // the token flow reads it.
        ClubFeeHelper.getInstance().setPlayingKey(chapter.mBookId, chapter.mChapterId);
        // When equals reports a match, the bean takes currentChapter's position and duration, so
        // listeners get the latest progress.
        if (currentChapter != null && currentChapter.equals(chapter)) {
            chapter.mPosition = currentChapter.mPosition;
            chapter.mDuration = currentChapter.mDuration;
        }
        for (PlayerListener listener : listeners) {
            listener.loadPlayTaskerFinish(chapter, bookName);
        }
    }

    public synchronized void notifyFeeLoading(ChapterBean chapter) {
        TraceLog.log("onLoadFeeTasker");
        // State 5 means a fee or token step is in progress. Listeners get both the loading event
        // and the state change.
        playState = 5;
        for (PlayerListener listener : listeners) {
            listener.loadFeeTasker(chapter);
            if (player != null) {
                listener.onPlayerStateChanged(currentChapter, bookName, playState);
            }
        }
    }

    public synchronized void notifyFeeLoaded(ChapterBean chapter) {
        TraceLog.log("onLoadFeeTaskerFinish");
        for (PlayerListener listener : listeners) {
            listener.loadFeeTaskerFinish(chapter);
        }
    }

    private synchronized void onPlayError(int bookId, int chapterId, Exception ex) {
        // State 0 is set first. A handled DRM error returns before listeners hear of it, and the
        // service keeps running for the retry.
        playState = 0;

        if (ex instanceof DrmException) {
            DrmException drmException = (DrmException) ex;
            if (drmException.getError() != null && handlePlayError(drmException.getError().mZLError)) {
                return;
            }
        }

        for (PlayerListener listener : listeners) {
            listener.onMediaError(bookId, chapterId, ex);
        }
        stopVoiceService();
    }

    /**
     * Returns true when a retry has been started. It returns false when the same chapter already
     * received a token response (reported and its album asset deleted), or when getPlayQuality
     * gives up with -1. On false, onPlayError passes the error to listeners.
     */
    public boolean handlePlayError(ZLError error) {
        final String key = this.bookId + "_" + this.chapterId + "_play";
        boolean tokenLost = false;
        if (tokenRequestKey != null && tokenRequestKey.equals(key)) {
            tokenLost = true;
        }
        if (tokenLost) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("book_id", String.valueOf(this.bookId));
            map.put("chapter_id", String.valueOf(this.chapterId));
            map.put("res_type", "bookClub");
            if(error!=null){
                map.put("scene_reason_code", String.valueOf(error.code));
                map.put("error_msg", error.toString());
            }
            map.put("scene_reason", String.valueOf(3));
            ReportManager.report(ReportField.OPEN_BOOK, map);
            FILE.delete(DownloadTaskMigrator.getInstance().getPathProvider(mediaType).getAlbumDirByType("" + this.bookId, chapterId));
        } else {
            // Code 406 fetches a server timestamp, sets it in both native libraries, and reloads
            // on the main thread. The device time in seconds is handed to aac when the fetch
            // starts.
            if (error != null && error.code == 406) {
				DRMHelper drmHelper = new DRMHelper();
				drmHelper.setListener(new DrmTimeStampListener() {

					@Override
					public void onSuccess(String time) {
						core.setMemTime(time);
						aac.setMemTime(time);
						handler.post(new Runnable() {

							@Override
							public void run() {
								reloadMedia();
							}
						});
					}

					@Override
					public void onFailure(String error) {
						// 时间同步失败: 不再重试
					}

					@Override
					public void onStart(String p) {

						aac.setPhoneCurtTime(System.currentTimeMillis() / 1000);

					}
				});
            	drmHelper.fetchTimeStamp();
            } else {

                // Any other error asks for a token at a chosen quality. Quality below 0 means no
                // more attempts.
                final int quality = getPlayQuality(error);
                if (quality < 0) {
                    return false;
                }
                HttpChannel ch = new HttpChannel();
                ch.setListener(new HttpChannelListener() {
                    @Override
                    public void onHttpEvent(HttpRequestTask task, final int msgType, Object obj) {
                        // Message type 5 carries the response text. Type 0 only shows a toast.
                        if (msgType == 5) {
                            // Set on every response, so a second error for this chapter counts as
                            // a lost token. This limits token fetches to one per chapter per play
                            // request.
                            tokenRequestKey = key;
                            String token = "";
                            int status = 0;
                            int vipStatus = 0;
                            String type = "";
                            String msg = "";
                            try {
                                JSONObject json = new JSONObject((String) obj);
                                status = json.optInt("code");
                                msg = json.optString("msg");
                                JSONObject body = json.optJSONObject("body");
                                if (body != null) {
                                    vipStatus = body.optInt("vipStatus");
                                    vipCode = body.optString("vipCode");
                                    token = body.optString("token");
                                    type = body.optString("type");
                                }
                            } catch (JSONException e) {
                                LOG.e(e);
                            }

                            // A non-zero code or an empty token is an error. If ClubFeeHelper
                            // reports a resume for this book, message 412 goes to DrmErrorHandler
                            // with the message, the DRM status, and whether code 50000 means not
                            // logged in. Otherwise playback just stops.
                            if (status != 0 || TextUtils.isEmpty(token)) {
                                DrmResultInfo errorInfo = new DrmResultInfo(status, msg, bookId, chapterId, vipStatus);
                                final Message m = Message.obtain();
                                m.what = 412;
                                m.arg1 = errorInfo.bookId;
                                m.arg2 = errorInfo.chapterId;
                                final Bundle data = new Bundle();
                                data.putString("KEY_TOKEN_INVALID_MSG", errorInfo.msg);
                                data.putBoolean("KEY_TOKEN_UN_LOGIN", status == 50000);
                                data.putInt("KEY_DRM_STATUS", errorInfo.mStatus);
                                m.setData(data);
                                if (ClubFeeHelper.getInstance().isResumeFor(bookId)) {
                                    handler.sendMessage(m);
                                } else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyPlayStopped(bookId,
                                                    chapterId);
                                        }
                                    });
                                }
                            } else {
                                final String t = token;
                                final String reqType = type;
                                // The result is applied on the main thread, and only if the
                                // current ids still form the request's key. Otherwise a token for
                                // a chapter the user has left is dropped without being saved.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String currentKey = bookId + "_" + chapterId + "_play";
                                        if (key.equals(currentKey)) {
                                            AlbumAssetBean assetBean = new AlbumAssetBean();
                                            assetBean.mAlbumId = bookId;
                                            assetBean.mAudioId = chapterId;
                                            assetBean.mToken = t;
                                            assetBean.mTokenType = reqType;
                                            assetBean.mQuality = quality;
                                            assetBean.mVipCode = vipCode;
                                            // The token, type, quality and VIP code are saved so
                                            // that loadChapterMedia can reuse them without a
                                            // network call.
                                            DownloadTaskMigrator.getInstance().getFileManager(mediaType).saveAsset(assetBean);
                                            tokenType = reqType;
                                            currentChapter.mToken = t;
                                            reloadMedia();
                                        }
                                    }
                                });
                            }
                        } else if (msgType == 0) {
                            APP.showToast(R.string.drm_alubum_requst_token_fail);
                        }
                    }
                });

                // 默认token类型
                if (StringUtil.isEmpty(tokenType)) tokenType = "3";

                // The query gives the media type, album id, program id, single-item mode,
                // token-only mode and token type, plus the VIP code when present. The body carries
                // the chosen quality.
                final StringBuilder url = new StringBuilder(URL.appendURLParam(URL.URL_VOICE_BATCH_FEE)).append("&reqType=")
                        .append(currentChapter.mType).append("&id=").append(this.bookId)
                        .append("&programId=").append(chapterId)
                        .append("&fromType=").append("single")
                        .append("&onlyToken=").append(1)
                        .append("&type=").append(tokenType);
                if (!StringUtil.isBlank(vipCode)) {
                    url.append("&vipCode=")
                            .append(vipCode);
                }
                url.append("&plug=").append(PluginManager.getBookStoreVersion());
                String requestBody = FeeUrlBuilder.buildSingleQuery(currentChapter.mType, this.bookId, chapterId, quality);
                byte[] data = requestBody.getBytes();
                ch.postBytes(url.toString(), data);
            }
            return !tokenLost;
        }
        return false;
    }

    private void reloadMedia() {
        // The resume point is recomputed from the stored position. For example, 45000 / 60000
        // gives 0.75. Nothing plays without a token and either a local file or a URL.
        float percent = currentChapter.mPosition * 100.0f / currentChapter.mDuration * 0.01f;
        if (!StringUtil.isBlank(currentChapter.mToken)) {
            if (FILE.isExist(currentChapter.mFilePath)) {
                player.playDefault(currentChapter.mFilePath, currentChapter.mToken, percent);
            } else if (!StringUtil.isEmpty(currentChapter.mMediaUrl)) {
                player.playDefault(currentChapter.mMediaUrl, currentChapter.mToken, percent);
            }
        }
    }

    private synchronized void updatePlayState(int state) {
        // In play mode 2 the stored state is always 4, but listeners still get the raw state. They
        // get nothing while a chapter switch is in progress.
        if (player.getPlayMode() == 2) {
            playState = 4;
        } else {
            playState = state;
        }
        if (!mChapterChanged) {
            for (PlayerListener listener : listeners) {
                listener.onPlayerStateChanged(currentChapter, bookName, state);
            }
        }
    }

    /**
     * Matches on chapter id only and returns the following entry. It returns null when the id is
     * last or absent.
     */
    public ChapterBean getNextChapter(int currentChapterId) {
        if (chapterList == null) return null;
        boolean nextCheck = false;
        for (ChapterBean chapter : chapterList) {
            if (nextCheck) {
                return chapter;
            }
            if (chapter.mChapterId == currentChapterId) {
                nextCheck = true;
            }
        }
        return null;
    }

    /**
     * 需要播放的章节集合
     */
    public void setChapterList(List _chapterList, String _bookName) {
        // Keeps the caller's list reference, so later list changes made through either side affect
        // the other.
        chapterList = _chapterList;
        bookName = _bookName;
    }

    private void requestFeeAndPlay(final ChapterBean chapter, final float percent, int scene) {
        // Loading is announced on the UI thread because fee requests can come from callbacks off
        // that thread.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyFeeLoading(chapter);
            }
        });
        FeeListenerAdapter callback = new FeeListenerAdapter() {
            @Override
            public void onActionCancel(AudioRequestState o) {
                handleCancel(o);
            }

            @Override
            public void onActionFailed(AudioRequestState o) {
                handleFailure(o);
            }

            @Override
            public void onActionSuccess(AudioRequestState o) {
                handleSuccess(o);
            }

            // Returns true when the user has switched chapters since the request. Results with
            // status other than 3 are recorded as billed. Only scene 7 with status 3 goes on to
            // preview handling.
            @Override
            public boolean checkFee(ClubFeeBean clubFeeBean) {
                if (bookId != chapter.mBookId || chapterId != chapter.mChapterId) {//目标章节已经被切换
                    return true;
                }
                if (clubFeeBean.mStatus != 3) {
                    recordPlayed(chapter.mBookId, chapter.mChapterId, clubFeeBean.mStatus);
                }
                if(scene == 7 && clubFeeBean.mStatus == 3){
                    chapter.isPreview = "Y".equals(clubFeeBean.isPreview);
                    if(chapter.isPreview && !StringUtil.isBlank(clubFeeBean.preAudioUrl)){
                        chapter.preAudioUrl = clubFeeBean.preAudioUrl;
                        chapter.preAudioDuration  = clubFeeBean.preAudioDuration;
                        chapter.mDuration = clubFeeBean.audioDuration;
                        // The resume point is converted into the preview clip. For example, 0.1 *
                        // 300 / 60 = 0.5 starts the clip halfway. A value of 0.99999 or more
                        // counts as finished: the guide plays and playback stops.
                        float preAudioPercent = chapter.percent*chapter.mDuration/chapter.preAudioDuration;
                        if(preAudioPercent>=0.99999f){//试听已播放完，播放引导语并停止
                            try{
                                playGuide(GUIDE_TYPE_VOICE,true);
                                if(chapter != null){
                                    notifyPlayStopped(chapter.mBookId,chapter.mChapterId);
                                }
                                return false;
                            }catch (Exception ex){
                                LOG.e(ex);
                            }
                            return false;
                        }else{
                            player.playLocal(chapter.preAudioUrl, preAudioPercent);
                            return true;
                        }
                    }
                    // Status 3 with no usable preview URL: a playFree request stops on the main
                    // thread. Other requests return false.
                    if (chapter.playFree){//试听资源不存在，直接停止播放
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyPlayStopped(chapter.mBookId, chapter.mChapterId);
                            }
                        });
                        return true;
                    }
                    return false;
                }
                return false;
            }

            // A cancel for another chapter, or one arriving while the player is in state 3, is
            // ignored. Otherwise it reports a stop.
            public void handleCancel(AudioRequestState tasker) {
                if (chapter.mBookId != tasker.bookId
                        || chapter.mChapterId != tasker.getFirstChapterId()) {
                    return;
                }
                if (player.getState() == 3) return;
                notifyPlayStopped(tasker.bookId, tasker.getFirstChapterId());
            }

            public void handleSuccess(AudioRequestState tasker) {
                if (tasker != null) {
                    // tokenType and vipCode are updated even for a result that no longer matches
                    // the chapter. The fee's VIP code is in the asset that the fee request saved.
                    tokenType = tasker.type;
                    AlbumAssetBean feeAsset = DownloadTaskMigrator.getInstance().getFileManager(mediaType).loadAsset(tasker.bookId, tasker.getFirstChapterId());
                    if (feeAsset != null) vipCode = feeAsset.mVipCode;
                }
                // The chapter fields are updated only when the result matches this callback's
                // chapter. isBuy 1 lets later loads skip the fee request.
                if (chapter.mBookId != tasker.bookId
                        || chapter.mChapterId != tasker.getFirstChapterId()) {
                    return;
                }
                chapter.mToken = tasker.token;
                chapter.mMediaUrl = tasker.mediaUrl;
                chapter.isBuy = 1;
                chapter.mQuality = tasker.quality;
                mQuality = tasker.quality;
                // A user stop during the request wins: the result is stored on the chapter but
                // does not play.
                if (mUserStopped) {
                    notifyPlayStopped(tasker.bookId, tasker.getFirstChapterId());
                    return;
                }
                notifyFeeLoaded(chapter);
                // In preview mode (mode 1), a status 3 result replaces the preview with the full
                // stream at the same percent if the player is in state 3, and stops it otherwise.
                if (player.getPlayMode() == 1
                        && tasker.status == 3) {
                    //针对当前章节，从试听状态切换为播放状态
                    if (player.getState() == 3) {
                        player.playDefault(chapter.mMediaUrl, chapter.mToken, percent);
                    } else {
                        player.stop();
                    }
                    return;
                }

                // A downloaded file is played from disk, and the new token is saved as its asset
                // for the next loadChapterMedia.
                if (FILE.isExist(chapter.mFilePath)) {
                    //本地音频已经下载
                    AlbumAssetBean assetBean = new AlbumAssetBean();
                    assetBean.mAlbumId = bookId;
                    assetBean.mAudioId = chapterId;
                    assetBean.mToken = chapter.mToken;
                    assetBean.mTokenType = tokenType;
                    assetBean.mVipCode = vipCode;
                    DownloadTaskMigrator.getInstance().getFileManager(mediaType).saveAsset(assetBean);
                    player.playDefault(chapter.mFilePath, chapter.mToken, percent);
                } else {
                    // A result whose asset is kept locally fades out over the player's default 500 ms
                    // when replaced; otherwise the old stream stops at once.
                    player.playInternal(chapter.mMediaUrl, chapter.mToken, percent, 0, false);
                    player.setPauseDelay(tasker.cacheAsset ? 500 : 0);
                }
            }

            // Passes the fee error to onPlayError under this callback's chapter ids.
            public void handleFailure(AudioRequestState tasker) {
                if (tasker.bookId != chapter.mBookId
                        && tasker.getFirstChapterId() != chapter.mChapterId) {
                    return;
                }
                onPlayError(chapter.mBookId, chapter.mChapterId, tasker.error);
            }
        };
        // The task carries the scene and the next chapter id, and the flag that asks ClubFeeHelper
        // to play the fee guide.
        ClubFeeHelper.getInstance().enqueueTask(
                chapter.mType,
                chapter.mBookId,
                chapter.mChapterId,
                "play",
                scene,
                chapter.mNextId,
                callback, chapter.needPlayFeeGuide
        );
    }

    // 设置播放倍速
    public void setPlaybackRate(float rate) {
        // The rate is kept here so getPlaybackRate can report it, and is also passed to the
        // player.
        playbackRate = rate;
        player.setSpeed(rate);
    }

    public float getPlaybackRate() {
        return playbackRate;
    }

    /**
     * With no chapter loaded, the bean starts playback from its own percent. Otherwise seekBy
     * moves the running stream by a relative amount.
     */
    public void seekOrPlay(ChapterBean chapter) {
        if (currentChapter == null) {
            playChapterBean(chapter);
        } else {
            player.seekBy(chapter.seekBy);
        }
    }

    private void recordPlayed(int bookId, int chapterId, int type) {
        // Status 1 keys include the user name, so they only count for that account. For example,
        // user_100_5 compared with 100_5.
        if (type == 1) {
            playedRecords.add(Account.getInstance().getUserName() + "_" + bookId + "_" + chapterId);
        } else {
            playedRecords.add(bookId + "_" + chapterId);
        }

        // Adding before trimming keeps at most 2000 entries, dropping the oldest first.
        if (playedRecords.size() > maxPlayedRecords) {
            playedRecords.remove(0);
        }
    }

    private boolean isNotRecorded(int bookId, int chapterId) {
        // A chapter counts as recorded under either the current user's key or the
        // account-independent key.
        String serial = Account.getInstance().getUserName() + "_" + bookId + "_" + chapterId;
        if (playedRecords.contains(serial)
                || playedRecords.contains(bookId + "_" + chapterId)) {
            return false;
        }
        return true;
    }

    public boolean handleBookRequest(int bookId) {
        // Only for the current book and outside play mode 0. It repeats the fee request with scene
        // 9 at the current percent.
        if (currentChapter != null && bookId == currentChapter.mBookId && player.getPlayMode() != 0) {
            requestFeeAndPlay(currentChapter, currentChapter.percent, 9);
            return true;
        }
        return false;
    }

    public void setPlayerValue(int value) {
        player.setPauseDelay(value);
    }

    /**
     * Non-26 media always get quality 0. Without an error, the quality alternates from mQuality (0
     * to 1, other values to 0) and is recorded. Without a local file, mQuality is kept. Otherwise
     * the quality is read from the file's header JSON: a missing key gives 0, and a failure gives
     * mQuality.
     */
    private int getPlayQuality(ZLError error) {
        int quality = 0;
        if (26 != mediaType) {
            return 0;
        }
        if (error == null) {
            if (mQualityTried.size() > 2) {
                // 播放失败
                return -1;
            }
            quality = mQuality == 0 ? 1 : 0;
            mQualityTried.add(quality);
            return quality;
        }
        if (!FILE.isExist(currentChapter.mFilePath)) {
            // 本地文件不存在时沿用当前清晰度
            return mQuality;
        }
        // aac.getAacInfo fills up to 10240 bytes and returns how many it wrote. Only that many
        // bytes are parsed.
        byte[] head = new byte[10240];
        try {
            int headCount = aac.getAacInfo(currentChapter.mFilePath, head, head.length);
            byte[] headValue = new byte[headCount];
            System.arraycopy(head, 0, headValue, 0, headValue.length);
            JSONObject json = new JSONObject(new String(headValue));
            return json.optInt("quality");
        } catch (Exception ex) {
            LOG.e(ex);
            return mQuality;
        }
    }


    // 启动背景播放服务
    public synchronized void startVoiceService(Context context) {
        Intent intent = new Intent(APP.getAppContext(), VoiceService.class);
		intent.setAction("com.torbedor.ireader.voice.startforground");
		APP.getAppContext().startService(intent);
	}

	public synchronized void stopVoiceService() {
        Intent intent = new Intent(APP.getAppContext(), VoiceService.class);
        intent.setAction("com.torbedor.ireader.voice.stopforground");
        APP.getAppContext().startService(intent);
    }

    public synchronized void releaseVoiceLock() {
        Intent intent = new Intent(APP.getAppContext(), VoiceService.class);
        intent.setAction("com.torbedor.ireader.voice.releaselock");
        APP.getAppContext().startService(intent);
    }

    /**
     * Returns the entry before the current chapter id, or null when the current chapter is first.
     * If the id is not in the list, it returns the last entry.
     */
    public ChapterBean getPreviousChapter() {
        if (chapterList == null || currentChapter == null) return null;
        int currentChapterId = currentChapter.mChapterId;
        ChapterBean _s = null;
        for (ChapterBean _c : chapterList) {
            if (_c.mChapterId == currentChapterId) {
                return _s;
            }
            _s = _c;
        }
        return _s;
    }

    /**
     * 播放下一章节
     *
     * @return 0 成功；1 没有下一章；2 书籍已播放完；-1 当前没有播放章节；-2 章节列表为空
     */
    public int playNextChapter() {
        if (chapterList == null || chapterList.isEmpty()) return -2;
        if (currentChapter == null) return -1;
        ChapterBean chapter = getNextChapter(currentChapter.mChapterId);
        if (chapter != null) {
            playChapter(chapter.mBookId, chapter.mChapterId, chapter.mType);
            ProgressRecorder.saveProgress(chapter);
        } else {
            // The service stops before the return code is chosen. Code 2 means the last entry has
            // isEnd == 1, and code 1 means the list simply ran out.
            stopVoiceService();
            //取出最后一个chapter，如果isEnd ，是书籍播放完了
            ChapterBean last = chapterList.get(chapterList.size() - 1);
            if (last != null && last.isEnd == 1) return 2;
            else return 1;
        }
        return 0;
    }

    /**
     * 播放上一章节
     *
     * @return 0 成功；1 没有上一章；-1 当前没有播放章节；-2 章节列表为空
     */
    public int playPreviousChapter() {
        if (chapterList == null || chapterList.isEmpty()) return -2;
        if (currentChapter == null) return -1;
        ChapterBean chapter = getPreviousChapter();
        if (chapter != null) {
            playChapter(chapter.mBookId, chapter.mChapterId, chapter.mType);
            ProgressRecorder.saveProgress(chapter);
        } else {
            // With no previous chapter the service stops and the method returns 1. Playback of the
            // current chapter is not touched here.
            stopVoiceService();
            return 1;
        }
        return 0;
    }

    public List<ChapterBean> getChapterList() {
        return chapterList;
    }

    /**
     * Maps the guide type to an asset URL, pauses the current stream, and plays the asset.
     * isAutoDrm is passed through unchanged. Types without a case do nothing.
     */
    public void playGuide(int type, boolean isAutoDrm) {
        if (player == null) return;
        String url = null;
        switch (type) {
            case GUIDE_TYPE_VOICE:
                url = "asset://voice_guide";
                break;
            case GUIDE_TYPE_LIST_END:
                url = "asset://guide_list_end";
                break;
            case GUIDE_TYPE_CLUB_END:
                url = "asset://guide_club_end";
                break;
            case GUIDE_TYPE_NEED_FEE:
                url = "asset://guide_need_fee";
                break;
        }
        if (!StringUtil.isEmpty(url)) {
            player.pause();
            player.playAsset(url, isAutoDrm);
        }
    }


    /**
     * Returns the same field as getPlayState.
     */
    public int getPlayStatus() {
        return playState;
    }

    /**
     * Overwrites the state without notifying listeners.
     */
    public void setPlayState(int state) {
        playState = state;
    }

    /**
     * Returns 0 when there is no tracker. Otherwise it returns the listening time the
     * ProgressRecorder has collected.
     */
    public long getTrackedTime() {

        long result = 0;
        if (playTimeTracker != null) {
            result = playTimeTracker.getListenDuration();
        }
        return result;
    }

    /**
     * Hands the collected listening time to ProgressRecorder.reportListen.
     */
    public void resetTracker() {
        if (playTimeTracker != null) {
            playTimeTracker.reportListen();
        }
    }

    /**
     * Handles only message 412 from the token flow. Books on auto-order are retried with a scene-1
     * fee request. Other books get a dialog whose buttons depend on the DRM status, as long as a
     * current activity exists.
     */
    private class DrmErrorHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {

            if (msg.what != 412) {
                return false;
            }
            // The retry point comes from the stored position. For example, 45000 / 60000 gives
            // 0.75.
            final float percent = currentChapter.mPosition * 100.0f / currentChapter.mDuration * 0.01f;
            if (FeeManager.isAutoOrderBook(bookId)) {
                requestFeeAndPlay(currentChapter, percent, 1);
                return false;
            }

            Resources res = APP.getAppContext().getResources();
            int drmStatus;
            drmStatus = (msg.getData() == null ? 0 : msg.getData().getInt("KEY_DRM_STATUS"));
            final int status = drmStatus;
            String msgString = res
                    .getString(R.string.tip_openbook_fail_drm_usr_invalid);
            boolean tokenLostByLogout = false;

            if (msg.getData() != null) {
                msgString = msg.getData().getString("KEY_TOKEN_INVALID_MSG");
                tokenLostByLogout = msg.getData().getBoolean("KEY_TOKEN_UN_LOGIN");
            }
            final ActivityBase activity = (ActivityBase) APP.getCurrActivity();
            // With no foreground activity the message counts as handled and no dialog appears.
            if (activity == null)
                return true;
            String button_neg = res.getString(R.string.btn_cancel);
            // The positive button reads login when the token was lost because the user is not
            // logged in.
            String button_pos = res.getString(tokenLostByLogout ? R.string.btn_login : R.string.drm_error_dialog_positive);
            String button_neu = "";
            mDrmSingleButton = false;

            // Status 1 and 4 add different neutral buttons, and status 2 has none. Status 3 shows
            // a single button and logs an exposure event.
            if (1 == drmStatus) {
                button_neu = res.getString(R.string.drm_error_dialog_neutral);
            } else if (4 == drmStatus) {
                button_neu = res.getString(R.string.drm_error_dialog_neutral1);
            } else if (2 == drmStatus) {
                button_neu = "";
            } else if (3 == drmStatus) {
                // 只显示一个按钮
                button_neu = "";
                button_neg = "";

                button_pos = res.getString(R.string.drm_error_dialog_single_btn);
                mDrmSingleButton = true;
            }
            if (mDrmSingleButton) {
                String item = mediaType == 27 ? "knowledge_pay" : "treader";
                Map<String, String> map = new ArrayMap<>();
                map.put("page_type", "detail");
                map.put("biz_type", item);
                map.put("page_key", String.valueOf(bookId));
                map.put("page_name", bookName);
                map.put("cli_res_type", "expose");
                map.put("cli_res_id", tokenType);
                map.put("cli_res_name", "drm弹窗");
                BEvent.showEvent(map, true, null);
            }
            activity.getAlertDialogController().setListenerResult(
                    new IDefaultFooterListener() {

                        @Override
                        public void onEvent(int what, Object msg) {
                            // Choice 13 opens the SVIP page when status is 4, and the VIP page
                            // otherwise. Choice 11 in the multi-button layout deletes the album
                            // asset and repeats the fee request with scene 1. Every other choice
                            // stops playback, and choice 11 in the single-button layout first logs
                            // a click event.
                            boolean buyBook = what == 11;
                            if (what == 13) {

                                String url = status == 4 ? Util
                                        .pinUrlParam(
                                                URL.appendURLParamNoSign(MineUrls.SVIP_URL),
                                                "pk=svip&pca=reading")
                                        : Util.pinUrlParam(
                                                URL.appendURLParamNoSign(MineUrls.VIP_URL),
                                                "pk=CLI_my_vip&pca=reading");
                                OnlineNavigator.startWebPageImmediate(activity, url, false, false);
                            } else {
                                if (buyBook && !mDrmSingleButton) {
                                    FILE.delete(DownloadTaskMigrator.getInstance().getPathProvider(mediaType).getAlbumDirByType("" + bookId, chapterId));
                                    requestFeeAndPlay(currentChapter,
                                            percent, 1);
                                } else {
                                    if (buyBook && mDrmSingleButton) {
                                        //点击按钮上报
                                        String item = mediaType == 27 ? "knowledge_pay" : "treader";
                                        Map<String, String> map = new ArrayMap<>();
                                        map.put("page_type", "detail");
                                        map.put("biz_type", item);
                                        map.put("page_key", String.valueOf(bookId));
                                        map.put("page_name", bookName);
                                        map.put("cli_res_type", "know");
                                        map.put("cli_res_id", tokenType);
                                        map.put("cli_res_name", "drm弹窗");
                                        BEvent.clickEvent(map, true, null);
                                    }
                                    notifyPlayStopped(bookId, chapterId);
                                }
                            }
                        }
                    });

            // The dialog uses the message sent with 412, with the listener registered above on the
            // same controller.
            activity.getAlertDialogController().showDialog(
                    APP.getCurrActivity(),
                    msgString,
                    res.getString(R.string.tts_dlg_restmind_title), button_neg,
                    button_neu, button_pos, true, false);

            return true;

        }
    }
}
