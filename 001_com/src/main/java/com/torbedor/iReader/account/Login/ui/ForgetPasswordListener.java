/*
 * Callback interface with one method that has no arguments.
 */
package com.torbedor.iReader.account.Login.ui;

/** Told when the password form's "forgot password" link is tapped. */
public interface ForgetPasswordListener {
    void onForgetPassword();
}
