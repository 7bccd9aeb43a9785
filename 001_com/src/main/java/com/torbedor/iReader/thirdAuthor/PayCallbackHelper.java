/*
 * Starts a signing and payment flow through one of two channels and later reports the result to a
 * web page by running JavaScript in it. signAndPay decrypts the "Charging" value into a URL and
 * hands it, by "ChargingType", to openWeixinPay (a WeChat OpenWebview request) or openAlipay (a
 * view intent). Both launchers set the static pendingSign and payType, which onPayCallback reads
 * to run weixinSign(0) or alipaySign(0), or to broadcast when no web view exists, and then clears.
 * handleCallbackUri handles a returning "ireader" URI by loading its jscallback page and later
 * calling alipaySign with the result from is_success.
 */
package com.torbedor.iReader.thirdAuthor;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.tencent.mm.opensdk.modelbiz.OpenWebview;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.RsaUtil2;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;

import org.json.JSONObject;

public class PayCallbackHelper
{
    //微信H5支付，需在sdk callback返回调用javascript:weixinSign(0);

    //支付宝H5，通过跳转到callback页面后得到callback URL，调用javascript:alipaySign(0/1);
    //最后的callback isSuccess返回，转移到jscallback URL后，调用javascript:alipaySign(0/1);

    public final static String IREADER_SCHEME = "ireader";
    public final static String ALIPAY_TYPE = "alipay";
    public final static String WEIXIN_TYPE = "weixin";

    /**是否正在签约*/
    private static boolean pendingSign;
    /**调用签约方式*/
    private static String payType = "";

    static {
        pendingSign = false;
    }

    /**
     * Missing JSON keys default to "", so an absent type matches neither channel and nothing is
     * launched; any exception is logged and swallowed.
     */
    public static void signAndPay(JSONObject json) {
        try {
            String param = json.optString("Charging", "");
            String type = json.optString("ChargingType", "");
            String accountUrl = null;
            try {
                accountUrl = RsaUtil2.decryptByPublicKey(param,
                        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCNmfyIOtU73DFoqN7XHuo9hnBPGVOitnaVf91YNrXwTJLl7pxmRWA0OEd2RWNC/1ajL4Afal4l8kfMMkfLk5ZW884DS6RUiB0rDbvR9B0+3nsEBOfMae7AazP4bj5RlL8SE6trQ/jZqiSa/zHrkAw0viKpIZGB73/4V8GiMITW3QIDAQAB");
            } catch (Exception e) {
                LOG.e(e);
            }
            // A failed decryption leaves accountUrl null and ends here without touching the shared
            // state.
            if (accountUrl == null)
                return;
            else if (type.equals(WEIXIN_TYPE)) {
                PayCallbackHelper.openWeixinPay(accountUrl);
            } else if (type.equals(ALIPAY_TYPE)) {
                PayCallbackHelper.openAlipay(accountUrl);
            }
        } catch (Throwable e) {
            LOG.E("json", "signToPay error");
        }
    }

    public static final void openAlipay(String alipayUrl) {
        // State is set before launching so onPayCallback can match the return; if starting the
        // activity throws, both fields are reset so no callback runs for a launch that never
        // happened.
        pendingSign = true;
        payType = ALIPAY_TYPE;
        try {
            Uri uri = Uri.parse(alipayUrl);
            APP.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Throwable e) {
            pendingSign = false;
            payType = "";
        }
    }

    /**
     * The URL is passed unchanged as the OpenWebview request url after the API is registered.
     */
    public static final void openWeixinPay(String alipayUrl) {
        pendingSign = true;
        payType = WEIXIN_TYPE;
        final IWXAPI wxApi = WxApiHelper.createRegisteredWxApi(APP.getAppContext());
        // Without WeChat installed, it shows a toast and dismisses the progress dialog instead of
        // sending the request.
        if (!wxApi.isWXAppInstalled()) {
            APP.showToast(R.string.can_not_support_wx_pay2);
            APP.hideProgressDialog();
            return;
        }
        OpenWebview.Req req = new OpenWebview.Req();
        req.url = alipayUrl;
        LOG.I(WEIXIN_TYPE, alipayUrl);
        wxApi.sendReq(req);
    }

    public static boolean isWeixinPay()
    {
        return payType.equals(WEIXIN_TYPE);
    }

    public static boolean isAlipayPay()
    {
        return payType.equals(ALIPAY_TYPE);
    }

    /**
     * Only URIs whose scheme is exactly "ireader" yield their jscallback value; a null uri or any
     * other scheme gives "", and an absent parameter may give null, which callers check with
     * TextUtils.isEmpty.
     */
    public static String getJsCallback(Uri uri, String scheme)
    {
        if (uri == null)
            return "";

        if (!TextUtils.isEmpty(scheme) && scheme.equals(IREADER_SCHEME))
        {
            return uri.getQueryParameter("jscallback");
        } else {
            return "";
        }
    }

    public static boolean isPaySuccess(Uri uri)
    {
        // Only the exact value "T" counts as success, so a missing or different is_success means
        // failure; uri must not be null.
        return "T".equals(uri.getQueryParameter("is_success"));
    }

    private static boolean isWebUrl(String url)
    {
        String urlScheme = Uri.parse(url).getScheme();
        // The comparison ignores case, so "HTTPS" passes, while a string without a scheme yields
        // null and fails both checks.
        return "http".equalsIgnoreCase(urlScheme) || "https".equalsIgnoreCase(urlScheme);
    }

    public static void handleCallbackUri(Uri uri, final AbsDownloadWebView webView)
    {
        Uri uriTemp = uri;
        String scheme = uriTemp.getScheme();
        String jsCallback = getJsCallback(uriTemp, scheme);
        // Callbacks with non-web schemes are ignored, and nothing happens without a web view.
        if (!TextUtils.isEmpty(jsCallback) && isWebUrl(jsCallback))
        {
            if (webView != null)
            {
                webView.loadUrl(URL.appendURLParam(jsCallback));

                final boolean success = isPaySuccess(uri);
                // success is read before posting; after 3000 ms alipaySign runs on whatever page
                // is loaded then, with 1 for "T" and 0 otherwise.
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {
                        webView.loadUrl("javascript:alipaySign("
                                + (success ? 1 : 0) + ")");
                    }
                }, 3000L);
            }
        }
    }

    /** 支付回调执行javascript */
    public static void onPayCallback(AbsDownloadWebView webView) {
        // Runs only after a launcher set both fields, and always passes 0 to the page functions
        // here.
        if (!pendingSign) {
            return;
        }
        if (TextUtils.isEmpty(payType)) {//未支付
            return;
        }
        if (isWeixinPay()) {
            // With no web view, a broadcast is sent through the application context instead.
            if (webView != null) {//webView没有被杀掉，直接执行js函数
                webView.loadUrl("javascript:weixinSign(0)");
            } else {//webView已被杀掉，发广播
                sendWeixinSignBroadcast();
            }
        } else if (isAlipayPay()) {
            if (webView != null) {
                webView.loadUrl("javascript:alipaySign(0)");
            } else {
                sendAlipaySignBroadcast();
            }
        }
        // Clearing afterwards makes each launch produce at most one callback.
        pendingSign = false;
        payType = "";
    }

    private static void sendWeixinSignBroadcast() {
        Intent intent = new Intent("com.torbedor.iReader.RECEIVER_AUTO_PAY_SIGN_WX");
        APP.getAppContext().sendBroadcast(intent);
    }

    private static void sendAlipaySignBroadcast() {
        Intent intent = new Intent("com.torbedor.iReader.RECEIVER_AUTO_PAY_SIGN_ZHIFUBAO");
        APP.getAppContext().sendBroadcast(intent);
    }

    /**
     * Like handleCallbackUri but without loading the callback page: it posts alipaySign right away
     * and falls back to 0 when there is no jscallback; webView must not be null.
     */
    private static void handleAlipayIntent(Intent intent, final AbsDownloadWebView webView)
    {
        String scheme = intent.getScheme();
        Uri uri = intent.getData();
        String jsCallback = getJsCallback(uri, scheme);
        if (!TextUtils.isEmpty(jsCallback))
        {
            final boolean success = isPaySuccess(uri);
            // post runs the JavaScript on the view's UI thread.
            webView.post(new Runnable() {
                @Override
                public void run()
                {
                    webView.loadUrl("javascript:alipaySign("
                            + (success ? 1 : 0) + ")");
                }
            });
        } else
        {
            webView.post(new Runnable() {
                @Override
                public void run()
                {
                    webView.loadUrl("javascript:alipaySign(0)");
                }
            });
        }
    }
}
