/*
 * Stand-in for the vivo ad SDK's ad settings base (com.vivo.adsdk.ads.AdSettings), an outside SDK
 * that no registry serves: it keeps the ad position id.
 */
package com.vivo.adsdk.ads;

public class AdSettings {
    private final String positionId;

    public AdSettings(String positionId) {
        this.positionId = positionId;
    }

    public String getPositionID() {
        return positionId;
    }
}
