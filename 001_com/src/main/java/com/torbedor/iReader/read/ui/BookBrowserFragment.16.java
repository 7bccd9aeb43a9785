package com.torbedor.iReader.read.ui;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.vellelor.xincao.likan.R;
import com.torbedor.ad.AdManager;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.chaprec.BookRecCard;
import com.torbedor.iReader.chaprec.RecommendCardManager;
import com.torbedor.iReader.chapserialbook.ChapSerialBookManager;
import com.torbedor.iReader.cloud3.vo.CloudBookInfo;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.idea.IdeaCacheManager;
import com.torbedor.iReader.idea.IdeaLoaderBase;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.module.proxy.BusinessProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.ChapterPatchBook;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TTSController;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.PinchImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.voice.entity.Relation;
import lorneza.FreeChargeManager;
import app.readorder.ReadOrderManager;
import app.relation.RelationManager;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<ReadFeePresenter> implements JNIChapterGraphKeywordCallback,
        GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader, BookBrowserCallback {

    public static final String TAG_DICT = "dict";

    public boolean mFlagB;
    public String bookPath2;
    public BookRecCard chapterRecord;
    private boolean hasNewChapters;
    private boolean isBookOpening;
    private String bookPath;
    private String adId;

    private int currentChapterIndex;
    private GalleryManager mGalleryManager;
    private ChapterLinkHandler linkHandler;
    private String pageKey;
    private JNINavigationCallback navigationCallback;
    private int lastMode;
    private long highlightKeyId;
    private float mBrightness;
    private boolean brightnessChanged = false;
    public MotionEvent lastMotionEvent = null;
    private MotionEvent upEvent = null;
    private boolean mIsAutoPaging = false;
    private BackPressHandler mBackPressHandler;
    private ChapSerialBookManager mChapSerialBook;
    private RecommendCardManager chapRecommend;
    public String bookId = "";
    public BookView bookView;
    public BaseBook book;
    private ImageViewer adController;
    private AdController adController2;
    private Activity_BookBrowser_TXT txtActivity;
    private ReadHelper mReadHelper;

    public LayoutCore layoutCore;
    private HighLighter highLighter;
    private GuideUI mGuideUI;
    public ConfigChanger configChanger;
    private IdeaManager ideaManager;
    public static boolean sFlagA = false;
    private static long lastStartTime = -1;
    private ArrayMap<String, String> mExtraParams = new ArrayMap<String, String>();
    private boolean isListLoading = false;
    private boolean mFlagO;
    public static boolean sFlagC;
    private IReadWidget mReadWidget;
    private TTSController ttsController;
    private IAdView chapterStartAdViewSecond;
    private FrameLayout contentFrame;
    private int chapterIndex = -1;
    private boolean isPaused;
    private boolean isFinishedFlag;
    private boolean nightMode;
    private boolean mIsOpenFatal;
    private boolean isChapterLoadCancelled;
    private boolean isDestroyed;
    private ConfigChangeObserver ideaChangeListener;
    private boolean isDictAvailable = true;
    private ReadDuration taskManager;
    private ReadDuration mAuxTask;
    private CloudBookInfo mCloudBookInfo;
    private DictPlugin mPluginHelper;
    private RelationManager.RelationCallback mRelationListener = new RelationManager.RelationCallback() {
        @Override
        public void onResult(Relation relation) {
            BookBrowserFragment.this.relation = relation;
            mNeedRefresh = true;
        }
    };
    private boolean mNeedRefresh;


    /**
     * Only requests ad info for the current book id.
     */
    private void bindBookStateListener() {
        FreeChargeManager.getInstance().requestAdInfo(getBookId2());
    }

    /**
     * Returns 0 when no book is set.
     */
    private int getChapterId() {
        return book != null ? book.getCurrentChapterIndex() : 0;
    }

    private void onBookOpenSuccess(int size) {

        txtActivity.onBookOpened();

        mIsOpenFatal = false;
        isChapterLoadCancelled = false;
        // For special books the serial catalog loads before the catalog check when the book is
        // fine, and after it otherwise. So loadSerialCatalog runs at most once per call.
        if (isSpecialBookType()) {
            if (book.isFineBook()) {
                if (loadSerialCatalog()) {
                    insertChapPageAd();
                    // mBookOverStatus stores 1 when buildChapEndItem() returns true, else 0.
                    layoutCore.setCatalogStatus(((SerializedEpubBook) book).buildChapEndItem());
                    if (book.getBookItem() != null) {
                        book.getBookItem().mBookOverStatus = ((SerializedEpubBook) book)
                                .buildChapEndItem() ? 1 : 0;
                    }
                }
            }
        } else {
            // For other books, a stored over status of 1 marks the catalog complete. Any other
            // value leaves the catalog status untouched.
            if (book.getBookItem() != null && book.getBookItem().mBookOverStatus == 1) {
                layoutCore.setCatalogStatus(true);
            }
        }

        if (!isSpecialBookType()) {

            if (book.isFineBook()) {
                insertChapPageAd();
            }
        }

        final boolean isBookCatalogLoadFinish = book.isBookLoading();

        // Defaults to true when the key is absent.
        isDictAvailable = SPHelper.getInstance().getBoolean("readFeePageSwitch", true);

        // When isBookLoading() returns false, there are only two outcomes. Special books with one
        // of the listed open errors keep a waiting dialog up. Everything else reports failure code
        // 9 and finishes.
        if (!isBookCatalogLoadFinish) {
            if (isSpecialBookType()) {
                ZLError error = layoutCore.getOpenError();
                // These open errors are recoverable: keep the opening dialog up instead of failing
                if (error != null
                        && (error.code == 601
                        || error.code == 603
                        || error.code == 607
                        || error.code == 608
                        || error.code == 609
                        || error.code == 610
                        || error.code == 613)) {

                    // Only 601 and 603 advance lastMode. The other listed codes just show the
                    // dialog.
                    if (error.code == 601
                            || error.code == 603) {
                        lastMode++;
                    }

                    showProgressDialog(getResources().getString(R.string.opening_tip), new APP.ProgressDialogListener() {

                        @Override
                        public void onCancel(Object object) {
                            // Cancelling closes the screen only while isBookOpening is false. It
                            // becomes true near the end of a successful open, after which
                            // cancelling does nothing here.
                            if (!isBookOpening) {
                                isChapterLoadCancelled = true;
                                ReadOrderManager.getInstance().cancelFrontTask();
                                finish();
                            }
                        }
                    }, null);

                    // 613 sets mIsOpenFatal. Each call to this method resets it to false first.
                    if (error.code == 613) {
                        mIsOpenFatal = true;
                    }
                    // Returns before any reader setup below, so nothing after this point runs for
                    // this call.
                    return;
                }
            }
            // The message carries the open error code, or -1 when there is none.
            setOpenFailResultWithMessage(9, null, "on onJNIEventBookOpenSuccess -- getOpenError=" + (layoutCore != null && layoutCore.getOpenError() != null ? layoutCore.getOpenError().code : -1) + "::");

            finish();

            return;
        }

        if (isSpecialBookType()) {
            if (!book.isFineBook()) {
                if (loadSerialCatalog()) {
                    insertChapPageAd();
                    layoutCore.setCatalogStatus(((SerializedEpubBook) book).buildChapEndItem());
                    if (book.getBookItem() != null) {
                        book.getBookItem().mBookOverStatus = ((SerializedEpubBook) book)
                                .buildChapEndItem() ? 1 : 0;
                    }
                }
            }
        }

        // These window sizes are static, so every reader instance uses the values set by the most
        // recent open. Special non-fine books use 8 pages each side with step 20. All others use 1
        // and 4.
        if (isSpecialBookType()) {
            if (!book.isFineBook()) {
                IdeaCacheManager.pagesBefore = 8;
                IdeaCacheManager.pagesAfter = 8;

                IdeaLoaderBase.prevRange = 8;
                IdeaLoaderBase.nextRange = 8;
                IdeaLoaderBase.stepSize = 20;
            } else {
                IdeaCacheManager.pagesBefore = 1;
                IdeaCacheManager.pagesAfter = 1;
                IdeaLoaderBase.prevRange = 1;
                IdeaLoaderBase.nextRange = 1;
                IdeaLoaderBase.stepSize = 4;
            }
        } else {
            IdeaCacheManager.pagesBefore = 1;
            IdeaCacheManager.pagesAfter = 1;
            IdeaLoaderBase.prevRange = 1;
            IdeaLoaderBase.nextRange = 1;
            IdeaLoaderBase.stepSize = 4;
        }

        // chapterIndex is 1-based: the core's current index plus one, so core chapter 0 becomes 1.
        // ConfigChangeObserver matches loaded chapter ids against this value, so those ids must
        // use the same numbering.
        this.chapterIndex = this.layoutCore.getChapIndexCur() + 1;

        this.ideaManager.refreshIdeas(this.chapterIndex, this.ideaChangeListener);
        openDriftBottle(book.getCurrentChapterIndex());

        fetchCloudReadRecord();
        setupTouchListener();
        setupKeyListener();

        adController2 = new AdController(txtActivity, bookView, highLighter, layoutCore, book);

        if (book instanceof ChapterPatchBook) {
            ChapterPatchBook moduleBook = (ChapterPatchBook) book;
            moduleBook.prepare();
            moduleBook.setDmCallback(false, null);
            moduleBook.updateFxTracker();
            moduleBook.setFragment(this);
        }

        if (mReadWidget == null) {
            mReadWidget = ProxyFactory.createProxy(BusinessProxy.class).getReadWidget(getActivity(), contentFrame);

            if (mReadWidget != null) {

                mReadWidget.initDataManager(String.valueOf(book.getBookItem().mBookID), getChapterId());
                mReadWidget.setBookName(book.getBookItem().mName);
                mReadWidget.setFileName(bookPath2);
            }
        }

        BookItem bi = book.getBookItem();
        // pageKey is "0" without a book item. The cover is fetched only for a non-zero id whose
        // cover file is missing.
        pageKey = bi == null ? "0" : String.valueOf(bi.mBookID);
        if (bi != null && bi.mBookID != 0 && !FILE.isExist(bi.mCoverPath)) {
            String url = URL.URL_COVER_DOWNLOAD + pageKey;
            url = URL.appendURLParam(url);
            String file = PATH.getCoverPathName(bi.mFile);
            VolleyLoader.getInstance().get(url, file, null);

        }
        // From here on, book.getBookItem() must be non-null.
        if (book.getBookItem().mResourceType == 1) {
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            params.put("bid", String.valueOf(book.getBookItem().mBookID));
            params.put("magazingID", String.valueOf(book.getBookItem().mResourceId));
            params.put("src", String.valueOf(book.getBookItem().mBookSrc));
            params.put("bookname", book.getBookItem().mName);

            BEvent.event("bk_magazine", params);
            mBackPressHandler = new BackPressHandler(txtActivity,

                    layoutCore, book);
            // hasNewChapters is sticky: once true, both lookups are skipped. It is set by a
            // non-zero stored int under the resource id or by a pending download count above 0.
            if (!hasNewChapters) {
                hasNewChapters = SPHelper.getInstance().getInt(String.valueOf(book.getBookItem().mResourceId), 0) != 0;
            }
            if (!hasNewChapters) {
                hasNewChapters = DownloadManager.getInstance().getCount(book.getBookItem().mResourceId) > 0;
            }
            if (hasNewChapters) {
                mBackPressHandler.show();
            }
        }

        // The guide is shown once per "guideNew12" flag. Dismissing it with that tag opens the
        // read menu.
        if (!SPHelperTemp.getInstance().getBoolean("guideNew12", false)) {
            if (mGuideUI == null) {
                mGuideUI = new GuideUI();
            }
            mGuideUI.showGuideReaderCenter(getActivity(), "guideNew12");
            isDestroyed = true;
            mGuideUI.setmIDismissListener(new GuideUI.DismissListener() {
                @Override
                public void onDismiss2(String tag) {
                    if ("guideNew12".equals(tag)) {
                        showReadMenu();
                    }
                }

            });
        }

        mGalleryManager = new GalleryManager(txtActivity, layoutCore);
        loadCircleRecentCount();

        // currentChapterIndex is also 1-based, and 0 means no jump. For example, 5 moves the core
        // to chapter 4 at offset 0.
        if (currentChapterIndex != 0) {
            layoutCore.onGotoPosition(core.createPosition(currentChapterIndex - 1, 0, false));
        }

        if (book.getBookItem().mBookID != 0) {
            RelationManager.getInstance().loadRelation(book.getBookItem().mBookID, 3, 1, mRelationListener);
        }
        isBookOpening = true;
        mAuxTask.setBookId(pageKey);
        taskManager.setBookId(pageKey);
        String chapterId = String.valueOf(getCurrentChapterId());
        // While TTS plays, the chapter is credited to mAuxTask, otherwise to taskManager. Both are
        // keyed by pageKey.
        if (ttsController != null && ttsController.isPlaying()) {
            mAuxTask.addChapter(chapterId);
        } else {
            taskManager.addChapter(chapterId);
        }
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_key = pageKey;
        data.page_name = book.getBookItem().mName;
        data.cli_res_type = "show";
        ArrayMap<String, String> ext = new ArrayMap<String, String>();
        ext.put("cid", String.valueOf(book.getCurrentChapterIndex()));
        ext.put("tg",String.valueOf(book.getBookItem().mType));
        data.ext = ext;
        Util.showEvent(data);
        if (book != null && book.getBookItem() != null) {
            // Only a positive new-chapter count is forwarded to the core.
            if (book.getBookItem().mNewChapCount > 0) {
                layoutCore.setNetMaxChapterIndex(book.getBookItem().mNewChapCount);
            }
        }

        if (book != null && book.getBookItem() != null && !book.isFineBook()) {
            // Update notifications are fetched only for non-fine books with a real id and an over
            // status of 0.
            if (book.getBookItem().mBookID != 0 && book.getBookItem().mBookOverStatus == 0) {
                fetchUpdateNotifyState();
            }
        }

        showDeleteContentDialog();

        if (chapRecommend != null) {
            chapRecommend.setPageInfo(pageKey, book != null && book.getBookItem() != null ? book.getBookItem().mName : "");
            chapRecommend.loadRecommend(pageKey);
        }

        loadRecommendation();
        bindBookStateListener();
        checkToShowChapterStartAd(false, true);
        refreshAudioLayout(false);
        loadBookRecommend(getBookIdString());
        showFeeDialog(getBookIdString());
        // mChapSerialBook is reused across opens and re-attached with the current render config
        // each time.
        if (book != null && book.getBookItem() != null && book.getBookItem().mBookID != 0) {
            if (mChapSerialBook == null) {
                mChapSerialBook = new ChapSerialBookManager();
            }
            mChapSerialBook.setRenderConfig(configChanger.getRenderConfig());
            mChapSerialBook.attach(this, book, layoutCore, book.getBookItem().mBookID);
            mChapSerialBook.requestRecommend(book.getBookItem().mBookID);
        }

    }

    private void showFirstPageTip() {
        // Stops TTS before telling the user this is the first page.
        ttsController.stop(BID.TTSStopBy.reachEnd, true);
        APP.showToast(R.string.tip_already_first_page);
    }

    private void turnPage(boolean next) {
        // Rapid repeated taps are ignored entirely.
        if (Util.inQuickClick()) {
            return;
        }
        // Captured before the stop call below, so it reflects playback at the moment of the turn.
        boolean isNotTTSPlayings = !ttsController.isStatus(TTSStatus.Play);
        ttsController.stop(BID.TTSStopBy.reachEnd, true);
        if (book.isZyEpubTrail())
            return;
        dismissReadPopup();
        dismissAdView();
        if (layoutCore.isHtmlFeePageCur()) {
            return;
        }
        // This counts as a quick fling when the last recommendation opened less than 1000 ms ago.
        // For example, last open at 10000 and now 10600 gives 600, so it is skipped. lastStartTime
        // is static and starts at -1, and it moves only when a recommendation actually opens.
        boolean isQuickFling = System.currentTimeMillis() - lastStartTime > 0 && System.currentTimeMillis() - lastStartTime < 1000;

        if (isNotTTSPlayings && !isQuickFling) {
            // The banner is shown only when paging backwards.
            boolean showBanner = !next;
            openOnlineRecommend(showBanner);
            lastStartTime = System.currentTimeMillis();
        }

    }

    private void onChapterAdCallback(JNIMessageStrs strMsg, int int1, int int2) {

        // Stored even when null or empty.
        adId = strMsg.str1;

        if (!TextUtils.isEmpty(strMsg.str1)) {
            // Tail-page ads arrive as "insertTailPageAD:" followed by the ad id
            if (strMsg.str1.startsWith("insertTailPageAD:")) {
                // For example, "insertTailPageAD:77" yields "77". Tail-page ads return before the
                // impression log below.
                bookPath = strMsg.str1.substring("insertTailPageAD:".length());
                if (linkHandler != null) {
                    linkHandler.setAdId(bookPath);
                }
                reportChapAdShow(bookPath);
                return;
            }

            // Impression log uses type 1, and clicks use type 2. posid has the form
            // "<bookId>_pos_<chapterIndex>", e.g. "100_pos_3".
            ArrayMap<String, String> log = DeviceInfor.getBaseParams(getActivity());
            log.put("p1", Account.getInstance().getUserId());
            log.put("user", Account.getInstance().getUserName());
            log.put("type", String.valueOf(1));
            log.put("adid", strMsg.str1);
            log.put("posid", book.getBookItem().mBookID + "_pos_" + book.getCurrentChapterIndex());
            AdManager.getInstance().reportLog(getActivity(), 0, log);
        }

        if (book != null && book.getBookItem() != null) {
            String bookName = book.getBookItem().mName;
            String bookId = String.valueOf(book.getBookItem().mBookID);
        }

    }

    private void onAdClicked(JNIMessageStrs strMsg, int int1, int int2) {

        String adId = strMsg.str1;

        // The chapter tag is set only for ChapterPatchBook and a non-empty id.
        if (book instanceof ChapterPatchBook) {
            if (!TextUtils.isEmpty(adId)) {
                ((ChapterPatchBook) book).setChapterTag(adId);
            }
        }

        if (!TextUtils.isEmpty(adId)) {
            ArrayMap<String, String> log = DeviceInfor.getBaseParams(getActivity());
            log.put("p1", Account.getInstance().getUserId());
            log.put("user", Account.getInstance().getUserName());
            log.put("type", String.valueOf(2));
            log.put("adid", adId);
            log.put("posid", book.getBookItem().mBookID + "_pos_" + book.getCurrentChapterIndex());
            AdManager.getInstance().reportLog(getActivity(), 0, log);
        }

        if (book != null && book.getBookItem() != null) {
            String bookName = book.getBookItem().mName;
            String bookId = String.valueOf(book.getBookItem().mBookID);
        }
    }

    private void onMenuClick(int index) {
        showReadMenu();
        BEvent.event("bkmu");
    }

    private void showImageAd(JNIMessageStrs strMsg, int int1, Rect rect, boolean singleTapUp) {

        if (layoutCore.isHtmlFeePageCur()) {
            return;
        }

        // No image viewer is shown on a fee page or while a saved chapter page tag exists.
        if (!TextUtils.isEmpty(getSavedChapterPageTag())) {
            return;
        }

        // A copy, so shifting it leaves the caller's rect unchanged.
        Rect rect1 = new Rect(rect);

        // Before KitKat, with the system bar shown, the rect moves down by the status bar height.
        // For example, a 50 px bar turns top 100 into 150.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            int statusHeight = Util.getStatusBarHeight();
            rect1.top += statusHeight;
            rect1.bottom += statusHeight;
        }
        adController = new ImageViewer(getActivity(), contentFrame, rect1, new PinchImageView.onImageViewStateChangeListener() {

            @Override
            public void onShareHide() {
            }

            @Override
            public void onShareShow() {
            }

            @Override
            public void onImageViewShow() {
            }

            @Override
            public void onImageViewDismiss() {
                // Drops the reference once the viewer is dismissed.
                adController = null;
            }

        });

        adController.show(layoutCore, strMsg.str1, strMsg.str2, singleTapUp, false);

    }

    class CallbackKeys {
        static final String CALLBACK_KEY = "callback";
        static final String DATA_KEY = "data";
        static final String BEFORE_CLOSE_KEY = "before_close";
        static final String LOCATION_KEY = "location";
    }

    class CancelListener implements APP.ProgressDialogListener {

        @Override
        public void onCancel(Object param) {

            // param must be the String key of the chapter download. Any other type throws
            // ClassCastException here.
            ChapDownloadManager.getInstance().cancelDownload((String) param);
            layoutCore.onStopAutoScroll();
            layoutCore.notifyDownLoadChapFinish(false);

        }

    }

    private static class ReadHolder extends IdeaItemHolder {

        public TextView mTipView;

    }

    static class ButtonBrightnessHelper {

        private static Field buttonBrightnessField;

        /**
         * The lookup result is cached. After a failure the field stays null, so the next call
         * retries.
         */
        static boolean initButtonBrightnessField() {
            if (buttonBrightnessField != null)
                return true;
            try {
                buttonBrightnessField = Class.forName(
                        "android.view.WindowManager$LayoutParams")
                        .getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                LOG.e(e);
            } catch (NoSuchFieldException e) {
                LOG.e(e);
            }
            return false;
        }

        static void setButtonBrightness(WindowManager.LayoutParams winParams,
                                        float value) {
            // Does nothing until initButtonBrightnessField() has succeeded.
            if (buttonBrightnessField == null)
                return;
            try {
                buttonBrightnessField.setFloat(winParams, value);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }
    }

    /**
     * Holds the fragment weakly so pending idea loads do not keep it alive.
     */
    private static class ConfigChangeObserver implements IdeaManager.ChapterIdsCallback {

        private WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeObserver(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }

        @Override
        public void onChapterIdsLoaded(boolean added, ArrayList<Integer> chapterIds) {
            // Results arriving after the fragment is gone or without a layoutCore are dropped.
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null)
                return;
            // chapterIndex is autoboxed, so contains compares by value. chapterIds must be
            // non-null.
            if (chapterIds.contains(fragmentRef.get().chapterIndex)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().scheduleRefreshPage();
            }
        }
    }
}
