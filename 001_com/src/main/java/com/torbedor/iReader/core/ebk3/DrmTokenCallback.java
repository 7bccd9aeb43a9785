/*
 * Observer that turns the token fetch's boolean result into a call on the book download: success
 * sets the DRM-file finish flag, and anything else calls onError.
 */
package com.torbedor.iReader.core.ebk3;

import observer.Observable2;
import observer.Observer2;

/**
 * Ends the DRM part of a book download: a fetched token completes it, a failure fails the
 * download.
 */
class DrmTokenCallback implements Observer2 {
    /** EBK3Download's flag for the DRM file (FLAG_FINISH_DRM_FILE). */
    private static final int FLAG_FINISH_DRM_FILE = 0x01 << 1;

    private final EBK3Download mDownload;

    DrmTokenCallback(EBK3Download download) {
        mDownload = download;
    }

    @Override
    public void update(Observable2 observable, boolean success, Object data) {
        // Only the boolean decides the outcome; the data object is not read here.
        if (success) {
            mDownload.notifyFinish(FLAG_FINISH_DRM_FILE);
        } else {
            mDownload.onError();
        }
    }
}
