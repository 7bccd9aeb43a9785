/*
 * One method with no arguments, so the caller learns only that the jump is done.
 */
package com.torbedor.iReader.JNI.ui;

/**
 * Told when a jump to a position, page or chapter has been laid out.
 */
public interface JNINavigationCallback {
    void onNavigationSuccess();
}
