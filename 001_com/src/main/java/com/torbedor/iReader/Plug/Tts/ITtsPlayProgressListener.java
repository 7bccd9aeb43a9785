/*
 * Callback for spoken progress within one sentence.
 */
package com.torbedor.iReader.Plug.Tts;

/**
 * Told how far a sentence has been spoken, as a fraction from 0 to 1.
 */
public interface ITtsPlayProgressListener {
    void onSpeakProgress(TTSContent content, float progress);
}
