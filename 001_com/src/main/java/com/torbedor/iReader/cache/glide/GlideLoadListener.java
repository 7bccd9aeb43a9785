/*
 * Generic callback that carries the loaded resource or the exception, each tagged with its URL.
 */
package com.torbedor.iReader.cache.glide;

/** Told when a resource (such as a downloaded file) is ready or has failed. */
public interface GlideLoadListener<T> {
    void onResponse(T resource, String url, boolean isImmediate);

    void onError(Exception e, String url);
}
