/*
 * Turns the page callbacks of a WebViewClient and a WebChromeClient into numbered events, which
 * fireEvent hands to the single OnWebViewEventListener given to init. Each link the page follows
 * goes first to an optional WebViewUrlListener. If that listener does not take the link, it is
 * loaded in this view through loadUrl, which also raises event 8 for loads that are not scripts
 * while progress is shown. The hosting screen sets flags here and reads them back: clear history
 * after the next load, empty load, hide the back icon, resume and download callbacks. Call init
 * before loading anything, so that the clients, the settings and the bridge exist.
 */
package com.torbedor.iReader.online.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;
import com.torbedor.iReader.ui.view.widget.OnScrollChangedListener;

/**
 * The store's web view: reports page events to an OnWebViewEventListener (see its codes), hands
 * links to a WebViewUrlListener, and gives the app's own pages the JavascriptAction bridge.
 */
public class CustomWebView extends AbsDownloadWebView {

    /** Name under which pages reach the JavascriptAction bridge. */
    public static final String JS_INTERFACE_NAME = "iReader";

    /**
     * Return true when the listener has handled the url itself; this view then does not load it.
     */
    public interface WebViewUrlListener {
        boolean shouldOverrideUrlLoading(CustomWebView view, String url);
    }

    private OnWebViewEventListener mEventListener;
    private WebViewUrlListener mUrlListener;
    private JavascriptAction mJavascriptAction;
    private WebFragment mFragment;
    /**
     * Mirrors the last value given to setJavascriptInterfaceEnable, whether or not the bridge
     * could be added.
     */
    private boolean mEnableJavascriptInterface;
    /**
     * When false, loadUrl raises no event 8.
     */
    private boolean mIsNeedShowProgress = true;
    /**
     * Lets back() refuse to step back even when the history has entries.
     */
    private boolean mCanGoBack = true;
    private boolean mHideBackIcon;
    /**
     * Set by enableChlearHistory and used up by the next onPageFinished.
     */
    private boolean mClearHistory;
    /**
     * Set by resetEmptySkip and cleared by every onPageFinished.
     */
    private boolean mEmptyLoad;
    /**
     * Set by onReceivedError and reset at each page start, so onPageFinished skips event 6 for a
     * load that failed.
     */
    private boolean mLoadError;
    private boolean mIsKnowledgePage;
    private boolean mRegistOnResume;
    private boolean mEnableDownloadBookJS;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The web view itself does not use usePagerOverScroll. */
    public CustomWebView(Context context, boolean usePagerOverScroll) {
        super(context);
    }

    /** Only the app's own pages (and local files) get the JavaScript bridge. */
    public static boolean needEnableJavascriptInterface(String url) {
        // True for a null or empty url, for any url that URL.isHttpHttps rejects, and for http(s)
        // urls that URL.isIreaderHost accepts. Any other http(s) page gives false.
        return TextUtils.isEmpty(url) || !URL.isHttpHttps(url) || URL.isIreaderHost(url);
    }

    public void init(OnWebViewEventListener listener) {
        mEventListener = listener;
        mJavascriptAction = new JavascriptAction(this);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Runs after mJavascriptAction has been created, because the bridge is added only when
        // that object is non-null. This call also sets mEnableJavascriptInterface to true.
        setJavascriptInterfaceEnable(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Sends every navigation through this class's own method, which always returns
                // true, so the WebView never navigates by itself.
                return CustomWebView.this.shouldOverrideUrlLoading(CustomWebView.this, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Reset here so that an error on the previous page does not suppress event 6 for
                // this one.
                mLoadError = false;
                fireEvent(1, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Ends an empty load started by resetEmptySkip, whether the page loaded or failed.
                mEmptyLoad = false;
                if (mClearHistory) {
                    mClearHistory = false;
                    // Done once the new page has finished, so the page just loaded is the one
                    // entry left and back() then has nothing to step to.
                    clearHistory();
                }
                // Event 6 is raised only when the load had no error since onPageStarted.
                if (!mLoadError) {
                    fireEvent(6, url);
                }
                // Event 3 is raised on every finish, failed or not, so a listener that gets 6 gets
                // it before 3.
                fireEvent(3, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                mLoadError = true;
                // The data of event 0 is the error description, not the failing url.
                fireEvent(0, description);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                fireEvent(4, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The progress value reaches the listener boxed as an Integer.
                fireEvent(7, newProgress);
            }
        });
    }

    /**
     * Does nothing when init has not been called or was given null.
     */
    private void fireEvent(int event, Object data) {
        if (mEventListener != null) {
            mEventListener.onWebViewEvent(this, event, data);
        }
    }

    /** Gives the url to the listener; what it does not take is loaded here. */
    public boolean shouldOverrideUrlLoading(CustomWebView view, String url) {
        // The listener is asked first. When it declines, or none is set, the url is loaded here,
        // so both paths return true.
        if (mUrlListener != null && mUrlListener.shouldOverrideUrlLoading(view, url)) {
            return true;
        }
        view.loadUrl(url);
        return true;
    }

    @Override
    public void loadUrl(String url) {
        // Script urls run inside the current page and raise no event 8; a null url raises none
        // either.
        if (mIsNeedShowProgress && url != null && !url.startsWith("javascript:")) {
            fireEvent(8, url);
        }
        super.loadUrl(url);
    }

    /** Loads the url unless it is the page already shown. */
    public void loadUrlNoFroce(String url) {
        // TextUtils.equals treats two nulls as equal, so a null url is skipped while nothing is
        // loaded.
        if (!TextUtils.equals(url, getUrl())) {
            loadUrl(url);
        }
    }

    @Override
    public void stopLoading() {
        super.stopLoading();
        // Event 5 is raised after every stop request, even when nothing was loading.
        fireEvent(5, null);
    }

    public void setLoadUrlProcesser(WebViewUrlListener listener) {
        mUrlListener = listener;
    }

    public void setShowImage(boolean show) {
        // Both settings are set together, so when show is false images are neither drawn nor
        // fetched from the network.
        getSettings().setLoadsImagesAutomatically(show);
        getSettings().setBlockNetworkImage(!show);
    }

    public void setCacheMode(int mode) {
        getSettings().setCacheMode(mode);
    }

    public void setmIsNeedShowProgress(boolean need) {
        mIsNeedShowProgress = need;
    }

    public boolean ismEnableJavascriptInterface() {
        return mEnableJavascriptInterface;
    }

    public void setJavascriptInterfaceEnable(boolean enable) {
        mEnableJavascriptInterface = enable;
        // Disabling removes the name, and so does enabling before init, so calling this with true
        // before init leaves no bridge.
        if (enable && mJavascriptAction != null) {
            addJavascriptInterface(mJavascriptAction, JS_INTERFACE_NAME);
        } else {
            removeJavascriptInterface(JS_INTERFACE_NAME);
        }
    }

    public JavascriptAction getJavascriptAction() {
        return mJavascriptAction;
    }

    public void setFragment(WebFragment fragment) {
        mFragment = fragment;
    }

    /** The page that shows this view. */
    public WebFragment getFragment() {
        return mFragment;
    }

    public void setIsKnowledgePage(boolean isKnowledgePage) {
        mIsKnowledgePage = isKnowledgePage;
    }

    public void setIsCanGoBack(boolean canGoBack) {
        mCanGoBack = canGoBack;
    }

    public boolean isCanGoBack() {
        return mCanGoBack;
    }

    /** Steps back in the page history; false when there is none to step back to. */
    public boolean back() {
        // Both this view's flag and the WebView's own history must allow the step.
        if (mCanGoBack && canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }

    /** A page opened with its history cleared shows no back icon. */
    public void needHideBackIcon(boolean hide) {
        mHideBackIcon = hide;
    }

    /** Back closes such a page instead of stepping back in the history. */
    public boolean isRemoveCurrPage() {
        // Returns the value last given to needHideBackIcon.
        return mHideBackIcon;
    }

    /** The history is cleared once the next page has loaded. */
    public void enableChlearHistory() {
        mClearHistory = true;
    }

    /** The coming load is the app's own: its redirects, until it finishes, are no link clicks. */
    public void resetEmptySkip() {
        mEmptyLoad = true;
    }

    public boolean isEmptyLoad() {
        return mEmptyLoad;
    }

    /** The page asks that its links open in the same page ("launch=currentpage"). */
    public boolean isLoadUrlInCurrentPage() {
        String url = getUrl();
        // A plain substring test on the whole current url, so the marker also matches inside a
        // path or fragment.
        return url != null && url.contains("launch=currentpage");
    }

    /** The page asks that its links open in a new page ("launch=newpage"). */
    public boolean isLoadUrlInNewPage() {
        String url = getUrl();
        // Uses the same test as isLoadUrlInCurrentPage, so a url holding both markers makes both
        // methods true.
        return url != null && url.contains("launch=newpage");
    }

    public void setRegistOnResume(boolean regist) {
        mRegistOnResume = regist;
    }

    /** The page asked to have its onResume() called when the screen comes back. */
    public boolean isRegistOnResume() {
        return mRegistOnResume;
    }

    public void setEnableDownloadBookJS(boolean enable) {
        mEnableDownloadBookJS = enable;
    }

    /** The page asked to be told of book download states. */
    public boolean isEnableDownloadBookJS() {
        return mEnableDownloadBookJS;
    }

    public void smoothScrollToTop() {
        // Animates the scrollY property from its current value to 0 over 300 ms through the view's
        // setScrollY.
        ObjectAnimator.ofInt(this, "scrollY", getScrollY(), 0).setDuration(300).start();
    }

    public boolean canScrollUp() {
        // The negative direction asks whether the content can still scroll toward its top.
        return canScrollVertically(-1);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
    }

    /** Drops the listener that a scrolling container (the store's tabs) set on this view. */
    public void clearScrollContainersListener() {
        setOnScrollChangedListener(null);
    }
}
