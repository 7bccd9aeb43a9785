/*
 * Shared base for module proxies: construction registers with ModuleManager under the subclass's
 * module id, and the listener writes the bound binder into mBinder or clears it on unbind. Every
 * forwarding method reads mBinder at call time and returns a fallback when it is null.
 */
package com.torbedor.iReader.module.proxy;

import android.os.Bundle;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.module.IModuleListener;
import com.torbedor.iReader.module.ModuleManager;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.IBinder;

public abstract class Proxy<T extends IBinder> implements IBinder {

    protected T mBinder;

    Proxy() {
        // getModuleId is virtual and runs here before the subclass constructor body, so it must
        // not rely on subclass fields.
        ModuleManager.instance().bindModule(getModuleId(), new IModuleListener<T>() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onBinded(T binder) {
                mBinder = binder;
            }

            @Override
            public void onUnbinded(int reason, String desc) {
                mBinder = null;
            }
        });
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public abstract String getModuleId();

    public T getBinder() {
        return mBinder;
    }

    @Override
    public Bundle transact(Bundle params, Callback call) {
        return mBinder !=null? mBinder.transact(params, call): null;
    }

    @Override
    public Object transactObject(int what, Object params, Callback call) {
        return mBinder !=null? mBinder.transactObject(what, params, call): null;
    }
}
