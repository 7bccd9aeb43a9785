/*
 * Defines a listener that gets the typed binder on bind, and a reason code with a description on
 * unbind.
 */
package com.torbedor.iReader.module;

import com.torbedor.iReader.module.idriver.IBinder;

/**
 * Told when a module's binder is bound or unbound.
 */
public interface IModuleListener<T extends IBinder> {
    void onBinded(T binder);

    void onUnbinded(int reason, String desc);
}
