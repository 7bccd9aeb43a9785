/*
 * Callback interface with one method, where isNight true means the shadow comes in and false means
 * it goes out.
 */
package com.torbedor.iReader.View.box.listener;

/** A view that animates its night shadow in or out. */
public interface NightModeListener {
    void startNightAnim(boolean isNight);
}
