/*
 * An immutable pair of speed and pitch factors, where 1 is normal; AudioTrack starts with both at
 * 1.
 */
package com.torbedor.aac.player;

/**
 * 播放速度与音调
 */
public class PlaybackParameters {
    public final float speed;
    public final float pitch;

    public PlaybackParameters(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }
}
