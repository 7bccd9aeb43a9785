package com.torbedor.iReader.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.Entrance.WeixinSchemeHandler;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.AppStateReset;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.chapserialbook.AddShelfCallBackBean;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.fee.ChargeOrder;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.DownloadReceiver;
import com.torbedor.iReader.module.proxy.BusinessProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.OnlineHelper;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.OnWebViewEventListener;
import com.torbedor.iReader.online.ui.OnlineCoverView;
import com.torbedor.iReader.online.ui.ProgressWebView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.thirdAuthor.PayCallbackHelper;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;
import com.torbedor.iReader.ui.view.NestedScrollWebView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.titlebar.Menu;
import com.torbedor.iReader.ui.view.widget.titlebar.TextMenu;
import com.torbedor.iReader.uploadicon.ActivityUploadIconEdit;
import com.torbedor.iReader.uploadicon.UploadIconHelper;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;
import app.relation.PlayEntryUtils;
import permission.PermissionUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Use {@link WebFragment#createWithArgs} or {@link WebFragment#createWithUrl}
 * to instantiate this class, and specify params mentioned above useful to customize.
 */
public class WebFragment extends BaseFragment implements JavascriptAction.ActionListener,
        ProgressWebView.LoadUrlProcesser {
    /**
     * Argument keys read in onAttach, onCreate and onCreateView; callers put them into the Bundle
     * given to createWithArgs, and any key left out falls back to the default passed to the
     * matching getBoolean or getString call.
     */
    public static final String KEY_URL = "url";
    public static final String KEY_POST_DATA = "postData";
    public static final String KEY_IS_SHOW_TITLE = "isShowTitle";
    public static final String KEY_LOCAL_CHAPTER_TAIL = "localChapterTail";
    public static final String KEY_IS_ENABLE_PULL = "isEnablePull";
    public static final String KEY_RIGHT_STR = "rightStr";
    public static final String KEY_HIDE_RIGHT_ICON = "hideRightIcon";
    public static final String KEY_IS_NEED_START_BOOKSHELF = "isNeedStartBookshelf";
    /**
     * Defaults to true when absent; onSaveInstanceState writes true under this key, so a recreated
     * fragment loads its page even if the original arguments said not to.
     */
    public static final String KEY_IS_LOAD = "isload";
    public static final String KEY_IS_LOAD_ON_RESUME = "isloadOnResume";
    public static final String KEY_NEED_HANDLE_NVI_AGAIN_MSG = "needHandleNviAgainMsg";
    public static final String KEY_NEED_HANDLE_IMMERSIVE = "needHandleImmersive";
    /**
     * Read in onAttach; when true onCreateView skips the first load and onResume performs it
     * instead, guarded by urlLoaded.
     */
    public static final String KEY_LOAD_DATA_ON_VISIBLE = "loadDataOnVisible";
    public static final String KEY_IS_FROM_KNOWLEDGE = "isFromKnowledge";

    /**
     * What code of each per-URL fetch queued by downloadHtmlPages; pull-to-refresh removes the
     * ones still waiting.
     */
    private static final int MSG_LOAD_URL = 1;
    /**
     * Queued at uptime Long.MAX_VALUE, so it stays pending instead of being delivered;
     * IntroHttpCallback tests hasMessages on it as a stop flag and drops every later response
     * until downloadHtmlPages replaces downloadHandler.
     */
    private static final int MSG_LOAD_FINISH = 2;

    /**
     * When false, onCreateView assigns toolbar only on the isShowTitle=0 path, so code reading
     * toolbar must allow for null.
     */
    private boolean showTitle = true;
    /**
     * Gates the 910030 case in handleMessage; without it that message falls through to the base
     * class.
     */
    private boolean needHandleNviAgainMsg = false;
    private boolean needHandleImmersive;
    private boolean isLoad;
    private boolean loadDataOnVisible;
    private boolean localChapterTail;
    /**
     * From the "access_net_state" argument; when true and the stored preference has not been
     * cleared, the first load waits for showAccessNetDialog's consent.
     */
    private boolean accessNetState;
    /**
     * Set by "&isClose=1" in the url or the "isClose" argument; the cover's back operation then
     * finishes the fragment instead of calling the activity's back, and updateNavState shows the
     * close icon instead of the back arrow.
     */
    private boolean closeOnBack;
    /**
     * 是否是从知识库中打开的
     */
    private boolean fromKnowledge;
    // Web cover view
    private OnlineCoverView coverView;
    // Refresh webView
    private ProgressWebView refreshWebView;
    private CustomWebView webView;
    private NestedScrollWebView nestedWebView;
    private ZYToolbar toolbar;
    private String url;
    private String postData;
    /**
     * Set by loadPage and loadUrlWithData and consumed by whichever of the page-start or
     * page-finish events arrives first, so the newly requested page becomes the root of the back
     * history.
     */
    private boolean clearHistoryPending;
    /**
     * 是否登录操作标志位
     */
    private boolean waitingLogin;
    /**
     * Last title reported by webview event 4; used as page_name in the pull-to-refresh click event
     * and returned by getTitleText.
     */
    private String titleText;
    /**
     * Both stay null until downloadHtmlPages creates them; onDestroy quits the thread only when it
     * exists, and the refresh listener and IntroHttpCallback check the handler for null.
     */
    private HandlerThread downloadThread;
    private Handler downloadHandler;
    /**
     * Read from the "key_knowledge_offset_x/y" arguments with default 0; getLocation uses them
     * only when both are positive.
     */
    private int knowledgeOffsetX;
    private int knowledgeOffsetY;

    protected TextMenu titleMenu;
    /**
     * Handed as arg1 and arg2 to APP.sendMessage(614 or 615) in onActivityResult; payResultCode is
     * set to 2 when a "pay_result" extra arrives.
     */
    protected int payResultCode;
    protected int payRequestId;

    /**
     * Puts only KEY_URL into the arguments, so every other option takes its default, e.g. title
     * shown, pull enabled, load on create.
     */
    public static WebFragment createWithUrl(String url) {
        Bundle args = new Bundle();
        args.putString(KEY_URL, url);
        return createWithArgs(args);
    }

    /**
     * The only construction path the class comment names; arguments must be set here because
     * onAttach, onCreate and onCreateView read them back.
     */
    public static WebFragment createWithArgs(Bundle args) {
        WebFragment fragment = new WebFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Handles a few message codes and passes the rest to the base class; the pay-result and
     * bookshelf cases leave result false, so those messages also reach super.handleMessage after
     * the page has been updated.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        switch (msg.what) {

            case 910030:
                // Navigation tapped again
                if (needHandleNviAgainMsg) {
                    // First tap on a scrolled page scrolls to the top; a tap when already at the
                    // top reopens the argument url through openUrl, which also clears history.
                    if (webView.getScrollY() != 0) {
                        webView.smoothScrollToTop();
                    } else {
                        openUrl(url);
                    }
                    result = true;
                }
                break;
            case 614:
            case 624:
                // Pay result
                String payResultUrl = getPayResultUrl();
                // The URL comes from the base class's getPayResultUrl; nothing is loaded when it
                // is empty or the webview has not been created yet.
                if (!TextUtils.isEmpty(payResultUrl) && webView != null) {
                    webView.loadUrl(payResultUrl);
                }
                break;
            case 8100:
                // Upload icon finished
                APP.hideProgressDialog();
                // The success toast appears only when no page callback is registered; otherwise
                // the page is expected to report the result itself through sendUploadCallback.
                if (TextUtils.isEmpty(UploadIconHelper.uploadCallback)) {
                    APP.showToast(APP.getString(R.string.upload_icon_msg_succ));
                }
                String json = (String) msg.obj;
                // A null payload becomes "", so the JavaScript callback still receives a string
                // argument.
                if (json == null) {
                    json = "";
                }
                sendUploadCallback(json);
                result = true;
                break;
            case 920006:
                // Add to bookshelf callback
                int bookId = msg.arg1;
                // arg1 carries the book id; zero or negative ids are ignored and no callback is
                // made.
                if (bookId > 0) {
                    // Result is 1 when PluginRely.isExistInBookshelf returns false and 0 when it
                    // returns true; for book 42 not on the shelf the page gets
                    // {"bookId":42,"result":1} or similar, as fastjson serializes the bean.
                    int success = !PluginRely.isExistInBookshelf(bookId) ? 1 : 0;
                    AddShelfCallBackBean bean = new AddShelfCallBackBean();
                    bean.setBookId(bookId);
                    bean.setResult(success);
                    // The JSON text is placed between single quotes, so the page's
                    // addBookshelfCallback receives it as one string argument to parse.
                    loadUrlNow("javascript:addBookshelfCallback('"
                            + JSON.toJSONString(bean) + "')");
                }
                break;
        }
        if (!result) {
            result = super.handleMessage(msg);
        }
        return result;
    }

    /**
     * Stores the JSON-encoded payload wrapped in parentheses in UploadIconHelper.sPendingPath,
     * then after 2000 ms on the hosting ActivityBase's handler either calls the registered
     * callback or reloads pendingUrl. The cast assumes the host activity is an ActivityBase and is
     * still attached.
     */
    public void sendUploadCallback(String json) {
        // Example: json ok gives sPendingPath ("ok"), so with uploadCallback set to cb the page
        // runs javascript:cb("ok"); JSON encoding escapes quotes inside the payload.
        UploadIconHelper.sPendingPath = "(" + JSON.toJSONString(json == null ? "" : json) + ")";
        ((ActivityBase) getActivity()).getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // uploadCallback is read when the delayed task runs, not when it was posted, so a
                // callback registered during the 2 s wait is still used.
                if (!TextUtils.isEmpty(UploadIconHelper.uploadCallback)) {
                    loadUrlNow("javascript:" + UploadIconHelper.uploadCallback + UploadIconHelper.sPendingPath);
                } else {
                    // Without a callback the page last loaded through loadPage, loadUrlWithData or
                    // loadUrlNow is loaded again.
                    loadUrlNow(pendingUrl);
                }
            }
        }, 2000);
    }

    /**
     * Returns an OnlineHelper; onBackPress, onConfigurationChanged and the menu listeners cast
     * mHelper to OnlineHelper, so changing this return type breaks those casts.
     */
    @Override
    protected HandlerMessageHelper onCreateHandlerMessager() {
        return new OnlineHelper<WebFragment>(getActivity(), webView, this, this);
    }

    /**
     * loadDataOnVisible is read this early so it is known before onCreateView decides whether to
     * load immediately.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle bundle = getArguments();
        if (bundle != null) {
            loadDataOnVisible = bundle.getBoolean(KEY_LOAD_DATA_ON_VISIBLE, false);
        }
    }

    /**
     * Records the wall-clock creation stamp and the elapsed-realtime counter that reportStayTime
     * later subtracts; elapsedRealtime keeps the stay duration unaffected by clock changes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createTime = DATE.getFixedTimeStamp();
        createElapsedTime = SystemClock.elapsedRealtime();

        Bundle bundle = getArguments();
        if (bundle != null) {
            knowledgeOffsetX = bundle.getInt("key_knowledge_offset_x", 0);
            knowledgeOffsetY = bundle.getInt("key_knowledge_offset_y", 0);
            fromKnowledge = bundle.getBoolean(KEY_IS_FROM_KNOWLEDGE, false);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Defaults used when there are no arguments: pull-to-refresh on, title text shown, no
        // right-hand text menu.
        boolean isEnablePull = true;
        int showTitle_tmp = 1;
        String rightStr = null;
        boolean enableJavascriptInterface;
        Bundle bundle = getArguments();
        if (bundle != null) {
            localChapterTail = bundle.getBoolean(KEY_LOCAL_CHAPTER_TAIL, false);
            showTitle = bundle.getBoolean(KEY_IS_SHOW_TITLE, true);
            // hideTitleBarBack later shifts the toolbar's left padding to 20 dp so the title does
            // not sit where the back icon was.
            hideTitleBarBack = bundle.getBoolean("isHideTitleBarBack", false);
            needHandleNviAgainMsg = bundle.getBoolean(KEY_NEED_HANDLE_NVI_AGAIN_MSG, false);
            needHandleImmersive = bundle.getBoolean(KEY_NEED_HANDLE_IMMERSIVE, true);
            isEnablePull = bundle.getBoolean(KEY_IS_ENABLE_PULL, true);
            isLoad = bundle.getBoolean(KEY_IS_LOAD, true);

            url = bundle.getString(KEY_URL);
            accessNetState = bundle.getBoolean("access_net_state");

            // The url query text carries flags of its own; they are only examined when a url
            // argument is present.
            if (!TextUtils.isEmpty(url)) {
                // "&isShowTitle=0" sets showTitle_tmp to 0, which later hides only the toolbar's
                // title text while the bar itself stays.
                if (url.contains("&isShowTitle=0")) {
                    showTitle_tmp = 0;
                    url.replace("&isShowTitle=0", "");
                }

                if (url.contains("&isClose=1")) {
                    closeOnBack = true;
                }

                // The "isClose" argument is consulted only when the url does not already request
                // closing; with an empty url closeOnBack stays false.
                if (!closeOnBack) {
                    closeOnBack = bundle.getBoolean("isClose", false);
                }
            }

            rightStr = bundle.getString(KEY_RIGHT_STR);
            hideRightIcon = bundle.getBoolean(KEY_HIDE_RIGHT_ICON);
            postData = bundle.getString(KEY_POST_DATA);
            // On the bookshelf with a single fragment the home icon is hidden.
            if (!hideRightIcon && getActivity() instanceof ActivityBookShelf && getCoverFragmentManager().getFragmentCount() == 1) {
                hideRightIcon = true;
            }
        }
        // Restored state overrides the argument; since onSaveInstanceState stores true, a
        // recreated fragment always loads.
        if (savedInstanceState != null) {
            isLoad = savedInstanceState.getBoolean(KEY_IS_LOAD, isLoad);
        }
        // Whether the JavaScript interface is on is decided from the initial url before the cover
        // view exists; shouldOverrideUrlLoading re-evaluates it for each later navigation.
        enableJavascriptInterface = CustomWebView.needEnableJavascriptInterface(url);
        coverView = new OnlineCoverView(getActivity(), showTitle, closeOnBack, hideTitleBarBack, enableJavascriptInterface);
        coverView.setLoadUrlProcesser(this);
        coverView.setCoverViewOperationListener(new CoverViewListener());
        // Clears the empty-load skip state before the first load so shouldOverrideUrlLoading's
        // isEmptyLoad check starts from a reset state.
        coverView.getWebView().getWebView().resetEmptySkip();
        coverView.setWebViewCacheMode(WebSettings.LOAD_DEFAULT);
        coverView.setShouldShowProgressBar(true);
        // refreshWebView is the pull-to-refresh wrapper; the inner CustomWebView that loads pages
        // is taken from it a few lines below and kept in webView.
        refreshWebView = coverView.getWebView();

        //Bind web cover's listeners
        refreshWebView.setWebListener(webViewEventListener);
        refreshWebView.setBackgroundColor(Color.WHITE);
        refreshWebView.setLoadUrlProcesser(this);
        // Pull-to-refresh listener
        refreshWebView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Refresh reloads the webview's original URL rather than the argument url, so a
                // page reached by in-place navigation is refreshed, not the starting page.
                refreshWebView.shouldShowProgressBar = true;

                BEvent.event("pulldown_refresh");
                // The local url shadows the field; it is the one passed to
                // businessProxy.onFragmentRefresh below and may be null.
                String url = webView.getOriginalUrl();
                if (!TextUtils.isEmpty(url)) {
                    webView.stopLoading();
                    // A browser error page is refreshed with reload(); other pages are requested
                    // again, as POST with the same postData when the fragment has one.
                    if (url.contains("data:text/html,chromewebdata")) {
                        webView.reload();
                    } else {
                        if (!TextUtils.isEmpty(postData)) {
                            webView.postUrl(url, postData.getBytes());
                        } else {
                            webView.loadUrl(url);
                        }
                        // Queued intro downloads are discarded and the stop flag is set, so
                        // responses from the earlier page are not pushed into the refreshed one.
                        if (downloadHandler != null) {
                            downloadHandler.removeMessages(MSG_LOAD_URL);
                            downloadHandler.sendEmptyMessageAtTime(MSG_LOAD_FINISH, Long.MAX_VALUE);
                        }
                    }
                }
                // The click event is sent on every refresh, even when there was no URL to reload;
                // page_name is the last title and page_key the url's key query parameter.
                EventMapData map = new EventMapData();
                map.biz_type = "";
                map.page_type = "freq";
                map.page_name = getTitleText();
                map.page_key = getKeyParam();
                map.cli_res_type = "pull";
                Util.clickEvent(map);
                if (businessProxy != null) {
                    businessProxy.onFragmentRefresh(WebFragment.this, url);
                }
            }
        });

        // With KEY_IS_ENABLE_PULL false the swipe gesture is turned off but the listener stays
        // registered.
        if (!isEnablePull) {
            refreshWebView.disableRefresh();
        }
        // From here on webView is non-null; methods such as loadPage, onBackPress and
        // reloadIfNeeded use it without checking.
        webView = refreshWebView.getWebView();
        webView.setIsKnowledgePage(fromKnowledge);
        webView.setmIsNeedShowProgress(false);
        webView.setFragment(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && fromKnowledge) {
            // 页面为https，引用资源http导致无法加载，此处设置允许混合资源加载
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // The title bar is set up only when titles are shown; otherwise toolbar stays null unless
        // the isShowTitle=0 branch below assigns it.
        if (showTitle) {
            toolbar = coverView.getToolbar();
            // Inside this branch showTitle is true, so the bar is always made visible here.
            toolbar.setVisibility(showTitle ? View.VISIBLE : View.GONE);
            toolbar.setImmersive(getIsImmersive() && needHandleImmersive);

            // Deferred so updateHomeMenuItem runs after the menus inflated later in this method
            // exist.
            resetCoverViewLater();

            coverView.setHomeIconVisiable(hideRightIcon ? View.GONE : View.VISIBLE);
            // A right-hand text turns the menu item into a labelled action; the listener ignores
            // taps while the helper reports a pause.
            if (!TextUtils.isEmpty(rightStr)) {
                //包含右侧字
                toolbar.inflateMenu(R.menu.menu_webfragment);
                toolbar.getMenu().findItem(R.id.menu_webfragment_top_id)
                        .setTitle(
                                (TextUtils.isEmpty(rightStr) ? getString(R.string.top_bookshelf) : rightStr));
                final String title = rightStr;
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (((OnlineHelper) mHelper).mIsPause) {
                            return true;
                        }
                        // The feedback label opens the feedback page over this one; in
                        // ActivityOnline any other label finishes the activity with result 4098.
                        if (TextUtils.equals(title, APP.getString(R.string.feedback_response))) {
                            BEvent.event("myFeedback");
                            openFragment(WebFragment.createWithUrl(URL.appendURLParam(URL.URL_MY_FEEDBACK)));

                        } else if (getActivity() instanceof ActivityOnline) {
                            getActivity().setResult(4098);
                            getActivity().finish();
                        }
                        return false;
                    }
                });
            } else {
                // The play-trends view is added only when there is no right text; onDestroy
                // removes it under showTitle alone, so removal also runs when it was never added.
                PlayEntryUtils.addView(coverView.getPlayTrendsView());
            }

            // Toolbar keeps a single item listener, so when both a right text and fromKnowledge
            // are present this cancel handler replaces the one set above for every item.
            if (fromKnowledge) {
                //来自知识库页面，添加一个取消按钮
                toolbar.inflateMenu(R.menu.menu_web_right_cancle);
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        if (getActivity() != null) {
                            // 通知知识库该页面关闭了
                            getActivity().setResult(Activity.RESULT_OK);
                            // 关闭当前页面
                            getActivity().finish();
                        }
                        return false;
                    }
                });
            }

        } else if (getIsImmersive() && needHandleImmersive) {
            // Without a title bar the cover view is pushed down by the status-bar height so an
            // immersive page does not draw under the status bar.
            coverView.setPadding(coverView.getPaddingLeft(), coverView.getPaddingTop() + Util.getStatusBarHeight(),
                    coverView.getPaddingRight(), coverView.getPaddingBottom());
        }

        //隐藏导航栏标题
        if (showTitle_tmp == 0) {
            // Only the title text is hidden; immersive mode follows getIsImmersive without the
            // needHandleImmersive condition used above.
            toolbar = coverView.getToolbar();
            if (toolbar != null) {
                toolbar.setImmersive(getIsImmersive());
                toolbar.setShowTitle(false);
            }
        }

        // Load order: a pending network-consent dialog wins; otherwise the page loads now unless
        // KEY_IS_LOAD is false or loading is deferred to onResume; postData selects a POST.
        if (accessNetState
                && SPHelperTemp.getInstance().getBoolean("access_net_dialog_show", true)) {
            showAccessNetDialog();
        } else if (isLoad && !loadDataOnVisible) {
            if (!TextUtils.isEmpty(postData)) {
                loadUrlWithData(url, postData);
            } else {
                openUrl(url);
            }
        }

        if (!TextUtils.isEmpty(url)) {
            // Lets PayCallbackHelper inspect the starting url once; later pages are handed to it
            // from onResume.
            PayCallbackHelper.handleCallbackUri(Uri.parse(url), webView);
        }
        // Registers the web content and, below, the toolbar for theme changes;
        // onThemeChanged(true) applies the current theme right away.
        addThemeView(coverView.getWebView());
        if (toolbar != null) {
            // With the back icon hidden the title would sit at the edge, so 20 dp of left padding
            // is added.
            if (hideTitleBarBack) {
                toolbar.setPadding(Util.dipToPixel(getActivity(), 20), toolbar.getPaddingTop(), toolbar.getPaddingRight(),
                        toolbar.getPaddingBottom());
            }

            // 设置toolbar 主题
            addThemeView(toolbar);
            toolbar.onThemeChanged(true);
        }

        // The proxy receives the cover view and the raw argument Bundle, which may be null.
        if (businessProxy != null) {
            businessProxy.setWebViewContainer(coverView, bundle);
        }

        return coverView;
    }

    private void resetCoverViewLater() {
        // coverView.postDelayed runs this about 20 ms later on the UI thread.
        coverView.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (coverView != null) {
                    coverView.updateHomeMenuItem();
                }
            }
        }, 20);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        if (businessProxy != null) {
            businessProxy.onFragmentPause(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Deferred first load: reloadIfNeeded may refresh an existing page, and openUrl runs only
        // until some load has set urlLoaded.
        if (loadDataOnVisible) {
            reloadIfNeeded();

            if (!urlLoaded) {
                openUrl(url);
            }
        }
        if (webView != null) {
            // A pending URL stored in AppStateReset for the current page is cleared before it
            // loads so it is used once, and history is cleared so it becomes the root; blank pages
            // are skipped.
            String url = webView.getOriginalUrl();
            if (!TextUtils.isEmpty(url) &&
                    !TextUtils.equals("about:blank", webView.getTitle()) &&
                    AppStateReset.hasPendingUrl(url)) {
                String pendingUrl = AppStateReset.getPendingUrl(url);
                AppStateReset.clearPendingUrl(url);
                if (!TextUtils.isEmpty(pendingUrl)) {
                    webView.enableChlearHistory();
                    webView.loadUrlNoFroce(pendingUrl);
                }
            }
            // Pages that registered for resume get onResume() called through the application
            // handler, after the current resume work finishes.
            if (webView.isRegistOnResume()) {
                Handler handler = IreaderApplication.getInstance().getHandler();
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:onResume()");
                        }
                    });
                }
            }
        }
        //Pending navigation url from the book browser
        if (!TextUtils.isEmpty(URL.URL_NAVI_BOOKBROWSER_2_ONLINE) && !localChapterTail) {
            // This global is consumed by the first non-chapter-tail WebFragment to resume and
            // reset to "", so other fragments do not open it again.
            openUrl(URL.URL_NAVI_BOOKBROWSER_2_ONLINE);
            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
        }

        // For any FeeManager URL code other than 11, 9 or 10 a pending automatic order is resumed.
        int feeUrl = FeeManager.getInstance().getUrl();
        if (feeUrl != 11 &&
                feeUrl != 9 &&
                feeUrl != 10) {
            FeeManager.getInstance().resumePendingAutoOrder();
        }

        // The download receiver and payment callback are pointed at this webview on every resume,
        // so the most recently resumed WebFragment receives their results.
        DownloadReceiver.getInstance().setWebView(webView);
        PayCallbackHelper.onPayCallback(webView);

        if (businessProxy != null) {
            businessProxy.onFragmentResume(this);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(ProgressWebView webView, String url) {
        // Open new scheme
        if (PageRouter.startPageWithWebFlag(this.webView == null || !StringUtil.isEmpty(this.webView.getTitle())
                && !TextUtils.equals("about:blank", this.webView.getTitle())
                && !(this.webView.getOriginalUrl().indexOf("//") > 0 &&
                this.webView.getTitle().equals(this.webView.getOriginalUrl().substring(this.webView.getOriginalUrl().indexOf("//") + 2))),
                getActivity(), url, null, false)) {
            closeIfBlankPage();
            return true;
        }
        // From here the ProgressWebView passed in is used, which may differ from this fragment's
        // own webView.
        CustomWebView customWebView = webView.getWebView();
        if (webView == null || customWebView == null) {
            return false;
        }
        // Failures while toggling the interface are reported through CrashHandler and the
        // navigation continues.
        try {
            //If the new webview url needs to enable javascript interface,
            //it should enable it firstly. Otherwise, the interface will not work.
            boolean needEnableInterface = CustomWebView.needEnableJavascriptInterface(url);
            // The interface must be switched before the new page loads or its JavaScript bindings
            // would not be present on that page.
            if (customWebView.ismEnableJavascriptInterface() != needEnableInterface) {
                customWebView.setJavascriptInterfaceEnable(needEnableInterface);
            }
        } catch (Exception e) {
            CrashHandler.throwCustomCrash(e);
        }
        // clearhistory=1 hides the back icon and makes the webview clear history for this
        // navigation.
        final boolean needClearHistory = url.contains("clearhistory=1");
        customWebView.needHideBackIcon(needClearHistory);
        if (needClearHistory) {
            customWebView.enableChlearHistory();
        }

        // Any Throwable from getHitTestResult is swallowed; with no hit result the webview loads
        // the URL itself.
        WebView.HitTestResult currentResult = null;
        try {
            currentResult = customWebView.getHitTestResult();
        } catch (Throwable e) {
        }
        if (currentResult == null) {
            return false;
        }
        // Only anchor, image, image-anchor and unknown hit types are routed below; other types
        // fall to the final return false and load normally.
        int type = currentResult.getType();
        // If we click on web-page at current time
        if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                type == WebView.HitTestResult.UNKNOWN_TYPE ||// Intercept sub-link
                type == WebView.HitTestResult.IMAGE_TYPE ||
                type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            // Click on links are opened in general
            String itemUrl = "";
            // The requested URL is preferred; the hit-test extra is used only when the request
            // carries none.
            if (!TextUtils.isEmpty(url)) {
                itemUrl = url;
            } else {
                itemUrl = customWebView.getHitTestResult().getExtra();
            }
            if (!TextUtils.isEmpty(itemUrl)) {

                //Empty loads are not intercepted
                if (customWebView.isEmptyLoad()) {
                    // Loads the webview marks as empty are left to the webview instead of being
                    // routed.
                    return false;
                }

                //If the node want to jump to Bookshelf tab
                boolean needBookshelf = itemUrl.contains("tab=gobackbookshelf");
                // tab=gobacktopretab turns off going back inside the webview.
                if (itemUrl.contains("tab=gobacktopretab")) {
                    customWebView.setIsCanGoBack(false);
                }
                //If itemUrl type equal to current loadUrl type
                if (itemUrl.equals(customWebView.getUrl())) {
                    // A request for the URL already shown is loaded directly and consumed here,
                    // bypassing the launch rules below.
                    customWebView.loadUrl(url);
                    return true;
                }
                // Routing: launch=newpage pushes a new WebFragment; a current-page mode falls
                // through to return false; a new-page mode pushes a fragment only if another layer
                // may be added; anything else loads in place. launch=inpage or a bookshelf tab
                // always loads in place.
                if (!itemUrl.contains("launch=inpage") && !needBookshelf) {
                    if (itemUrl.contains("launch=newpage")) {
                        openFragment(WebFragment.createWithUrl(itemUrl));
                        return true;
                    } else if (customWebView.isLoadUrlInCurrentPage()) {
                        // Falls through to the final return false, so the webview itself loads the
                        // link in this page.
                        customWebView.resetEmptySkip();
                    } else if (customWebView.isLoadUrlInNewPage() && getCoverFragmentManager().isEnableAddLayer()) {
                        openFragment(WebFragment.createWithUrl(itemUrl));
                        return true;
                    } else {
                        customWebView.resetEmptySkip();
                        return false;
                    }
                } else {
                    // Going back to the bookshelf tab clears history so back does not return to
                    // the previous pages.
                    if (needBookshelf) {
                        customWebView.clearHistory();
                    }
                    customWebView.resetEmptySkip();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * After pushing the fragment, a page that is still blank closes itself, so a page that served
     * only to launch another does not stay behind.
     */
    public void openFragment(BaseFragment fragment) {
        getCoverFragmentManager().startFragment(fragment);
        closeIfBlankPage();
    }

    /**
     * Receives title-bar operations from the cover view; codes not in the switch are ignored.
     */
    private class CoverViewListener implements OnlineCoverView.CoverViewOperationListener {

        @Override
        public void onOperation(OnlineCoverView onlineCoverView, int operation, Object object) {
            // Back respects the fee dialog first; close on the bookshelf clears the fragments
            // above it instead of finishing the shelf activity.
            switch (operation) {
                case 1:
                    // Back
                    if (isNeedShowFeeBackDialog()) {
                        showFeeBackDialog();
                    } else {
                        if (closeOnBack) {
                            finish();
                        } else {
                            getActivity().onBackPressed();
                        }
                    }
                    break;
                case 2:
                    // Close
                    if (getActivity() instanceof ActivityBookShelf) {
                        getCoverFragmentManager().clearTop();
                    } else {
                        getActivity().finish();
                    }
                    break;
                case 4:
                    // Shopping cart
                    openShoppingCart();
                    break;
            }
        }
    }

    /**
     * Every page load through here posts the fragment's postData when it has one, so later
     * navigations from a POST page repeat the same body. pendingUrl and clearHistoryPending are
     * set before the load so the start event can clear history.
     */
    public void loadPage(String url) {
        pendingUrl = url;
        clearHistoryPending = true;
        webView.resetEmptySkip();
        if (!TextUtils.isEmpty(postData)) {
            webView.postUrl(pendingUrl, postData.getBytes());
        } else {
            webView.loadUrl(pendingUrl);
        }
    }

    /**
     * May be null when the page has no title bar.
     */
    public ZYToolbar getToolbar() {
        return toolbar;
    }

    /** The page's bar is its cover's, which the cover and onCreateView fill and hand their listeners to. */
    @Override
    protected boolean isUseToolbar() {
        return false;
    }

    /**
     * Returns false when nothing here consumed back, letting the caller pop or close the fragment;
     * closeIfBlankPage relies on this to decide whether to finish.
     */
    @Override
    public boolean onBackPress() {
        if (isNeedShowFeeBackDialog()) {
            showFeeBackDialog();
            return true;
        }
        // A JavaScript snippet stored under the "backFun" preference runs on every back press
        // while it is set, before the helper and history are consulted.
        String URL = SPHelper.getInstance().getString("backFun", "");
        if (!StringUtil.isEmpty(URL)) {
            webView.loadUrl("javascript:" + URL);
        }
        // The helper gets first chance; the webview's history is used only when isCanGoBack allows
        // it.
        return ((OnlineHelper) mHelper).onBackPress() || (webView.isCanGoBack() && refreshWebView.handleBackPress());
    }

    /**
     * Resize mode shrinks the page above the soft keyboard so focused inputs stay visible.
     */
    @Override
    public int getInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }


    public OnlineCoverView getCoverView() {
        return coverView;
    }

    @Override
    public void onDestroy() {
        // Exceptions from the base class are swallowed so the webview is still released and the
        // thread still stopped.
        try {
            super.onDestroy();
        } catch (Exception e) {
        }

        // Mirrors the condition under which onCreateView took the play-trends view.
        if (showTitle) {
            PlayEntryUtils.removeView(coverView.getPlayTrendsView());
        }
        if (refreshWebView != null) {
            refreshWebView.stopLoadingAndRefresh();
        }
        // The webview is detached from its parent and emptied before destroy(); any Throwable is
        // only logged.
        try {
            //Release the webview
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();

        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
        }
        // The background download thread is stopped; messages still queued on it are not
        // processed.
        if (downloadThread != null) {
            downloadThread.quit();
        }
        reportStayTime();

        if (businessProxy != null) {
            businessProxy.onFragmentDestroy(this);
        }
    }

    /**
     * Returns the knowledge-page offsets only when both are positive, e.g. (0, 50) falls back to
     * the base location.
     */
    @Override
    public int[] getLocation() {
        if (knowledgeOffsetX > 0 && knowledgeOffsetY > 0) {
            return new int[]{knowledgeOffsetX, knowledgeOffsetY};
        }
        return super.getLocation();

    }

    /**
     * Both answers are fixed, telling the base fragment code this page holds a webview and must
     * not be recycled.
     */
    @Override
    public boolean canRecyle() {
        return false;
    }

    @Override
    public boolean hasWebView() {
        return true;
    }

    /**
     * The key is the argument url, or the one set by reloadUrl, not the page currently displayed.
     */
    @Override
    protected String getKey() {
        return url;
    }

    /**
     * The helper is told about configuration changes only while the app is in multi-window mode.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (APP.isInMultiWindowMode) {
            ((OnlineHelper) mHelper).onConfigurationChanged(configuration);
        }
    }

    /**
     * Builds a text menu whose label falls back to the bookshelf string; taps are ignored while
     * paused and do nothing inside ActivityBookShelf, otherwise they act like the toolbar's
     * right-text listener.
     */
    private TextMenu createTitleMenu(final String title) {
        return new TextMenu.TextMenuBuilder().
                setText(TextUtils.isEmpty(title) ? getString(R.string.top_bookshelf) : title).
                setTextColor(getResources().getColorStateList(R.color.bookshelf_icon_selector)).
                setMenuConfig(new Menu.OnMenuItemListener() {
                    @Override
                    public void onMenuItemClick(View v) {
                        if (((OnlineHelper) mHelper).mIsPause) {
                            return;
                        }
                        if (getActivity() instanceof ActivityBookShelf) {
                        } else {
                            if (TextUtils.equals(title, APP.getString(R.string.feedback_response))) {
                                BEvent.event("myFeedback");
                                openFragment(WebFragment.createWithUrl(URL.appendURLParam(URL.URL_MY_FEEDBACK)));

                            } else if (getActivity() instanceof ActivityOnline) {
                                getActivity().setResult(4098);
                                getActivity().finish();
                            }
                        }
                    }
                }).
                build();
    }

    /**
     * Empty URLs are ignored; a successful call marks urlLoaded so the deferred load in onResume
     * does not run again.
     */
    public void openUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            showNavIconIfNeeded();

            loadPage(url);
            urlLoaded = true;
        }
    }

    /**
     * With no body this behaves like openUrl, which may still post the fragment's own postData;
     * with a body the given data is posted instead of the field.
     */
    public void loadUrlWithData(String url, String postData) {
        if (TextUtils.isEmpty(postData)) {
            openUrl(url);
        } else {
            if (!TextUtils.isEmpty(url)) {
                showNavIconIfNeeded();
                pendingUrl = url;
                clearHistoryPending = true;
                webView.resetEmptySkip();
                webView.postUrl(url, postData.getBytes());
                urlLoaded = true;
            }
        }
    }

    /**
     * Loads through loadPage like openUrl but skips the empty check and does not set urlLoaded.
     */
    public void openUrlWithType(String url, int index) {
        showNavIconIfNeeded();
        loadPage(url);
    }

    /**
     * The navigation icon is forced visible only on titled pages and only when the cover fragment
     * manager exists and reports its cover view as not shown.
     */
    private void showNavIconIfNeeded() {
        if (showTitle) {
            if (getCoverFragmentManager() != null && !getCoverFragmentManager().isCoverViewShow()) {
                if (toolbar.getNavigationIcon() != null) {
                    toolbar.getNavigationIcon().setVisible(true, true);
                }
            }
        }
    }

    /**
     * Returns the last URL handed to a load method, which may be a javascript: URL after
     * loadUrlNow.
     */
    public String getCurrentUrl() {
        return pendingUrl;
    }

    /**
     * Replaces the argument url, changing getKey, getKeyParam and reportStayTime, and loads with
     * GET without clearing history.
     */
    public void reloadUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            this.url = url;
            webView.loadUrl(this.url);
        }
    }

    /**
     * Uses the same blank test as shouldOverrideUrlLoading: empty title, about:blank, or a title
     * equal to the URL without its scheme. A blank page resets the author-login flag and, 300 ms
     * later, goes back or finishes without animation when back is not consumed.
     */
    public void closeIfBlankPage() {
        if (webView != null) {
            String title = webView.getTitle();
            if (StringUtil.isEmpty(title) ||
                    TextUtils.equals("about:blank", title) ||
                    (webView.getOriginalUrl().indexOf("//") > 0 &&
                            title.equals(webView.getOriginalUrl().substring(webView.getOriginalUrl().indexOf("//") + 2)))) {
                WeixinSchemeHandler.setAuthorLogin(false);
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (!onBackPress()) {
                            finishWithoutAnimation();
                        }
                    }
                }, 300);
            }
        }
    }

    public void reloadIfNeeded() {

        // Reloads only when the webview's parent has more than two children; with no parent or two
        // or fewer children nothing happens.
        ViewGroup group = (ViewGroup) webView.getParent();
        if (!(group == null || group.getChildCount() <= 2)) {
            webView.reload();
        }
    }

    /**
     * Open the shop.
     *
     */
    void openShoppingCart() {

        // Logs the shopping_cart event with pos "online#0" before any check, so it is sent even
        // when offline.
        android.support.v4.util.ArrayMap<String, String> map = new android.support.v4.util.ArrayMap<String, String>();
        map.put("pos", "online#" + "" + 0);
        BEvent.event("shopping_cart", map);

        String userName = Account.getInstance().getUserName();

        // Net type -1 shows an offline toast; a missing user name or session sends the user to
        // login; otherwise the shop opens with the user name appended.
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.online_net_error_tip);
        } else if (TextUtils.isEmpty(userName) || !Account.getInstance().hasSession()) {
            startLoginForShop();
        } else {
            openFragment(WebFragment.createWithUrl(URL.URL_ONLINE_SHOP_ENTRANCE + userName));
        }
    }

    public void startLoginForShop() {
        // This flag tells the CODE_LOGIN_ACTIVITY login result to open the shop instead of running navigation
        // data.
        waitingLogin = true;
        // The login screen is tagged as launched for the shop, and its result returns through
        // onActivityResult under CODE_LOGIN_ACTIVITY.
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("LauncherBy", LauncherByType.OnlineShop);
        startActivityForResult(intent, PluginRely.CODE_LOGIN_ACTIVITY);
        Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }


    /**
     * The whole body runs inside a try that silently drops any Exception, so a failing branch
     * leaves the result unhandled without crashing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (data != null) {
                if (data.getExtras() != null) {
                    String action = data.getAction();
                    // Actions containing the pay prefix become message 614 on success and 615
                    // otherwise, carrying payResultCode and payRequestId; handleMessage loads the
                    // pay result page for 614.
                    if (!StringUtil.isNull(action) && action.indexOf("com.alipay.android.app.pay") > -1) {
                        if (action.equals("com.alipay.android.app.pay.ACTION_PAY_SUCCESS")) {
                            APP.sendMessage(614, payResultCode, payRequestId);
                        } else {
                            APP.sendMessage(615, payResultCode, payRequestId);
                        }
                    } else if (!TextUtils.isEmpty(data.getExtras().getString("pay_result"))) {
                        String pay_result = data.getExtras().getString("pay_result");
                        payResultCode = 2;
                        pay_result.equalsIgnoreCase("success");
                    }
                }
            }
            // Plugin results are checked for every request code before the switch below.
            handlePluginResult(resultCode, data);
            switch (requestCode) {
                // Result for request 36864 reloads the page.
                case 36864:
                    if (webView != null) {
                        webView.reload();
                    }
                    break;
                // A successful shop login opens the shop and returns at once; other successful
                // logins pass the "data" extra to handleNaviAction 300 ms later; a failed login
                // only resets waitingLogin.
                case PluginRely.CODE_LOGIN_ACTIVITY: {
                    // Login result
                    Bundle loginData = data != null ? data.getExtras() : null;
                    if (resultCode == Activity.RESULT_OK) {
                        String pendingNavi = "";
                        if (waitingLogin) {
                            waitingLogin = false;
                            if (Account.getInstance().hasSession() && getFragmentManager() != null) {
                                openFragment(WebFragment.createWithUrl(URL.URL_ONLINE_SHOP_ENTRANCE + Account.getInstance().getUserName()));
                            }
                            return;
                        } else {
                            pendingNavi = loginData == null ? "" : loginData.getString("data");
                        }
                        if (loginData != null) {
                            final String naviData = pendingNavi;
                            getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    handleNaviAction(naviData);
                                }
                            }, 300);
                        }
                    } else {
                        waitingLogin = false;
                    }
                }
                break;
                case 8457: {
                    // The returned "callback" name is called with no arguments.
                    if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                        String callback = data.getExtras().getString("callback");
                        if (webView != null && !StringUtil.isEmpty(callback)) {
                            webView.loadUrl("javascript:" + callback + "()");
                        }

                    }
                    break;
                }
                case 8454:
                    //Emot charge finished callback
                    if (data != null && resultCode == Activity.RESULT_OK) {
                        // A missing order id extra yields -1, which is still passed to
                        // emojiOrderFinishToWeb.
                        int orderId = data.getIntExtra("INTENT_KEY_EMOT_FEE_ID", -1);
                        webView.loadUrl("javascript:emojiOrderFinishToWeb(" + orderId + ")");
                    }
                    break;
                case 8451:
                    // The "data" extra is parsed as a URI whose url query parameter is the page to
                    // open; nothing happens when that parameter is empty.
                    if (data != null && resultCode == Activity.RESULT_OK) {
                        try {
                            WeixinSchemeHandler.setAuthorLogin(false);
                            String authResultInfo = data.getStringExtra("data");
                            Uri uri = Uri.parse(authResultInfo);
                            String url = uri.getQueryParameter("url");

                            if (!StringUtil.isEmpty(url)) {
                                //append paramters
                                url = URL.appendURLParamNoSign(url);
                                String ref = uri.getQueryParameter("ref");
                                // With ref=order, inside ActivityFee the activity result is set to
                                // OK and the page closes if blank; elsewhere the current charge
                                // order is restarted with the URL, or the webview navigates when
                                // there is no order.
                                if (!StringUtil.isEmpty(ref) && TextUtils.equals(ref, "order")) {
                                    if (getActivity() instanceof ActivityFee) {
                                        Intent loginData = new Intent();
                                        loginData.putExtra("from_login", true);
                                        getActivity().setResult(Activity.RESULT_OK, null);
                                        WeixinSchemeHandler.setAuthorLogin(true);
                                        closeIfBlankPage();
                                    } else {
                                        ChargeOrder content = FeeManager.getInstance().getContent();
                                        if (content != null) {
                                            content.startRequest(url, content.getPath(), content.getType());
                                        } else {
                                            // Without a charge order the url opens in the webview
                                            webView.shouldOverrideUrlLoading(webView, url);
                                        }
                                    }
                                } else {
                                    //Normal url open in webview
                                    webView.shouldOverrideUrlLoading(webView, url);
                                }
                            }
                        } catch (Exception e) {
                            LOG.E("log", e.getMessage());
                        }
                    } else if (resultCode == 2) {
                        // Result 2 removes the download for the current charge order's path.
                        ChargeOrder order = FeeManager.getInstance().getContent();
                        DownloadManager.getInstance().removeDownload(order.getPath());
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        closeIfBlankPage();
                    }
                    break;
                case UploadIconHelper.PH_PHOTOHRAPH:
                    // Picture taken with the camera
                    if (resultCode != Activity.RESULT_OK) {
                        // A cancelled or failed camera capture ends the result handling here.
                        return;
                    }
                    // When editing is required, the picture goes to the edit screen (187) first.
                    // Otherwise it is compressed and uploaded directly.
                    if (UploadIconHelper.sliceUpload) {
                        // With sliceUpload the photo goes to the edit screen and comes back as
                        // request 187; the break skips the direct upload below.
                        Intent editIntent = new Intent(APP.getCurrActivity(), ActivityUploadIconEdit.class);
                        editIntent.putExtra("Album", UploadIconHelper.getCameraImageUri());
                        startActivityForResult(editIntent, 187);
                        break;
                    }
                    // Without editing the camera image is compressed to a cache file and uploaded
                    // straight away.
                    String imagePath = UploadIconHelper.compressToCacheFile(UploadIconHelper.getCameraImageUri().toString());
                    UploadIconHelper.startUploadTask((ActivityBase) getActivity(), imagePath, true);
                    break;
                case 187:
                    // Icon edit result
                    switch (resultCode) {
                        case Activity.RESULT_OK:
                            try {
                                sendUploadCallback(data.getExtras().getString("upload_state"));
                            } catch (Throwable e) {
                                LOG.E("log", e.getMessage());
                            }
                            break;
                        // Result 156 from the editor reopens the camera under the permission
                        // check.
                        case 156:
                            // The camera intent is started only through
                            // PermissionUtils.runWithPermission, and its result returns as
                            // PH_PHOTOHRAPH.
                            PermissionUtils.runWithPermission(new Runnable() {
                                @Override
                                public void run() {
                                    startActivityForResult(UploadIconHelper.createCameraIntent(), UploadIconHelper.PH_PHOTOHRAPH);
                                }
                            });
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Acts only on result 910027 with actionName op_finish: Refresh "1" reloads, Refresh "2" runs
     * the callback text as raw JavaScript with no parentheses added.
     */
    private void handlePluginResult(int resultCode, Intent data) {
        if (resultCode == 910027 && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String actionName = bundle.getString("actionName");
                String refresh = bundle.getString("Refresh");
                if ("op_finish".equals(actionName) && "1".equals(refresh) && getWebView() != null) {
                    getWebView().reload();
                }

                if ("op_finish".equals(actionName) && "2".equals(refresh)) {
                    String callback = bundle.getString("callback");
                    if (getWebView() != null && !StringUtil.isEmpty(callback)) {
                        getWebView().loadUrl("javascript:" + callback);
                    }
                }
            }
        }
    }

    /**
     * Records pendingUrl even for javascript: URLs and loads without touching history; a missing
     * webview skips the load but pendingUrl is still updated.
     */
    private void loadUrlNow(String url) {
        pendingUrl = url;
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    public String getTitleText() {
        return titleText;
    }

    /**
     * Returns "" when url is empty and null when the url has no key parameter or cannot be parsed,
     * e.g. a url ending in ?key=abc gives "abc".
     */
    public String getKeyParam() {
        if (!TextUtils.isEmpty(url)) {
            String key = null;
            try {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    key = uri.getQueryParameter("key");
                }
            } catch (Throwable e) {
            }
            return key;
        }
        return "";
    }

    /**
     * Reads ActionType, Url and NavIndex (default "0"); goUrl with index -1 opens a new web page
     * activity, other indexes load here. Otherwise a pending AppStateReset URL for the current
     * page is consumed as in onResume.
     */
    private void handleNaviAction(final String naviData) {
        try {
            // A null payload returns early; an empty or malformed one throws JSONException, which
            // the catch below prints.
            if (naviData == null) {
                return;
            }
            JSONObject data = new JSONObject(naviData);
            String actionType = data.optString("ActionType", "");
            String pageUrl = data.optString("Url", "");
            String pageIndex = data.optString("NavIndex", "0");
            if (actionType.equalsIgnoreCase("goUrl") && !TextUtils.isEmpty(pageUrl)) {
                if (pageIndex.equalsIgnoreCase("-1")) {
                    Activity act = APP.getCurrActivity();
                    if (act != null) {
                        OnlineNavigator.startWebPage(act, pageUrl, false);
                    }
                } else {
                    // A non-numeric NavIndex throws NumberFormatException, caught below, so
                    // nothing loads.
                    openUrlWithType(pageUrl, Integer.parseInt(pageIndex));
                }
            } else {
                String url;
                if (webView == null) {
                    url = "";
                } else {
                    url = webView.getOriginalUrl();
                }
                if (!TextUtils.isEmpty(url) && AppStateReset.hasPendingUrl(url)) {
                    String pendingUrl = AppStateReset.getPendingUrl(url);
                    AppStateReset.clearPendingUrl(url);
                    if (!TextUtils.isEmpty(pendingUrl)) {
                        webView.enableChlearHistory();
                        webView.loadUrl(pendingUrl);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always stores true so a recreated fragment loads its page; see the KEY_IS_LOAD handling
        // in onCreateView.
        outState.putBoolean(KEY_IS_LOAD, true);
    }

    public CustomWebView getWebView() {
        return webView;
    }

    public SwipeRefreshLayout getRefreshLayout() {
        return (refreshWebView != null ? refreshWebView.getSwipeRefreshLayout() : null);
    }

    public ProgressWebView getProgressWebView() {
        return refreshWebView;
    }

    /**
     * The nested webview is looked up from the cover view on first call and cached afterwards.
     */
    public NestedScrollWebView getNestedWebView() {
        if (nestedWebView == null) {
            nestedWebView = coverView.getCoverWebView();
        }
        return nestedWebView;
    }

    /**
     * Only records the flag; isFullScreen2 reads it back.
     */
    @Override
    public void setFullScreen(boolean isFullScreen) {
        this.isFullScreen = isFullScreen;
    }

    public boolean isFullScreen2() {
        return isFullScreen;
    }

    @Override
    public void showFeedbackMenu() {
        // The home icon and play-trends view are removed before the feedback item is added.
        coverView.setHomeIconVisiable(View.GONE);
        coverView.removePlayTrends();
        // The menu is inflated only while the toolbar has no visible items, so repeated calls do
        // not add a second feedback item.
        if (coverView.getToolbar().getMenu() != null && !coverView.getToolbar().getMenu().hasVisibleItems()) {

            // 显示右上角图标
            coverView.getToolbar().inflateMenu(R.menu.menu_webfragment);
            toolbar.getMenu().findItem(R.id.menu_webfragment_top_id)
                    .setTitle(APP.getString(R.string.feedback_response));
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (((OnlineHelper) mHelper).mIsPause) {
                        return true;
                    }
                    BEvent.event("myFeedback");
                    openFragment(WebFragment.createWithUrl(URL.appendURLParam(URL.URL_MY_FEEDBACK)));
                    return true;
                }
            });
            coverView.getToolbar().onThemeChanged(true);
        }
    }

    @Override
    public void sendUploadMessage(String errorMessage, int position) {
        Message msg = Message.obtain();
        Bundle data = new Bundle();
        data.putString("uploadUrl", errorMessage);
        data.putInt("position", position);
        // Posts message 910028 carrying the error message under "uploadUrl" and the position;
        // handleMessage has no case for it, so the base class handles it.
        msg.what = 910028;
        msg.setData(data);
        getHandler().sendMessage(msg);
    }

    /**
     * Bit 1 of flags removes the navigation icon and sets 20 dp left padding, otherwise the back
     * or close icon returns with zero padding; bit 2 applies state as the home icon visibility.
     * flags 3 does both; the change runs 20 ms later on the cover view.
     */
    @Override
    public void updateNavState(final AbsDownloadWebView webView, final int flags, final int state) {
        // Only the fragment's own webview updates the navigation bar
        if (webView != this.webView) {
            return;
        }
        coverView.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (coverView.getToolbar() != null) {
                    if ((flags & 1) != 0) {
                        coverView.getToolbar().setNavigationIcon(null);
                        coverView.getToolbar().setPadding(Util.dipToPixel(coverView.getContext(), 20), coverView.getToolbar().getPaddingTop(), coverView.getToolbar().getPaddingRight(),
                                coverView.getToolbar().getPaddingBottom());
                    } else {
                        coverView.getToolbar().setNavigationIcon(closeOnBack ? R.drawable.off : R.drawable.titlebar_navi_back_icon);
                        coverView.getToolbar().setPadding(0, coverView.getToolbar().getPaddingTop(), coverView.getToolbar().getPaddingRight(),
                                coverView.getToolbar().getPaddingBottom());
                    }

                }

                if ((flags & 2) != 0) {
                    coverView.setHomeIconVisiable(state);
                }
            }
        }, 20);
    }

    /** The page reports that its content timed out: it is shown as a failed load (error page). */
    public void onTimeout(boolean timeout) {
        if (timeout && refreshWebView != null) {
            refreshWebView.getInnerWebViewEventListener().onWebViewEvent(webView, 0, null);
        }
    }

    /** Opens the help center over this page. */
    public void openHelpCenter() {
        openFragment(WebFragment.createWithUrl(URL.appendURLParam(URL.URL_HELPER_CENTER)));
    }

    public void setTitleShadow(boolean value) {
        coverView.setTitleShadowVisible(value);
    }

    /**
     * download html pages
     *
     * @param urlString (urls for split with comma)
     */
    public void downloadHtmlPages(String urlString) {
        // Returns at once for an empty list, without creating a thread.
        if (TextUtils.isEmpty(urlString)) {
            return;
        }
        // String.split drops trailing empty entries, so "a,b," sends two requests and b is marked
        // as the end.
        final String[] urls = urlString.split(",");

        // Each call creates a new background HandlerThread and handler; onDestroy quits only the
        // one stored last.
        downloadThread = new HandlerThread("downloadHtml", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        downloadThread.start();
        // Messages are handled one at a time on the background thread; each starts an asynchronous
        // GET whose result arrives through IntroHttpCallback.
        downloadHandler = new Handler(downloadThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                HttpChannel httpChannel = new HttpChannel();
                String isEnd = bundle.getString("isEnd");
                String url = bundle.getString("url");
                httpChannel.setListener(new IntroHttpCallback(WebFragment.this, isEnd));
                httpChannel.getAsync(url);
            }
        };
        for (int i = 0; i < urls.length; i++) {
            Message msg = Message.obtain();
            msg.what = MSG_LOAD_URL;
            Bundle bundle = new Bundle();
            bundle.putString("url", urls[i]);
            // Only the last URL carries isEnd "1"; for "a,b,c" the flags are 0, 0, 1.
            bundle.putString("isEnd", i == (urls.length - 1) ? "1" : "0");
            msg.setData(bundle);
            downloadHandler.sendMessage(msg);
        }
    }

    /**
     * Static with a weak reference so pending HTTP callbacks do not keep a destroyed fragment
     * alive; results are posted to the main looper because the webview is used only on the UI
     * thread.
     */
    private static class IntroHttpCallback implements HttpChannelListener {

        private String isEnd;
        private WeakReference<WebFragment> fragmentRef;
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        public IntroHttpCallback(WebFragment fragment, String isEnd) {
            fragmentRef = new WeakReference<WebFragment>(fragment);
            this.isEnd = isEnd;
        }

        @Override
        public void onHttpEvent(HttpRequestTask task, int event, final Object data) {
            // Responses are dropped when the fragment is gone, has no download handler, or the
            // stop flag from pull-to-refresh is queued.
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().downloadHandler == null) {
                return;
            }
            if (fragmentRef.get().downloadHandler.hasMessages(WebFragment.MSG_LOAD_FINISH)) {
                return;
            }
            switch (event) {
                case 0:
                    // Download failed
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().webView != null) {
                                // A failed download reports an empty body, status '0' and the end
                                // flag.
                                fragmentRef.get().webView.loadUrl("javascript:setIntroCurrent('" + "" + "','" + "0" + "','" + isEnd + "')");
                            }
                        }
                    });
                    break;
                case 5:
                    // Download returned
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().webView != null) {
                                // The body goes through String.valueOf and JSON encoding so quotes
                                // and line breaks become a valid JavaScript string literal; status
                                // '1' marks success.
                                fragmentRef.get().webView.loadUrl("javascript:setIntroCurrent(" + JSON.toJSONString(String.valueOf(data)) + ",'" + "1" + "','" + isEnd + "')");
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Plugin results are handled before the base class sees the fragment result.
     */
    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
        handlePluginResult(resultCode, data);
        super.onFragmentResult(requestCode, resultCode, data);
    }

    private void reportStayTime() {
        // Stay time is reported only for urls containing both the mall host marker and
        // pca=discovery.
        if (!TextUtils.isEmpty(url) && url.contains("mall.bookapp.example") && url.contains("pca=discovery")) {
            android.support.v4.util.ArrayMap<String, String> map = new android.support.v4.util.ArrayMap<String, String>();
            map.put("page_type", "e_reader");
            map.put("cli_res_type", "stay");
            // begintime is the wall-clock stamp from onCreate; staytime is the elapsed-realtime
            // difference in milliseconds.
            map.put("begintime", String.valueOf(createTime));
            map.put("staytime", String.valueOf(SystemClock.elapsedRealtime() - createElapsedTime));
            BEvent.showEvent(map, true, null);
        }
    }

    // 弹出访问网络提示浮窗
    private void showAccessNetDialog() {
        // The dialog asks whether the user agrees to network access; refusing (12) finishes the
        // page, agreeing (11) loads the argument url.
        IDefaultFooterListener defaultFooterListener = new IDefaultFooterListener() {

            @Override
            public void onEvent(int eventCode, Object object) {

                if (eventCode == 12) {
                    // 取消则finish掉该浏览器页
                    finish();
                }
                boolean OK = eventCode == 11;
                if (OK) {
                    openUrl(url);
                    // Storing false means the consent check in onCreateView skips this dialog for
                    // every later page.
                    SPHelperTemp.getInstance().setBoolean("access_net_dialog_show", false);
                }


            }
        };
        AlertDialogController alertDialogController = new AlertDialogController();
        alertDialogController.setListenerResult(defaultFooterListener);
        // Back while the dialog is open finishes the page and consumes the key; other keys pass
        // through.
        alertDialogController.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                    return true;
                } else {
                    return false;
                }
            }
        });
        alertDialogController.showDialog(getActivity(), "查看该内容需要访问网络，您是否同意？", "声明", "拒绝", "同意", false, false);
    }

    /**
     * Receives the cover webview's load events; other event types are ignored here.
     */
    private class IntroWebViewEventListener implements OnWebViewEventListener {
        @Override
        public void onWebViewEvent(CustomWebView me, int eventType, Object arg) {
            switch (eventType) {
                case 0:
                    // Page load started
                    pageFinished = false;
                    // History is cleared on whichever of start or finish arrives first after a
                    // load; failures of clearHistory are ignored.
                    if (clearHistoryPending) {
                        clearHistoryPending = false;
                        try {
                            webView.clearHistory();
                        } catch (Throwable e) {
                        }
                    }
                    break;

                case 3:
                    // Page load finished
                    pageFinished = true;
                    if (clearHistoryPending) {
                        clearHistoryPending = false;
                        try {
                            webView.clearHistory();
                        } catch (Throwable e) {
                        }
                    }
                    break;

                case 4: {
                    // Title received
                    titleText = (String) arg;
                    // Titles containing the site's host marker are not shown, so the previous
                    // title stays; titleText is still updated.
                    if (showTitle && !TextUtils.isEmpty(titleText) && !titleText.contains("bookapp.example")) {
                        toolbar.setTitle(titleText);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Only openUrl and loadUrlWithData set this. It stops the deferred first load in
     * onResume from repeating.
     */
    private boolean urlLoaded = false;
    private boolean resumed = false;
    /**
     * Last URL handed to loadPage, loadUrlWithData or loadUrlNow; sendUploadCallback reloads it
     * and getCurrentUrl returns it.
     */
    public String pendingUrl;
    /**
     * False from a page-start event until the matching finish event.
     */
    public boolean pageFinished;
    private boolean hideRightIcon;
    private boolean hideTitleBarBack = false;

    private final String typeOne = "1";
    private final String typeTwo = "2";

    /**
     * Filled in onCreate and read by reportStayTime.
     */
    private long createTime = 0;
    private long createElapsedTime = 0;


    /**
     * Created with the fragment and bound to the refresh webview in onCreateView.
     */
    private OnWebViewEventListener webViewEventListener = new IntroWebViewEventListener();

    public WebFragment() {
        super();
    }

    private boolean isFullScreen = false;
    /**
     * Created per fragment from ProxyFactory; every use checks for null, so pages work without a
     * proxy.
     */
    private BusinessProxy businessProxy = ProxyFactory.createProxy(BusinessProxy.class);
}
