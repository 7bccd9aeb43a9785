/*
 * Exposes the account's identity, token and profile fields as plain getters, with boolean checks
 * for account and real-name state and calls to log out or reload.
 */
package com.torbedor.iReader.module.idriver.account;

import com.torbedor.iReader.module.idriver.IBinder;

/**
 * The signed-in account as modules see it.
 */
public interface IAccountBinder extends IBinder {

    String getUserID();

    String getUserName();

    String getZyeid();

    String getUserType();

    String getNickName();

    String getUserPhone();

    String getUserAvatar();

    String getUserSSID();

    /**
     * getAuthUID, getRecryptString and getAuthInfo take the target URL as input, unlike the other
     * getters, which take no argument.
     */
    String getAuthUID(String url);

    boolean hasToken();

    String getRecryptString(String url);

    boolean hasAccount();

    boolean checkRealName();

    boolean hasZyEid();

    boolean hasAccountFirstLoad();

    void logout();

    void loadAccount();

    String getAuthInfo(String url);
}
