/*
 * Contract the app drives a player through: init hands over the listener that hears the player's
 * events, pushContent queues sentences, and the other calls control playback and set volume,
 * speed, voice and online or local mode.
 */
package com.torbedor.iReader.Plug.Tts;

import java.util.List;

/**
 * A text-to-speech player, which a TTS plug-in provides (the app loads it by class name).
 */
public interface ITtsPlay {
    void init(ITtsPlayListener listener);

    void setPlayProgressListener(ITtsPlayProgressListener listener);

    TTSStatus getStatus();

    int getSupplier();

    void pushContent(List<TTSContent> contents);

    void play();

    void pause();

    void resume();

    void stop();

    void cancel(boolean clearQueue);

    void nextSentence();

    void preSentence();

    void setTTSMode(boolean online);

    void setVolume(int volume);

    void setSpeed(int speed);

    void setVoice(String voiceId);
}
