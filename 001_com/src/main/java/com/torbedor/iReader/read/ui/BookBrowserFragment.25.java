package com.torbedor.iReader.read.ui;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.chaprec.BookRecCard;
import com.torbedor.iReader.chaprec.ChapterRec;
import com.torbedor.iReader.idea.IdeaEditDialog;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.plugin.Dict2Plugin;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Search.SearchItem;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fetcher.ReadBottomAdBean;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowGravity;
import com.torbedor.iReader.ui.window.WindowReadQuick;
import com.torbedor.iReader.ui.window.WindowReadSearch;
import com.torbedor.iReader.voice.entity.Relation;
import adapter.ChapterCataloguePanel;
import app.gift.GiftEventReporter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reading screen fragment that also receives layout-engine callbacks for events, tokens, chapter
 * keywords and EPUB font switches.
 */
public class BookBrowserFragment extends BaseFragment<ReadFeePresenter>
        implements JNIChapterGraphKeywordCallback, JNIEventCallback, JNITokenLoader,
        GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {

    public static final String DICT_DIR = "dict";
    public static boolean sFlagA = false;
    public static boolean sFlagC = false;

    private ChapterCataloguePanel mBookInfoProvider;
    private Dict2Plugin dictPlugin;
    private DictPlugin mPluginHelper;
    public BookView bookView;
    private Activity_BookBrowser_TXT txtActivity;
    public LayoutCore layoutCore;
    private LayoutInflater layoutInflater;
    private View rootView;

    private SystemBarTintManager mSystemBarTint;
    private float mBrightness;

    private TtsController tts;

    private IoUtils chapterPopup;

    private boolean immersive;
    private boolean addedToShelf;
    private int lastMode;

    public BookRecCard chapterRecord;
    public BaseBook book;
    private boolean flagJ;
    public boolean mFlagB;
    private boolean mFlagO;
    private boolean isLoadingRecommend;
    public ConfigChanger configChanger;
    private boolean isPaused2;
    private boolean isPlayerReady;

    private ViewHighLight mHighLightView;
    private IdeaEditDialog ideaDialog;
    private boolean isIdeaListShown;

    private boolean isPaused;

    private IReadWidget readWidget;

    private CountDownTimer countDownTimer;
    public String mLabel;
    private boolean isExiting;
    private boolean mFlagT;
    private boolean mFlagBh;
    private ReadDuration taskManager;
    private boolean batchOrderPending;
    private ReadBottomAdBean mBottomAdBean;

    /**
     * Keys used in callback payloads.
     */
    class CallbackKeys {
        static final String CALLBACK_KEY = "callback";
        static final String DATA_KEY = "data";
        static final String BEFORE_CLOSE_KEY = "before_close";
        static final String LOCATION_KEY = "location";
    }

    private boolean isSyncDialogShown;
    private boolean mNeedRestoreView;
    private Relation relation;

    /**
     * Nothing changes while the menu is shown. FULLSCREEN and FORCE_NOT_FULLSCREEN are opposites,
     * so one is cleared before the other is set.
     */
    private void updateSystemBar() {
        if (mControl.hasShowMenu())
            return;
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mSystemBarTint = SystemBarUtil.getSystemBar(getActivity(), true);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            SystemBarUtil.setSystemBarNoFull(getActivity());
        }
    }

    private boolean isImmersive3() {
        return ConfigMgr.getInstance().getReadConfig().isImmersive();
    }

    private void restoreScreenTimeout() {
        scheduleRestReminder();
        // Reading the system screen-off timeout can fail, so any Throwable is logged and the
        // screen-on restore is skipped.
        try {
            txtActivity.mScreenTimeOut = Settings.System.getInt(getActivity().getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT);
            txtActivity.restScreenOn();
        } catch (Throwable ex) {
            LOG.e(ex);
        }
    }

    /**
     * -------------倒计时-------------
     */
    private void stopRestReminder() {
        cancelRestReminder();
    }

    /**
     * 如果设置休息提醒时间大于0且书籍不在播放状态，则开始计时
     */
    private void scheduleRestReminder() {
        if (isIdeaListShown) {
            return;
        }
        // Pending reminder messages are removed before rescheduling, so at most one reminder is
        // queued. The rest time is in minutes and is computed as a long, e.g. 30 gives 1,800,000
        // ms.
        getHandler().removeMessages(451);
        long restTime = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
        // No reminder is scheduled while the idea list is shown, while playback is ready, or when
        // the rest time is 0 or less.
        if (restTime > 0 && !tts.isPlayerReady()) {
            getHandler().sendEmptyMessageDelayed(451, restTime * 60 * 1000);
        }
    }

    private void cancelRestReminder() {
        getHandler().removeMessages(451);
    }

    /**
     * --------------------弹层子控件处理-----------------
     */
    private void dismissReadPopup() {
        // Dismissing drops the popup reference, so it must be created again. pauseReadPopup only
        // hides it and keeps the instance.
        if (chapterPopup != null && chapterPopup.isShowing()) {
            chapterPopup.dismiss();
        }
        chapterPopup = null;
    }

    private void pauseReadPopup() {
        if (chapterPopup != null && chapterPopup.isShowing()) {
            chapterPopup.hide();
        }
    }

    private ImageViewer adController;
    private AnnotationHelper adHelper;

    private void dismissAdView() {
        if (adHelper != null) {
            adHelper.release();
        }
        adHelper = null;
    }



    /**
     * ------------------字体提示----------------------
     */
    private void showLostFontsPrompt(final String[] lostFonts) {
        if (lostFonts == null) {
            return;
        }
        // The font prompt is skipped while any ad or chapter popup exists, so only one prompt
        // shows at a time.
        if (adController != null || chapterPopup != null || adHelper != null) {
            // 有其他的弹窗尝试弹出
            return;
        }
        SPHelperTemp spHelperTemp = SPHelperTemp.getInstance();
        // The stored value is the date of the last prompt, so the prompt appears at most once per
        // day. The date is written only when the window is actually shown.
        int lastTime = spHelperTemp.getInt("showLostFonts", 0);
        if (Util.isToday(lastTime))
            return;
        boolean needShow = false;
        // A prompt is needed only if at least one entry is non-empty. An array of only empty names
        // does nothing.
        for (int i = 0; i < lostFonts.length; i++) {
            if (!TextUtils.isEmpty(lostFonts[i])) {
                needShow = true;
                break;
            }
        }
        if (!needShow)
            return;
        // 弹窗时进行设置,每天最多弹出一次
        if (!mControl.hasShowWindow()) {
            SPHelperTemp.getInstance().setInt("showLostFonts", Util.getCurrDate());
            // 显示
            WindowGravity w = new WindowGravity(getActivity().getApplicationContext());
            View v = LayoutInflater.from(getActivity().getApplicationContext())
                    .inflate(R.layout.read_fonts_download, null);
            w.setBodyView(v);
            w.setBodyGravity(Gravity.BOTTOM);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 销毁当前window, 跳转到字体下载
                    mControl.dissmiss(900000004);
                    // The font page opens 300 ms after the window is dismissed, so the dismissal
                    // happens first.
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Plugin.startFont(getActivity(), null, 18);
                        }
                    }, 300);
                }
            });
            w.setButtomBackground(R.drawable.bg_bar_buttom);
            mControl.show(900000004, w);
        }
    }

    /**
     * -----------------搜索-------------------
     */
    private Searcher searcher;



    private void showSearchWindow() {
        if (searcher == null) {
            return;
        }
        final WindowReadSearch wS = new WindowReadSearch(getActivity(), searcher);
        wS.isImmersive = isImmersive3();
        wS.mIsScreenPortrait = txtActivity != null && APP.isScreenPortrait;
        wS.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
                // Read-duration tracking is paused while the search window is open and resumed on
                // any window close.
                taskManager.pause();
            }

            @Override
            public void onClosed(int id) {
                // The searcher is exited and input hidden only when this search window itself
                // closes.
                if (id == wS.getId()) {
                    try {
                        if (searcher != null) {
                            searcher.exit();
                        }

                        wS.hideInput();
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
                SystemBarUtil.closeNavigationBar(getActivity());
                taskManager.resume();
            }
        });

        mControl.show(800000000, wS);
        // Bottom padding equal to the navigation bar height is added only in immersive mode.
        wS.setContentPadding(wS.isImmersive ? DeviceInfor.getNavigationBarHeight(getActivity()) : 0);
        wS.loadSearchRecord();
        wS.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The search window is fully torn down before jumping. Then fee checking,
                // highlighting and the position change run, and the quick search bar is shown.
                wS.hideInput();
                SystemBarUtil.closeNavigationBar(getActivity());
                if (searcher != null) {
                    searcher.exit();
                }
                mControl.dissmiss(wS.getId());
                SearchItem item = (SearchItem) wS.mSearchBaseAdapter.getItem(position);
                if (item != null) {
                    checkUserFee(false);
                    searcher.setSelectPosition(position);
                    layoutCore.enterSearchHighlight(searcher.getSearchKeywords());
                    book.gotoPosition(item.mSearchPositionS);
                    showQuickSearchWindow();
                }
            }
        });
    }

    private void showQuickSearchWindow() {
        final WindowReadQuick wQ = new WindowReadQuick(getActivity().getApplicationContext());
        wQ.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                // Leaving the quick bar clears the search highlight and refreshes the page.
                if (wQ.getId() == id) {
                    layoutCore.exitSearchHighlight();
                    scheduleRefreshPage();
                }
            }
        });
        wQ.setSearchRectListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null view is treated as a request to close the quick bar.
                if (null == v) {
                    wQ.close();
                    return;
                }

                int id = v.getId();
                if (R.id.search_quick == id) {
                    wQ.close();
                    showSearchWindow();
                } else if (R.id.search_next == id && searcher != null) {
                    // The chapter-start ad is closed before paging to the next or previous search
                    // hit.
                    closeChapterStartAd();
                    searcher.gotoNextPage();

                } else if (R.id.search_prev == id && searcher != null) {
                    closeChapterStartAd();
                    searcher.gotoPrevPage();
                }
            }
        });
        mControl.show(900000002, wQ);
        // Hiding the navigation bar is posted so it runs after the quick window is shown.
        getHandler().post(new Runnable() {
            public void run() {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Outside multi-window the chapter popup is only hidden, so it can be laid out again
        // below. In multi-window the chapter popup, or else the ad, is dismissed.
        if (!txtActivity.isInMultiWindow()) {
            pauseReadPopup();
        } else if (chapterPopup != null && chapterPopup.isShowing()) {
            chapterPopup.dismiss();
        } else if (adController != null && adController.isShowing()) {
            adController.dismiss();
        }

        // Touch and keys stay disabled while the layout settles and are restored 500 ms later.
        disableTouchAndKey();
        getHandler().sendEmptyMessageDelayed(910038, 100);
        getHandler().postDelayed(new Runnable() {
            public void run() {
                setupTouchListener();
            }
        }, 500);

        if (chapterPopup != null) {
            chapterPopup.updateLayout(0);
        }

        if (mHighLightView != null) {
            clearSelection();
        }
        if (readWidget != null) {
            readWidget.onConfigurationChanged(newConfig);
        }

        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideNavigationBar();
            }
        }, 200);
        if (APP.isInMultiWindowMode && mBookInfoProvider != null) {
            mBookInfoProvider.onConfigChanged(newConfig);
        }
        reloadChapterFeeHtml(-1);
        // The bottom ad is shown only in portrait and only when ad data exists. Otherwise it is
        // hidden.
        if (mBottomAdBean != null && txtActivity != null && txtActivity.isScreenPortrait()) {
            showBottomAd(mBottomAdBean);
        } else {
            hideBottomAd();
        }
        // The superclass is called last, after all popups and widgets have been adjusted.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // On a multi-window switch both the chapter popup and the ad are dismissed rather than
        // hidden.
        if (chapterPopup != null && chapterPopup.isShowing()) {
            chapterPopup.dismiss();
        }
        if (adController != null && adController.isShowing()) {
            adController.dismiss();
        }
        refreshMultiWindowWindows();
        if (readWidget != null) {
            readWidget.onCustomMultiWindowChanged(isInMultiWindowMode);
        }
        if (ideaDialog != null && ideaDialog.isShowing()) {
            ideaDialog.onMultiWindowModeChanged(isInMultiWindowMode);
        }
    }

    private void refreshMultiWindowWindows() {
        // Open windows are reset only when one is currently shown.
        if (mControl != null && mControl.hasShowWindow()) {
            mControl.resetByMultiWindow(isImmersive3());
            mControl.onMultiWindowModeChanged(APP.isInMultiWindowMode);
        }
    }

    //打开赠送页面
    private void openSendGiftPage() {
        Bundle bundle = new Bundle();
        // Without a book item the gift page still opens, but with an empty bundle and no report
        // event.
        if (book != null && book.getBookItem() != null && book.getBookItem() != null) {
            bundle.putString("id", String.valueOf(book.getBookItem().mBookID));
            bundle.putInt("chapterId", book.getCurrentChapterIndex());
            bundle.putInt("fromType", 2);
            bundle.putString("name", book.getBookItem().mName);
            GiftEventReporter.clickStatusBarGiftEvent(String.valueOf(book.getBookItem().mBookID), book.getBookItem().mName);
        }
        if (getActivity() != null) {
            String url = PageRouter.pluginUrl("pluginwebdiff_bookstore2") + "/SendGiftFragment";
            PageRouter.startPageInternal(true, getActivity(), url, bundle, 8457, true);
        }
    }

    private void openReportPage() {
        String bookName = getBookName2();
        String chapterName = getCurrentChapterName();
        String pageContent = layoutCore.getPageContent();
        Map<String, String> param = new HashMap<>();
        param.put("bid", getBookIdString());
        param.put("bname", bookName);
        param.put("btype", "1");
        param.put("cid", String.valueOf(getCurrentChapterId()));
        param.put("cname", chapterName);
        param.put("content", pageContent);
        Bundle mp = new Bundle();
        mp.putString("url", URL.appendURLParam(URL.URL_BOOK_REPORT));
        // Report fields are sent as a sorted parameter string in the post data, including the
        // current page text.
        mp.putString("postData", Util.getSortedParamStr(param));
        mp.putBoolean("newActivity", true);
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_name = getBookName2();
        data.page_key = getBookIdString();
        data.cli_res_type = "report";
        data.cli_res_name = "举报";
        data.block_id = "window";
        data.block_pos = "查看更多弹窗";
        Util.clickEvent(data);
        PageRouter.startPageInternal(true, getActivity(), URL.URL_BOOK_REPORT, mp, -1, true);
    }

    private void openOnlineRecommend(boolean forced) {
        try {
            // Reporting the analytics event is best effort. Any failure, including a missing book
            // item, is swallowed so navigation still happens.
            ArrayMap<String, String> arrayMap = new ArrayMap<>();
            arrayMap.put("bid", "" + book.getBookItem().mBookID);
            arrayMap.put("cid", "" + core.getPositionChapIndex(layoutCore.getPosition()));
            BEvent.event("bkov01", arrayMap);
        } catch (Exception e) {
        }

        try {
            String url = URL.appendURLParam(URL.URL_MORE_BOOK_NEW + "&recType=local&bookName=" +
                    URLEncoder.encode(book.getBookItem().mName, "UTF-8"));
            if (chapterRecord != null && chapterRecord.recommendBean != null) {
                ChapterRec.LocalBookRecommendBean bean = chapterRecord.recommendBean;
                List<ChapterRec.LocalBookRecommendBean.BooksBean> booksBeanList = bean.getBooks();
                if (booksBeanList != null && booksBeanList.size() > 0) {
                    int listSize = booksBeanList.size();
                    int interval = bean.getChapterInterval();
                    int tailPages = book.getTotalPages() - 1;
                    // The tail page index is the last page (total pages minus one). The book id is
                    // added only when that page falls on the last slot of an interval. For
                    // example, 12 pages with an interval of 4 gives tailPages 11 and index 2, and
                    // 11 % 4 == 3, so the book at position 2 % listSize is used.
                    int index = tailPages / interval; // 获取排序在哪里
                    if (tailPages % interval == interval - 1) {
                        url = url + "&bookId=" + booksBeanList.get(index % listSize).getId();
                    }
                }
            }
            // The shared navigation URL is cleared first and refilled only while exiting, so a
            // stale URL from an earlier call never survives. isExiting is then reset so the next
            // call starts clean.
            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
            if (isExiting) {
                URL.URL_NAVI_BOOKBROWSER_2_ONLINE = url;
            }
            isExiting = false;

            // Books with no item or an id of 0 open the plain recommendation URL and return here.
            // This happens before the shared URL is cleared again, so on exit it keeps the value
            // set above.
            if (book == null || book.getBookItem() == null || book.getBookItem().mBookID == 0) {
                OnlineNavigator.startOnlineUrlWithRightStr(url, "");
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putString("id", String.valueOf(book.getBookItem().mBookID));
            bundle.putInt("chapterId", book.getCurrentChapterIndex());
            bundle.putInt("fromType", 2);
            bundle.putString("name", book.getBookItem().mName);
            // Fine books and books with any non-zero over status are both sent as overStatus 1.
            if (book.isFineBook() || book.getBookItem().mBookOverStatus != 0) {
                bundle.putInt("overStatus", 1);
            } else {
                bundle.putInt("overStatus", 0);
            }
            if (getActivity() != null) {
                // Once the chapter-tail page is opened, the shared navigation URL is cleared even
                // while exiting.
                URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
                String pageUrl = PageRouter.pluginUrl("pluginwebdiff_bookstore2") + "/ChapterTailFragment";
                PageRouter.startPageInternal(true, getActivity(), pageUrl, bundle, -1, true);
            }
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
        }
    }

    public void setBatchOrderPending(boolean pending) {
        this.batchOrderPending = pending;
    }
}
