package com.torbedor.iReader.account.Login.model;

import android.webkit.WebView;

import com.torbedor.iReader.account.AccountBindCallback;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.PlatformLoginTask;
import com.torbedor.iReader.account.ThirdAuthorLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;

/**
 * H5页面第三方平台登录助手
 *
 * <p>支持在WebView中直接调用第三方平台（微信、QQ、微博）登录</p>
 * <p>登录成功后通过JavaScript回调通知H5页面</p>
 */
public class PlatformLoginWebHelper {

    private PlatformLoginTask accountSession;

    private WebView webView;
    private String jsCallbackName;

    /** 账户切换回调 */
    private IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {

        @Override
        public boolean onBeforeAccountChange(String oldAuth, String newAuth) {
            if (!StringUtil.isEmpty(oldAuth) && !StringUtil.isEmpty(newAuth)
                    && !oldAuth.equals(newAuth)) {
                String accountName = getBoundAccountName();
                if (!StringUtil.isEmpty(accountName)) {
                    PluginRely.showToast("该" + accountName + "已绑定其他账号");
                }
            }
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String oldAuth, String newAuth) {
            return false;
        }
    };

    /** 第三方平台类型 */
    private String platform;

    private AccountBindCallback bindCallback = new AccountBindCallback() {

        @Override
        public void onBindStart() {
        }

        @Override
        public void onBindEnd() {
        }

        @Override
        public void onBindResult(boolean success, final int errno) {
            if (errno == 30000) {
                String accountName = getBoundAccountName();
                if (!StringUtil.isEmpty(accountName)) {
                    PluginRely.showToast("该" + accountName + "已绑定其他账号");
                }
            } else if (success) {
                if (webView != null && !StringUtil.isEmpty(jsCallbackName)) {
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:" + jsCallbackName + "()");
                        }
                    });
                }
            }
        }
    };

    /**
     * 在WebView中启动第三方平台登录
     *
     * @param webView H5页面使用的WebView实例
     * @param platform 平台类型（如 weixin、qq、weibo）
     * @param callback 登录成功后执行的JavaScript回调函数名
     */
    public void loginWithWebView(WebView webView, String platform, String callback) {
        this.webView = webView;
        this.jsCallbackName = callback;
        this.platform = platform;

        if (Util.inQuickClick(200)) {
            return;
        }

        accountSession = new PlatformLoginTask();
        accountSession.setListener(bindCallback);
        accountSession.setAccountChangeCallback(accountChangeCallback);
        accountSession.setAllowUserSwitch(true);

        new ThirdAuthorLogin(accountSession).login(APP.getAppContext(), platform);
    }

    /**
     * 获取已绑定账户的显示名称
     *
     * @return 账户显示名称
     */
    private String getBoundAccountName() {
        String accountName = "";
        if (!StringUtil.isEmpty(platform)) {
            switch (platform) {
                case "weixin":
                    accountName = "微信";
                    break;
                case "qq":
                    accountName = "QQ";
                    break;
                case "weibo":
                    accountName = "微博";
                    break;
                default:
                    break;
            }
        }
        return accountName;
    }
}
