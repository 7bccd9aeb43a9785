/*
 * Reasons a player hands to its listener's onError.
 */
package com.torbedor.iReader.Plug.Tts;

/**
 * Why a text-to-speech player failed.
 */
public enum ErrorCode {
    InitFail, NetworkError, SpeakError, Unknown
}
