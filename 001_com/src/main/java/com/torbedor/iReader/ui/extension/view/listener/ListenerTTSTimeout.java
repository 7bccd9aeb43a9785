/*
 * Callback with the TTS timeout the user chose, as an int.
 */
package com.torbedor.iReader.ui.extension.view.listener;

/** The listening timer that was chosen in the TTS timeout window. */
public interface ListenerTTSTimeout {
    void onChangeTTSTimeout(int timeout);
}
