/*
 * Routes two kinds of page to one plugin: matchUrl classifies a request as 1 (book detail), 2
 * (personal space) or 0, and buildPluginInfo turns that code into the four-entry holder
 * description, choosing BookDetailFragment or PersonalFragment as the page. The book-detail test
 * runs first, so a URL meeting both tests is treated as book detail.
 */
package el;

import android.net.Uri;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.plugin.dync.PluginRouter;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

public class BookDetailHandler extends PluginRouteHandler {

    public static final String BOOKDETAIL_PLUGIN_ID = "pluginwebdiff_bookdetail";

    public BookDetailHandler() {
        // never runs; only keeps a reference to Predicate
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public int matchUrl(String fragmentName, Uri uri) {
        return isBookDetailUrl(fragmentName, uri) ? 1 : isPersonalSpaceUrl(fragmentName, uri) ? 2 : 0;
    }

    @Override
    public String[] buildPluginInfo(String fragmentName, Uri uri, int matchResult) {
        switch (matchResult) {
            case 1:
                String key = uri.getQueryParameter("key");
                // The book id is everything after the first "17B" in the key parameter; for
                // key=17B9876 the id is "9876". An empty id, or the text NULL in any case, yields
                // null, so no holder is built.
                String bookId = key.substring(key.indexOf("17B") + 3);
                return !TextUtils.isEmpty(bookId) && !"NULL".equalsIgnoreCase(bookId) ? new String[]{BOOKDETAIL_PLUGIN_ID,
                        getMinVersion(), "BookDetailFragment", ""} : null;
            case 2:
                JSONObject object = new JSONObject();
                try {
                    // The personal page receives the un parameter as userName inside the JSON
                    // extra, giving for example {"userName":"abc"}.
                    object.put("userName", uri.getQueryParameter("un"));
                } catch (Exception e) {
                    LOG.e(e);
                }
                return new String[]{BOOKDETAIL_PLUGIN_ID,
                        getMinVersion(), "PersonalFragment", object.toString()};
            default:
                return null;
        }

    }

    private boolean isBookDetailUrl(String fragmentName, Uri uri) {
        return fragmentName.contains("book.php") && fragmentName.contains("key=17B");
    }

    private boolean isPersonalSpaceUrl(String fragmentName, Uri uri) {
        String uname = uri.getQueryParameter("un");
        return fragmentName.contains("ca=User_Space.Index") && !TextUtils.isEmpty(uname)
                && PluginRouter.getAppVersionCode() >= 630;
    }

    @Override
    public String getPluginId() {
        return BOOKDETAIL_PLUGIN_ID;
    }
}
