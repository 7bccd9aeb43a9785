/*
 * Sends group pages to the group plugin's CircleDetailFragment when the app version code is at
 * least 650; below that nothing matches. Diff is turned off for this plugin.
 */
package el;

import android.net.Uri;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.plugin.dync.PluginRouter;

public class GroupHandler extends PluginRouteHandler {
    public static final String GROUP_PLUGIN_ID = "pluginwebdiff_group";

    public GroupHandler() {
        // never runs; only keeps a reference to Predicate
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }


    @Override
    public int matchUrl(String fragmentName, Uri uri) {
        if (PluginRouter.getAppVersionCode() >= 650) {
            // A URL matches when it contains ca=Group.Show or ca=Sns_Group.Show and none of
            // id=assn_, Id=assn_ or from=dtopic; for example ca=Group.Show&id=12 gives 1, while
            // adding from=dtopic gives 0.
            boolean group = fragmentName.contains("ca=Group.Show") || fragmentName.contains("ca=Sns_Group.Show");
            return group && !fragmentName.contains("id=assn_") && !fragmentName.contains("Id=assn_") && !fragmentName.contains("from=dtopic")
                    ? 1 : 0;
        }
        return 0;
    }

    @Override
    public String[] buildPluginInfo(String fragmentName, Uri uri, int matchResult) {
        return new String[]{GROUP_PLUGIN_ID,
                getMinVersion(), "CircleDetailFragment", ""};
    }

    @Override
    public String getPluginId() {
        return GROUP_PLUGIN_ID;
    }

    @Override
    public boolean isDiffEnabled() {
        return false;
    }
}
