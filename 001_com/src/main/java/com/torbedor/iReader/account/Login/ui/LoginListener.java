/*
 * The two methods share the login type and account and differ only in whether the last argument is
 * a code or a password.
 */
package com.torbedor.iReader.account.Login.ui;

import com.torbedor.iReader.account.LoginType;

/** Submits a login: the code form calls loginByType, the password form onLogin. */
public interface LoginListener {
    void loginByType(LoginType type, String account, String code);

    void onLogin(LoginType type, String account, String pwd);
}
