/*
 * Keeps one proxy instance per proxy class, creating it through its public no-argument constructor
 * on first request and returning the cached instance afterwards.
 */
package com.torbedor.iReader.module.proxy;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.LOG;

import java.util.concurrent.ConcurrentHashMap;

public class ProxyFactory {

    private static ConcurrentHashMap<Class<?>, Proxy> sCacheClzProxy;

    public ProxyFactory() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static <T extends Proxy> T createProxy(Class<T> clz) {

        if (sCacheClzProxy == null){
            sCacheClzProxy = new ConcurrentHashMap<>();
        }

        Proxy proxy = sCacheClzProxy.get(clz);
        if (proxy == null) {
            try {
                proxy = clz.getConstructor().newInstance();
                sCacheClzProxy.put(clz, proxy);
                return (T) proxy;
            } catch (Exception e) {
                // The failure is logged and null is returned with nothing cached, so the next call
                // for the same class tries construction again.
                LOG.E("log", e.getMessage());
            }
        } else {
            return (T) proxy;
        }
        return null;
    }
}
