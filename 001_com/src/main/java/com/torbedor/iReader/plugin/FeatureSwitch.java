/*
 * Reports the feature as enabled: isEnabled always returns true.
 */
package com.torbedor.iReader.plugin;

public class FeatureSwitch {

    public static boolean isEnabled() {
        return true;
    }
}
