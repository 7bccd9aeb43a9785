/*
 * Callbacks for one load attempt; onLoadSuccess receives the entry class that was loaded.
 */
package com.torbedor.iReader.plugin;

/**
 * Steps of loading a plugin's entry class in the background.
 */
public interface PluginCallback {
    void onLoadStart();

    void onLoadEnd();

    void onDownloadRequired();

    void onNotInstalled();

    void onUpdateRequired();

    void onLoadSuccess(Class<?> cls);
}
