/*
 * Holds a cached body with its headers and an absolute expiry time in milliseconds; create derives
 * that time from the headers, and isExpired compares it with the clock.
 */
package com.torbedor.net.httpCache;

import java.util.Date;
import java.util.Map;

/** A response kept on disk: its raw body, its headers and until when it may be used. */
class CacheEntry {
    byte[] data;
    Map<String, String> headers;
    long expiresAt;

    CacheEntry(byte[] data, Map<String, String> headers, long expiresAt) {
        this.data = data;
        this.headers = headers;
        this.expiresAt = expiresAt;
    }

    /**
     * The lifetime comes from the response's Cache-Control max-age, else its Expires date; without
     * either the entry is expired at once. Null when there is no body.
     */
    static CacheEntry create(byte[] data, Map<String, String> headers) {
        if (data == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        long expiresAt = now;
        // Headers are looked up by lowercase names, so the map passed in must use lowercase keys.
        String cacheControl = headers == null ? null : headers.get("cache-control");
        String expires = headers == null ? null : headers.get("expires");
        try {
            if (cacheControl != null && cacheControl.contains("max-age=")) {
                // For example, "public, max-age=600, no-cache" gives 600 after splitting on comma,
                // semicolon or space, so the entry lasts 600,000 ms. Max-age wins over Expires,
                // and a value that fails to parse expires at once.
                String v = cacheControl.substring(cacheControl.indexOf("max-age=") + 8).split("[,;\\s]")[0];
                expiresAt = now + Long.parseLong(v) * 1000L;
            } else if (expires != null) {
                expiresAt = new Date(expires).getTime();
            }
        } catch (Exception e) {
            expiresAt = now;
        }
        return new CacheEntry(data, headers, expiresAt);
    }

    boolean isExpired() {
        return System.currentTimeMillis() > expiresAt;
    }
}
