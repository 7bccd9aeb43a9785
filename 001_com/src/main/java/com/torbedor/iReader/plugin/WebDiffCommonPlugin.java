/*
 * Behaves exactly as ManagedPluginInstaller; only its type is specific to the common plugin id.
 */
package com.torbedor.iReader.plugin;

/**
 * The common web plugin (shared pages and classes of the other web plugins).
 */
public class WebDiffCommonPlugin extends ManagedPluginInstaller {

    public WebDiffCommonPlugin(String name) {
        super(name);
    }
}
