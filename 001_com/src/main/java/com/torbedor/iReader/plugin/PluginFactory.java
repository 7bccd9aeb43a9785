/*
 * Hands out one plugin object per name, choosing its class by name and caching it for later calls,
 * and opens the search plugin page with a Bundle of launch arguments. Each launchSearchPlugin
 * overload fills jumpSource and, when given, the search and default keys, then starts the page
 * from the current activity.
 */
package com.torbedor.iReader.plugin;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.tools.LOG;

public class PluginFactory
{

    /**
     * 插件实例缓存
     */
    private volatile static ArrayMap<String, AbsPlugin> pluginCache = new ArrayMap<String, AbsPlugin>();

    public PluginFactory() {
    }

    /**
     * 获取插件实例
     */
    public static AbsPlugin createPlugin(String name)
    {
        AbsPlugin plugin = null;
        try
        {
            // A cached instance is returned without building anything.
            plugin = pluginCache.get(name);

            if (plugin != null)
            {
                // 从缓存中获取
                return plugin;
            }

            // Only the listed names get dedicated classes; every other name, including web
            // plugins, becomes a ManagedPluginInstaller.
            if ("plugin_pdf".equals(name))
            {
                // pdf
                plugin = new PdfPlugin(name);
            } else if ("plugin_tts".equals(name))
            {
                // tts
                plugin = new ZipPluginInstaller(name);
            } else if ("plugin_dict2".equals(name))
            {
                // dict2
                plugin = new Dict2Plugin(name);
            } else if ("plugin_office".equals(name))
            {
                // office
                plugin = new ApkPlugin(name);
            } else if ("plugin_dict".equals(name))
            {
                // dict
                plugin = new DictPlugin(name);
            } else if ("pluginwebdiff_common".equals(name)) {
                plugin = new WebDiffCommonPlugin(name);
            } else
            {
                // other plugins
                plugin = new ManagedPluginInstaller(name);
            }

            // 缓存插件实例
            pluginCache.put(name, plugin);

        } catch (Exception e)
        {
            // If construction throws, the exception is only logged, nothing is cached, the result
            // may be null, and a later call tries again.
            LOG.e(e);
        }

        return plugin;
    }

    /**
     * 启动搜索页面
     */
    public static void launchSearchPlugin(Context context, int from) {
        // Uses an empty search key, so the page opens without searching.
        PluginFactory.launchSearchPlugin(context, "", from);
    }

    /**
     * 启动搜索页面，带默认显示关键词
     */
    public static void launchSearchPlugin(Context context, int from, String defShowKey) {
        PluginFactory.launchSearchPlugin(context, "", from, defShowKey);
    }

    /**
     * 启动搜索页面，并且搜索指定关键字
     */
    public static void launchSearchPlugin(Context context, String searchKey, int from) {
        Bundle bundle = new Bundle();
        bundle.putInt("jumpSource", from);
        bundle.putString("search_key", searchKey);
        // The context argument is not used; the page starts from the current activity cast to
        // ActivityBase.
        PageRouter.startPage((ActivityBase)APP.getCurrActivity(), PageRouter.pluginUrl("pluginweb_search"), bundle);
    }

    /**
     * 启动搜索页面，并且搜索指定关键字，带默认显示关键词
     */
    public static void launchSearchPlugin(Context context, String searchKey, int from, String defShowKey) {
        Bundle bundle = new Bundle();
        bundle.putInt("jumpSource", from);
        bundle.putString("search_key", searchKey);
        bundle.putString("def_show_key", defShowKey);
        PageRouter.startPage((ActivityBase)APP.getCurrActivity(), PageRouter.pluginUrl("pluginweb_search"), bundle);
    }

    /**
     * 启动搜索页面，使用传入的参数
     */
    public static void launchSearchPlugin(Context context, Bundle mBundle, int from) {
        PluginFactory.launchSearchPluginInternal(context, mBundle, from);
    }

    /**
     * 启动搜索页面，参数为空时新建
     */
    private static void launchSearchPluginInternal(Context context, Bundle mBundle, int from) {
        // A caller's bundle is used directly, so jumpSource is written into that same bundle.
        Bundle bundle = mBundle;
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putInt("jumpSource", from);
        PageRouter.startPage((ActivityBase)APP.getCurrActivity(), PageRouter.pluginUrl("pluginweb_search"), bundle);
    }
}
