/*
 * Receives the outcome of one image request; onResponse can be called twice, the first time with
 * no bitmap yet.
 */
package com.torbedor.iReader.cache;

import com.torbedor.iReader.cache.base.ErrorVolley;

/**
 * Told about an image request: first at once with an empty container (isImmediate true), then
 * with the container holding the bitmap, or with the error.
 */
public interface ImageListener {
    void onResponse(ImageContainer response, boolean isImmediate);

    void onErrorResponse(ErrorVolley error);
}
