package com.payeco.android.plugin;

import android.app.Activity;

import java.util.Map;

/**
 * Stand-in for the payment plug-in, which is not here: no payment is made, and every request is
 * answered at once as not available (unpaid).
 */
public final class PayecoPluginPayIn {
    public static final String ERR_NOT_AVAILABLE = "not_available";

    private PayecoPluginPayIn() {
    }

    public static void doPay(Activity activity, Map<String, String> params, PayecoPluginPayCallBack callBack) {
        if (callBack != null) {
            callBack.callBack(null, ERR_NOT_AVAILABLE, "payment not available");
        }
    }
}
