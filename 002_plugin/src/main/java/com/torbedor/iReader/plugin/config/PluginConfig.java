/*
 * Routes a url to a plugin page by asking each rule in PLUGINS in turn, falling back to
 * PluginRouter.resolve. It also names the same plugins as the ones to force-update.
 */
package com.torbedor.iReader.plugin.config;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.config.plugin.BookStorePlugin;
import com.torbedor.iReader.plugin.config.plugin.GamePlugin;
import com.torbedor.iReader.plugin.config.plugin.Plugin;
import com.torbedor.iReader.plugin.dync.PluginHolder;
import com.torbedor.iReader.plugin.dync.PluginRouter;

import java.util.ArrayList;

/**
 * Entry of the config plugin, called by the host through reflection: url routes to plugin pages
 * and the plugins that must be kept up to date.
 */
public class PluginConfig {

    /**
     * Order matters: the first rule that returns a holder wins, so BookStorePlugin is asked before
     * GamePlugin.
     */
    private static final Plugin[] PLUGINS = {new BookStorePlugin(), new GamePlugin()};

    public static int getVersionCode() {
        return PluginRouter.getAppVersionCode();
    }

    /**
     * The rules are tried in order; a url none of them takes goes to the host's own routes.
     */
    public static PluginHolder queryPluginFromUrl(String url, Bundle bundle) {
        // A null or empty url gets null at once, without reaching PluginRouter.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        for (Plugin plugin : PLUGINS) {
            PluginHolder holder = plugin.query(url, uri, bundle);
            if (holder != null) {
                return holder;
            }
        }
        return PluginRouter.resolve(url, bundle);
    }

    public static ArrayList<String> getForceUpdatePlugins() {
        // A new list on every call, holding each plugin's name in PLUGINS order.
        ArrayList<String> ids = new ArrayList<>();
        for (Plugin plugin : PLUGINS) {
            ids.add(plugin.getName());
        }
        return ids;
    }
}
