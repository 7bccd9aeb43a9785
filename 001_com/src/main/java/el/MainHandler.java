/*
 * Handler for the plugin id main that describes WebFragment with a preset bundle for match code 1,
 * but matchUrl returns 0 on every path, so only a caller passing 1 directly reaches that case.
 */
package el;

import android.net.Uri;
import android.os.Bundle;

import com.android.internal.util.Predicate;

public class MainHandler extends PluginRouteHandler {

    public MainHandler() {
        // never runs; only keeps a reference to Predicate
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public int matchUrl(String fragmentName, Uri uri) {
        // The path's first character, normally the leading slash, is dropped before comparing with
        // the fragment class name; both outcomes of the comparison return 0.
        String path = uri.getPath();
        if (path.length() > 0) {
            path = path.substring(1, path.length());
        }
        if (path.equals("com.torbedor.iReader.ui.fragment.DiscoverFragment")){
            return 0;
        }
        return 0;
    }

    @Override
    public String[] buildPluginInfo(String fragmentName, Uri uri, int matchResult) {
        switch (matchResult) {
            case 1:
                return new String[]{"main",
                        getMinVersion(), "com.torbedor.iReader.ui.fragment.WebFragment", ""};
            default:
                return null;
        }
    }

    @Override
    public Bundle buildBundle(String fragmentName, Uri uri, Bundle bundle, int matchResult) {
        // A null incoming bundle is replaced by a new one, and for any code other than 1 the
        // result is null rather than the incoming bundle.
        if (bundle == null) {
            bundle = new Bundle();
        }
        switch (matchResult) {
            case 1:
                bundle.putString("url","https://www.baidu.com");
                bundle.putBoolean("isShowTitle",false);
                return bundle;
            default:
                return null;
        }
    }

    @Override
    public String getPluginId() {
        return "main";
    }
}
