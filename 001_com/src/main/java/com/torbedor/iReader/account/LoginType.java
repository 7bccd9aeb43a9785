/*
 * Login methods, with valueOf(int) turning an integer code into a constant.
 */
package com.torbedor.iReader.account;

/**
 * 登录方式的分类
 */
public enum LoginType {
    Unkonw, // 未知
    Phone, //手机号
    TorbedorId, //掌阅Id
    Forget, //忘记密码
    AuthCode, //扫码登录
    ThirdPlatformWeixin,//微信
    ThirdPlatformQQ, //Qq
    ThirdPlatformWeibo, //Weibo
    ChangePwd, //修改密码
    BundPhone,
    NeedBindPhone, //需要补全手机号码
    NeedVerify, //需要二次验证
    ;

    /**
     * Codes 1 to 11 map in declaration order to Phone through NeedVerify; for example, 5 gives
     * ThirdPlatformWeixin. Zero, negative numbers and anything above 11 return Unkonw. This
     * overload takes an int, so it sits beside the enum's own valueOf(String).
     */
    public static LoginType valueOf(int type) {
        switch (type) {
            case 1:
                return Phone;
            case 2:
                return TorbedorId;
            case 3:
                return Forget;
            case 4:
                return AuthCode;
            case 5:
                return ThirdPlatformWeixin;
            case 6:
                return ThirdPlatformQQ;
            case 7:
                return ThirdPlatformWeibo;
            case 8:
                return ChangePwd;
            case 9:
                return BundPhone;
            case 10:
                return NeedBindPhone;
            case 11:
                return NeedVerify;
            default:
                return Unkonw;
        }
    }
}
