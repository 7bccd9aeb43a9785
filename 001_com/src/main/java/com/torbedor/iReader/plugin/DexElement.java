/*
 * Holds what is needed to open a plugin's dex and puts off creating the DexClassLoader until the
 * first class lookup.
 */
package com.torbedor.iReader.plugin;

import dalvik.system.DexClassLoader;

/**
 * One loaded diff plugin in PluginClassLoader: its dex, opened on first use.
 */
public class DexElement {

    private final String plugName;
    private final String dexPath;
    private final String optimizedDirectory;
    private final String libPath;
    private final ClassLoader parent;
    private DexClassLoader loader;

    public DexElement(String plugName, String dexPath, String optimizedDirectory, String libPath, String pathInfo,
                      ClassLoader parent) {
        this.plugName = plugName;
        this.dexPath = dexPath;
        this.optimizedDirectory = optimizedDirectory;
        this.libPath = libPath;
        this.parent = parent;
    }

    public String getPlugName() {
        return plugName;
    }

    /**
     * Synchronized, so threads that race on first use share one loader instead of each creating
     * its own.
     */
    public synchronized void loadDex() {
        if (loader == null) {
            loader = new DexClassLoader(dexPath, optimizedDirectory, libPath, parent);
        }
    }

    public Class<?> loadPluginClass(String name) throws ClassNotFoundException {
        // Makes sure the loader exists first. The lookup goes through the DexClassLoader, which
        // asks the parent before this dex in the usual delegation order.
        loadDex();
        return loader.loadClass(name);
    }
}
