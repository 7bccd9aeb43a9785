/*
 * Marker type for splash callbacks that adds nothing to BaseAdListener.
 */
package com.vivo.adsdk.ads.splash;

import com.vivo.adsdk.ads.BaseAdListener;

public interface SplashADListener extends BaseAdListener {
}
