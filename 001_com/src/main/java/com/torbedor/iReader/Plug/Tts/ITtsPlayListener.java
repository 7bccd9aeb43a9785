/*
 * Callbacks a player fires back at the app once init has handed it this listener.
 */
package com.torbedor.iReader.Plug.Tts;

/**
 * What a text-to-speech player tells the app: the end of its start-up with its capability bits
 * (1 volume, 2 voice, 4 speed, 8 mode, 16 supplier) and voices, the sentence it speaks, its
 * state, its need for more text and its errors.
 */
public interface ITtsPlayListener {
    /**
     * capability is a sum of the bits listed above. 5 (1 + 4) means volume and speed can be set,
     * and 31 means all five can.
     */
    void onInitComplete(boolean success, int capability, String[] localVoiceIds, String[] localVoiceNames,
                        String[] onlineVoiceIds, String[] onlineVoiceNames);

    void onContentChange(TTSContent content);

    void onContentComplete(TTSContent content);

    void onStatusChange(TTSStatus newStatus);

    void onNeedMoreContent(LoadDirction direction, TTSContent content);

    void onError(ErrorCode errorCode);
}
