/*
 * Wraps a load failure's cause and takes its message; a null cause leaves both the message and the
 * cause null.
 */
package com.torbedor.iReader.cache.base;

/** Why an image request failed. */
public class ErrorVolley extends Exception {
    /** The cache key of the failed request, so a recycled view can tell whether the failure is its own. */
    public String mCacheKey;

    public ErrorVolley(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
