/*
 * The base of every plugin kind. Subclasses decide how presence, install, removal and version
 * checks work, while the type code and path info have defaults here.
 */
package com.torbedor.iReader.plugin;

/**
 * A plugin known by its id: whether and which version is installed, install, update and removal.
 */
public abstract class AbsPlugin {

    /**
     * The key that PluginUtil uses to find this plugin's files.
     */
    public String pluginId;

    /**
     * The path info (time stamp) of the last install.
     */
    public String version;

    public AbsPlugin(String pluginId) {
        this.pluginId = pluginId;
    }

    public abstract boolean isInstall(double version, boolean checkMd5);

    public abstract String getPluginName();

    protected abstract boolean install();

    public abstract boolean uninstall();

    public abstract boolean hasUpdate(double version);

    public abstract double getCurrVersion();

    /**
     * 1 the PDF plugin, 4 an APK installed by the system, 5 a managed (diff) plugin installed
     * silently, 0 any other.
     */
    public int getType() {
        // Subclasses override this to report their kind; the base reports 0.
        return 0;
    }

    public String getPathInfo() {
        // Read from PluginUtil on every call, not from the version field.
        return PluginUtil.getPathInfo(pluginId);
    }
}
