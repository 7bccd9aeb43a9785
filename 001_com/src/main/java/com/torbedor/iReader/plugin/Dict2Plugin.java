/*
 * Adds to the zip installer a dictionary object built on first request. initDict reads the plugin
 * manifest, loads its main class through a PlatForm made for this plugin, creates an instance and
 * initialises it with the plugin folder. The aliases of getDict and getManifest let callers keep
 * their own names. restore reinstalls the plugin from its kept package.
 */
package com.torbedor.iReader.plugin;

import android.net.Uri;

import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

/**
 * The second dictionary plugin: its main class is the dictionary (PluginRely.IDict), created by
 * initDict from the installed plugin.
 */
public class Dict2Plugin extends ZipPluginInstaller {

    /**
     * Set only after initDict succeeds and stays null until then.
     */
    private PluginRely.IDict dict;

    public Dict2Plugin(String name) {
        super(name);
    }

    public static String buildSearchUrl(String word) {
        // Trims the word and URL-encodes it before appending it as the query; a null word is
        // treated as an empty one.
        return "https://m.youdao.com/dict?le=eng&q=" + Uri.encode(word == null ? "" : word.trim());
    }

    /**
     * Loads the plugin's dictionary class once; a failure leaves getDict null.
     */
    public synchronized void initDict() {
        // Returns early once the dictionary is loaded, so repeated calls never create a second
        // instance.
        if (dict != null) {
            return;
        }
        Plug_Manifest manifest = loadManifest();
        if (manifest == null) {
            // Without a manifest there is no class name to load, so nothing happens and nothing is
            // logged.
            return;
        }
        try {
            PlatForm platForm = new PlatForm(pluginId);
            Class<?> cls = platForm.getAPPContext().getClassLoader().loadClass(manifest.mainClass);
            PluginRely.IDict loaded = (PluginRely.IDict) cls.newInstance();
            loaded.initDict(platForm.getAPPContext(), PluginUtil.getPlugDir(pluginId));
            // Assigned only after initDict has returned, so getDict never hands out an object that
            // is not yet initialised.
            dict = loaded;
        } catch (Throwable e) {
            // Any failure, including a missing class or a class of the wrong type, is logged and
            // leaves dict null, so the next call tries again.
            LOG.e(e);
        }
    }

    public PluginRely.IDict getDict() {
        return dict;
    }

    /** The reader's name for getDict. */
    public PluginRely.IDict getDictData() {
        return getDict();
    }

    /** The highlight window's name for getManifest. */
    public Plug_Manifest getMeta() {
        return getManifest();
    }

    /** The reader's name for getManifest. */
    public Plug_Manifest getPluginInfo() {
        return getManifest();
    }

    /**
     * The downloaded package the plugin was installed from, while it is kept; null without it.
     */
    public String getConfig() {
        String zip = PluginUtil.getZipPath(pluginId);
        // The file's existence is checked again on every call.
        return FILE.isExist(zip) ? zip : null;
    }

    /**
     * Installs the plugin again from its package (after its folder was lost); onRestored runs
     * when that succeeded.
     */
    public boolean restore(Runnable onRestored) {
        boolean restored = install();
        if (restored && onRestored != null) {
            onRestored.run();
        }
        return restored;
    }
}
