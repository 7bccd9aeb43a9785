package com.torbedor.iReader.plugin.modules;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.LOG;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Java dynamic proxy factory.
 * <p>
 * <p>
 * Generate proxy for app and plugin inter-communication.
 */
public class ProxyFactory {
    private static final String TAG = "ProxyFactory";

    /**
     * Keyed by interface type only, not by plugin id, so the first successful proxy for a type is
     * returned for every later id. All access happens inside the synchronized newInstance.
     */
    private static volatile Map<Class<?>, Object> cache;

    public ProxyFactory() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Create a proxy instance for class type.
     * <p>
     * Proxy has the same interface methods of class.
     * <p>
     * <p>
     * Invoke proxy instance methods will delegate to real object method,
     * real object is a instance of implement class get by type;
     * <p>
     * A implement class can get be naming like class.getName()+"Impl",
     * so a expect implement class of type ABC is ABCImpl;
     *
     * @param type the class type
     * @param <T>  the type generics
     * @return null if caught any exception
     */
    public static <T> T newInstance(@NonNull Class<T> type) {
        // An empty plugin id skips plugin loading, so the Impl class must already be reachable
        // from the app class loader.
        return newInstance(type, "");
    }

    /**
     * Create a proxy instance for class type.
     * <p>
     * Proxy has the same interface methods of class.
     * <p>
     * <p>
     * Invoke proxy instance methods will delegate to real object method,
     * real object is a instance of implement class get by type;
     * <p>
     * A implement class can get be naming like class.getName()+"Impl",
     * so a expect implement class of type ABC is ABCImpl;
     *
     * @param type     the class type
     * @param pluginId the plugin id
     * @param <T>      the type generics
     * @return null if caught any exception
     */
    public static synchronized <T> T newInstance(@NonNull Class<T> type,
                                                 @NonNull String pluginId) {

        if (cache == null) {
            cache = new HashMap<>();
        }
        Object obj = cache.get(type);
        if (obj != null) {
            return (T) obj;
        }
        T result = null;
        try {
            Object realInstance = getImplInstance(type, pluginId);
            if (realInstance != null) {
                result = (T) Proxy.newProxyInstance(IreaderApplication.getInstance().getClassLoader(),
                        new Class<?>[]{type}, new ProxyHandler(realInstance));
                // Only successful proxies are cached. A failure returns null and is retried on the
                // next call.
                cache.put(type, result);
            }
        } catch (Exception e) {
            LOG.E(TAG, "create proxy error", e);
        }
        return result;
    }

    private static <T> T getImplInstance(Class<T> type, String pluginId) {
        try {
            // Only ids starting with "pluginweb" trigger a plugin load; any other id assumes the
            // Impl class is already loadable.
            if (!TextUtils.isEmpty(pluginId) && pluginId.startsWith("pluginweb")) {
                boolean loaded = PluginManager.loadDiffPlugin(pluginId);
                if (!loaded) {
                    LOG.E(TAG, "getImplInstance error, plugin: " + pluginId + " load failed.");
                    return null;
                }
            }
            // The implementation is found purely by naming convention: the interface's full name
            // plus "Impl".
            Class<?> implClass = IreaderApplication.getInstance().getClassLoader().loadClass(type.getName() + "Impl");
            // Class.newInstance needs an accessible no-argument constructor on the Impl class.
            return (T) implClass.newInstance();
        } catch (Exception e) {
            LOG.E(TAG, "get impl instance error", e);
        }
        return null;
    }

}
