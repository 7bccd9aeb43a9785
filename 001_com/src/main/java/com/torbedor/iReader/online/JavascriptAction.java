package com.torbedor.iReader.online;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.module.proxy.BusinessProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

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

    /** The order results that OrderDispatcher carries out. */
    private static final List<String> ORDER_ACTIONS = Arrays.asList("readNow", "download", "order",
            "chapPackDownload", "onlineReader", "QRDownload");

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
        if (json.has("Enable")) {
            Activity activity = mWebView != null && mWebView.getContext() instanceof Activity
                    ? (Activity) mWebView.getContext() : APP.getCurrActivity();
            WebActionDispatcher.handleJsAction(activity, mWebView, json);
        } else if ("registOnResume".equals(action) && mWebView != null) {
            mWebView.setRegistOnResume(true);
        } else if ("enableDownloadBookJS".equals(action) && mWebView != null) {
            mWebView.setEnableDownloadBookJS(true);
        } else if (ORDER_ACTIONS.contains(action)) {
            OrderDispatcher.getInstance().handleOrderJson(json);
        } else {
            LOG.I("JavascriptAction", "unhandled command: " + action);
        }
    }
}
