/*
 * Builds WeChat OpenSDK API objects keyed by the app key ThirdAuthManager returns for "weixin",
 * and compares the installed WeChat app's supported API level with fixed thresholds. The check
 * methods accept a null API and then create an unregistered one.
 */
package com.torbedor.iReader.thirdAuthor;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxApiHelper
{

    //支付功能所需的最低微信API版本
    private static final int MIN_PAY_API_LEVEL = 0x21020001;

    public static final IWXAPI createWxApi(Context context)
    {
        return WXAPIFactory.createWXAPI(context, ThirdAuthManager.getAppKey(context, "weixin"));
    }

    /**
     * Registers the same key on the new object; openWeixinPay uses this registered instance before
     * calling sendReq.
     */
    public static final IWXAPI createRegisteredWxApi(Context context)
    {
        IWXAPI iwxapi = createWxApi(context);
        iwxapi.registerApp(ThirdAuthManager.getAppKey(context, "weixin"));
        return iwxapi;
    }

    /**判断支付功能是否支持*/
    public static final boolean isPaySupported(Context context, IWXAPI wxApi)
    {
        if (wxApi == null)
        {
            wxApi = createWxApi(context);
        }

        int wxAppSupportAPI = wxApi.getWXAppSupportAPI();
        // Plain int comparison; the threshold in isPayV2Supported is higher, so any level passing
        // it also passes here.
        return wxAppSupportAPI >= MIN_PAY_API_LEVEL;
    }

    public static final boolean isPayV2Supported(Context context, IWXAPI wxApi)
    {
        if (wxApi == null)
        {
            wxApi = createWxApi(context);
        }

        int v2ApiLevel = 0x22000001;
        int wxAppSupportAPI = wxApi.getWXAppSupportAPI();
        return wxAppSupportAPI >= v2ApiLevel;
    }

    public static final boolean isWxAppInstalled(Context context, IWXAPI wxApi)
    {
        if (wxApi == null)
        {
            wxApi = createWxApi(context);
        }
        // Returns false when the app is not installed, using a fresh API if none was given.
        return wxApi != null && wxApi.isWXAppInstalled();
    }
}
