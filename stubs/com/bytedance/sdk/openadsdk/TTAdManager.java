/*
 * Stand-in for the Pangle (bytedance openadsdk) ad SDK, an outside SDK that no registry serves.
 * Ads are not available here: every ad request answers with an error.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }
}
