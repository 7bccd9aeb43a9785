/*
 * Searches its own dex through the normal findClass, then looks for the classes it lacks in the
 * extra loaders added by addPluginPath, in the order they were added. pathInfos comes from the
 * caller and records which path infos are already loaded.
 */
package com.torbedor.iReader.plugin;

import java.util.ArrayList;

import dalvik.system.DexClassLoader;

/**
 * Class loader of hot-fix plugins, put as the parent of the app's own loader so that their classes
 * come first. Further hot-fix APKs are added to it by path.
 */
public class PluginDexClassLoader extends DexClassLoader {

    private final String optimizedDirectory;
    private final ArrayList<String> pathInfos;
    private final ArrayList<DexClassLoader> added = new ArrayList<>();
    private ClassLoader hostClassLoader;

    public PluginDexClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath,
                                ArrayList<String> pathInfos, ClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
        this.optimizedDirectory = optimizedDirectory;
        this.pathInfos = pathInfos;
    }

    public void setHostClassLoader(ClassLoader hostClassLoader) {
        this.hostClassLoader = hostClassLoader;
    }

    /**
     * A path info already loaded is not added twice.
     */
    public synchronized void addPluginPath(String dexPath, String libPath, String pathInfo) {
        // pathInfo is the only key for duplicates, so a second APK under the same pathInfo is
        // ignored even when its dexPath differs.
        if (pathInfos.contains(pathInfo)) {
            return;
        }
        pathInfos.add(pathInfo);
        // Each added loader shares this loader's parent and optimized directory, so it never
        // delegates back to this loader.
        added.add(new DexClassLoader(dexPath, optimizedDirectory, libPath, getParent()));
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            // A class in this loader's own dex wins; the added loaders are asked only when it is
            // missing there.
            return super.findClass(name);
        } catch (ClassNotFoundException e) {
            // Holds the same lock as addPluginPath, so the list cannot change while it is walked.
            synchronized (this) {
                for (DexClassLoader loader : added) {
                    try {
                        return loader.loadClass(name);
                    } catch (ClassNotFoundException ignored) {
                    }
                }
            }
            // When no added loader has the class, the exception from this loader's own dex is
            // rethrown.
            throw e;
        }
    }
}
