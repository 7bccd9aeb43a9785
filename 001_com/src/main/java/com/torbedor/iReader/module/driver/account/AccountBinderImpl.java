/*
 * Implements the account binder given to other modules by forwarding each query and action to the
 * Account singleton, so callers never depend on Account directly. Nothing is cached here, and
 * every call reads the current Account state. getAuthInfo and the two transact methods do not
 * touch Account and return fixed results.
 */
package com.torbedor.iReader.module.driver.account;

import android.os.Bundle;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.account.IAccountBinder;

public class AccountBinderImpl implements IAccountBinder {
    public AccountBinderImpl() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public String getUserID() {
        return Account.getInstance().getUserId();
    }

    @Override
    public String getUserName() {
        return Account.getInstance().getUserName();
    }

    @Override
    public String getZyeid() {
        return Account.getInstance().getZyeid();
    }

    @Override
    public String getUserType() {
        return Account.getInstance().getUserType();
    }

    @Override
    public String getNickName() {
        return Account.getInstance().getNickname();
    }

    @Override
    public String getUserPhone() {
        return Account.getInstance().getPhone();
    }

    @Override
    public String getUserAvatar() {
        return Account.getInstance().getAvatar();
    }

    @Override
    public String getUserSSID() {
        return Account.getInstance().getSessionId();
    }

    @Override
    public String getAuthUID(String url) {
        // Whatever the method name suggests, the result is the signature that Account computes for
        // the given url.
        return Account.getInstance().getSignature(url);
    }

    @Override
    public boolean hasToken() {
        return Account.getInstance().hasSession();
    }

    @Override
    public String getRecryptString(String url) {
        // Returns the url with Account's authentication parameters appended to it.
        return Account.getInstance().appendAuthParams(url);
    }

    @Override
    public boolean hasAccount() {
        return Account.getInstance().isLoggedIn();
    }

    @Override
    public boolean checkRealName() {
        // True when Account reports that a real-name check is still needed.
        return Account.getInstance().needsRealNameCheck();
    }

    @Override
    public boolean hasZyEid() {
        return Account.getInstance().hasZyeid();
    }

    @Override
    public boolean hasAccountFirstLoad() {
        // Maps to Account.isAccountValid, not to any state about a first load.
        return Account.getInstance().isAccountValid();
    }

    @Override
    public void logout() {
        Account.getInstance().logout();
    }

    @Override
    public void loadAccount() {
        // Reloads the login state and the saved user info using the application context; no
        // callback is given.
        Account.getInstance().refreshLoginState(IreaderApplication.getInstance(), null);
    }

    @Override
    public String getAuthInfo(String url) {
        // Returns an empty string for every url without consulting Account.
        return "";
    }

    @Override
    public Bundle transact(Bundle option, Callback callback) {
        // No generic operations are handled here: both transact methods return null and never call
        // the callback.
        return null;
    }

    @Override
    public Object transactObject(int option, Object param, Callback callback) {
        return null;
    }
}
