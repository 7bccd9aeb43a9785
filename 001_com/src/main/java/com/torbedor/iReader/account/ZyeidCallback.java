/*
 * onResult carries the success flag and a result code.
 */
package com.torbedor.iReader.account;

/** Told when a zyeid request (ZyeidRequester) starts and how it ended. */
public interface ZyeidCallback {
    void onStart();

    void onResult(boolean success, int resultCode);
}
