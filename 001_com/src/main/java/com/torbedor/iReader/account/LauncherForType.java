/*
 * Lists what the login screen is opened for: plain login, password change, phone binding, or an
 * extra verification step.
 */
package com.torbedor.iReader.account;

/**
 * 跳转到登录界面是为了打开什么界面
 */
public enum LauncherForType {
    LOGIN, // 请求登录界面
    CHANGE_PWD, //修改密码界面
    BIND_PHONE, //绑定手机号码
    NEED_VERIFY, //静默绑定失败，弹出验证码验证
    NEED_BIND, //需要补全手机号
    ;
}
