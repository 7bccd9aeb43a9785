/*
 * onLoginResult gathers every outcome detail in one call, so a listener gets all of them together.
 */
package com.torbedor.iReader.account;

/** Told when a login request starts and how it ended (result code, message, verification ticket, new-bind and merge flags). */
public interface LoginCallback {
    void onLoginStart();

    void onLoginResult(boolean success, String phoneNumber, int errorCode, String errorMessage, String ticket,
                       boolean newlyBound, boolean merged);
}
