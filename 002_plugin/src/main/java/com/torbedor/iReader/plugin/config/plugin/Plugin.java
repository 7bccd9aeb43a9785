/*
 * Base of the config plugin's route rules: query runs match and, on a hit, fills a PluginHolder
 * from the rule's name, version, page and extra.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;

import com.torbedor.iReader.plugin.config.PluginConfig;
import com.torbedor.iReader.plugin.dync.PluginHolder;

/**
 * A route rule of the config plugin: which urls a plugin's native pages take, and the page each
 * match opens.
 */
public abstract class Plugin {

    /**
     * 0 when the url is not this plugin's, else a match code passed to getEntryName and getExtra.
     */
    public abstract int match(String old, Uri uri, Bundle extras);

    public abstract String getName();

    protected abstract String getEntryName(String old, Uri uri, int matchResult);

    protected abstract String getExtra(String old, Uri uri, int result);

    /**
     * The least plugin version the page needs; Integer.MAX_VALUE (from 7.0 on) means the newest.
     */
    public String getVersion() {
        // App version 699 gives "0", while 700 gives "2147483647", which query parses to
        // 2.147483647E9.
        return PluginConfig.getVersionCode() < 700 ? "0" : String.valueOf(Integer.MAX_VALUE);
    }

    public PluginHolder query(String url, Uri uri, Bundle extras) {
        int result = match(url, uri, extras);
        // Negative codes count as no match as well.
        if (result <= 0) {
            return null;
        }
        PluginHolder holder = new PluginHolder();
        holder.mPluginId = getName();
        // An override of getVersion must return a number string, or parseDouble throws
        // NumberFormatException.
        holder.mPluginVersion = Double.parseDouble(getVersion());
        holder.mPageName = getEntryName(url, uri, result);
        holder.mExtra = getExtra(url, uri, result);
        // The caller's bundle itself is kept, not a copy.
        holder.bundle = extras;
        return holder;
    }
}
