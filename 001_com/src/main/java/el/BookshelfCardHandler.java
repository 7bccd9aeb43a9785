/*
 * Describes the bookshelf-card plugin: matchUrl returns 0 for every request, while
 * buildPluginInfo, whatever match code it gets, describes DigestFragment with the inherited
 * minimum version and an empty extra.
 */
package el;

import android.net.Uri;

import com.android.internal.util.Predicate;

public class BookshelfCardHandler extends PluginRouteHandler {

    public static final String BOOKSHELF_PLUGIN_ID = "pluginwebdiff_bookshelfcard";

    public BookshelfCardHandler() {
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
    public String[] buildPluginInfo(String fragmentName, Uri uri, int matchResult) {
        return new String[]{BOOKSHELF_PLUGIN_ID,
                getMinVersion(), "DigestFragment", ""};
    }

    @Override
    public String getPluginId() {
        return BOOKSHELF_PLUGIN_ID;
    }
}
