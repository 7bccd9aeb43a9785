/*
 * The single entry point that hands one fee order to the pay channel.
 */
package com.torbedor.iReader.online.ui;

import android.app.Activity;

import com.torbedor.iReader.app.APP;

/**
 * Opens the pay channel's own order screen. That channel's SDK is not here, so the payment is
 * not available: it reports a failed payment (message 615) and nothing is paid.
 */
public class FeeOrderLauncher {

    public void launch(Activity activity, String order, int feePurpose, int isFullOrder) {
        // The caller's feePurpose travels as the first argument, so the receiver can tell which
        // kind of purchase failed.
        APP.sendMessage(615, feePurpose, 0);
    }
}
