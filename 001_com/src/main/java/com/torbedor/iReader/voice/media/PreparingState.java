/*
 * Marks the preparing player state, whose code is 5.
 */
package com.torbedor.iReader.voice.media;

public class PreparingState extends PlayerState {

    public static final int STATE_PREPARING = 5;
}
