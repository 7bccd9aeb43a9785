/*
 * A single shared instance whose only action switches the app-wide LOG.DEBUG flag on; nothing here
 * switches it back off.
 */
package com.torbedor.ad;

import com.torbedor.iReader.tools.LOG;

/** Debug switch of the own ad SDK: turns its debug log on. */
public class AdDebugHelper {
    private static final AdDebugHelper INSTANCE = new AdDebugHelper();

    public static AdDebugHelper getInstance() {
        return INSTANCE;
    }

    public void enableDebug() {
        LOG.DEBUG = true;
    }
}
