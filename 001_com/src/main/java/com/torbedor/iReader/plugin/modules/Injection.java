/*
 * Hands out the drift-bottle connection as a cached ProxyFactory proxy, loading the
 * pluginwebdiff_social plugin before its Impl class is instantiated.
 */
package com.torbedor.iReader.plugin.modules;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.plugin.modules.driftbottle.DriftBottleConn;

public class Injection {

    public Injection() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static DriftBottleConn provideDriftBottle() {
        return ProxyFactory.newInstance(DriftBottleConn.class, "pluginwebdiff_social");
    }
}
