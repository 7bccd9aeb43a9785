/*
 * Plays AAC audio from a local path or an http(s) URL. A prepare thread opens a decoder over a
 * data source, then a play thread decodes into an audio track; every public method except the
 * getters and a few setters must run on the main thread. Callbacks from the prepare thread, the
 * play thread and the downloader mostly record values, and anything that changes player state or
 * reaches a listener is posted to a main-looper Handler. Posted tasks are tracked in two lists so
 * cancel, pause and stop can withdraw them. Two fields drive behaviour: the prepare state (idle,
 * preparing, prepared) and the play state. start() prepares lazily, and playback begins when the
 * prepare-complete task finds the player already marked started.
 */
package com.torbedor.aac.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import debug.VLogger;

import com.torbedor.aac.datasource.AacDrmDataSource;
import com.torbedor.aac.datasource.AacFileDataSource;
import com.torbedor.aac.datasource.AacNetDataSource;
import com.torbedor.aac.datasource.IAacDecodeDataSource;
import com.torbedor.aac.net.AacCache;
import com.torbedor.aac.net.AacDownloader;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements both worker listener interfaces itself; those callbacks only update fields or post
 * tasks, and the posted tasks do the state changes on the main thread.
 */
public class AacPlayer implements AacPlayThread.IPlayListener, AacPrepareThread.IPrepareListener {

    /**
     * Message codes for HandleCallback, which treats both the same way. MSG_ERR is sent after a
     * data-wait retry, carrying the percent to resume at in its bundle.
     */
    public static final int MSG_ERR = 2;
    public static final int MSG_PREPARE = 1;


    public static final int PREPARE_STATE_IDLE = 0;
    public static final int PREPARE_STATE_PREPARING = 1;
    public static final int PREPARE_STATE_PREPARED = 2;
    /**
     * PLAY_STATE_PAUSED_2 is accepted by start() and pause() like PLAY_STATE_PAUSED, but pause()
     * always leaves the state at PLAY_STATE_PAUSED.
     */
    public static final int PLAY_STATE_IDLE = 0;
    public static final int PLAY_STATE_INITIALIZED = 1;
    public static final int PLAY_STATE_STARTED = 2;
    public static final int PLAY_STATE_PAUSED = 3;
    public static final int PLAY_STATE_PAUSED_2 = 7;
    public static final int PLAY_STATE_STOPED = 4;
    public static final int PLAY_STATE_COMPLETE = 5;
    public static final int PLAY_STATE_ERROR = 6;
    /**
     * Chosen in setDataSourceInner from the URI scheme; prepare() builds a file or network data
     * source from it.
     */
    public static final int DATASOURCE_TYPE_FILE = 0;
    public static final int DATASOURCE_TYPE_NET = 1;
    /**
     * In PLAY_TRY_READ, onPlayFrame fires the completion listener once the position comes within
     * mPauseDelay of the end. In PLAY_GUIDE, a MediaPlayer plays mURL and no play thread is
     * created.
     */
    public static final int PLAY_IDLE = 0;
    public static final int PLAY_TRY_READ = 1;
    public static final int PLAY_GUIDE = 2;
    /**
     * Static, so shared by every player instance; seekTo sets it and setDataSourceInner clears it.
     */
    public static boolean seek = false;

    /**
     * mSource is the raw file or network source. mDataSource is what the decoder reads: the same
     * object, or a DRM wrapper around it when a key was given.
     */
    private AacPrepareThread mPrepareThread;
    private IAacDecodeDataSource mSource;
    private AacNetDataSource mNetDataSource;


    private NetworkListener mNetWorkListener;
    private IAacDecodeDataSource mDataSource;

    private AacDecoder mDecoder;
    private AacPlayThread mPlayThread;
    private AudioTrack mAudioTrack;

    /**
     * mPlayState and mPrepareState are only written on the main thread, either directly or from
     * posted tasks.
     */
    private int mPlayState;
    private int mPrepareState;
    private int mDataSourceType;
    private String mURL;
    /**
     * Key passed to the DRM wrapper and to the downloader; also used to drop the cache entry after
     * too many retries.
     */
    private byte[] mToken;
    private boolean mLooping;
    /**
     * Milliseconds; converted to a buffer capacity in PrepareCompleteRunnable, and left at 0 to
     * keep the source's default.
     */
    private int mBufferedDuration;

    private HandleCallback mHandleCallback;
    private OnPreparedListener mOnPreparedListener;
    private OnloadingListener mOnloadingListener;
    private OnProgressListener mOnProgressListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;

    /**
     * Set by stop() and cleared by setDataSourceInner. While it is set, data-wait retries, MSG_ERR
     * restarts and pending restart messages are skipped.
     */
    private volatile boolean mIsStoped;
    /**
     * Raised once per data-wait retry and lowered by each play(), never below 0. setDataSource
     * resets it, and retries stop once it reaches 10.
     */
    private volatile int mRetryCount;
    /**
     * Set when the network source reports a read while paused, and cleared by
     * notifyPlayerStopWaitDownloadData, so the network listener is told once per wait.
     */
    private boolean mWaitDownload;
    private volatile AacDownloader mDownloader;

    private int mPlayMode = PLAY_IDLE;
    /**
     * Milliseconds; both the length of the volume fade and the distance from the end that counts
     * as near the end.
     */
    private int mPauseDelay = 500;
    private int mNextPlayMode = PLAY_IDLE;

    /**
     * Static, so at most one guide MediaPlayer is started across all instances; the completion
     * listener or the timeout task clears it.
     */
    private static boolean isPlaingGuide;
    private MediaPlayer mediaPlayer;

    private Context mContext;

    /**
     * mAudioTrack exists from the constructor on. The context also goes to the downloader created
     * in setDataSource, so this must be called before setDataSource.
     */
    public void setContext(Context context) {
        mContext = context;
        mAudioTrack.setContext(context);
    }

    public void setPlayMode(int playMode) {
        mPlayMode = playMode;
    }

    public int getPlayMode() {
        return mPlayMode;
    }

    public void setPauseDelay(int delay) {
        mPauseDelay = delay;
    }

    public void setNextPlayMode(int nextPlayMode) {
        mNextPlayMode = nextPlayMode;
    }

    /**
     * Pauses at once through pause(), without the volume fade that stopOrPause can apply.
     */
    public void pauseDelay() {//暂停，延迟
        pause();
    }

    /**
     * Stops at once through stop(), without a fade.
     */
    public void stopDelay() {//停止 ，延迟
        stop();
    }

    /**
     * Decides between an immediate pause/stop and a fade. It is immediate when mPauseDelay is 0 or
     * less time remains than the delay: duration 60000, position 59800, delay 500 gives 200 < 500.
     * Otherwise, while started, a VolumnTimer lowers the volume every 50 ms and calls pause or
     * stop in onFinish.
     */
    private void stopOrPause(boolean isPause) {
        // Cancelling a running fade first runs that fade's own pause or stop, because
        // cancelVolumnTimer calls onFinish.
        cancelVolumnTimer();
        if (mPauseDelay == 0 || mDuration - mPlayPosition < mPauseDelay) {
            if (isPause) {
                pause();
            } else {
                stop();
            }
        } else if (mAudioTrack != null && mPlayState == PLAY_STATE_STARTED) {
            mVolumnTimer = new VolumnTimer(mPauseDelay, 50, AacPlayer.this, isPause);
            mVolumnTimer.start();
        } else if (isPause) {
            pause();
        } else {
            stop();
        }
    }

    private CountDownTimer mVolumnTimer;

    /**
     * Must be built on the main thread. mLock is final and is created here, before any getter can
     * lock on it.
     */
    public AacPlayer() {
        checkMainThread();
        mAudioTrack = new AudioTrack();
        mPlayState = PLAY_STATE_IDLE;
        mPrepareState = PREPARE_STATE_IDLE;
        mLock = new Object();
    }

    public void setDataSource(String url) {
        setDataSource(url, null);
    }

    /**
     * Makes a new Handler and callback on each call. mHandler stays null until this has run, and
     * prepare, start and every worker callback post through it. For an http or https URL the
     * download starts at offset 0 right away, before prepare().
     */
    public void setDataSource(String url, byte[] key) {
        VLogger.logError("Chw","setDataSource");
        mHandleCallback = new HandleCallback(this);
        mHandler = new Handler(Looper.getMainLooper(), mHandleCallback);
        mRetryCount = 0;
        // The source must be recorded before the downloader is made, because prepare() later
        // passes mDownloader to the network source.
        setDataSourceInner(url, key);
        if (url.toLowerCase().startsWith("http")) {
            mDownloader = new AacDownloader(url, key);
            mDownloader.setContext(mContext);
            mDownloader.startDownload(0);
        }
    }

    /**
     * Also called by HandleCallback to re-arm a player after a retry; stopInner has then left the
     * state at STOPED, which this accepts. A scheme-less path such as "/sdcard/a.aac" or a "file:"
     * URI becomes a file source holding only the path. Any other scheme keeps the whole URL as a
     * network source.
     */
    public void setDataSourceInner(String url, byte[] key) {
        VLogger.logError("Chw","setDataSourceInner");
        seek = false;
        mIsStoped = false;
        // Drops any pending restart message so it cannot re-enter start() after the source was
        // replaced.
        mHandler.removeMessages(MSG_PREPARE);
        checkMainThread();
        // && binds tighter than ||: an empty url always returns, and otherwise the call returns
        // unless the state is idle, initialized or stopped.
        if (TextUtils.isEmpty(url) || mPlayState != PLAY_STATE_IDLE && mPlayState != PLAY_STATE_INITIALIZED && mPlayState != PLAY_STATE_STOPED) {
            return;
        }
        // 解析地址
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            mDataSourceType = DATASOURCE_TYPE_FILE;
            mURL = uri.getPath();
        } else {
            mDataSourceType = DATASOURCE_TYPE_NET;
            mURL = url;

        }
        mToken = key;
        mPlayState = PLAY_STATE_INITIALIZED;
    }

    public int getDataSourceType() {
        return mDataSourceType;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        checkMainThread();
        mOnPreparedListener = listener;
    }

    public void setOnLoadingListener(OnloadingListener mLoadingListener) {
        checkMainThread();
        this.mOnloadingListener = mLoadingListener;
    }

    public void setOnProgressListener(OnProgressListener mProgressListener) {
        checkMainThread();
        this.mOnProgressListener = mProgressListener;
    }

    public void setOnCompletionListener(OnCompletionListener mCompletionListener) {
        checkMainThread();
        mOnCompletionListener = mCompletionListener;
    }

    public void setOnErrorListener(OnErrorListener mErrorListener) {
        checkMainThread();
        mOnErrorListener = mErrorListener;
    }

    public void setNetWorkListener(NetworkListener listener) {
        checkMainThread();
        mNetWorkListener = listener;
    }

    public boolean isLooping() {
        return mLooping;
    }

    public void setLooping(boolean looping) {
        checkMainThread();
        mLooping = looping;
    }

    public void setBufferDuration(int duration) {
        checkMainThread();
        mBufferedDuration = duration;
    }

    /**
     * Reports 1 rather than 0 before any download event, so a buffered/content ratio never divides
     * by zero.
     */
    public int getContentLength() {
        synchronized (mLock) {
            return mContentLength == 0 ? 1 : mContentLength;
        }
    }

    public int getBufferedLength() {
        synchronized (mLock) {
            return mBufferedLength;
        }
    }

    public int getBufferedSpeed() {
        synchronized (mLock) {
            return mBufferedSpeed;
        }
    }

    public int getPrepareSate() {
        return mPrepareState;
    }

    /**
     * Only runs from the idle prepare state. It builds the source, the optional DRM wrapper, a
     * decoder and a prepare thread whose result comes back through onPrepareComplete or
     * onPrepareError. A missing file is reported synchronously as FILE_NOT_FOUND, and the states
     * are left at idle and initialized.
     */
    public void prepare() {
        // 当前正在初始化或已经初始化
        VLogger.logError("Chw", "prepare " + mPrepareState);
        mHandler.removeMessages(MSG_PREPARE);
        checkMainThread();
        if (mPrepareState != PREPARE_STATE_IDLE) {
            return;
        }
        try {
            if (mDataSourceType == DATASOURCE_TYPE_FILE) {
                mDataSource = mSource = new AacFileDataSource(mURL);
            } else {
                mDataSource = mNetDataSource = new AacNetDataSource(mURL, mDownloader);
                if (mDownloader != null) {
                    // Download events (read while paused, new data, failure) reach the player
                    // through this weakly held listener.
                    mDownloader.setOnStateChangeListener(new StateChangeListener(this));
                }
                mSource = mNetDataSource;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mPrepareState = PREPARE_STATE_IDLE;
            mPlayState = PLAY_STATE_INITIALIZED;
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(this, new AacError(EnumError.FILE_NOT_FOUND));
            }
            return;
        }

        if (mToken != null) {
            mDataSource = new AacDrmDataSource(mSource, mToken);
        }

        mDecoder = new AacDecoder();
        mPrepareThread = new AacPrepareThread(mDecoder, mDataSource, mURL);
        mPrepareThread.setPrepareLisetener(this);
        mPrepareThread.start();
        // The state is set after start() of the thread; this is enough because completion is
        // handled by a task posted to the main thread, which runs only after this method returns.
        mPrepareState = PREPARE_STATE_PREPARING;
        // Starts the once-a-second notifier; startTimer ignores the call if one is already
        // running.
        startTimer();
    }

    /**
     * Abandons an unfinished prepare and returns to the idle prepare state, so a later start()
     * prepares again from scratch.
     */
    private void cancelPrepare() {
        if (mPrepareThread != null) {
            mPrepareThread.cancel();
            mPrepareThread = null;
        }
        mDecoder = null;
        if (mDataSource != null) {
            mDataSource.release();
            mDataSource = null;
        }
        // Withdraws a complete or error task already posted by the old prepare thread, so it
        // cannot run against the idle state.
        clearPrepareRunnableList();
        mPrepareState = PREPARE_STATE_IDLE;
    }

    /**
     * Acts only once per wait: it clears the flag and posts a NetWorkRunnable, and later calls do
     * nothing until onReadAtPause sets the flag again.
     */
    private void notifyPlayerStopWaitDownloadData() {
        if (mWaitDownload) {
            mWaitDownload = false;
            if (mNetWorkListener != null) {
                mHandler.post(new NetWorkRunnable(this));
            }
        }
    }

    public int getDuration() {
        return mDuration;
    }

    public int getPlayState() {
        return mPlayState;
    }

    /**
     * Locked because the worker callbacks add to this list under the same monitor.
     */
    private void clearPrepareRunnableList() {
        synchronized (mPrepareRunnableList) {
            Iterator<Runnable> iterator = mPrepareRunnableList.iterator();
            Runnable task;
            while (iterator.hasNext()) {
                task = iterator.next();
                mHandler.removeCallbacks(task);
            }
            mPrepareRunnableList.clear();
        }
    }

    /**
     * Withdraws completion and error tasks from the play thread that have not run yet, so a paused
     * or stopped player does not receive them.
     */
    private void clearPlayRunnableList() {
        Iterator<Runnable> iterator = mPlayRunnableList.iterator();
        Runnable task;
        while (iterator.hasNext()) {
            task = iterator.next();
            mHandler.removeCallbacks(task);
        }
        mPlayRunnableList.clear();
    }

    /**
     * Accepted from the initialized, paused, complete or error states. If prepare is idle,
     * prepare() runs and playback waits for PrepareCompleteRunnable, which calls play() because
     * the state is already STARTED. If already prepared, play() resumes at once. A call while
     * preparing throws.
     */
    public void start() {
        VLogger.logError("Chw", "start");
        // In guide mode the MediaPlayer is started here, before the main-thread and state checks.
        playGuideWithMediaPlayer();
        checkMainThread();
        cancelVolumnTimer();
        // 正处于初始化状态或暂停状态
        if (mPlayState != PLAY_STATE_INITIALIZED && mPlayState != PLAY_STATE_PAUSED
                && mPlayState != PLAY_STATE_PAUSED_2 && mPlayState != PLAY_STATE_COMPLETE
                && mPlayState != PLAY_STATE_ERROR) {
            return;
        }
        // seekTo(0) stores a zero position and turns COMPLETE back into INITIALIZED. A restart
        // after completion also requires the decoder to be still prepared.
        if (mPlayState == PLAY_STATE_COMPLETE) {
            seekTo(0);
            if (mPrepareState != PREPARE_STATE_PREPARED) {
                throw new IllegalStateException("error:restart in error prepare state:" + mPrepareState);
            }
        }
        if (mPrepareState == PREPARE_STATE_IDLE) {
            prepare();
            // prepare() leaves the state idle only on FILE_NOT_FOUND, which was already reported,
            // so the player is not marked started.
            if (mPrepareState != PREPARE_STATE_PREPARING) {
                return;
            }
        } else if (mPrepareState == PREPARE_STATE_PREPARED) {
            play();
        } else {
            throw new IllegalStateException("error:invalid prepare state:" + mPrepareState);
        }
        mPlayState = PLAY_STATE_STARTED;
    }


    /**
     * Streams mURL through a MediaPlayer that starts itself once prepareAsync finishes. Natural
     * completion and a 5100 ms timeout run the same finishing steps; the static flag lets only the
     * first of them act.
     */
    private void playGuideWithMediaPlayer() {
        if (mPlayMode == PLAY_GUIDE && !isPlaingGuide) {
            mediaPlayer = new MediaPlayer();
            try {
                isPlaingGuide = true;
                mediaPlayer.setDataSource(mURL);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPrepareListener());
                MediaCompletionListener completionListener = new MediaCompletionListener(this);
                mediaPlayer.setOnCompletionListener(completionListener);


                MediaCompletRunnable runnable = new MediaCompletRunnable(this);
                // 超时后强制结束引导播放
                mHandler.postDelayed(runnable, 5100);

            } catch (Exception e) {
                e.printStackTrace();
                // If setup throws, the finishing steps are posted at once, so completion is still
                // reported.
                mediaPlayer.release();
                mHandler.post(new MediaCompletRunnable(this));
            }
        }
    }

    private static class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
        private WeakReference<AacPlayer> mPlayer;

        public MediaCompletionListener(AacPlayer c) {
            this.mPlayer = new WeakReference<AacPlayer>(c);
        }

        @Override

        public void onCompletion(MediaPlayer mp) {

            if (mp != null) {

                mp.release();
            }

            // If the timeout task already ran, the flag is false and nothing is repeated.
            if (!isPlaingGuide || mPlayer == null || mPlayer.get() == null) {

                isPlaingGuide = false;

                return;
            }
            // Queues completion handling as the play thread would, posts one more
            // PlayCompleteRunnable, then calls the completion listener directly. The listener is
            // cleared so it is not called again through this path.
            mPlayer.get().onPlayComplete(null);

            PlayCompleteRunnable task = new PlayCompleteRunnable(mPlayer.get());

            mPlayer.get().mPlayRunnableList.add(task);

            mPlayer.get().mHandler.post(task);
            if (mPlayer.get().mOnCompletionListener != null) {
                mPlayer.get().mOnCompletionListener.onCompletion(mPlayer.get());
                mPlayer.get().mOnCompletionListener = null;
            }
            isPlaingGuide = false;
        }
    }

    /**
     * Timeout side of the guide playback; it performs the same finishing steps as
     * MediaCompletionListener.
     */
    private static class MediaCompletRunnable implements Runnable {

        private WeakReference<AacPlayer> mPlayer;

        public MediaCompletRunnable(AacPlayer c) {
            mPlayer = new WeakReference<AacPlayer>(c);
        }

        @Override
        public void run() {
            if (!isPlaingGuide || mPlayer == null || mPlayer.get() == null) {

                isPlaingGuide = false;
                return;
            }
            mPlayer.get().onPlayComplete(null);

            PlayCompleteRunnable task = new PlayCompleteRunnable(mPlayer.get());

            mPlayer.get().mPlayRunnableList.add(task);

            mPlayer.get().mHandler.post(task);
            if (mPlayer.get().mOnCompletionListener != null) {
                mPlayer.get().mOnCompletionListener.onCompletion(mPlayer.get());
                mPlayer.get().mOnCompletionListener = null;
            }
            isPlaingGuide = false;
        }

    }

    private static class MediaPrepareListener implements MediaPlayer.OnPreparedListener {

        @Override

        public void onPrepared(MediaPlayer mp) {

            mp.start();
        }
    }

    /**
     * Creates the play thread on first use and seeks it to mPercentPosition × mDuration: 0.25 ×
     * 200000 gives 50000 ms. Full volume is restored because a fade may have lowered it. In guide
     * mode no play thread is created or resumed.
     */
    private void play() {
        VLogger.logWarn("Chw", "play " + mPercentPosition + " " + mDuration);
        cancelVolumnTimer();
        if (mPlayThread == null && mPlayMode != PLAY_GUIDE) {
            mPlayThread = new AacPlayThread(mDecoder, mDataSource, mAudioTrack);
            mPlayThread.setPlayListener(this);
            //设置播放位置
            mPlayThread.seekTo((int) (mPercentPosition * mDuration));
        }
        if (mAudioTrack != null) {
            mAudioTrack.setVolume(1);
        }
        if (mPlayMode != PLAY_GUIDE && mPlayThread != null) {
            mPlayThread.resume();
        }
        // Each successful play() lowers the retry count by one, with a floor of 0, so the limit of
        // 10 counts net retries.
        mRetryCount--;
        if (mRetryCount < 0) {
            mRetryCount = 0;
        }
    }

    /**
     * Only acts when started. A pause during preparing cancels the prepare entirely; otherwise the
     * play thread is paused and pending play tasks are withdrawn.
     */
    @SuppressLint("DefaultLocale")
    public void pause() {
        cancelVolumnTimer();
        checkMainThread();
        if (mPlayState != PLAY_STATE_STARTED && mPlayState != AacPlayer.PLAY_STATE_PAUSED_2) {
            return;
        }
        if (mPrepareState == PREPARE_STATE_PREPARING) {
            cancelPrepare();
        } else if (mPrepareState != PREPARE_STATE_PREPARED) {
            throw new IllegalStateException(String.format("error:invalid prepare state:%d", mPrepareState));
        } else {
            if (mPlayThread != null) {
                mPlayThread.pause();
            }
            clearPlayRunnableList();
            // Sends the last frame position so listeners see where playback paused.
            if (mPlayPositionNeedNofiy) {
                mPlayPositionNeedNofiy = false;
                if (mOnProgressListener != null) {
                    mOnProgressListener.onPlayPositionChange(this, mPlayPosition);
                }
            }
        }
        notifyPlayerStopWaitDownloadData();
        mPlayState = PLAY_STATE_PAUSED;
    }

    @SuppressLint("DefaultLocale")
    public void stop() {
        VLogger.logError("Chw", "stop " + mPrepareState);
        stopInner();
        if (mDownloader != null) {
            mDownloader.release();
        }
        // The next play thread starts from the beginning.
        mPercentPosition = 0f;
        mIsStoped = true;
        if (mHandleCallback != null) {
            mHandleCallback.reset();
        }
        if (mAudioTrack != null) {
            mAudioTrack.release();
        }
        if (mediaPlayer != null) {

            if (mNextPlayMode != PLAY_GUIDE) {

                try {

                    if (mediaPlayer.isPlaying()) {

                        mediaPlayer.stop();

                        mediaPlayer.release();

                    }
                } catch (Exception e) {
                }

            }
        }
    }

    /**
     * Shared by stop() and the retry path. It tears down the decoder, source and play thread but
     * keeps the downloader and audio track, so a retry can resume. It resets the counters and ends
     * in STOPED, which setDataSourceInner accepts.
     */
    private void stopInner() {
        VLogger.logError("Chw", "stopInner  mPlayState " + mPlayState + " mPrepareState " + mPrepareState);
        cancelVolumnTimer();
        checkMainThread();
        if (mPlayState != PLAY_STATE_STARTED
                && mPlayState != PLAY_STATE_PAUSED
                && mPlayState != PLAY_STATE_COMPLETE
                && mPlayState != PLAY_STATE_ERROR) {
            return;
        }
        // The branches run in this order because each prepare state owns different resources:
        // none, a running prepare thread, or a decoder with a play thread.
        if (mPrepareState == PREPARE_STATE_IDLE) {
            // 未初始化，无需释放
        } else if (mPrepareState == PREPARE_STATE_PREPARING) {
            cancelPrepare();
        } else if (mPrepareState == PREPARE_STATE_PREPARED) {
            if (mPlayThread != null) {
                mPlayThread.stop();
                mPlayThread = null;
                clearPlayRunnableList();
            }
            mDecoder = null;
            mDataSource.release();
            mDataSource = null;
            mPrepareState = PREPARE_STATE_IDLE;
        }
        stopTimer();
        notifyPlayerStopWaitDownloadData();
        mDuration = 0;
        mPlayPosition = 0;
        mBufferedLength = 0;
        mContentLength = 0;
        mBufferedSpeed = 0;
        // Listeners see the speed drop to 0 at once instead of at the next timer tick.
        if (mNetWorkListener != null) {
            mNetWorkListener.onPlayerDownloadSpeedChange(this, mBufferedSpeed);
        }
        mPlayPositionNeedNofiy = false;
        mBufferedLengthNeedNotify = false;
        mPlayState = PLAY_STATE_STOPED;
    }

    /**
     * percent is a fraction of the duration: 0.5 × 180000 gives 90000 ms. Before prepare, or
     * without a play thread, the value is only stored, and play() applies it when it creates the
     * thread.
     */
    public void seekTo(float percent) {
        VLogger.logError("Chw","seekTo "+percent);
        seek = true;
        checkMainThread();
        if (mPrepareState == PREPARE_STATE_PREPARED && mPlayThread != null) {
            int playPosition = (int) (mDuration * percent);
            mPlayThread.seekTo(playPosition);
            // Clears the flag so the timer does not report a frame position from before the seek.
            mPlayPositionNeedNofiy = false;
        }
        mPercentPosition = percent;
        // Lets start() restart a completed track without first rewinding it to 0.
        if (mPlayState == PLAY_STATE_COMPLETE) {
            mPlayState = PLAY_STATE_INITIALIZED;
        }
    }

    public void setSpeed(float speed) {
        // Changes speed with pitch kept at 1.0.
        PlaybackParameters params = new PlaybackParameters(speed, 1.0f);
        mAudioTrack.setPlaybackParameters(params);
    }

    /**
     * Moves by ms relative to the stored position, clamped to [0, duration]. At 0.9 of 100000 plus
     * 20000 the target is 110000, clamped to 100000, so the percent becomes 1.0. The new position
     * is reported to the progress listener at once.
     */
    public void seekBy(int ms) {
        checkMainThread();
        // mDuration is 0 until preparation completes, and the percent below divides by it.
        if (mDuration == 0) {
            VLogger.logError("Chw5", "seekBy, mDuration==0, return");
            return;
        }
        int playPosition = (int) (mPercentPosition * mDuration + ms);
        playPosition = Math.min(playPosition, mDuration);
        playPosition = Math.max(playPosition, 0);
        if (mPrepareState == PREPARE_STATE_PREPARED && mPlayThread != null) {
            mPlayThread.seekTo(playPosition);
            mPlayPositionNeedNofiy = false;
        }
        mPercentPosition = (playPosition * 1.0f) / mDuration;
        if (mPlayState == PLAY_STATE_COMPLETE) {
            mPlayState = PLAY_STATE_INITIALIZED;
        }
        if (mOnProgressListener != null) {
            mOnProgressListener.onPlayPositionChange(this, playPosition);
        }
    }

    public float getPercentPosition() {
        synchronized (mLock) {
            return mPercentPosition;
        }
    }

    public int getPlayPosition() {
        synchronized (mLock) {
            return mPlayPosition;
        }
    }

    /**
     * Throws IllegalMonitorStateException for any call made off the main looper's thread.
     */
    private void checkMainThread() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalMonitorStateException("must invoke AccPlayer methods in main thread");
        }
    }

    /**
     * The identity check, done under the list lock, drops results from a prepare thread that is no
     * longer the current one.
     */
    @Override
    public void onPrepareComplete(AacPrepareThread prepareThread) {
        VLogger.logError("Chw","onPrepareComplete");
        PrepareCompleteRunnable task = new PrepareCompleteRunnable(this);
        synchronized (mPrepareRunnableList) {
            if (prepareThread != mPrepareThread) {
                return;
            }
            mPrepareRunnableList.add(task);
            mHandler.post(task);
        }
        notifyPlayerStopWaitDownloadData();
    }

    @Override
    public void onPrepareError(AacPrepareThread prepareThread, AacError error) {
        VLogger.logError("Chw","onPrepareError "+(error==null? "":error.mErrorType));
        if (handlePlayeError(error)) {
            return;
        }
        PrepareErrorRunnable task = new PrepareErrorRunnable(this, error);
        synchronized (mPrepareRunnableList) {
            if (prepareThread != mPrepareThread) {
                return;
            }
            mPrepareRunnableList.add(task);
            mHandler.post(task);
        }
        notifyPlayerStopWaitDownloadData();
    }

    /**
     * Retries only a WAIT_NET_DATA error, while fewer than 10 retries are pending, a downloader
     * exists and stop() has not been called. The posted task stops playback, tells the loading
     * listener, saves the error with the current percent and restarts the download at the error's
     * offset. The next onDownloadData then sends MSG_ERR to resume. At 10 retries the cached data
     * for this URL and key is removed, and the error takes the normal path.
     */
    private boolean handlePlayeError(final AacError error) {
            VLogger.logError("Chw5","AacPlayer, handlePlayeError, error.mErrorType="+(error == null? "null" : error.mErrorType)+", mRetryCount="+mRetryCount+", mIsStoped="+mIsStoped+", mDownloader is null="+(mDownloader == null));
        if (error != null && error.mErrorType == EnumError.WAIT_NET_DATA && mRetryCount < 10 && mDownloader != null && !mIsStoped) {
            mRetryCount++;
            AacPlayer.this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    AacPlayer.this.stopInner();
                    if (AacPlayer.this.mOnloadingListener != null) {
                        AacPlayer.this.mOnloadingListener.onloading();
                    }
                    synchronized (AacPlayer.this.mLock) {
                        AacPlayer.this.mAacError = error;
                        AacPlayer.this.mAacError.mPercent = AacPlayer.this.mPercentPosition;
                    }
                    if (AacPlayer.this.mDownloader != null) {
                        AacPlayer.this.mDownloader.startDownload(error.mOffset);
                    }
                }
            });
            return true;
        }
        if (mRetryCount >= 10) {
            AacCache.instance().remove(mURL, mToken);
        }
        return false;
    }

    @Override
    public void onPlayFrame(AacPlayThread playThread, long ptsMicroseconds) {
        mPercentPosition = ptsMicroseconds * 1.0f / 1000 / mDuration;
        mPlayPosition = (int) (ptsMicroseconds / 1000);
        mPlayPositionNeedNofiy = true;
        if (mPlayMode == PLAY_TRY_READ && (mDuration - mPlayPosition <= mPauseDelay) && mOnCompletionListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOnCompletionListener != null) {
                        mOnCompletionListener.onCompletion(AacPlayer.this);
                        mOnCompletionListener = null;
                    }
                }
            });
        }
        notifyPlayerStopWaitDownloadData();
    }

    @Override
    public void onPlayError(AacPlayThread playThread, AacError error) {
        VLogger.logError("Chw","onPlayError");
        if (handlePlayeError(error)) {
            return;
        }
        PlayErrorRunnable task = new PlayErrorRunnable(this, error);
        mPlayRunnableList.add(task);
        mHandler.post(task);
        notifyPlayerStopWaitDownloadData();
    }

    @Override
    public void onPlayComplete(AacPlayThread playThread) {
        VLogger.logError("Chw","onPlayComplete ");
        PlayCompleteRunnable task = new PlayCompleteRunnable(this);
        mPlayRunnableList.add(task);
        mHandler.post(task);
        notifyPlayerStopWaitDownloadData();
    }

    public interface OnPreparedListener {
        void onPrepared(AacPlayer player);
    }

    public interface OnloadingListener {

        void onloading();
    }

    public interface OnCompletionListener {
        void onCompletion(AacPlayer player);
    }

    public interface OnProgressListener {
        void onPlayPositionChange(AacPlayer player, int playerPosition);
    }

    public interface OnErrorListener {
        void onError(AacPlayer player, AacError error);
    }

    /**
     * Start-wait comes from NetWorkRunnable. Downloading progress and speed come from
     * NotifyRunnable each second, and speed is also sent once with 0 on stopInner.
     */
    public interface NetworkListener {
        void onPlayerStartWaitDownloadData(AacPlayer player);

        void onPlayerDownloadingData(AacPlayer player, int progress, int max);

        void onPlayerStopWaitDownloadData(AacPlayer player);

        void onPlayerDownloadSpeedChange(AacPlayer player, int speed);
    }

    /**
     * Holds the player weakly, so download events for a collected player are dropped.
     */
    private static class StateChangeListener implements AacNetDataSource.OnStateChangeListener {
        private WeakReference<AacPlayer> mPlayer;

        public StateChangeListener(AacPlayer p) {
            mPlayer = new WeakReference<AacPlayer>(p);
        }

        @Override
        public void onReadAtPause(AacNetDataSource dataSource) {
            if (mPlayer == null || mPlayer.get() == null) {
                return;
            }
            AacPlayer player = mPlayer.get();
            if (player.mWaitDownload) {
                return;
            }
            player.mWaitDownload = true;
            if (player.mNetWorkListener != null) {
                player.mHandler.post(new NetWorkRunnable(player));
            }
        }

        @Override
        public void onDownloadData(AacNetDataSource dataSource, int downloadSpeed, int speed, int bufferedLength, int contentLength) {
            if (mPlayer == null || mPlayer.get() == null) {
                return;
            }
            mPlayer.get().mBufferedSpeed += speed;
            mPlayer.get().mBufferedLength = bufferedLength;
            mPlayer.get().mBufferedLengthNeedNotify = true;
            mPlayer.get().mContentLength = contentLength;
            if (mPlayer.get().mAacError == null || mPlayer.get().mIsStoped) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putFloat("percent", mPlayer.get().mAacError.mPercent);
            Message msg = Message.obtain();
            msg.setData(bundle);
            msg.what = AacPlayer.MSG_ERR;
            mPlayer.get().mHandler.sendMessage(msg);
            mPlayer.get().mAacError = null;
        }

        @Override
        public void onFail(AacError error) {
            if (mPlayer == null || mPlayer.get() == null) {
                return;
            }
            if (mPlayer.get().mPlayState != AacPlayer.PLAY_STATE_STARTED) {
                mPlayer.get().stop();
                PlayErrorRunnable task = new PlayErrorRunnable(mPlayer.get(), error);
                mPlayer.get().mPlayRunnableList.add(task);
                mPlayer.get().mHandler.post(task);
                mPlayer.get().notifyPlayerStopWaitDownloadData();
            }
        }

    }

    /**
     * Tells the network listener that the player has begun waiting for downloaded data.
     */
    public static class NetWorkRunnable implements Runnable {
        private WeakReference<AacPlayer> mPlayer;

        public NetWorkRunnable(AacPlayer p) {
            mPlayer = new WeakReference<AacPlayer>(p);
        }

        @Override
        public void run() {
            if (mPlayer == null || mPlayer.get() == null) {
                return;
            }
            AacPlayer player = mPlayer.get();
            if (player.mNetWorkListener != null) {
                player.mNetWorkListener.onPlayerStartWaitDownloadData(player);
            }
        }
    }

    /**
     * Runs on the main thread after preparation. It expects the preparing state and throws
     * otherwise. The duration is converted from µs to ms, the buffer capacity is applied, and the
     * prepared listener is called except in guide mode. If start() already ran, play() begins
     * playback here.
     */
    public static class PrepareCompleteRunnable implements Runnable {
        private WeakReference<AacPlayer> mPlayer;

        public PrepareCompleteRunnable(AacPlayer player) {
            this.mPlayer = new WeakReference<AacPlayer>(player);
        }

        @Override
        public void run() {
            if (mPlayer == null || mPlayer.get() == null) {
                return;
            }
            AacPlayer player = mPlayer.get();
            synchronized (player.mPrepareRunnableList) {
                player.mPrepareRunnableList.remove(this);
            }
            if (player.mPrepareState != PREPARE_STATE_PREPARING) {
                throw new IllegalStateException(String.format("IllegalStateException on onPrepareComplete.prepareState=%d,playState=%d", player.mPrepareState, player.mPlayState));
            }
            player.mPrepareState = PREPARE_STATE_PREPARED;
            player.mPrepareThread = null;
            player.mDuration = (int) (player.mDecoder.getDuration() / 1000);
            if (player.mBufferedDuration != 0) {
                // With mBufferedDuration 10000 ms the capacity is 10 × 5 × 1024 = 51200.
                player.mDataSource.setBufferedCapicity((player.mBufferedDuration / 1000) * 5 * 1024);
            }
            if (player.mOnPreparedListener != null && player.mPlayMode != PLAY_GUIDE) {
                player.mOnPreparedListener.onPrepared(player);
            }
            if (player.mPlayState == PLAY_STATE_STARTED) {
                player.play();
            }
        }
    }

    /**
     * Returns the player to idle prepare and initialized play state, releasing the source, so
     * start() can prepare again after the error is reported.
     */
    public static class PrepareErrorRunnable implements Runnable {
        private WeakReference<AacPlayer> mPlayer;
        private WeakReference<AacError> mError;
        /**
         * The strong reference keeps the error reachable, so mError.get() still returns it when
         * the task runs.
         */
        private final AacError mHeldError;

        public PrepareErrorRunnable(AacPlayer player, AacError error) {
            this.mPlayer = new WeakReference<AacPlayer>(player);
            this.mError = new WeakReference<AacError>(error);
            this.mHeldError = error;
        }

        @Override
        public void run() {
            if (mPlayer == null || mPlayer.get() == null || mError == null || mError.get() == null) {
                return;
            }
            AacPlayer player = mPlayer.get();
            synchronized (player.mPrepareRunnableList) {
                player.mPrepareRunnableList.remove(this);
            }
            player.mPrepareState = PREPARE_STATE_IDLE;
            player.mPlayState = PLAY_STATE_INITIALIZED;
            player.mPrepareThread = null;
            player.mDecoder = null;
            if (player.mDataSource != null) {
                player.mDataSource.release();
            }
            player.mDataSource = null;
            if (player.mOnErrorListener != null) {
                player.mOnErrorListener.onError(player, mError.get());
            }
        }
    }

    /**
     * Sets the ERROR state and drops the play thread while the prepare state stays PREPARED, so
     * start() calls play(), which creates a new thread at mPercentPosition.
     */
    public static class PlayErrorRunnable implements Runnable {
        private WeakReference<AacPlayer> mPlayer;
        private WeakReference<AacError> mError;
        private final AacError mHeldError;

        public PlayErrorRunnable(AacPlayer player, AacError error) {
            this.mPlayer = new WeakReference<AacPlayer>(player);
            this.mError = new WeakReference<AacError>(error);
            this.mHeldError = error;
        }

        @Override
        public void run() {
            if (mPlayer == null || mPlayer.get() == null || mError == null || mError.get() == null) {
                return;
            }
            AacPlayer player = mPlayer.get();
            player.mPlayRunnableList.remove(this);
            player.mPlayThread = null;
            player.mPlayState = PLAY_STATE_ERROR;
            if (player.mOnErrorListener != null) {
                player.mOnErrorListener.onError(player, mError.get());
            }
        }
    }

    /**
     * When looping, rewinds to 0 and plays again on a new play thread. Otherwise it marks the
     * track complete, reports the position as the full duration and calls the completion listener.
     */
    public static class PlayCompleteRunnable implements Runnable {

        private WeakReference<AacPlayer> mPlayer;

        public PlayCompleteRunnable(AacPlayer player) {
            this.mPlayer = new WeakReference<AacPlayer>(player);
        }

        @Override
        public void run() {
            if (mPlayer == null || mPlayer.get() == null) {
                return;
            }
            AacPlayer player = mPlayer.get();
            player.mPlayRunnableList.remove(this);
            player.mPlayThread = null;
            if (player.mLooping) {
                player.seekTo(0.0f);
                player.play();
            } else {
                player.mPlayState = PLAY_STATE_COMPLETE;
                player.mPlayPosition = player.mDuration;
                if (player.mOnProgressListener != null) {
                    player.mOnProgressListener.onPlayPositionChange(player, player.mPlayPosition);
                }
                if (player.mOnCompletionListener != null) {
                    player.mOnCompletionListener.onCompletion(player);
                }
            }
        }
    }

    /**
     * Holds the player weakly; stop() calls reset() so messages queued afterwards do nothing.
     */
    private static class HandleCallback implements Handler.Callback {

        private WeakReference<AacPlayer> mRef;

        public HandleCallback(AacPlayer accPlayer) {
            mRef = new WeakReference<AacPlayer>(accPlayer);
        }

        public void reset() {
            mRef = null;
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (mRef == null || mRef.get() == null) {
                return true;
            }
            switch (msg.what) {
                case MSG_PREPARE:
                case MSG_ERR:
                    VLogger.logError("Chw","handleMessage MSG_ERR");
                    // Restart after a retry. The player is stopped and unprepared at this point,
                    // so seekTo only stores the percent. setDataSourceInner re-arms the source,
                    // and start() prepares, then plays from that percent.
                    if (!mRef.get().mIsStoped) {
                        mRef.get().seekTo(msg.getData().getFloat("percent"));
                        mRef.get().setDataSourceInner(mRef.get().mURL, mRef.get().mToken);
                        mRef.get().start();
                    }
                    break;
            }

            // With a Handler built from a Callback, returning false also lets the Handler's own
            // handleMessage run.
            return false;
        }

    }

    /**
     * At most one notifier exists; startTimer skips creation while this field is set.
     */
    private NotifyRunnable mTimerTask;

    private void startTimer() {
        if (mTimerTask != null) {
            return;
        }
        mTimerTask = new NotifyRunnable(this);
        mHandler.post(mTimerTask);
    }

    /**
     * The task reposts itself, so it is stopped by a flag: its next run returns without posting
     * again.
     */
    private void stopTimer() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        mTimerTask = null;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Calls onFinish after cancel, so cancelling an active fade performs its pause or stop at
     * once. onFinish clears mVolumnTimer before pausing, so the nested cancelVolumnTimer call
     * inside pause() finds null and does not recurse.
     */
    private void cancelVolumnTimer() {
        if (mVolumnTimer != null) {
            mVolumnTimer.cancel();
            mVolumnTimer.onFinish();
            mVolumnTimer = null;
        }
    }

    /**
     * Reposts itself every 1000 ms, then, under mLock, reports the position if it changed while
     * started and the buffered length if it changed. It always reports the summed speed, then
     * resets the sum.
     */
    private static class NotifyRunnable implements Runnable {
        private WeakReference<AacPlayer> mPlayer;
        private boolean mCanceled;

        public NotifyRunnable(AacPlayer player) {
            mPlayer = new WeakReference<AacPlayer>(player);
        }

        public void cancel() {
            mCanceled = true;
        }

        @Override
        public void run() {
            if (mCanceled || mPlayer == null || mPlayer.get() == null) {
                return;
            }
            AacPlayer player = mPlayer.get();
            player.mHandler.postDelayed(NotifyRunnable.this, 1000);

            synchronized (player.mLock) {
                if (player.mPlayState == PLAY_STATE_STARTED && player.mPlayPositionNeedNofiy) {
                    player.mPlayPositionNeedNofiy = false;
                    if (player.mOnProgressListener != null) {
                        player.mOnProgressListener.onPlayPositionChange(player, player.mPlayPosition);
                    }
                }
                if (player.mBufferedLengthNeedNotify) {
                    player.mBufferedLengthNeedNotify = false;
                    if (player.mNetWorkListener != null) {
                        player.mNetWorkListener.onPlayerDownloadingData(player, player.mBufferedLength, player.mContentLength);
                    }
                }
                if (player.mNetWorkListener != null) {
                    player.mNetWorkListener.onPlayerDownloadSpeedChange(player, player.mBufferedSpeed);
                }
                player.mBufferedSpeed = 0;

            }
        }
    }

    /**
     * Each tick sets the volume to the remaining time over mPauseDelay: with delay 500 and 250 ms
     * left the volume is 0.5.
     */
    private static class VolumnTimer extends CountDownTimer {
        private WeakReference<AacPlayer> mPlayer;
        private boolean mIsPause;

        public VolumnTimer(long millisInFuture, long countDownInterval, AacPlayer player, boolean isPause) {
            super(millisInFuture, countDownInterval);
            mPlayer = new WeakReference<>(player);
            mIsPause = isPause;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (mPlayer == null || mPlayer.get() == null || mPlayer.get().mPauseDelay == 0) {
                return;
            }
            AacPlayer player = mPlayer.get();
            float volume = (millisUntilFinished * 1.0f / player.mPauseDelay);
            if (player.mAudioTrack != null) {
                player.mAudioTrack.setVolume(volume);
            }
        }

        @Override
        public void onFinish() {
            if (mPlayer == null || mPlayer.get() == null) {
                return;
            }
            AacPlayer player = mPlayer.get();
            // Clears the field first so that pause() or stop(), which call cancelVolumnTimer, do
            // not act on this timer again.
            player.mVolumnTimer = null;
            if (mIsPause) {
                player.pause();
            } else {
                player.stop();
            }
        }
    }

    /**
     * Tasks posted but not yet run. The prepare list is guarded by its own monitor; both lists are
     * cleared when their phase is cancelled or stopped.
     */
    private ArrayList<Runnable> mPrepareRunnableList = new ArrayList<Runnable>();
    private ArrayList<Runnable> mPlayRunnableList = new ArrayList<Runnable>();
    /**
     * Pending retry error with the percent to resume at; consumed by
     * StateChangeListener.onDownloadData.
     */
    private volatile AacError mAacError;
    /**
     * Volatile because the play thread writes these values and the main thread reads them.
     */
    private volatile boolean mPlayPositionNeedNofiy;
    private volatile int mPlayPosition;
    private volatile int mDuration;
    private volatile float mPercentPosition;
    /**
     * Written from download events and read under mLock by NotifyRunnable and the getters.
     */
    private int mContentLength;
    private int mBufferedLength;
    private boolean mBufferedLengthNeedNotify;
    private int mBufferedSpeed;
    private Handler mHandler;
    private final Object mLock;
}
