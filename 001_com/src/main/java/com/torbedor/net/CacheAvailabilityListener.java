/*
 * A single check on the cached text that decides whether it may answer a request.
 */
package com.torbedor.net;

/** Decides whether a cached response may be used in place of a network request. */
public interface CacheAvailabilityListener {
    boolean isCacheAvailable(String cachedContent);
}
