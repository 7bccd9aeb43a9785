/*
 * Callback reporting which login platform was tapped, as one of five Platform constants.
 */
package com.torbedor.iReader.account.Login.ui;

public interface OnUiPlatformClickListener {

    public static enum Platform {
        qq,sina,torbedor,weixin,sms
    }

    public void onPlatformClick(Platform platform);
}
