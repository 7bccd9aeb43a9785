package com.torbedor.iReader.read.ui;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.RecBookPrefs;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.PriceRemindCache;
import com.torbedor.iReader.chaprec.BookRecCard;
import com.torbedor.iReader.chaprec.ChapterRec;
import com.torbedor.iReader.chaprec.RecommendCardManager;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.BaseIdea;
import com.torbedor.iReader.knowledge.widget.KnowledgeFloatView;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.OnlineBookManager2;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.CoreSession;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.view.BookBrowserAudioLayout;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.ui.window.WindowUIChapList;
import app.reader.helper.ReadConfigHelper;
import app.report.openbook.OpenBookUploader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.json.JSONObject;

public class BookBrowserFragment extends BaseFragment<ReadFeePresenter> implements JNIChapterGraphKeywordCallback,
		JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {
    public static boolean sFlagA;
    public static boolean sFlagC;
    boolean flagN = false;
    private Time mTime = new Time();
    private boolean brightnessChanged = false;
    private MotionEvent downEvent = null;
    public MotionEvent lastMotionEvent = null;
    public String bookId = "";
    private int fontSizeLevel = 1;
    private boolean hasOpenFailed;
    public boolean mFlagB;
    private boolean mNeedRefresh;
    public BookView bookView;
    public ConfigChanger configChanger;
    private boolean flagJ;
    private boolean flagK;
    private HighLighter mHighLighter;
    private boolean isDictVisible;
    public BaseBook mBook;
    public String bookPath2;
    private String pageKey;
    private int currentChapterIndex;
    private Searcher mSearcher;
    private TtsController mTtsController;
    public LayoutCore layoutCore;
    private ChapterLinkHandler linkHandler;
    private boolean hasNewChapters;
    private Activity_BookBrowser_TXT txtActivity;
    private boolean isPaused;
    private IdeaManager ideaManager;
    private ConfigChangeObserver ideaChangeListener;
    public BookRecCard chapterRecord;
    private int drmChapterId;
    private boolean mFlagO;
    private float mFloatParam;

    private static class ConfigChangeObserver implements IdeaManager.ChapterIdsCallback {

        private WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeObserver(BookBrowserFragment fragment) {
            this.fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }

        @Override
        public void onChapterIdsLoaded(boolean success, ArrayList<Integer> ids) {
            // The weak reference keeps a pending chapter-id callback from holding the fragment
            // alive. Once the fragment is collected, or layoutCore is not set, the result is
            // dropped.
            if (this.fragmentRef == null || this.fragmentRef.get() == null
                    || this.fragmentRef.get().layoutCore == null) {
                return;
            }
            // Config is applied and the page refreshed only when the current chapter is among the
            // loaded ids.
            if (ids.contains(this.fragmentRef.get().chapterIndex)) {
                this.fragmentRef.get().layoutCore.applyConfigChange();
                this.fragmentRef.get().scheduleRefreshPage();
            }
        }

    }
    private boolean flagBd;
    private boolean isBookOpened;
    private ReadDuration taskManager;
    private ReadDuration mAuxTask;
    private boolean isDownloading;
    private BookBrowserAudioLayout audioLayout;
    private IAdView mTopAdView;
    private IAdView mBottomAdView;
    private IAdView bannerAdView;
    private IAdView chapterStartAdView;
    private IAdView readTextAdView;
    private IAdView bottomAdView2;
    private IAdView footerAdView;
    private IAdView bottomAdView;
    private InsertPageAdContainerFrameLayout insertPageAdContainer;
    private AdFrameLayout adContainer;
    private LinearLayout adContainer2;
    private ReadBottomAdView mBottomAdView2;
    private boolean isPageAdPending;
    private boolean isExiting;
    private KnowledgeFloatView knowledgeFloatView;
    private LayoutInflater layoutInflater;
    private RecommendCardManager chapRecommend;
    private boolean isLoadingRecommend;
    private int lastMode;

    private void loadRecommendation() {
        // Skips only books with mBookID 0 when the free mode is not 1. Store books always get
        // recommendations.
        if (!((FreeControl.getInstance().getCurrentMode() != 1) && (mBook.getBookItem().mBookID) == 0)) {
            if (chapterRecord == null) {
                chapterRecord = new BookRecCard();
            }
            String key;
            String name;
            // Books with mBookID 0 are keyed by name and all others by id. The same prefix strings
            // choose the request type and parameter below.
            if (mBook.getBookItem().mBookID == 0) {
                key = "book_name_";
                name = mBook.getBookItem().mName;
            } else {
                key = "book_id_";
                name = String.valueOf(mBook.getBookItem().mBookID);
            }
            final String prefixCopy = key;
            final String nameCopy = name;
            // The prefix plus name is hashed here and again in requestRecommendation. Both must
            // produce the same key, because it names both the stored time and the cache file.
            key = MD5.md5(key + name);
            final String cacheKey = key;
            long lastRequestTime = RecBookPrefs.getInstance().getLong(key, 0L);
            int appVersion = PluginRely.getAPIVersion();
            int preAppVersion = RecBookPrefs.getInstance().getInt("iReader_version", 0);
            // Fetches again when there is no stored time, when more than 86,400,000 ms (one day)
            // have passed, or when the plugin API version is newer than the stored one. The stored
            // time is a day start, so the age counts from that midnight, not from the request.
            if (lastRequestTime == 0 || (System.currentTimeMillis() - lastRequestTime) > 1 * 24 * 3600 * 1000 || appVersion > preAppVersion) {
                requestRecommendation(prefixCopy, nameCopy);
            } else {
                // Reads the cache file off the main thread. An empty or missing file falls back to
                // a network request. A parse failure only clears recommendBean and does not
                // refetch.
                ThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        String filJson = FILE.read(BookRecCard.getBookDir(cacheKey));
                        if (TextUtils.isEmpty(filJson)) {
                            requestRecommendation(prefixCopy, nameCopy);
                        } else {
                            try {
                                // recommendBean is set before showRecommendBooks and
                                // sendRecommendMessage run, so both see the new data.
                                chapterRecord.recommendBean = JSON.parseObject(filJson, ChapterRec.LocalBookRecommendBean.class);
                                showRecommendBooks(chapterRecord.recommendBean);
                                chapterRecord.sendRecommendMessage(layoutCore.getChapIndexCur());
                            } catch (Exception e) {
                                chapterRecord.recommendBean = null;
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Only prefetches cover images. A null bean or null book list does nothing. It may run on a
     * worker thread.
     */
    private void showRecommendBooks(final ChapterRec.LocalBookRecommendBean recommendBean) {
        if (recommendBean == null) return;

        List<ChapterRec.LocalBookRecommendBean.BooksBean> books = recommendBean.getBooks();
        if (books != null) {
            for (int i = 0; i < books.size(); i++) {
                BookRecCard.downloadFile(books.get(i).getUrlCover(), BookRecCard.getImagePathForUrl(books.get(i).getUrlCover()));
            }
        }
    }

    /**
     * 请求推荐书数据
     *
     * @param keyPrefix key前缀
     * @param name      书名或书籍ID
     */
    private void requestRecommendation(final String keyPrefix, final String name) {
        try {
            final String key = MD5.md5(keyPrefix + name);
            final String moudlePath = URL.URL_REC_BOOK;
            Map<String, String> bookChapRec = new ArrayMap<String, String>();
            bookChapRec.put("usr", Account.getInstance().getUserName());
            bookChapRec.put("p2", Device.getP2());
            if ("book_name_".equals(keyPrefix)) {
                bookChapRec.put("type", "local");
            } else {
                bookChapRec.put("type", "store");
            }
            // signParams receives the map before bookTitle or bookId is added. Moving those puts
            // above this call changes what it sees.
            BaseAccountLogin.signParams(bookChapRec);
            if ("book_name_".equals(keyPrefix)) {
                bookChapRec.put("bookTitle", name);
            } else {
                bookChapRec.put("bookId", name);
            }
            PluginRely.postUrlString(false, PluginRely.appendURLParam(moudlePath),
                    new PluginRely.IPluginHttpListener() {
                        @Override
                        public <T> void onHttpEvent(int cmdId, Object resultObj, Object... objs) {
                            switch (cmdId) {
                                // Only cmdId 5 is handled; every other event is ignored.
                                case 5:
                                    if (resultObj == null) {
                                        return;
                                    }

                                    try {
                                        String jsonStr = (String) resultObj;
                                        JSONObject root = new JSONObject(jsonStr);
                                        String code = root.getString("code");
                                        // getString throws when "code" is missing. The catch below
                                        // logs it and nothing is cached.
                                        if (!"0".equals(code)) {//code码不是成功
                                            return;
                                        }
                                        JSONObject body = root.optJSONObject("body");
                                        if (body == null) {//body不是有效的json对象
                                            return;
                                        }
                                        JSONObject localBookRecommend = body.optJSONObject("localBookRecommend");
                                        if (localBookRecommend == null) {
                                            return;
                                        }
                                        ChapterRec chapRecom = JSON.parseObject(body.toString(), ChapterRec.class);
                                        // bookId is put into both the raw JSON written to the
                                        // cache file and the parsed bean, so a later cache read
                                        // gets the same id.
                                        localBookRecommend.put("bookId", mBook.getBookItem().mBookID);
                                        chapRecom.getLocalBookRecommend().setBookId(mBook.getBookItem().mBookID);
                                        // Floors the current time to a multiple of 86,400,000 ms
                                        // (midnight UTC), then subtracts the raw zone offset. In
                                        // UTC+8 (offset 28,800,000 ms) this gives local midnight.
                                        // Daylight saving is not in the raw offset, so it is
                                        // ignored.
                                        long currentDayMillis = System.currentTimeMillis() / (24 * 3600 * 1000) * (24 * 3600 * 1000);
                                        long dayMillis = currentDayMillis - TimeZone.getDefault().getRawOffset();
                                        // The time and version are stored only after a response
                                        // parses with code "0" and a localBookRecommend body. Any
                                        // failure leaves them unset, so the next open requests
                                        // again.
                                        RecBookPrefs.getInstance().putLong(key, dayMillis);
                                        if (PluginRely.getAPIVersion() > RecBookPrefs.getInstance().getInt("iReader_version", 0))
                                            RecBookPrefs.getInstance().putInt("iReader_version", PluginRely.getAPIVersion());
                                        // 下载推荐书封面
                                        List<ChapterRec.LocalBookRecommendBean.BooksBean> books = chapRecom.getLocalBookRecommend().getBooks();
                                        if (books != null) {
                                            for (int i = 0; i < books.size(); i++) {
                                                BookRecCard.downloadFile(books.get(i).getUrlCover(), BookRecCard.getImagePathForUrl(books.get(i).getUrlCover()));
                                            }
                                        }
                                        // Only the localBookRecommend object is cached.
                                        // loadRecommendation parses it back directly as
                                        // LocalBookRecommendBean.
                                        BookRecCard.writeBytesToFile(localBookRecommend.toString().getBytes(), BookRecCard.getBookDir(key));
                                        chapterRecord.recommendBean = chapRecom.getLocalBookRecommend();
                                        chapterRecord.sendRecommendMessage(layoutCore.getChapIndexCur());
                                    } catch (Exception e) {
                                        LOG.E("rec_book", e.toString());
                                    }
                                    break;
                            }
                        }
                    }, null, Util.getUrledParamStr(bookChapRec, ""), "");
        } catch (UnsupportedEncodingException e) {
            LOG.e(e.toString());
        }
    }

    /**
     * Registers netChangeReceiver for the free-ad broadcast. unregisterFreeAdReceiver must be
     * paired with it.
     */
    private void registerFreeAdReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torbedor.iReader.free.FreeAdBroadCast");
        PluginRely.registerReceiverLocalBroadCast(netChangeReceiver, filter);
    }

    private void unregisterFreeAdReceiver() {
        PluginRely.unregisterReceiverLocalBroadCast(netChangeReceiver);
    }

    private FrameLayout contentFrame;
    private AdProxy adProxy;
    private View rootView;

    private void closeChapterStartAd() {
        // Closing is posted 200 ms later on rootView, so rootView must already be inflated.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdUtil.tryToCloseChapterStartAD(chapterStartAdView);
            }
        }, 200L);
    }

    private void initAds() {
        isPageAdPending = false;
        if (adProxy == null) {
            adProxy = ProxyFactory.createProxy(AdProxy.class);
        }
        if (adProxy != null) {
            // Only adContainer is emptied before re-adding, so calling this again does not stack
            // its ad views. adContainer2 and insertPageAdContainer are not cleared.
            if (adContainer.getChildCount() > 0) {
                adContainer.removeAllViews();
            }
            AdUtil.initDefaultADView(adProxy);
            bottomAdView = addAdView(adProxy, "READ_END", adContainer2);
            bottomAdView2 = addAdView(adProxy, "PAGES", adContainer);
            mTopAdView = addAdView(adProxy, "READ_CPT_TEXT", adContainer);
            mBottomAdView = addAdView(adProxy, "INSERTCONTENT_TOP", adContainer);
            bannerAdView = addAdView(adProxy, "INSERTCONTENT_BOTTOM", adContainer);
            footerAdView = addAdView(adProxy, "READ_CPT_END", adContainer);
            chapterStartAdView = addAdView(adProxy, "READ_CPT_TOP", insertPageAdContainer);
            readTextAdView = addAdView(adProxy, "READ_TEXT", adContainer);
            // Set after the chapter-start ad view has been added to insertPageAdContainer.
            insertPageAdContainer.setClickRandom(AdUtil.getPageClickRandom(adProxy));//设置页内点击随机因子
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        drmChapterId = -1;
        txtActivity = (Activity_BookBrowser_TXT) getActivity();
        isExiting = false;
        mFlagB = false;
        isLoadingRecommend = false;
        lastMode = 0;
        OpenBookUploader.getInstance().clearLog();
        chapRecommend = new RecommendCardManager();
        // Arguments are read only while mBook is null. A fragment that already has a book keeps it
        // and skips this block.
        if (mBook == null) {
            Bundle b = getArguments();
            bookPath2 = b.getString(Activity_BookBrowser_TXT.KEY_FILE_PATH);
            pageKey = b.getString(Activity_BookBrowser_TXT.KEY_BOOK_ID, "");
            int chapterIndex = b.getInt(Activity_BookBrowser_TXT.KEY_CHAPTER_INDEX, -1);
            boolean isMarkOpen = b.getBoolean(Activity_BookBrowser_TXT.KEY_MARK_OPEN, false);
            boolean isBookNeedHide = b.getBoolean(Activity_BookBrowser_TXT.KEY_SHELF_HIDE, false);
            isExiting = b.getBoolean(Activity_BookBrowser_TXT.KEY_IS_EXITING, false);
            currentChapterIndex = b.getInt(Activity_BookBrowser_TXT.KEY_CURRENT_INDEX, 0);
            // A null or empty path clears sReaderOpened, records fail code 5, finishes the
            // activity and returns no view.
            if (bookPath2 == null || "".equals(bookPath2)) {
                Activity_BookBrowser_TXT.sReaderOpened = false;
                setOpenFailCode(5);
                getActivity().finish();
                return null;
            }
            mBook = BaseBook.createBook(bookPath2);
            if (mBook != null) {
                mBook.setDirty(isExiting);
                if (mBook.getBookItem() != null && TextUtils.isEmpty(pageKey)){
                    pageKey = String.valueOf(mBook.getBookItem().mBookID);
                    PriceRemindCache.getInstance().setRefreshInterval(mBook.getBookItem().mBookID);
                }
            }
            // A chapter index overrides the saved position only when it is not a bookmark open and
            // sReaderOpened was set. If the core returns no position, the saved one is kept.
            if (mBook != null && chapterIndex >= 0 && !isMarkOpen && Activity_BookBrowser_TXT.sReaderOpened) {
                String pt = core.createPosition(chapterIndex, 0, false);
                if (pt != null) {
                    mBook.setLastReadPosition(pt);
                }
            }
            if (mBook != null && isBookNeedHide) {
                mBook.getBookItem().mShelfHide = true;
            }
            // Cleared on every path through this block, so a chapter jump applies to one open
            // only.
            Activity_BookBrowser_TXT.sReaderOpened = false;
        }

        txtActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        rootView = View.inflate(getActivity(), R.layout.browser_txt, null);
        adContainer2 = (LinearLayout) rootView.findViewById(R.id.ll_main_container);
        contentFrame = (FrameLayout) rootView.findViewById(R.id.brower_txt_id);
        insertPageAdContainer = (InsertPageAdContainerFrameLayout) rootView.findViewById(R.id.book_container);
        adContainer = (AdFrameLayout) rootView.findViewById(R.id.ad_container);
        mBottomAdView2 = (ReadBottomAdView) rootView.findViewById(R.id.book_bottom_ad);
        knowledgeFloatView = (KnowledgeFloatView) rootView.findViewById(R.id.float_knowledge);
        knowledgeFloatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops repeated taps that arrive too quickly, so the knowledge page opens once.
                if (Util.inQuickClick()) {
                    return;
                }
                openKnowledgeActivity(true, pageKey, "", "");
            }
        });
        knowledgeFloatView.subButton.setOnClickListener((v) -> {
            checkUserFee(false);
        });
        insertPageAdContainer.setFragment(this);
        adContainer.setFragment(this);
        ConfigMgr.getInstance().mBakDBBookOpening = false;
        CoreSession.getInstance().setKey("");
        // The sdcard check runs before the null-book check, so when both fail, no open-fail code
        // is set.
        if (checkSdcardAndExit()) {
            finish();
            return null;
        }
        if (mBook == null) {
            APP.showToast(R.string.tip_openbook_fail);
            setOpenFailCode(4);
            finish();
            return null;
        }
        FileDownloadManager.getInstance().removeRecommedDb(bookPath2, mBook.getBookItem().mType, getBookIdInt());
        int position = 0;
        String location = mBook.getLastReadPosition();
        if (!StringUtil.isEmpty(location)) {
            // With no saved position the tracked position stays at chapter 0.
            position = core.getPositionChapIndex(location);
        }
        // bookId receives the file type name, not the numeric book id.
        bookId = ReadConfigHelper.getFileTypeName(mBook.getBookItem().mType);
        mPresenter.trackBookshelfClick(mBook.getBookItem(), position, bookId);
        hasNewChapters = (mBook.getBookItem().mNewChapCount) > 0;
        layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFlagO = false;
        linkHandler = new ChapterLinkHandler();
        linkHandler.setBook(mBook);
        mTtsController = new TtsController(APP.getAppContext(), layoutCore, mBook);
        setupTtsListener();
        OnlineBookManager2.getInstance().onBookOpened(mBook.getBookItem().mID);
        // Hides the navigation bar only on Meizu devices with API 14 to 22.
        if (Build.VERSION.SDK_INT < 23 && Build.VERSION.SDK_INT >= 14 && !TextUtils.isEmpty(Build.BRAND) && "Meizu".equalsIgnoreCase(Build.BRAND)) {
            contentFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        // Chapter list and font window positions are static, so each opened book resets them to
        // the first tab and item.
        WindowUIChapList.gTabIndex = WindowUIChapList.CHAPTER_INDEX;
        WindowUIChapList.gMarkLastIndex = 0;
        WindowUIChapList.gMarkLastOffset = 0;
        WindowUIChapList.gNotesLastIndex = 0;
        WindowUIChapList.gNotesLastOffset = 0;
        WindowReadFont.gLastItemIndex = 0;
        GlobalObserver.getInstance().registerEpubFontSwitchObserver(this);// 监听Epub字体切换
        ideaChangeListener = new ConfigChangeObserver(this);
        ideaManager = new IdeaManager(mBook.getBookItem());
        // The book holds only a weak reference. The ideaManager field is what keeps the manager
        // alive.
        mBook.setIdeaCallbackRef(new WeakReference<IdeaManager>(ideaManager));
        IntentFilter filter = new IntentFilter("action_delete_idea");
        ActionManager.registerBroadcastReceiver(actionReceiver, filter);
        flagJ = SPHelperTemp.getInstance().getBoolean("guide_idea_circel_communication", false);
        flagK = flagJ;
        taskManager = ReadDuration.create().setReadType("read");
        mAuxTask = ReadDuration.create().setReadType("TTS");
        isDownloading = false;
        isBookOpened = false;
        createAudioLayout();
        flagBd = false;
        // Must follow the findViewById calls above, because initAds adds views into those
        // containers.
        initAds();
        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        if (adProxy != null) {
            adProxy.updateShowRewardVideoInterval(1);
        }
        registerFreeAdReceiver();
        initVipToastView();

        // The savings prompt check goes straight to the presenter with true. The float view's sub
        // button passes false.
        if (canShowSavePrompt()) {
            mPresenter.checkUserFee(true);
        }
        // The bottom ad loads only for a positive book id or a pageKey that is non-empty and not
        // "0". pageKey falls back to mBookID, so a book with id 0 gets none.
        if (mPresenter!= null && (getBookIdInt() > 0 || (!TextUtils.isEmpty(pageKey) && !"0".equals(pageKey)))) {
            mPresenter.loadBottomAd();
        }
        return rootView;
    }

    class ReaderKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // While a window or highlight view is shown, volume keys are not consumed and go to
            // default handling. All other keys go to the layout core.
            if (mControl.hasShowWindow() || mHighLightView != null) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return false;
                }
            }
            int ke = Util.getJNIKeyEventCode(event);
            int action = Util.getJNIKeyEventAction(event);
            return layoutCore.onKey(ke, action);
        }
    }

    private static class ReadHolder extends IdeaItemHolder {

        public TextView mTipView;
    }

    class CallbackKeys {
        static final String CALLBACK_KEY = "callback";
        static final String DATA_KEY = "data";
        static final String BEFORE_CLOSE_KEY = "before_close";
        static final String LOCATION_KEY = "location";
    }

    public interface IdeaListCallback {
        void onDataLoaded(ListView view, ArrayList<BaseIdea> data);

        void onRetry();
    }

    static class ButtonBrightnessHelper {

        private static Field buttonBrightnessField;

        /**
         * The reflected field is looked up once and cached. Later calls return true without
         * looking it up again. Returns false if the class or field cannot be found.
         */
        static boolean initButtonBrightnessField() {
            if (buttonBrightnessField != null) {
                return true;
            }

            try {
                buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                LOG.e(e);
            } catch (NoSuchFieldException e) {
                LOG.e(e);
            }

            return false;
        }

        /**
         * Does nothing until initButtonBrightnessField has succeeded. Reflection errors are logged
         * and the layout params are left unchanged.
         */
        static void setButtonBrightness(WindowManager.LayoutParams lp, float brightness) {
            if (buttonBrightnessField == null) {
                return;
            }

            try {
                buttonBrightnessField.setFloat(lp, brightness);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }
    }

    /**
     * Cancelling the progress dialog counts as an open failure with code 2 and closes the
     * activity.
     */
    class CancelListener2 implements APP.ProgressCancelListener {
        @Override
        public void onCancel(Object dialog) {
            setOpenFailCode(2);
            getActivity().finish();
        }
    }
}
