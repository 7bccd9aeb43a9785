/*
 * Defines the SDK's integer error codes and converts some of them, through transferErrorCode, into
 * a smaller code set of its own. Input codes run from 0 to 17, while converted codes run from 1 to
 * 6, with -1 for any input that has no mapping.
 */
package com.vivo.adsdk.common.constants;

public class VivoADErrorCode {

    //没有网络
    public static final int ERROR_NO_NETWORK = 1;
    //没有广告
    public static final int ERROR_NON_AD = 2;
    //广告资源未准备好
    public static final int ERROR_RESOURCE_NOT_READY = 3;
    //广告位置无法进入可见状态错误
    public static final int ERROR_WIDGET_NOT_IN_VISIBILITY_STATE = 4;
    //媒体配置查询失败错误
    public static final int ERROR_QUERY_MEDIA_CONFIG_ERROR = 5;
    // 接口校验类错误
    //媒体冻结，获取广告失败
    public static final int ERROR_MEDIA_STATUS_FROZEN = 6;
    //广告位冻结，获取广告失败
    public static final int ERROR_POSITION_STATUS_FROZEN = 7;
    //广告位配置为空
    public static final int ERROR_POSITION_CONFIG_NULL = 8;
    //广告位类型无效
    public static final int ERROR_POSITION_TYPE_INVALID = 9;
    //接口调用超时，未在时间要求内返回
    public static final int ERROR_TIME_OUT =  10;
    //没有合适的网络
    public static final int ERROR_NO_SUITABLE_NETWORK = 11;
    //当前媒体不支持广告的播放方式
    public static final int ERROR_AD_NOT_SUPPORT = 12;
    // 请求超时
    public static final int ERROR_REQUEST_TIMEOUT = 13;
    //请求失败
    public static final int ERROR_REQUEST_FAILED = 14;
    // 下载超时
    public static final int ERROR_DOWNLOAD_TIMEOUT = 15;
    // 下载失败
    public static final int ERROR_DOWNLOAD_FAILED = 16;
    // 广告页开启了硬件加速
    public static final int ERROR_AD_HARDAREACCELERATED = 17;
    // SDK参数异常，响应参数不对
    public static final int ERROR_SDK_PARAM = 0;

    /**
     * 错误码转换，对应关系为：
     * 1) 请求超时 ---> 2
     * 2) 请求失败 ---> 1
     * 3) 下载超时 ---> 3
     * 4) 下载失败 ---> 4
     * 5) 资源未准备好 ---> 6
     * 6) SDK参数异常 ---> 5
     * 其他错误 ---> -1
     *
     * @param errorCode 错误码
     * @return 转换后的错误码
     */
    public static int transferErrorCode(int errorCode) {

        // Every branch below, default included, assigns a value, so this initial 0 is never
        // returned.
        int newErrorCode = 0;
        // The output codes are a separate numbering: ERROR_REQUEST_TIMEOUT (13) becomes 2, while
        // an input of 2 (ERROR_NON_AD) has no mapping and becomes -1.
        switch (errorCode) {
            case ERROR_REQUEST_TIMEOUT:
                newErrorCode = 2;
                break;
            case ERROR_REQUEST_FAILED:
                newErrorCode = 1;
                break;
            case ERROR_DOWNLOAD_TIMEOUT:
                newErrorCode = 3;
                break;
            case ERROR_DOWNLOAD_FAILED:
                newErrorCode = 4;
                break;
            case ERROR_RESOURCE_NOT_READY:
                newErrorCode = 6;
                break;
            // ERROR_SDK_PARAM is 0, so a zero or unset input maps to 5 and not to -1.
            case ERROR_SDK_PARAM:
                newErrorCode = 5;
                break;
            // Every other input gives -1, including ERROR_TIME_OUT (10), ERROR_NO_NETWORK (1) and
            // any int not listed.
            default:
                newErrorCode = -1;
                break;
        }

        return newErrorCode;
    }
}
