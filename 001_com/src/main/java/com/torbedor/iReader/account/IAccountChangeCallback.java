/*
 * Both hooks receive the old and the new user name and return a boolean to the caller.
 */
package com.torbedor.iReader.account;

/**
 * Told before and after the signed-in account changes. onBeforeAccountChange may veto the change by
 * returning false.
 */
public interface IAccountChangeCallback {

    boolean onBeforeAccountChange(String oldUserName, String newUserName);

    boolean onAfterAccountChange(String oldUserName, String newUserName);
}
