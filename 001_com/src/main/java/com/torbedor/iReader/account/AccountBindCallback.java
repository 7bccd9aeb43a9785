/*
 * Three chains of default methods: onBindStart to onAuthBegin, onAlipayStart and then
 * showLoginProgress; onBindResult to onAuthResult, onAlipayResult and then onAuthorizeResult; and
 * onBindCancel to onBindEnd, onAuthEnd and then onAlipayCancel. A caller should invoke the first
 * name of a chain, since only that name reaches every later override. An implementation that
 * overrides a middle name without calling super cuts off the names after it.
 */
package com.torbedor.iReader.account;

/**
 * Told when a third-party account bind (PlatformLoginTask) starts, returns a result, or ends without
 * one. Callers implement each step under one of several names; each name hands on to the next, so
 * the step reaches whichever one an implementation overrides.
 */
public interface AccountBindCallback {

    default void onBindStart() {
        onAuthBegin();
    }

    default void onAuthBegin() {
        onAlipayStart();
    }

    default void onAlipayStart() {
        showLoginProgress();
    }

    default void showLoginProgress() {
    }

    default void onBindResult(boolean success, int code) {
        onAuthResult(success, code);
    }

    default void onAuthResult(boolean success, int code) {
        onAlipayResult(success, code);
    }

    default void onAlipayResult(boolean success, int code) {
        onAuthorizeResult(success, code);
    }

    /**
     * This is the last step of the result chain, and its body is empty, so a result reported to an
     * implementation that overrides no result name is dropped.
     */
    default void onAuthorizeResult(boolean success, int code) {
    }

    default void onBindCancel() {
        onBindEnd();
    }

    default void onBindEnd() {
        onAuthEnd();
    }

    default void onAuthEnd() {
        onAlipayCancel();
    }

    default void onAlipayCancel() {
    }
}
