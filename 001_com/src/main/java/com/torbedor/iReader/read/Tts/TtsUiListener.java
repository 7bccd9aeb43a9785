/*
 * Callbacks through which read-aloud playback keeps the reader screen's controls, mode and
 * remaining-time display in step.
 */
package com.torbedor.iReader.read.Tts;

import com.torbedor.iReader.Plug.Tts.TTSStatus;

/**
 * What the reader's screen hears from the TtsController.
 */
public interface TtsUiListener {
    void onPlayerReady();

    void onPlayStarted();

    void onPaused();

    void onStopped();

    void onStatusChange(TTSStatus status);

    void onTtsModeChange(int mode);

    void onRemainingTimeChange(int minutes);
}
