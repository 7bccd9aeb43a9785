/*
 * Base class for URL-to-plugin routing: a caller gets a match code from matchUrl, where 0 means no
 * match, and passes it to createHolder, which asks buildPluginInfo for four strings and
 * buildBundle for the arguments and packs them into a PluginHolder. Subclasses supply the
 * matching, the plugin id and the info array, and may override the minimum version, the bundle and
 * the diff flag.
 */
package el;

import android.net.Uri;
import android.os.Bundle;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.plugin.dync.PluginHolder;
import com.torbedor.iReader.plugin.dync.PluginRouter;

/**
 * 插件路由
 */
public abstract class PluginRouteHandler {

    public PluginRouteHandler() {
        // never runs; only keeps a reference to Predicate
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * 校验Url, 返回0表示不匹配
     */
    public abstract int matchUrl(String fragmentName, Uri uri);

    /**
     * 构建 Holder
     *
     * @return 返回一个长度为4的String[], PluginHolder的参数集合
     */
    public abstract String[] buildPluginInfo(String fragmentName, Uri uri, int matchResult);

    /**
     * 构建 Bundle
     */
    public Bundle buildBundle(String fragmentName, Uri uri, Bundle oldBundle, int matchResult) {
        return oldBundle;
    }

    public String getMinVersion() {
        // Below app version code 700 the minimum plugin version is "0"; from 700 on it is
        // Integer.MAX_VALUE as text, which createHolder parses back into a double.
        return PluginRouter.getAppVersionCode() < 700 ? "0" : String.valueOf(Integer.MAX_VALUE);
    }

    public PluginHolder createHolder(String fragmentName, Uri uri, Bundle oldBundle, int matchResult) {
        String[] pluginInfo = buildPluginInfo(fragmentName, uri, matchResult);
        // A null result or any length other than 4 means no holder; entry 1 must parse as a number
        // or parseDouble throws.
        if (pluginInfo != null && pluginInfo.length == 4) {
            PluginHolder holder = new PluginHolder();
            holder.mPluginId = pluginInfo[0];
            holder.mPluginVersion = Double.parseDouble(pluginInfo[1]);
            holder.mPageName = pluginInfo[2];
            holder.mExtra = pluginInfo[3];
            holder.bundle = buildBundle(fragmentName, uri, oldBundle, matchResult);
            return holder;
        }
        return null;
    }

    public abstract String getPluginId();

    public boolean isDiffEnabled() {
        return true;
    }
}
