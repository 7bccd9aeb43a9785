/*
 * Both checks read the same consent flag from NetWarnDialogs, so they always agree.
 */
package com.vellelor.iReader.ui.activity;

/**
 * 用户是否已同意联网提示 (同意后才上报, 推送才可联网)
 */
public class ActivityChecker {

    public static boolean check() {
        return NetWarnDialogs.isNetWarnEnabled();
    }

    public static boolean isNetworkAllowed() {
        return NetWarnDialogs.isNetWarnEnabled();
    }
}
