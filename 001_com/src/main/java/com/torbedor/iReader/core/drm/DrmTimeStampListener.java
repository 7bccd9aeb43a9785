/*
 * Only onSuccess and onFailure must be implemented; onStart has an empty default, so a listener
 * that does not track requests can ignore it.
 */
package com.torbedor.iReader.core.drm;

/**
 * Hears the server time that DRM checks use: the time stamp, or the failure with the raw answer
 * (null when there was none).
 */
public interface DrmTimeStampListener {
    void onSuccess(String timeStamp);

    void onFailure(String error);

    /** Called as the request goes out, with its URL. */
    default void onStart(String url) {
    }
}
