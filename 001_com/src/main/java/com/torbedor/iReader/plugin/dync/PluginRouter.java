/*
 * Turns a route string into either a PluginHolder (plugin id, version, page name and the caller's
 * Bundle) or a four-element String array that describes the same target. An ordered list of route
 * handlers is tried first, and the first handler whose matchUrl is positive builds the result. If
 * no handler claims a plugin-scheme URI, it is parsed directly: the authority gives the plugin id,
 * a positive port gives the version, and the path after its leading slash gives the page name.
 * Empty input, a parse error or any caught exception is logged where caught and yields null.
 */
package com.torbedor.iReader.plugin.dync;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import el.ConfigHandler;
import el.GroupHandler;
import el.BookDetailHandler;
import el.Bookstore2Handler;
import el.BookstoreHandler;
import el.BookshelfCardHandler;
import el.MainHandler;
import el.SearchHandler;
import el.PluginRouteHandler;

import java.util.ArrayList;

public final class PluginRouter {

    public static final String pluginVersionKey = "plugin_version";
    /**
     * Still used below as the version fallback when the URI has no positive port and no handler
     * owns its plugin id, which gives version 0.
     */
    @Deprecated
    public static final int defaultVersion = 0;

    public static final int maxVersion = Integer.MAX_VALUE;

    private static final String schemePlugin = "plugin";
    private static final String schemeHttp = "http";
    private static final String schemeHttps = "https";
    private static final String schemePage = "page";

    /**
     * Order matters, because both lookup loops stop at the first handler whose matchUrl is
     * positive, so an earlier entry wins when two match. The list is filled once by the static
     * block and only read afterwards.
     */
    private static final ArrayList<PluginRouteHandler> handlers = new ArrayList<>();

    static {
        handlers.add(new BookshelfCardHandler());
        handlers.add(new BookDetailHandler());
        handlers.add(new ConfigHandler());
        handlers.add(new BookstoreHandler());
        handlers.add(new Bookstore2Handler());
        handlers.add(new MainHandler());
        handlers.add(new GroupHandler());
        handlers.add(new SearchHandler());
    }

    public PluginRouter() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Handlers are asked before the scheme is checked, so any scheme they accept resolves here.
     * Only plugin-scheme URIs get the direct parse as a fallback.
     */
    public static PluginHolder resolve(String uriStr, Bundle para) {
        if (TextUtils.isEmpty(uriStr)) {
            return null;
        }
        try {
            Uri uri = Uri.parse(uriStr);
            String scheme = uri.getScheme();

            PluginHolder result = dispatchToHandler(uriStr, uri, para);
            if (result == null && schemePlugin.equalsIgnoreCase(scheme)) {
                result = buildPluginHolder(uriStr, uri, para);
            }
            return result;
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            return null;
        }
    }

    /**
     * Unlike resolve, only http and https go to the handlers here, and plugin URIs skip straight
     * to the direct parse. Schemes other than http, https, plugin and page return null here.
     */
    public static String[] resolveParts(String uriStr) {
        if (TextUtils.isEmpty(uriStr)) {
            return null;
        }
        Uri uri;
        String scheme;
        try {
            uri = Uri.parse(uriStr);
            scheme = uri.getScheme();
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            return null;
        }
        if (schemeHttp.equalsIgnoreCase(scheme) || schemeHttps.equalsIgnoreCase(scheme)) {
            return matchHandlerParts(uriStr, uri);
        } else if (schemePlugin.equalsIgnoreCase(scheme)) {
            return buildPluginParts(uriStr, uri);
        } else if (schemePage.equalsIgnoreCase(scheme)) {
            return parsePagePath(uriStr, uri);
        }
        return null;
    }

    private static PluginHolder dispatchToHandler(String uriStr, Uri uri, Bundle para) {
        if (TextUtils.isEmpty(uriStr) || uri == null) {
            return null;
        }
        for (PluginRouteHandler handler : handlers) {
            // A zero or negative value means no match and the next handler is tried. A positive
            // value is handed unchanged to createHolder.
            int matchType = handler.matchUrl(uriStr, uri);
            if (matchType > 0) {
                return handler.createHolder(uriStr, uri, para, matchType);
            }
        }
        return null;
    }

    private static String[] matchHandlerParts(String uriStr, Uri uri) {
        for (PluginRouteHandler handler : handlers) {
            int matchType = handler.matchUrl(uriStr, uri);
            if (matchType > 0) {
                return handler.buildPluginInfo(uriStr, uri, matchType);
            }
        }
        return null;
    }

    private static PluginHolder buildPluginHolder(String uriStr, Uri uri, Bundle para) {
        try {
            String pluginID = uri.getAuthority();
            // Uri.getPort returns -1 when the URI carries no port, which sends the version to the
            // fallback chain below.
            int version = uri.getPort();
            String path = uri.getPath();
            String key = uri.getQueryParameter("key");
            String pageName = "";
            // Drops the leading slash, so a path of "/BookStoreFragment" gives the page name
            // "BookStoreFragment".
            if (path.length() > 0) {
                pageName = path.substring(1, path.length());
            }

            PluginRouteHandler handler = null;
            // Looks for the handler registered under this plugin id. If found, it supplies the
            // minimum version when the URI has no port, and it enables the bookstore case below.
            for (PluginRouteHandler h : handlers) {
                if (h.getPluginId().equals(pluginID)) {
                    handler = h;
                    break;
                }
            }

            // The version comes from a positive port, else from the matching handler's minimum
            // version, else from defaultVersion. For example, no port and no handler gives "0",
            // which parses to 0.0. A non-numeric minimum version throws, and the catch returns
            // null.
            Double version_ = Double.parseDouble(version <= 0 ? (handler != null ? handler.getMinVersion() : String.valueOf(defaultVersion)) : String.valueOf(version));
            PluginHolder holder;
            // getAppVersionCode returns -1 when it cannot read the version, so this branch is
            // skipped then. When taken, it ignores the page name from the path.
            if (getAppVersionCode() >= 660 && "ch_readClub_detail".equals(key)) { // newer app versions open the club detail page directly
                holder = new PluginHolder();
                holder.mPluginId = pluginID;
                holder.mPluginVersion = version_;
                holder.mPageName = "ClubDetailFragment";
                holder.bundle = para;
                return holder;
            }
            // The bookstore page of this plugin goes back to its own handler even though the
            // dispatch loop did not claim the URI. matchUrl's result is passed on whatever its
            // value.
            if (handler != null && handler.getPluginId().equals("pluginwebdiff_bookstore") && "BookStoreFragment".equals(pageName)) {
                int matchType = handler.matchUrl(uriStr, uri);
                return handler.createHolder(uriStr, uri, para, matchType);
            }

            holder = new PluginHolder();
            holder.mPluginId = pluginID;
            holder.mPluginVersion = version_;
            holder.mPageName = pageName;
            holder.bundle = para;
            return holder;
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            return null;
        }
    }

    private static String[] buildPluginParts(String uriStr, Uri uri) {
        try {
            String pluginID = uri.getAuthority();
            int version = uri.getPort();
            String path = uri.getPath();
            String key = uri.getQueryParameter("key");
            String pageName = "";
            if (path.length() > 0) {
                pageName = path.substring(1, path.length());
            }

            PluginRouteHandler handler = null;
            for (PluginRouteHandler h : handlers) {
                if (h.getPluginId().equals(pluginID)) {
                    handler = h;
                    break;
                }
            }

            // Same fallback chain as in buildPluginHolder, but kept as a string, so a handler's
            // minimum version is returned unparsed.
            String version_ = version <= 0 ? (handler != null ? handler.getMinVersion() : String.valueOf(defaultVersion)) : String.valueOf(version);
            if (getAppVersionCode() >= 660 && "ch_readClub_detail".equals(key)) { // newer app versions open the club detail page directly
                // The array layout is plugin id, version, page name, then a fourth element, which
                // is empty here and null in the general case below.
                return new String[]{pluginID, version_, "ClubDetailFragment", ""};
            }
            if (handler != null && handler.getPluginId().equals("pluginwebdiff_bookstore") && "BookStoreFragment".equals(pageName)) {
                int matchType = handler.matchUrl(uriStr, uri);
                return handler.buildPluginInfo(uriStr, uri, matchType);
            }
            return new String[]{pluginID, version_, pageName, null};
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            return null;
        }
    }

    private static String[] parsePagePath(String uriStr, Uri uri) {
        String path = uri.getPath();
        String pageName = "";
        if (path.length() > 0) {
            pageName = path.substring(1, path.length());
        }
        return null;
    }

    /**
     * Reads the installed app's versionCode through the package manager. It returns -1 when no app
     * context is available or the lookup throws.
     */
    public static int getAppVersionCode() {
        Context context = PluginRely.getAppContext();
        int versionCode = -1;
        if (context != null) {
            try {
                versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                LOG.E("iReader_log", "Could not get versionCode:" + e);
            }
        }
        return versionCode;
    }

    /**
     * Builds a new list on each call holding the ids of handlers whose isDiffEnabled is true, in
     * handler-list order.
     */
    public static ArrayList<String> getEnabledPluginIds() {
        ArrayList<String> enabledIds = new ArrayList<>();
        for (PluginRouteHandler handler : handlers) {
            if (handler.isDiffEnabled()) {
                enabledIds.add(handler.getPluginId());
            }
        }
        return enabledIds;
    }
}
