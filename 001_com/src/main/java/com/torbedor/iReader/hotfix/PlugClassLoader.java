/*
 * Keeps an ordered list of DexClassLoaders, one per added plugin package. loadClass asks them in
 * order first and only then falls back to normal parent delegation. Each plugin loader is built on
 * this loader's parent, so a plugin's own dependencies resolve through that parent rather than
 * back through this loader.
 */
package com.torbedor.iReader.hotfix;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dalvik.system.DexClassLoader;

/**
 * Sits between the app's class loader and its old parent, so that classes of the hot-fix plugins
 * added to it are found before the app's own.
 */
public class PlugClassLoader extends ClassLoader {
    /**
     * Order of addition is the lookup order: the first plugin that has a class wins.
     */
    private final List<DexClassLoader> plugins = new ArrayList<DexClassLoader>();
    private final String nativeLibPath;
    private final String cacheRoot;
    private final String optimizedDir;
    /**
     * Holds the list given by the caller, and addPlugin appends to it.
     */
    private final List<String> libPaths;
    private ClassLoader appLoader;

    public PlugClassLoader(String nativeLibPath, String cacheRoot, String optimizedDir, ArrayList<String> libPaths,
            ClassLoader parent) {
        super(parent);
        this.nativeLibPath = nativeLibPath;
        this.cacheRoot = cacheRoot;
        this.optimizedDir = optimizedDir;
        this.libPaths = libPaths;
    }

    /** Adds a plugin package; one that is not there is skipped. */
    public synchronized void addPlugin(String dexPath, String optimizedDir, String libPath) {
        if (TextUtils.isEmpty(dexPath) || !new File(dexPath).exists()) {
            return;
        }
        // An empty optimizedDir or libPath falls back to the value given to the constructor.
        plugins.add(new DexClassLoader(dexPath, TextUtils.isEmpty(optimizedDir) ? this.optimizedDir : optimizedDir,
                TextUtils.isEmpty(libPath) ? nativeLibPath : libPath, getParent()));
        libPaths.add(libPath);
    }

    /** Remembers the app's loader, whose parent this loader becomes. */
    public void setup(ClassLoader appLoader) {
        this.appLoader = appLoader;
    }

    @Override
    protected synchronized Class<?> findClass(String name) throws ClassNotFoundException {
        // Synchronized like addPlugin, so the list does not change during the loop.
        for (DexClassLoader plugin : plugins) {
            try {
                return plugin.loadClass(name);
            } catch (ClassNotFoundException e) {
                // try the next plugin
            }
        }
        throw new ClassNotFoundException(name);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Reverses the usual parent-first order: plugins are tried before the parent, so a plugin
        // class replaces an app class of the same name.
        try {
            return findClass(name);
        } catch (ClassNotFoundException e) {
            // Normal delegation runs only when no plugin has the class.
            return super.loadClass(name, resolve);
        }
    }

    @Override
    public String toString() {
        return "PlugClassLoader{plugins=" + plugins.size() + ", cacheRoot=" + cacheRoot + ", app=" + appLoader + "}";
    }
}
