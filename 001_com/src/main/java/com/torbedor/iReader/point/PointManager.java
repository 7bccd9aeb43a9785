/*
 * An eager singleton that stores the config as a raw string.
 */
package com.torbedor.iReader.point;

/**
 * The red-point (badge) configuration the server sends as a remote-config event; the last one
 * received is kept.
 */
public class PointManager {
    private static final PointManager instance = new PointManager();

    private String config;

    public static PointManager getInstance() {
        return instance;
    }

    public synchronized void parseConfig(String json) {
        // The JSON is kept unparsed, and each call replaces the value before it.
        config = json;
    }
}
