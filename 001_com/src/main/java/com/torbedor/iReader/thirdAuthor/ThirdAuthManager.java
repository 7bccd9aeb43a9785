package com.torbedor.iReader.thirdAuthor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.torbedor.iReader.DB.SPHelper;
import com.vellelor.xincao.likan.R;

/**
 * Third-party authorization (platforms "weixin", "qq", "weibo", "alipay"): the app key of each
 * platform (manifest meta-data "PLATFORM_appkey"), the sign-in through the platform's SDK, and the
 * token it returned, kept until it expires or is cleared.
 */
public class ThirdAuthManager {
    public static final int RESULT_FAIL = 0;
    public static final int RESULT_OK = 1;
    private static final String KEY_PREFIX = "third_auth_";

    private static AuthCallback pendingCallback;

    public static String getAppKey(Context context, String platform) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            String key = meta == null ? null : meta.getString(platform + "_appkey");
            return key == null ? "" : key;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Only WeChat's SDK is wired here: its answer comes back through onWeixinResponse. Any other
     * platform, or WeChat not installed, fails at once.
     */
    public static void startAuth(Context context, String platform, AuthCallback callback) {
        if ("weixin".equals(platform)) {
            IWXAPI api = WxApiHelper.createRegisteredWxApi(context);
            if (api.isWXAppInstalled()) {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = String.valueOf(System.currentTimeMillis());
                pendingCallback = callback;
                if (api.sendReq(req)) {
                    return;
                }
                pendingCallback = null;
            }
        }
        if (callback != null) {
            callback.onAuthComplete(platform, RESULT_FAIL, null, context.getString(R.string.WXAppInstalled_noSpace));
        }
    }

    /** Takes WeChat's answer to startAuth; false for any other answer (a share, a payment). */
    public static boolean onWeixinResponse(BaseResp resp) {
        if (!(resp instanceof SendAuth.Resp) || pendingCallback == null) {
            return false;
        }
        AuthCallback callback = pendingCallback;
        pendingCallback = null;
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            callback.onAuthComplete("weixin", RESULT_FAIL, null, resp.errStr);
            return true;
        }
        // WeChat answers with a one-time code, which the server exchanges (auth mode 2).
        AuthInfo2 info = new AuthInfo2();
        info.userId = ((SendAuth.Resp) resp).code;
        info.accessToken = ((SendAuth.Resp) resp).code;
        saveAuth("weixin", info);
        callback.onAuthComplete("weixin", RESULT_OK, info, "");
        return true;
    }

    private static void saveAuth(String platform, AuthInfo2 info) {
        SPHelper sp = SPHelper.getInstance();
        sp.setString(KEY_PREFIX + platform + "_token", info.accessToken);
        sp.setLong(KEY_PREFIX + platform + "_expires",
                info.expiresIn > 0 ? System.currentTimeMillis() + info.expiresIn * 1000L : 0L);
    }

    public static String getAccessToken(Context context, String platform) {
        return SPHelper.getInstance().getString(KEY_PREFIX + platform + "_token", "");
    }

    /** A stored token that has not expired (a token without expiry stays valid until cleared). */
    public static boolean isAuthValid(Context context, String platform) {
        long expires = SPHelper.getInstance().getLong(KEY_PREFIX + platform + "_expires", 0L);
        return getAccessToken(context, platform).length() > 0
                && (expires == 0L || expires > System.currentTimeMillis());
    }

    public static void clearAccount(Context context, String platform) {
        SPHelper.getInstance().remove(KEY_PREFIX + platform + "_token", KEY_PREFIX + platform + "_expires");
    }
}
