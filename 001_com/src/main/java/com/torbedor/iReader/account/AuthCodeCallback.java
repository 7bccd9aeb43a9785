/*
 * onResult carries the success flag, a result code, the AuthToken and a message together.
 */
package com.torbedor.iReader.account;

/** Told when an open-platform auth token request (AuthTokenFetcher) starts and how it ended. */
public interface AuthCodeCallback {
    void onStart();

    void onResult(boolean success, int resultCode, AuthToken token, String msg);
}
