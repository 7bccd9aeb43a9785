/*
 * A mutable record with public fields, filled in when a route is resolved.
 */
package com.torbedor.iReader.plugin.dync;

import android.os.Bundle;

/**
 * A route resolved to a plugin page: plugin id, the least plugin version it needs, page name,
 * extra data and the page's arguments.
 */
public class PluginHolder {
    public String mPluginId;
    public double mPluginVersion;
    public String mPageName;
    public String mExtra;
    public Bundle bundle;
    /**
     * Whether the plugin was found installed when the route was resolved.
     */
    public boolean mIsInstalled;
}
