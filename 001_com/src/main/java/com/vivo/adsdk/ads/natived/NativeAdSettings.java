/*
 * Native-ad settings that carry only the position ID given to AdSettings.
 */
package com.vivo.adsdk.ads.natived;

import com.vivo.adsdk.ads.AdSettings;

public class NativeAdSettings extends AdSettings{

    public NativeAdSettings(String positionId){
        super(positionId);
    }

}
