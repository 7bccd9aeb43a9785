package com.torbedor.iReader.plugin.dync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Web and plugin URLs map to a plugin page by the route rules; version-gated rules stay off for an old host. */
@RunWith(RobolectricTestRunner.class)
public class PluginRouterTest {

    @Test
    public void urlsMapToPluginPages() {
        String host = "http://localhost:8080/";
        // The expected second part depends on the host's version code: "0" below 700, otherwise
        // Integer.MAX_VALUE as text, "2147483647".
        String ver = PluginRouter.getAppVersionCode() < 700 ? "0" : String.valueOf(Integer.MAX_VALUE);
        assertArrayEquals(new String[] {"pluginwebdiff_bookdetail", ver, "BookDetailFragment", ""},
                PluginRouter.resolveParts(host + "book.php?key=17B12345"));
        // The key must carry a number after 17B; "Null" in its place matches no rule.
        assertNull(PluginRouter.resolveParts(host + "book.php?key=17BNull"));
        assertArrayEquals(new String[] {"pluginwebdiff_bookdetail", ver, "PersonalFragment", null},
                PluginRouter.resolveParts("plugin://pluginwebdiff_bookdetail/PersonalFragment"));
        assertNull(PluginRouter.resolveParts("ftp://localhost/book.php?key=17B1"));
        assertNull(PluginRouter.resolveParts(""));
        // The user-space and group rules are checked only on a host under 630, where they must
        // stay off; on a newer host these asserts are skipped.
        if (PluginRouter.getAppVersionCode() < 630) {
            assertNull(PluginRouter.resolveParts(host + "u.php?ca=User_Space.Index&un=bob"));
            assertNull(PluginRouter.resolveParts(host + "g.php?ca=Group.Show&id=5"));
        }
    }
}
