/*
 * Carries the asynchronous reply to a binder transact call: a Bundle plus optional extra objects.
 */
package com.torbedor.iReader.module.idriver;

import android.os.Bundle;

/**
 * Reply of a module binder's transact call.
 */
public interface Callback {
    void onReply(Bundle result, Object... args);
}
