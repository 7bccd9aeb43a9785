/*
 * Registers the bookstore2 plugin id with diff enabled but no routing: matchUrl returns 0 for
 * every request and buildPluginInfo returns null, so the base createHolder yields no holder for
 * it.
 */
package el;

import android.net.Uri;

import com.android.internal.util.Predicate;

public class Bookstore2Handler extends PluginRouteHandler {
    public static final String BOOKSTORE2_PLUGIN_ID = "pluginwebdiff_bookstore2";

    public Bookstore2Handler() {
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
        return BOOKSTORE2_PLUGIN_ID;
    }

    @Override
    public String[] buildPluginInfo(String fragmentName, Uri uri, int matchResult) {
        return null;
    }

    @Override
    public boolean isDiffEnabled() {
        return true;
    }
}
