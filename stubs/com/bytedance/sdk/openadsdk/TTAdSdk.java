/*
 * Stand-in for the Pangle (bytedance openadsdk) ad SDK, an outside SDK that no registry serves.
 * Ads are not available here: every ad request answers with an error.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    private static final TTAdManager MANAGER = new TTAdManager();

    private TTAdSdk() {
    }

    public static void init(Context context, TTAdConfig config) {
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
