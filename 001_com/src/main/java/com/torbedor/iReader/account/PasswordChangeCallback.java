/*
 * onResult carries the success flag with an error code and message.
 */
package com.torbedor.iReader.account;

/** Told when a password change (AccountPWDChanger) starts and how it ended. */
public interface PasswordChangeCallback {
    void onStart();

    void onResult(boolean success, int errorCode, String errorMessage);
}
