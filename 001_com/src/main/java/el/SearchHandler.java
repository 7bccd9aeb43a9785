/*
 * Provides the search plugin id with no routing of its own: every matchUrl call returns 0,
 * buildPluginInfo returns null so createHolder yields null, and isDiffEnabled keeps the base
 * default of true.
 */
package el;

import android.net.Uri;

import com.android.internal.util.Predicate;

public class SearchHandler extends PluginRouteHandler {
    public static final String SEARCH_PLUGIN_ID = "pluginweb_search";

    public SearchHandler() {
        // never runs; only keeps a reference to Predicate
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }


    @Override
    public int matchUrl(String fragmentName, Uri uri) {
        return 0;
    }

    @Override
    public String getPluginId() {
        return SEARCH_PLUGIN_ID;
    }

    @Override
    public String[] buildPluginInfo(String fragmentName, Uri uri, int matchResult) {
        return null;
    }
}
