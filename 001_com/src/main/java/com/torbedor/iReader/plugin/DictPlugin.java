/*
 * Adds nothing to ZipPluginInstaller beyond giving this plugin id its own type name.
 */
package com.torbedor.iReader.plugin;

/**
 * The first dictionary plugin: a zip of dictionary data that DictWrapper reads from the plugin
 * folder.
 */
public class DictPlugin extends ZipPluginInstaller {

    public DictPlugin(String name) {
        super(name);
    }
}
