/*
 * Stores a version string for a numbered slot by passing both straight to LoginSessionStore.save.
 */
package com.torbedor.iReader.app;

/**
 * 记下某个槽位的应用版本
 */
public class AppVersionRecorder {

    public static void record(int slot, String version) {
        LoginSessionStore.save(slot, version);
    }
}
