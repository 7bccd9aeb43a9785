/*
 * Plays audio through AacPlayer instances and reports state, playback position, buffering, errors
 * and completion to a MediaCallback. Each play request records the mode, then posts to the main
 * looper. There the path is classified as a url or a local path, the outgoing player is stopped or
 * retired, and a new player is built by createPlayer, which wires up the shared listener fields.
 * The new player is then given its source and start position and is started. When a pause delay is
 * set, outgoing players sit in retiredPlayers with their listeners detached, and they are stopped
 * when a later player prepares or playback completes.
 */
package com.torbedor.iReader.voice.media;

import android.accounts.NetworkErrorException;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.vellelor.xincao.likan.R;
import com.torbedor.aac.player.AacError;
import com.torbedor.aac.player.AacPlayer;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.exception.DrmException;
import com.torbedor.iReader.voice.exception.MediaException;

import java.util.ArrayList;

/**
 * 基于AacPlayer的音频播放器
 */
public class NetAudioPlayer implements IFocusPlayer {
    /**
     * Receives all state, progress and error events; setState checks it for null, but the error,
     * completion, progress and buffering listeners call it without a check.
     */
    private MediaCallback callback;
    private static final String TAG = "TingMediaPlayer";

    private Handler handler;

    private AudioFocusManager focusManager;

    /**
     * Holds players replaced while pauseDelay is non-zero; they keep playing or finishing until
     * stopRetiredPlayers stops and removes them.
     */
    private ArrayList<AacPlayer> retiredPlayers = new ArrayList<>();

    private PowerManager.WakeLock wakeLock;

    /**
     * State reported to the callback: 0 after stop, error or completion, 1 while waiting, 3
     * playing, 4 paused.
     */
    private int playState = 0;
    private String localPath, url;
    /**
     * Fraction from 0 to 1 of position over duration, set by progressListener.
     */
    private float progress;

    /**
     * 播放速度
     */
    private float speed = 1;
    /**
     * 延迟取消网络连接, 0为立即取消
     */
    private int pauseDelay = 0;
    /**
     * 播放模式: 0 默认, 1 本地, 2 asset
     */
    private int playMode;

    private boolean stopped = true;

    private AacPlayer player;

    /**
     * Builds an initial player with playMode still 0, so getPlayMode, setSpeed and the other
     * delegating methods work before the first play call.
     */
    public NetAudioPlayer(MediaCallback player) {
        callback = player;
        handler = new Handler(Looper.getMainLooper());
        focusManager = new AudioFocusManager(this);
        createPlayer(playMode);
    }

    public void playAsset(String filePath, boolean fromUser) {
        // 播放assets文件夹下的音乐/朗读
        if (filePath.startsWith("asset://")) {
            String fileName = filePath.substring("asset://".length());
            Util.copy(IreaderApplication.getInstance(), fileName, PATH.getWorkDir(), fileName);
            filePath = PATH.getWorkDir() + fileName;
        }
        playInternal(filePath, null, 0, 2, fromUser);
    }

    public void playLocal(String localPath, float time) {
        playInternal(localPath, null, time, 1, true);
    }

    public int getPlayMode() {
        return player.getPlayMode();
    }

    /**
     * Network or default mode 0; KEY is Base64 text that playInternal decodes before handing it to
     * the player.
     */
    public void play(String url, String KEY, float time, boolean fromUser) {
        playInternal(url, KEY, time, 0, fromUser);
    }

    public void playDefault(String url, String KEY, float time) {
        playInternal(url, KEY, time, 0, true);
    }

    /**
     * @param fromUser 是否是由用户行为产生的调用.true:
     *                 用户主动调用;false:程序在播放过程中触发
     */
    public void playInternal(final String path, final String key, final float time, final int mode, final boolean fromUser) {
        // playMode is set at once on the caller's thread, while the switch itself runs later on
        // the main thread, where createPlayer reads it for the speed choice.
        this.playMode = mode;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null path is dropped inside the posted task, after playMode has already been
                // changed.
                if (path == null) {
                    return;
                }

                if (path.contains("http://") || path.contains("https://")) {
                    url = path;
                    localPath = null;
                } else {
                    url = null;
                    localPath = path;
                }

                // 有暂停延迟时, 先保留当前Player再创建新的
                if (pauseDelay == 0) {
                    player.setNextPlayMode(mode);
                    player.stop();
                } else {
                    // With a delay, older retired players not in mode 2 are stopped first. The
                    // current one is kept for a delayed stop, and its listeners are cleared so its
                    // late events no longer reach the callback.
                    stopRetiredPlayers(false);
                    retiredPlayers.add(player);
                    if (fromUser) {
                        player.stopDelay();
                    }
                    detachListeners();
                    createPlayer(playMode);
                }

                // Every branch ends with a fresh player for the requested mode, so setDataSource
                // never reaches a player that has already been stopped or retired.
                createPlayer(playMode);
                // key is null for local and asset requests.
                player.setDataSource(path, BASE64.decode(key));
                // Seeking before start makes playback begin at time rather than at zero.
                player.seekTo(time);
                start();
            }
        });
    }

    /**
     * For a url the callback sees 1, then 3 once seek and start have been issued, whether or not
     * the player has finished preparing.
     */
    public void seekTo(float time) {
        if (url != null) {
            setState(1);
        }
        long start = System.currentTimeMillis();
        player.seekTo(time);
        player.start();
        focusManager.requestFocus();
        recordCost("seekTo", System.currentTimeMillis() - start);
        setState(3);
    }

    @Override
    public void start() {

        LOG.D("play_net_fast", "start");
        long start = System.currentTimeMillis();

        player.start();
        focusManager.requestFocus();
        recordCost("start", System.currentTimeMillis() - start);

        // Reports 3 only when the player's prepare state is 2; otherwise it reports 1 and
        // preparedListener later reports 3.
        if (player.getPrepareSate() == 2) {
            setState(3);
        } else {
            setState(1);
        }
    }

    @Override
    public void pause() {
        // The player is paused with its delay, and the callback sees 4; if the player's own state
        // then is neither 3 nor 7, stop follows and reports 0.
        player.pauseDelay();
        setState(4);

        if (player.getPlayState() != 3 && player.getPlayState() != 7) {
            this.stop();
        }
    }

    @Override
    public void stop() {
        stopped = true;

        player.stopDelay();
        setState(0);
    }

    public int getState() {
        return playState;
    }

    /**
     * Reads the AacPlayer's own state code, where 4 is checked, not this class's playState.
     */
    public boolean isStopped() {
        return player == null || 4 == player.getPlayState();
    }

    public int getDataSourceType() {
        return player.getDataSourceType();
    }

    private void setState(int state) {
        // While the current player is in mode 2, every state is reported as 0, so isPlaying stays
        // false during asset playback.
        playState = player.getPlayMode() == 2 ? 0 : state;
        if (callback != null) {
            callback.onPlayStateChanged(playState);
        }
    }

    @Override
    public boolean isPlaying() {
        return 3 == getState();
    }

    public void setSpeed(float speed) {
        // Kept so createPlayer can apply it to later players, except that mode 2 players always
        // get speed 1.
        this.speed = speed;
        player.setSpeed(speed);
    }

    public void seekBy(int time) {
        player.seekBy(time);
    }

    public float getProgress() {
        return progress;
    }

    private void recordCost(String method, long cost) {
    }

    /**
     * Replaces the player field without stopping the previous one, so callers must stop or retire
     * it first. All players share the same listener objects.
     */
    private void createPlayer(int playMode) {
        player = new AacPlayer();
        player.setContext(IreaderApplication.getInstance());
        player.setOnPreparedListener(preparedListener);
        player.setNetWorkListener(networkListener);
        player.setOnCompletionListener(completionListener);
        player.setOnProgressListener(progressListener);
        player.setOnErrorListener(errorListener);
        player.setPlayMode(playMode);
        player.setSpeed(this.playMode == 2 ? 1 : speed);
        player.setPauseDelay(pauseDelay);
        player.setOnLoadingListener(loadingListener);
    }

    /**
     * Clears the current player's listeners, except the loading listener, so that a retired player
     * stops driving the callback.
     */
    public void detachListeners() {
        player.setOnPreparedListener(null);
        player.setNetWorkListener(null);
        player.setOnProgressListener(null);
        player.setOnCompletionListener(null);
        player.setOnErrorListener(null);
    }

    /**
     * Walks backwards so remove(i) does not skip entries. With all false, mode 2 players are kept,
     * so an asset clip can finish under a later player.
     */
    public void stopRetiredPlayers(boolean all) {
        for (int i = retiredPlayers.size() - 1; i >= 0; i--) {
            AacPlayer old = retiredPlayers.get(i);
            if (all || old.getPlayMode() != 2) {
                old.stopDelay();
                retiredPlayers.remove(i);
            }
        }
    }

    /**
     * Returns the most recently retired mode 2 player, or null.
     */
    private AacPlayer findDelayedPlayer() {
        for (int i = retiredPlayers.size() - 1; i >= 0; i--) {
            AacPlayer old = retiredPlayers.get(i);
            if (old.getPlayMode() == 2) {
                return old;
            }
        }
        return null;
    }

    /**
     * Applies to the current player at once and, through createPlayer, to every later one.
     */
    public void setPauseDelay(int pauseDelay) {
        this.pauseDelay = pauseDelay;
        player.setPauseDelay(this.pauseDelay);
    }

    /**
     * With includeDelayPlayer set, stopped becomes false only for a mode 2 player whose state is
     * neither 4 nor 5.
     */
    public void setStopFlag(boolean includeDelayPlayer) {
        if (includeDelayPlayer) {
            stopped = !(getPlayMode() == 2 && player.getPlayState() != 4 && player
                    .getPlayState() != 5);
        } else {
            stopped = true;
        }
    }

    /**
     * Sets playState to 0 without calling onPlayStateChanged, then passes a typed exception to the
     * callback: corrupt data and bad tokens become DrmException, connection failures become
     * NetworkErrorException, and unknown types become DrmException.
     */
    private AacPlayer.OnErrorListener errorListener = new AacPlayer.OnErrorListener() {

        @Override
        public void onError(AacPlayer mp, AacError mAacError) {
            playState = 0;

            Exception e = null;
            switch (mAacError.mErrorType) {
                case DATA_BAD:
                    e = new DrmException("音频文件已损坏", mAacError);
                    break;
                case NET_CONNECT_FAIL:
                    e = new NetworkErrorException(APP.getString(R.string.online_net_error_tip));
                    break;
                case NET_INTERRUPTION:
                    e = new NetworkErrorException(APP.getString(R.string.online_net_error_tip));
                    break;
                case DRM_INVALID:
                    e = new DrmException("token内容有问题", mAacError);
                    break;
                case READ_AT_CANCEL:
                    e = new MediaException(APP.getString(R.string.online_net_error_tip),mAacError);
                    break;
                case FILE_NOT_FOUND:
                    e = new MediaException(APP.getString(R.string.online_net_error_tip),mAacError);
                    break;
                case PLAYER_INIT_FAIL:
                    e = new MediaException("初始化播放器失败", mAacError);
                    break;
                default:
                    e = new DrmException("未知错误", mAacError);
                    break;
            }
            callback.onError(e);
        }
    };
    /**
     * The state is reset at once; stopping the delayed mode 2 player and notifying the callback
     * are posted to the main thread.
     */
    private AacPlayer.OnCompletionListener completionListener = new AacPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(AacPlayer player) {
            stopped = true;
            playState = 0;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    AacPlayer old = findDelayedPlayer();
                    if (old != null) {
                        old.stopDelay();
                    }
                    callback.onCompletion();
                }
            });
        }
    };
    private AacPlayer.OnProgressListener progressListener = new AacPlayer.OnProgressListener() {

        @Override
        public void onPlayPositionChange(AacPlayer player, int mCurrPlayPosition) {
            LOG.I(TAG, "onPlayPositionChange:+" + mCurrPlayPosition);
            if (playMode != 2) {
                int dur = player.getDuration();
                // Position 30 of duration 120 gives 0.25 and a callback percent of 25; a zero
                // duration reports 0 instead of dividing by zero.
                progress = dur == 0 ? 0 : (mCurrPlayPosition * 1f / dur);
                callback.onPosition((int) (progress * 100), mCurrPlayPosition, dur);
            }
        }
    };
    private AacPlayer.NetworkListener networkListener = new AacPlayer.NetworkListener() {

        @Override
        public void onPlayerStartWaitDownloadData(AacPlayer player) {
        }

        @Override
        public void onPlayerStopWaitDownloadData(AacPlayer player) {

        }

        @Override
        public void onPlayerDownloadingData(AacPlayer player, int downLoadSoFar, int totalSize) {
            // Integer percent: 512 of 2048 bytes gives 51200 / 2048 = 25.
            int percent = downLoadSoFar * 100 / totalSize;
            callback.onBufferingProgress(percent);
        }

        @Override
        public void onPlayerDownloadSpeedChange(AacPlayer player, final int speed) {
        }
    };
    private AacPlayer.OnPreparedListener preparedListener = new AacPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(AacPlayer player) {

            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The new player is ready, so all retired players are stopped, mode 2 ones
                    // included, on the main thread.
                    stopRetiredPlayers(true);
                }
            });

            callback.onPrepared(player.getDuration());
            setState(3);
        }

    };
    private AacPlayer.OnloadingListener loadingListener = new AacPlayer.OnloadingListener() {

        @Override
        public void onloading() {
        }
    };

}
