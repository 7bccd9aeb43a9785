/*
 * A single worker thread waits while paused, applies any pending seek, decodes a frame, writes it
 * to the output and reports its time. resume wakes the thread and starts it on first use. pause
 * only sets the flag and pauses the output, so the loop stops at its next wait. stop wakes the
 * thread so that it exits. Reaching the end, an error or a stop each end the loop for good,
 * because resume starts a thread only while mThread is null.
 */
package com.torbedor.aac.player;

import com.torbedor.aac.datasource.IAacDecodeDataSource;

/**
 * 解码并输出 PCM 的播放线程; 首次 resume 时启动, pause 时挂起
 */
public class AacPlayThread implements Runnable {
    private final AacDecoder mDecoder;
    private final AudioTrack mAudioTrack;
    private final Object mLock = new Object();
    private IPlayListener mListener;
    private Thread mThread;
    /**
     * The thread starts paused, so it waits at the lock until the first resume.
     */
    private volatile boolean mPaused = true;
    private volatile boolean mStopped;
    /**
     * -1 means no seek is pending; a value of 0 or more is taken once before a frame and then
     * reset.
     */
    private volatile int mSeekPosition = -1;

    /** 解码器从 dataSource 读数据 */
    public AacPlayThread(AacDecoder decoder, IAacDecodeDataSource dataSource, AudioTrack audioTrack) {
        mDecoder = decoder;
        mAudioTrack = audioTrack;
    }

    public void setPlayListener(IPlayListener listener) {
        mListener = listener;
    }

    /** 跳到 ms 处 (下一帧前生效) */
    public void seekTo(int ms) {
        mSeekPosition = ms;
    }

    public void resume() {
        synchronized (mLock) {
            mPaused = false;
            mLock.notifyAll();
        }
        if (mThread == null) {
            mThread = new Thread(this, "AacPlay");
            mThread.start();
        }
        // On the first resume the output is not open yet, so this call does nothing, and run calls
        // play itself after opening the output.
        mAudioTrack.play();
    }

    public void pause() {
        mPaused = true;
        mAudioTrack.pause();
    }

    public void stop() {
        synchronized (mLock) {
            mStopped = true;
            mLock.notifyAll();
        }
        mAudioTrack.stop();
    }

    @Override
    public void run() {
        byte[] pcm = new byte[8192];
        long[] pts = new long[1];
        try {
            if (!mAudioTrack.open(mDecoder.getSampleRate(), mDecoder.getChannels())) {
                throw new AacError(EnumError.PLAYER_INIT_FAIL);
            }
            mAudioTrack.play();
            while (true) {
                synchronized (mLock) {
                    // A loop rather than a single wait, so a wake-up while still paused waits
                    // again; stop also ends the wait.
                    while (mPaused && !mStopped) {
                        mLock.wait();
                    }
                }
                if (mStopped) {
                    return;
                }
                int seek = mSeekPosition;
                if (seek >= 0) {
                    mSeekPosition = -1;
                    mDecoder.seekTo(seek);
                    // Flushing drops PCM still queued from before the seek, so audio from the old
                    // position is not heard after the jump.
                    mAudioTrack.flush();
                }
                int len = mDecoder.decode(pcm, pts);
                // Checked again because stop may arrive during decode; the decoded frame is then
                // dropped.
                if (mStopped) {
                    return;
                }
                // A length of zero is the end of the stream: the listener hears of it once and the
                // thread ends.
                if (len == 0) {
                    if (mListener != null) {
                        mListener.onPlayComplete(this);
                    }
                    return;
                }
                mAudioTrack.write(pcm, len);
                if (mListener != null) {
                    mListener.onPlayFrame(this, pts[0]);
                }
            }
        } catch (AacError error) {
            if (!mStopped && mListener != null) {
                mListener.onPlayError(this, error);
            }
        } catch (InterruptedException ignored) {
        } finally {
            // 停止后解码器不再使用; 播完的解码器留给循环播放
            if (mStopped) {
                mDecoder.release();
            }
        }
    }

    public interface IPlayListener {
        void onPlayFrame(AacPlayThread playThread, long ptsMicroseconds);

        void onPlayError(AacPlayThread playThread, AacError error);

        void onPlayComplete(AacPlayThread playThread);
    }
}
