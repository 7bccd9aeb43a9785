/*
 * Callback interface with one method; both passwords are handed over as plain strings.
 */
package com.torbedor.iReader.account.Login.ui;

/** Submits a password change with the old and the new password. */
public interface LoginChangePwdListener {
    void onChangePassword(String oldPwd, String newPwd);
}
