/*
 * Base for account-scoped helpers: setting the account name points the shared ReadStatConfig stat
 * and backup file paths at files named after the name's MD5.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.MD5;

public abstract class AccountPathBase {
    protected String accountName;

    protected AccountPathBase() {}

    public void setAccountName(String name) {
        accountName = name;
        // Null or empty names become an empty string before hashing, so all such names share one
        // pair of stat paths.
        if (TextUtils.isEmpty(accountName)) {
            accountName = "";
        }
        String md5 = MD5.getMD5(accountName);
        ReadStatConfig.statFilePath = PATH.getBackupDir() + md5 + ".lexp";
        ReadStatConfig.statBackupPath = PATH.getBackupDir() + md5 + ".sexp";
    }
}
