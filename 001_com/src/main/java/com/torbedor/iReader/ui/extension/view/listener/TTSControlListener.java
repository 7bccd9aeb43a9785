/*
 * Callbacks from the text-to-speech controls to the reader: switching voice or mode, changing
 * speed, leaving TTS, and opening the timeout setting.
 */
package com.torbedor.iReader.ui.extension.view.listener;

/** The TTS window's requests to the reader. */
public interface TTSControlListener {
    /** Whether the reader may switch to the voice (mode 0 a voice, 1 a quality); false keeps the old one. */
    boolean onModeChange(int mode, String voiceId);

    void onVoiceChange(int mode, String voiceId, String name);

    void onSpeedChange(int speed);

    void onReadToTing();

    void onExitTts();

    void onTimeoutSetting();
}
