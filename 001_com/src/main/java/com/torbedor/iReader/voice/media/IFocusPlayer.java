/*
 * The four calls an audio-focus handler needs: start, pause, stop and isPlaying.
 */
package com.torbedor.iReader.voice.media;

/**
 * 受音频焦点 (来电, 耳机拔出, 其他应用播放) 控制的播放器
 */
public interface IFocusPlayer {
    void start();

    void pause();

    void stop();

    boolean isPlaying();
}
