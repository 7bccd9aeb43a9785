/*
 * Ordinals 0 to 3 follow declaration order, so reordering the values changes what intents carry.
 */
package com.torbedor.iReader.Plug.Tts;

/**
 * The state of a text-to-speech player. Its ordinal travels in intents to the notification.
 */
public enum TTSStatus {
    Uninit, Stop, Play, Pause
}
