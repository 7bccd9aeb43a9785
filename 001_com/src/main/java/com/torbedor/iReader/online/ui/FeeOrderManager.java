/*
 * One shared instance whose start and pay methods all end in the same failure report.
 */
package com.torbedor.iReader.online.ui;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.fee.FeeChannel;

/**
 * Starts the third-party pay channels of a recharge order (Alipay, Yeepay, QQ wallet). Their
 * SDKs are not here, so no channel is available: each reports a failed payment (message 615)
 * and nothing is paid.
 */
public class FeeOrderManager {

    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final FeeOrderManager INSTANCE = new FeeOrderManager();

    public static FeeOrderManager getInstance() {
        return INSTANCE;
    }

    private void notAvailable() {
        // Always reports the recharge purpose with 0 as the second argument, whatever order string
        // was passed in.
        APP.sendMessage(615, FeeChannel.FEE_PURPOSE_RECHARGE, 0);
    }

    public void startAlipay(String order) {
        notAvailable();
    }

    public void startYeepay(String order) {
        notAvailable();
    }

    public void payAlipay(String order) {
        notAvailable();
    }

    public void payQb(String order) {
        notAvailable();
    }
}
