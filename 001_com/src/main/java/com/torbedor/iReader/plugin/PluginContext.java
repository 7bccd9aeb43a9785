/*
 * A ContextWrapper that swaps in a class loader for one plugin. Call setPluginName before the
 * first getClassLoader, because the loader is built once and then kept.
 */
package com.torbedor.iReader.plugin;

import android.content.Context;
import android.content.ContextWrapper;

import dalvik.system.DexClassLoader;

/**
 * The host context as a plugin gets it: a jar plugin's classes come from its own loader; web
 * plugins are loaded into the host's loader.
 */
public class PluginContext extends ContextWrapper {

    private String pluginName;
    private ClassLoader classLoader;

    public PluginContext(Context base) {
        super(base);
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    @Override
    public synchronized ClassLoader getClassLoader() {
        // With no name set, or for web and hot-fix plugins, the host's loader is returned and
        // nothing is cached.
        if (pluginName == null || PluginUtil.isWebPlugin(pluginName) || PluginUtil.isHotFix(pluginName)) {
            return super.getClassLoader();
        }
        if (classLoader == null) {
            // Built on the first call from the plugin's APK, dex cache and native lib paths. The
            // host loader is its parent, so host classes are found first.
            classLoader = new DexClassLoader(PluginUtil.getAPKPath(pluginName),
                    PluginUtil.getDexCacheParentDirectPath(pluginName), PluginUtil.getLibFileInside(pluginName),
                    super.getClassLoader());
        }
        return classLoader;
    }
}
