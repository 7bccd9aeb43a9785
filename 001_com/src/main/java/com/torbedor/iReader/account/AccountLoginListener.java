/*
 * Two chains of default methods: onStart to onLoadStart and then onLoginCancel, and onFinish
 * through onResult and onLoadResult to onLoginResult. Calling the first name of a chain reaches
 * whichever later name an implementation overrides. Overriding an earlier name without calling
 * super stops the hand-on there. Both chains end in empty bodies.
 */
package com.torbedor.iReader.account;

import android.os.Bundle;

/**
 * Told when a user-info request (UserInfoFetcher) starts and when it finishes, with the parsed user
 * info (or "errno"/"errmsg") in a Bundle. Callers implement each step under one of several names;
 * each name hands on to the next, so the step reaches whichever one an implementation overrides.
 */
public interface AccountLoginListener {

    default void onStart() {
        onLoadStart();
    }

    default void onLoadStart() {
        onLoginCancel();
    }

    default void onLoginCancel() {
    }

    default void onFinish(boolean success, Bundle bundle) {
        onResult(success, bundle);
    }

    default void onResult(boolean success, Bundle bundle) {
        onLoadResult(success, bundle);
    }

    default void onLoadResult(boolean success, Bundle bundle) {
        onLoginResult(success, bundle);
    }

    default void onLoginResult(boolean success, Bundle bundle) {
    }
}
