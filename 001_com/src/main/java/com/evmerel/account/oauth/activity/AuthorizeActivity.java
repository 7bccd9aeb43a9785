/*
 * Hosts an OAuth authorization page in a WebView and reports the outcome to one static
 * AuthCallback. onCreate reads the start URL, cookie values and redirect prefix from the launching
 * intent, configures the WebView and loads the page. AuthWebViewClient checks every navigation;
 * when a URL starts with the redirect prefix and RedirectParser returns a bundle, that bundle goes
 * to finishWithResult. finishWithResult, onBackPressed, setCallback and onDestroy all route to the
 * callback, so a registered callback gets at most one outcome and is then cleared. JsInterface and
 * the pageFinished flag report either load timing or a load error to AccountTracker once per page
 * load.
 */
package com.evmerel.account.oauth.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import callback.AuthCallback;
import callback.AuthResult;

import com.vivo.utils.VLog;
import constant.AuthConstants;
import report.AccountTracker;
import util.ActivityChecker;
import util.RedirectParser;
import util.ResourceHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class AuthorizeActivity extends BaseAuthActivity {
    public static final String TAG = "AuthorizeActivity";
    public static final Pattern REDIRECT_PATTERN = Pattern.compile(
            "(?i)((?:http|https|file):\\/\\/|(?:inline|data|about|javascript):)(.*)");
    /**
     * Result code given to finishWithResult when a redirect bundle is parsed; onBackPressed uses
     * failCode instead.
     */
    public static int resultCode = Activity.RESULT_OK;
    public static int failCode = Activity.RESULT_CANCELED;
    /**
     * Static, so it is shared by every instance and must be registered before the activity reaches
     * a result.
     */
    private static AuthCallback sCallback;
    WebView webView;
    protected RelativeLayout webContainer;
    protected RelativeLayout errorPage;
    protected TextView retryButton;
    protected WebProgressBar progressBar;
    /**
     * clearCookies wipes the cookie store only while this is false.
     */
    private boolean cookiesKept = false;
    /**
     * Reset at each page start and set once timing is injected, a load error is reported or an SSL
     * error is handled, so each load sends only one report.
     */
    private AtomicBoolean pageFinished = new AtomicBoolean(false);
    private JsInterface jsInterface;
    private ResourceHelper resourceHelper;
    /**
     * Read from "auth_from" with default 1; it picks the tracker code: cancel reports 3 or 4,
     * success reports 3 or 1.
     */
    private int authFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActivityChecker activityChecker = new ActivityChecker();
        // When the check fails the activity finishes before any view exists; the return keeps the
        // rest of onCreate from running.
        if (!activityChecker.check(this)) {
            finish();
            return;
        }
        resourceHelper = new ResourceHelper(this);

        setContentView(getLayoutRes("oauth_authorizelayout"));
        // Built in code and added to the container, so onDestroy can detach it from its parent
        // before destroying it.
        webView = new WebView(this);

        webContainer = (RelativeLayout) findViewById(getIdRes("webview_layout"));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        webContainer.addView(webView, params);

        progressBar = (WebProgressBar) findViewById(getIdRes("web_progress"));
        errorPage = (RelativeLayout) findViewById(getIdRes("layout_error_page"));
        errorPage.setVisibility(View.GONE);
        retryButton = (TextView) findViewById(getIdRes("comm_retry_btn"));
        retryButton.setOnClickListener(new BackClickListener(this));

        initWindow(this);
        setupTitleBar();

        Intent it = getIntent();
        String url = it.getStringExtra("url");
        String openId = it.getStringExtra("vvc_openid");
        String vvc_r = it.getStringExtra("vvc_r");
        authFrom = it.getIntExtra("auth_from", 1);

        // The openId is stored on the report info before reportAuthStart so the start event
        // carries it.
        AccountTracker.getInstance(this).getReportInfo().openId = openId;
        AccountTracker.getInstance(getApplicationContext()).reportAuthStart();

        // Cookies are wiped only on a fresh start, not when the activity is recreated from saved
        // state.
        if (savedInstanceState == null) {
            clearCookies();
        }

        String startWith = it.getStringExtra("redirect_uri");
        WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        settings.setTextSize(WebSettings.TextSize.NORMAL);
        // Called through reflection so that where the method cannot be found the exception is
        // swallowed and the default mode stays.
        try {
            settings.getClass().getMethod("setMixedContentMode", int.class)
                    .invoke(settings, WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        } catch (Exception ignored) {
        }

        // If "redirect_uri" is absent the prefix is null, and every navigation is offered to
        // RedirectParser.
        webView.setWebViewClient(new AuthWebViewClient(startWith));
        webView.setWebChromeClient(new ChromeClient(this));

        // Cookies go in before loadUrl so the first request carries them.
        setCookies(openId, vvc_r);
        webView.loadUrl(url);

        jsInterface = new JsInterface(this);
        // Registered as "android", the name used by the script that onPageFinished injects.
        webView.addJavascriptInterface(jsInterface, "android");

        VLog.d(TAG, "webview loadurl: " + url);
    }

    @Override
    protected void setupTitleBar() {
        setStatusBarViewLayout(findViewById(getIdRes("top_layout")));
        setStatusBarColor(this, Color.parseColor("#f6f6f6"));
        HeaderView headerView = (HeaderView) findViewById(getIdRes("title_bar"));
        headerView.setBackgroundResource(android.R.color.transparent);
        headerView.setTitleRes(getStringRes("authorize"));
        headerView.setTitleColor(Color.BLACK);
        headerView.setLeftButtonBackgroundRes(getDrawableRes("back_btn_drawable"));
        headerView.setLeftButtonVisibility(View.VISIBLE);
        headerView.getLeftButton().setOnClickListener(new TitleBackClickListener(this));
    }

    public static void clearCallback() {
        sCallback = null;
    }

    /**
     * An earlier callback still receives an ABORT result before it is replaced.
     */
    public static void setCallback(AuthCallback callback) {
        if (sCallback != null) {
            notifyCallbackFailed();
        }
        sCallback = callback;
    }

    /**
     * Sends onComplete, then onResult with ABORT status and "operation abort". It does not clear
     * sCallback; its callers do.
     */
    private static void notifyCallbackFailed() {
        if (sCallback != null) {
            AuthResult result = new AuthResult();
            result.setStatus(AuthConstants.AuthStatus.ABORT);
            result.setMessage("operation abort");
            sCallback.onComplete();
            sCallback.onResult(result);
            VLog.d(TAG, "onFailedCallback result: " + result);
        } else {
            VLog.e(TAG, "call back is null");
        }
    }

    /**
     * Both values must be non-empty; otherwise the map stays empty and only the sync runs. Each
     * cookie is written as name=value;path=/; so openId "abc" becomes "vvc_openid=abc;path=/;".
     */
    private void setCookies(String openId, String redirect) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        Map<String, String> cookies = new HashMap<String, String>();
        if (!TextUtils.isEmpty(openId) && !TextUtils.isEmpty(redirect)) {
            cookies.put("vvc_openid", openId);
            cookies.put("vvc_r", redirect);
        }
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            String value = cookie.getValue() + ";" + "path=/" + ";";
            cookieManager.setCookie("https://passport.example/oauth/2.0/authorize", cookie.getKey() + "=" +
                    value);
        }
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the web history first and cancels only on the first page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finishWithResult(failCode, null);
        }
    }

    /**
     * Sets the activity result, with any bundle copied into the intent, then reports to the
     * callback: RESULT_CANCELED gives ABORT, and any other code builds an AuthResult from the
     * bundle. Cookies are always cleared and the activity finished.
     */
    void finishWithResult(int resultCode, Bundle data) {
        Intent intent = new Intent();
        if (data != null) {
            intent.putExtras(data);
        }
        setResult(resultCode, intent);

        if (sCallback != null) {
            if (resultCode == RESULT_CANCELED) {
                notifyCallbackFailed();
                if (authFrom == 1) {
                    AccountTracker.getInstance(getApplicationContext()).reportCancel(3);
                } else {
                    AccountTracker.getInstance(getApplicationContext()).reportCancel(4);
                }
            } else {
                sCallback.onComplete();
                AuthResult result = new AuthResult();
                String token = data.getString("access_token");
                String code = data.getString("code");
                result.setAccessToken(token);
                // Stays 0 when "expires_in" is missing or not a number: "3600" gives 3600, while
                // null makes parseInt throw and leaves 0.
                int exptime = 0;
                try {
                    exptime = Integer.parseInt(data.getString("expires_in"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                result.setExpiresIn(exptime);
                result.setScope(data.getString("scope"));
                result.setCode(code);
                // ERROR only when token and code are both empty, with the message taken from
                // "error"; either one present gives SUCCESS.
                if (TextUtils.isEmpty(token) && TextUtils.isEmpty(code)) {
                    result.setStatus(AuthConstants.AuthStatus.ERROR);
                    result.setMessage(data.getString("error"));
                } else {
                    result.setStatus(AuthConstants.AuthStatus.SUCCESS);
                }
                sCallback.onResult(result);
                VLog.d(TAG, "oncallback success");

                if (authFrom == 1) {
                    AccountTracker.getInstance(getApplicationContext()).reportSuccess(3);
                } else {
                    AccountTracker.getInstance(getApplicationContext()).reportSuccess(1);
                }
            }

            // Cleared so onDestroy does not send a second ABORT to the same callback.
            sCallback = null;
        }

        clearCookies();
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        VLog.e(TAG, "on newIntent");
    }

    /**
     * Detaches the WebView from its parent before destroying it. A callback still registered here,
     * because no result was delivered, gets ABORT.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            ViewParent viewParent = webView.getParent();
            if (viewParent != null && viewParent instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) viewParent;
                vg.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
        }
        if (sCallback != null) {
            notifyCallbackFailed();
        }

        VLog.d(TAG, "onDestory");
        sCallback = null;
    }

    private void clearCookies() {
        if (!cookiesKept) {
            // createInstance runs before the CookieManager is used. removeAllCookie drops every
            // cookie in the store, not just the two set here.
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Cancels the load. Sends an "SSLError" report only if this load has not reported yet, then
     * marks the page finished so onPageFinished will not inject the timing script.
     */
    private void handleSslError(SslErrorHandler handler, WebView view) {
        if (handler != null) {
            handler.cancel();
        }
        if (view != null && jsInterface != null && !pageFinished.get()) {
            jsInterface.setUrl(view.getUrl());
            jsInterface.sendError2("SSLError");
        }
        pageFinished.set(true);
    }

    /**
     * Holds the URL that reports refer to; Java sets it before each report.
     */
    public class JsInterface {
        private Context context;
        private String url;

        public JsInterface(Context context) {
            this.context = context;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @JavascriptInterface
        public void sendError2(final String errorMsg) {
            VLog.d(TAG, "sendError(),msg=" + errorMsg);
            AccountTracker.getInstance(context.getApplicationContext()).reportPageLoad(false, "null", url, errorMsg);
        }

        @JavascriptInterface
        public void sendResource(String jsonStr) {
            VLog.d(TAG, "handleResource(),jsonStr=" + jsonStr);
            try {
                JSONObject timing = new JSONObject(jsonStr);
                // Load time is the gap between two timing fields: navigationStart 1000 and
                // loadEventEnd 1850 give 850.
                int pageLoadTotalTime = (int) Math.abs(timing.optLong("loadEventEnd") - timing.optLong("navigationStart"));
                VLog.d(TAG, "pageLoadTotalTime=" + pageLoadTotalTime);
                AccountTracker.getInstance(context.getApplicationContext()).reportPageLoad(true, String.valueOf(pageLoadTotalTime), url, "null");
            } catch (Exception e) {
                VLog.e(TAG, "handleResource()", e);
            }
        }
    }

    public class AuthWebViewClient extends WebViewClient {
        private String redirectPrefix;

        public AuthWebViewClient(String start) {
            this.redirectPrefix = start;
        }

        @Override
        public void onPageStarted(WebView view, String s, Bitmap bitmap) {
            super.onPageStarted(view, s, bitmap);
            VLog.d(TAG, "---onPageStarted---");
            pageFinished.set(false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (view == null) {
                return;
            }
            VLog.d(TAG, "---onPageFinished---view.getProgress()=" + view.getProgress() + "\tmIsWebLoadFinished=" + pageFinished.get() + "\turl=" + url);
            // The WebView is made visible if it is hidden.
            if (AuthorizeActivity.this.webView.getVisibility() != View.VISIBLE) {
                AuthorizeActivity.this.webView.setVisibility(View.VISIBLE);
            }
            // Runs only at progress 100 and before any other report for this load; the injected
            // script passes window.performance.timing as JSON to sendResource.
            if (view.getProgress() == 100 && !pageFinished.get()) {
                VLog.d(TAG, "---------page finished, inject timing js--------------");
                pageFinished.set(true);
                jsInterface.setUrl(url);
                view.loadUrl(String.format("javascript:%s.sendResource(JSON.stringify(window.performance.timing));", "android"));
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The error page and report are skipped once the activity is finishing.
            if (!isFinishing()) {
                AuthorizeActivity.this.errorPage.setVisibility(View.VISIBLE);
                pageFinished.set(true);
                jsInterface.setUrl(failingUrl);
                jsInterface.sendError2(description);
            }
            VLog.e(TAG, " error : " + description + "\t url: " + failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            VLog.d(TAG, "start shouldOverrideUrlLoading: " + url);
            if (redirectPrefix != null && !url.toLowerCase().startsWith(redirectPrefix.toLowerCase())) {
                VLog.d(TAG, "not redirect url");
                return handleIntentUrl(url);
            }

            Bundle b = RedirectParser.parse(url);
            // A null bundle means the URL is not a usable redirect, so it falls through to
            // handleIntentUrl.
            if (b != null) {
                VLog.d(TAG, "it's redirect url");
                finishWithResult(resultCode, b);
                return true;
            }
            return handleIntentUrl(url);
        }

        /**
         * Returns false to let the WebView load the URL and true to swallow it; it never starts
         * the intent. URLs that cannot be parsed and web schemes return false, an intent with no
         * resolving activity returns true, and a resolvable one returns false.
         */
        private boolean handleIntentUrl(String url) {
            Intent intent = null;
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (Exception e) {
                VLog.e("shouldOverrideUrl", "Bad URI " + url + ": " + e.getMessage());
                return false;
            }

            if (REDIRECT_PATTERN.matcher(url).matches()) {
                // shouldn't handle (http, https, file, etc)
                return false;
            } else if (getPackageManager().resolveActivity(intent, 0) == null) {
                //check resolveActivity, return true for an unexpected url
                VLog.w(TAG, "this is strange url: " + url);
                return true;
            } else {
                // if resolveActivity can work, return false, go it
                return false;
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            VLog.e(TAG, "---------onReceivedSslError----------");
            handleSslError(handler, view);
        }
    }

    /**
     * Resource ids are looked up by name through ResourceHelper.
     */
    private int getIdRes(String idStr) {
        return resourceHelper.getId(idStr);
    }

    private int getLayoutRes(String layoutStr) {
        return resourceHelper.getLayoutId(layoutStr);
    }

    private int getDrawableRes(String drawableStr) {
        return resourceHelper.getDrawableId(drawableStr);
    }

    private int getStringRes(String stringStr) {
        return resourceHelper.getStringId(stringStr);
    }

}
