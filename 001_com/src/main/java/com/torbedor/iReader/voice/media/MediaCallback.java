/*
 * Event methods that an underlying player calls. onPrepared passes the duration, and onError
 * passes the failure as an Exception.
 */
package com.torbedor.iReader.voice.media;

/**
 * 底层播放器向 VoicePlayer 回报的事件
 */
public interface MediaCallback {
    void onCompletion();

    void onPrepared(int duration);

    void onBufferingProgress(int progress);

    void onError(Exception ex);

    void onPlayStateChanged(int state);

    /** progress 为百分比, position 与 duration 为毫秒 */
    void onPosition(int progress, int position, int duration);
}
