/*
 * Forwards each call on a proxy to the real object it wraps and logs the call. When the object is
 * missing, or the call throws and CrashHandler.throwCustomCrash returns, it gives back a default
 * that fits the method's return type instead.
 */
package com.torbedor.iReader.plugin.modules;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.LOG;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class ProxyHandler implements InvocationHandler {
    private static final String TAG = "ProxyHandler";

    private Object mRealObject;

    ProxyHandler(Object obj) {
        mRealObject = obj;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // A null wrapped object only logs, so the default value below is returned.
        if (mRealObject != null) {
            LOG.I(TAG, "proxy the class:" + mRealObject.getClass().getName() + ", call " + method.getName());
            try {
                return method.invoke(mRealObject, args);
            } catch (Exception e) {
                CrashHandler.throwCustomCrash(e);
            }
        } else {
            LOG.I(TAG, "call " + method.getName() + " error, mRealObject is null!");
        }
        return getDefaultReturnValue(method.getReturnType());
    }

    /**
     * Primitive numeric types, and classes whose direct superclass is Number such as Integer, get
     * the Integer 0. boolean and Boolean get false, and void and every other type get null.
     */
    private static Object getDefaultReturnValue(Class returnType) {
        if (returnType == byte.class || returnType == char.class || returnType == short.class || returnType == int.class
                || returnType == long.class || returnType == float.class || returnType == double.class
                || returnType.getSuperclass() == Number.class) {
            return 0;
        } else if (returnType == boolean.class || returnType == Boolean.class) {
            return false;
        } else {
            return null;
        }
    }
}
