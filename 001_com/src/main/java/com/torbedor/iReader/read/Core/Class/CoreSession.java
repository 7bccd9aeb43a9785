/*
 * An eager singleton with a private constructor; the key starts out empty.
 */
package com.torbedor.iReader.read.Core.Class;

/**
 * The reading session's key, which the reader clears when a book is opened.
 */
public final class CoreSession {
    private static final CoreSession sInstance = new CoreSession();

    /**
     * Volatile, so a key set on one thread is seen by readers on other threads.
     */
    private volatile String mKey = "";

    private CoreSession() {
    }

    public static CoreSession getInstance() {
        return sInstance;
    }

    public void setKey(String key) {
        mKey = key;
    }
}
