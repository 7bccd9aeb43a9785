package com.torbedor.iReader.voice.media;

/**
 * 播放状态的基类, 子类给出各状态的编号
 */
public abstract class PlayerState {
}
