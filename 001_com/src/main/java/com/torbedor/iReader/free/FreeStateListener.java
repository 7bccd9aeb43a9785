/*
 * Callbacks for when free mode is entered and when it is exited.
 */
package com.torbedor.iReader.free;

public interface FreeStateListener {
    void onFreeModeEnter();
    
    void onFreeModeExit();
}
