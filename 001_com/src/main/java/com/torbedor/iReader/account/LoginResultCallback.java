/*
 * Callback interface with one method that has two flags.
 */
package com.torbedor.iReader.account;

/** Result of Account.refreshLoginState: whether a session and user are stored, and whether a user is. */
public interface LoginResultCallback {
    void onResult(boolean loggedIn, boolean hasUser);
}
