/*
 * Wraps one Android AudioTrack that is rebuilt for each decoded format. Volume and speed/pitch are
 * stored here and applied to every new track, so they survive reopening and can be set before any
 * track exists. Every call is synchronized and does nothing while there is no track.
 */
package com.torbedor.aac.player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.PlaybackParams;

/**
 * PCM 输出: 包装系统 AudioTrack, 保留音量与倍速以便重建后沿用
 */
public class AudioTrack {
    private android.media.AudioTrack mTrack;
    private Context mContext;
    private float mVolume = 1f;
    private PlaybackParameters mParameters = new PlaybackParameters(1f, 1f);

    public void setContext(Context context) {
        mContext = context;
    }

    /** 按解码格式创建输出; 失败时 false */
    public synchronized boolean open(int sampleRate, int channels) {
        // Any earlier track is released first, so open replaces it rather than leaving it behind.
        release();
        // One channel maps to mono; any other channel count is played as stereo.
        int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int bufferSize = android.media.AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        // A size of zero or less means the system rejects this 16-bit format, for example a sample
        // rate it does not support.
        if (bufferSize <= 0) {
            return false;
        }
        // With a context, a fresh session id comes from AudioManager; without one, the builder is
        // asked to generate one.
        int session = mContext == null ? AudioManager.AUDIO_SESSION_ID_GENERATE
                : ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId();
        try {
            // The buffer is twice the minimum, for example 7056 bytes for a minimum of 3528, so
            // more data can be queued ahead of playback.
            mTrack = new android.media.AudioTrack.Builder()
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(sampleRate).setChannelMask(channelMask)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(bufferSize * 2)
                    .setSessionId(session)
                    .build();
        } catch (Exception e) {
            mTrack = null;
            return false;
        }
        mTrack.setVolume(mVolume);
        applyParameters();
        return true;
    }

    public synchronized void write(byte[] pcm, int length) {
        if (mTrack != null) {
            mTrack.write(pcm, 0, length);
        }
    }

    public synchronized void play() {
        if (mTrack != null) {
            mTrack.play();
        }
    }

    public synchronized void pause() {
        if (mTrack != null) {
            mTrack.pause();
        }
    }

    public synchronized void flush() {
        if (mTrack != null) {
            mTrack.flush();
        }
    }

    public synchronized void stop() {
        // stop throws IllegalStateException on a track that is not initialized, so it is only
        // called on an initialized track.
        if (mTrack != null && mTrack.getState() == android.media.AudioTrack.STATE_INITIALIZED) {
            mTrack.stop();
        }
    }

    public synchronized void setVolume(float volume) {
        mVolume = volume;
        if (mTrack != null) {
            mTrack.setVolume(volume);
        }
    }

    public synchronized void setPlaybackParameters(PlaybackParameters parameters) {
        mParameters = parameters;
        applyParameters();
    }

    /**
     * An exception, for example for a speed the track rejects, is swallowed, and the track keeps
     * its previous rate.
     */
    private void applyParameters() {
        if (mTrack != null) {
            try {
                mTrack.setPlaybackParams(new PlaybackParams().setSpeed(mParameters.speed).setPitch(mParameters.pitch));
            } catch (Exception ignored) {
            }
        }
    }

    public synchronized void release() {
        if (mTrack != null) {
            mTrack.release();
            mTrack = null;
        }
    }
}
