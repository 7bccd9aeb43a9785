/*
 * Forms the base of every module binder, so any module also takes generic commands, either as a
 * Bundle or as an int code with an object.
 */
package com.torbedor.iReader.module.idriver;

import android.os.Bundle;

/**
 * Generic entry of a module: commands by bundle or by code.
 */
public interface IBinder {
    Bundle transact(Bundle params, Callback callback);

    Object transactObject(int what, Object params, Callback callback);
}
