/*
 * Subclasses implement read, write, invalidate and getTimestamp, and everything else is built on
 * those. getContent and save only forward to read and write. onRequestSubmitted only calls close,
 * which does nothing unless a subclass overrides it.
 */
package com.torbedor.net;

/**
 * One cached response body, kept under a key. HttpChannel reads and writes it as read/write, the
 * older StatisticsHttpRequest as getContent/save.
 */
public abstract class CacheEntry {

    /** The cached text, or null when there is none. */
    public abstract String read();

    public abstract void write(String content);

    /** Drops the cached text. */
    public abstract void invalidate();

    /** When the text was written (ms), 0 when there is none. */
    public abstract long getTimestamp();

    public boolean isCached() {
        // A timestamp of 0 or less counts as nothing cached.
        return getTimestamp() > 0;
    }

    public String getContent() {
        return read();
    }

    public void save(String content) {
        write(content);
    }

    /** Ends the entry's use after a failed request; what is cached stays. */
    public void close() {
    }

    /** Called when the request failed (event 0); the entry is closed without writing. */
    public void onRequestSubmitted() {
        close();
    }
}
