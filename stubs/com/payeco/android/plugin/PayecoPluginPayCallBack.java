package com.payeco.android.plugin;

/**
 * Stand-in for the payment plug-in's callback (the plug-in is not here): the result text, the
 * error code ("0000" for paid) and the error message.
 */
public interface PayecoPluginPayCallBack {
    void callBack(String resultStr, String errCode, String errMsg);
}
