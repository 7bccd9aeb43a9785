/*
 * Reports a finished request's result kind, its value and its source, net or cache.
 */
package com.torbedor.net.httpCache;

import com.torbedor.net.httpCache.UIHttpCacheEventListener.From;

/** How a request hands its result back to HttpCacheManager. */
interface HttpCacheCallback {
    void onResult(HttpCacheRequest request, HttpCacheResponseType type, Object result, From from);
}
