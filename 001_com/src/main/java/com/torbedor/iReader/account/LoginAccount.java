/*
 * Pairs an account string with its login method. The integer code goes through LoginType.valueOf,
 * so unknown codes become Unkonw.
 */
package com.torbedor.iReader.account;

/**
 * 使用类型LoginType 来构造基本的账户数据
 */
public class LoginAccount {
    /**
     * 账户信息
     */
    public String account;
    /**
     * 账户登录方式信息
     */
    public LoginType loginType;

    public LoginAccount(String account, int loginType) {
        this.account = account;
        this.loginType = LoginType.valueOf(loginType);
    }
}
