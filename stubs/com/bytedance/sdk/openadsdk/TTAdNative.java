/*
 * Stand-in for the Pangle (bytedance openadsdk) ad SDK, an outside SDK that no registry serves.
 * Ads are not available here: every ad request answers with an error.
 */
package com.bytedance.sdk.openadsdk;

public class TTAdNative {
    /** Error code given when no ad can be had. */
    public static final int NOT_AVAILABLE = -1;

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    /**
     * onError comes before this returns, whereas the SDK answers only after its load.
     */
    public void loadSplashAd(AdSlot slot, SplashAdListener listener, int timeout) {
        listener.onError(NOT_AVAILABLE, "ad SDK not available");
    }
}
