/*
 * onResult reports a failure through errorCode and errorMessage, alongside the transMode and
 * seconds values.
 */
package com.torbedor.iReader.account;

/** Told when a verification code request (PhoneCodeSender) starts and how it ended: the send mode and the seconds until a new code may be asked. */
public interface CodeCallback {
    void onStart();

    void onResult(boolean success, int errorCode, String errorMessage, int transMode, int seconds);
}
