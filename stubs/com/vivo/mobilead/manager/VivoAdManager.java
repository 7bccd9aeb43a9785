/*
 * Stand-in for the vivo mobile ad SDK (com.vivo.mobilead), an outside SDK that no registry serves.
 * It holds no ads; init does nothing.
 */
package com.vivo.mobilead.manager;

import android.app.Application;

public class VivoAdManager {
    private static final VivoAdManager INSTANCE = new VivoAdManager();

    public static VivoAdManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application, String posId) {
    }
}
