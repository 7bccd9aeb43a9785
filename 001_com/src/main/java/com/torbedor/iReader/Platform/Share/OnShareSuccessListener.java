/*
 * ShareBase.notifyShareSuccess calls this when its context is an ActivityBase that returns a
 * listener.
 */
package com.torbedor.iReader.Platform.Share;

/** Told when a share has succeeded. */
public interface OnShareSuccessListener {
    void onShareSuccesss();
}
