package com.torbedor.iReader.online;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.module.proxy.BusinessProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;
import com.torbedor.iReader.uploadicon.UploadIconHelper;

import org.json.JSONObject;

import app.readorder.OrderDispatcher;
import app.webbridge.WebActionDispatcher;

/**
 * The bridge from store pages (and from server answers that carry a page command) to the app.
 * A command is a JSON object {"Action": name, "Data": ...}; one with an "Enable" key asks for a
 * screen or function of the app.
 */
public class JavascriptAction {

    /** The screen that shows the page: what the page may change on it. */
    public interface ActionListener {
        void setFullScreen(boolean isFullScreen);

        void showFeedbackMenu();

        void sendUploadMessage(String uploadUrl, int position);

        void updateNavState(AbsDownloadWebView webView, int flags, int state);
    }

    private final CustomWebView mWebView;

    public JavascriptAction() {
        this(null);
    }

    /** webView: the page this bridge serves, or null for commands that come from no page. */
    public JavascriptAction(CustomWebView webView) {
        mWebView = webView;
    }

    @JavascriptInterface
    public void do_command(final String command) {
        final JSONObject json;
        try {
            json = new JSONObject(command);
        } catch (Exception e) {
            LOG.e("do_command::", e);
            return;
        }
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatch(json);
            }
        });
    }

    private void dispatch(JSONObject json) {
        String action = json.optString("Action");
        BusinessProxy proxy = ProxyFactory.createProxy(BusinessProxy.class);
        if (proxy != null && proxy.onJSAction(this, action, json.optString("Data"))) {
            return;
        }
        Activity activity = mWebView != null && mWebView.getContext() instanceof Activity
                ? (Activity) mWebView.getContext() : APP.getCurrActivity();
        JSONObject data = json.optJSONObject("Data");
        if (json.has("Enable")) {
            WebActionDispatcher.handleJsAction(activity, mWebView, json);
        } else if ("registOnResume".equals(action) && mWebView != null) {
            mWebView.setRegistOnResume(true);
        } else if ("enableDownloadBookJS".equals(action) && mWebView != null) {
            mWebView.setEnableDownloadBookJS(true);
        } else if (data != null && data.has("ApkUrl")) {
            // an app's download, open, install or pause: its Data is the APK's info
            WebActionDispatcher.downloadHandler.handleApkAction(activity, action, data.toString());
        } else {
            try {
                if (!route(activity, action, json, data == null ? new JSONObject() : data)) {
                    LOG.I("JavascriptAction", "unhandled command: " + action);
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    /**
     * Hands a command to the app's handler of it: the whole command where the handler reads its
     * Data, else the Data. Returns false for a command that no handler takes.
     */
    private boolean route(Activity activity, String action, JSONObject json, JSONObject data) throws Exception {
        switch (action) {
            case "download":
                WebActionDispatcher.webHandler.downloadBook(json);
                break;
            case "readNow":
                WebActionDispatcher.webHandler.downloadAndOpen(json);
                break;
            case "chapPackDownload":
                WebActionDispatcher.webHandler.startChapterDownload(json);
                break;
            case "downloadBookSilently":
                WebActionDispatcher.webHandler.downloadBookSilently(json);
                break;
            case "updateBookName":
                WebActionDispatcher.webHandler.updateBookName(data);
                break;
            case "updateOrderUrl":
                WebActionDispatcher.webHandler.updateOrderUrl(data);
                break;
            case "onlineReader":
            case "QRDownload":
                OrderDispatcher.getInstance().handleOrderJson(json);
                break;
            case "order":
                WebActionDispatcher.shelfHandler.doOrder(json);
                break;
            case "recharge":
                WebActionDispatcher.shelfHandler.recharge(data);
                break;
            case "orderAlbum":
                WebActionDispatcher.shelfHandler.orderAlbum(json);
                break;
            case "addSoft":
            case "UseApp":
                WebActionDispatcher.downloadHandler.handleWebAction(activity, mWebView, action, data);
                break;
            case "login":
                WebActionDispatcher.sessionHandler.login(activity, data);
                break;
            case "loginWithJson":
                WebActionDispatcher.sessionHandler.loginWithJson(data);
                break;
            case "bindPhone":
                WebActionDispatcher.sessionHandler.bindPhone(data);
                break;
            case "changePassword":
                WebActionDispatcher.sessionHandler.changePassword(activity, data);
                break;
            case "weiboshare":
            case "weixinshare":
                ShareUtil.parserOldShare(action, json);
                break;
            case "share":
                ShareUtil.parserNewShare(action, data);
                break;
            case "uploadIcon":
                // the avatar: the photo menu, whose upload goes to the command's address
                UploadIconHelper.openUploadIcon(activity, mWebView, data);
                break;
            default:
                return false;
        }
        return true;
    }
}
