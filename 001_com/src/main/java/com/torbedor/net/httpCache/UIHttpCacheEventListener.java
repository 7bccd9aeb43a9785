/*
 * From tells whether the result was fetched from the network or read from the cache.
 */
package com.torbedor.net.httpCache;

/** Receives the result of an HttpCacheManager request, and where it came from. */
public interface UIHttpCacheEventListener {

    enum From {
        Net, Cache
    }

    void onUIHttpEvent(String filePath, String key, HttpCacheResponseType type, Object result, From from);
}
