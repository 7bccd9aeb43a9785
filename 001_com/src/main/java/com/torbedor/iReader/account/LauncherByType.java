/*
 * Tags the screen or flow that sent the user to login, or the screen that was asked for. The
 * values carry no data and are matched only by identity.
 */
package com.torbedor.iReader.account;

/**
 * 请求登录是从什么界面进入登录界面，或者请求打开什么界面
 */
public enum LauncherByType {
    Unknow, //未知来源
    Person, //个人资料
    ExitApp, //登出
    Cloud, // 云书架
    QRCode, //扫码登录
    JSAuthor, //H5 的author登录
    JSSwitchUser, //h5 切换用户
    OpenAuthor, //这是是H5 在有入参后回调登录使用
    AppLock, //修改应用锁
    OnlineShop, //在线书城
    Welcome,
    JSChangePwd, //h5 修改密码
    JSBindPhone, //H5 绑定手机号
    MESSAGE,//消息界面
    SEAT,//座位
    SEARCH,//搜索
    ACCOUNTSAFE,  //账号安全页面跳进来的
    SwitchUser,//切换用户界面
    RESETSOFTPSW,//重置密码跳进来的或者忘记密码
    ORDER,//订单相关
    mLauncherBy,
    UserGift, // 账号福利页面
    CloudSync, // 云同步
}
