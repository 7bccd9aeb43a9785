package com.torbedor.iReader.read.ui;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.DB.TmpBookPrefs;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.chaprec.BookRecCard;
import com.torbedor.iReader.chapserialbook.ChapSerialBookManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.plugin.Dict2Plugin;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fetcher.TripleTextBean;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.view.BookBrowserAudioLayout;
import lorneza.FreeChargeManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<ReadFeePresenter>
        implements JNIChapterGraphKeywordCallback, JNIEventCallback, JNITokenLoader,
        GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {

    public static boolean sFlagA;
    public static boolean sFlagC;

    // Core Objects
    public LayoutCore layoutCore;
    public BookView bookView;
    private int[] pageMargins = new int[]{0, 0, 0, 0};
    private int dividerPadding = Util.dipToPixel2(6);

    private boolean isExiting;
    public BaseBook book;
    private IAdView bottomAdView2;
    private IAdView mTopAdView;
    private IAdView mBottomAdView;
    private IAdView bannerAdView;
    private IAdView footerAdView;
    private String adId;
    private ArrayMap<String, String> mAdHtmlKeys = new ArrayMap<>();
    private ArrayMap<String, RectF> mAdRectMap = new ArrayMap<>();
    private ChapSerialBookManager mChapSerialBook;
    private boolean chapterStartAdShown;
    public boolean mFlagB;
    private TripleTextBean mCoverInfo;
    private Bitmap mCoverBitmap;
    public String bookPath2;
    private boolean isFinishedFlag;
    private boolean isPaused2;
    private boolean isPaused;

    private IdeaManager ideaManager;
    private DictPlugin mPluginHelper;
    private Dict2Plugin dictPlugin;
    private TtsController ttsController;

    private boolean isDictReady = false;
    private boolean isDictAvailable = true;
    private int lastPageIndex2 = -1;

    private float fontScale;
    private boolean mFlagO;

    private ReadDuration taskManager;
    private Activity_BookBrowser_TXT txtActivity;
    private boolean mNeedRefresh;
    private ValueAnimator mAnimator;
    private String pageKey;

    public BookRecCard chapterRecord;
    private ReadDuration mAuxTask;

    private BookBrowserAudioLayout audioLayout;


    /**
     * Holds the fragment weakly so a pending chapter-id callback does not keep a closed reader
     * alive; every call re-reads the reference and stops if it was cleared.
     */
    private static class ConfigChangeObserver implements IdeaManager.ChapterIdsCallback {

        private WeakReference<BookBrowserFragment> fragmentRef;

        public ConfigChangeObserver(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChapterIdsLoaded(boolean asc, ArrayList<Integer> chapterIdList) {

            // Returns without effect if the fragment is gone or its layout core is null, so a late
            // callback after teardown cannot touch the layout core.
            if (fragmentRef == null || fragmentRef.get() == null
                    || fragmentRef.get().layoutCore == null) {
                return;
            }

            // The int is boxed and compared by value; the config is re-applied and a refresh
            // scheduled only when the current chapter is among the reported ids.
            if (chapterIdList.contains(fragmentRef.get().chapterIndex)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().scheduleRefreshPage();
            }
        }

    }

    private int currentChapterId;

    private void openBbsFromMenu() {
        getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {

                // 设置上报参数
                ArrayMap<String, String> properties = new ArrayMap<String, String>();
                properties.put("pos",
                        String.valueOf(BID.MenuPosition.bookview_top_menu.ordinal()));
                properties.put("bid",
                        String.valueOf(book.getBookItem().mBookID));
                properties.put("cid",
                        String.valueOf(layoutCore.getChapIndexCur() + 1));
                BEvent.event("bkmu14", properties);

                // May be -1 when no chapter item is current. The reported cid above comes from the
                // chapter index plus one instead.
                int cid = BookBrowserFragment.this.getCurrentChapterId();
                String url = URL.URL_BOOK_BBS + book.getBookItem().mBookID
                        + "&cid=" + cid
                        + "&pk=client_readMenu";
                OnlineNavigator.startWebPageImmediate(getActivity(), url, false, false);
            }
        }, 250);
    }

    /**
     * Returns the 1-based chapter id, or -1 when the current catalog item is not a ChapterItem.
     * instanceof already rejects null.
     */
    public int getCurrentChapterId() {
        Object ci = layoutCore.getCatalogItemCur();
        if (ci != null && ci instanceof ChapterItem) {
            ChapterItem chapterItem = (ChapterItem) ci;
            return (chapterItem.getId() + 1);
        }
        return -1;
    }

    /**
     * Returns an empty string instead of null when there is no current ChapterItem.
     */
    public String getCurrentChapterName() {
        Object ci = layoutCore.getCatalogItemCur();
        if (ci != null && ci instanceof ChapterItem) {
            ChapterItem chapterItem = (ChapterItem) ci;
            return (chapterItem.getName());
        }
        return "";
    }

    @Override
    public String onLoadInformationIdeaCountEvent(int idx1, float s1, int idx2, float s2) {

        int count = 0;
        float s3 = s2;
        try {
            // Compares raw indices; the +1 below turns the 0-based idx1 into the 1-based id the
            // idea manager is called with.
            if (idx1 != idx2) {// 如果是不同章节，则获取到章节尾部
                s3 = 1;
            }
            count = ideaManager.countPercentIdeas(idx1 + 1, s1, s3);
        } catch (Exception e) {
            LOG.e(e);
        }
        return String.valueOf(count);
    }

    //书籍同源推荐
    private boolean shouldShowBookRelationTip() {
        // The tip is shown only while mNeedRefresh is true and the per-pageKey counter is below 3
        // (0, 1 or 2). The counter is not incremented here.
        return mNeedRefresh && TmpBookPrefs.getInstance().getInt("bookRelation" + pageKey, 0) < 3;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The flag is true exactly when the device is in landscape.
        boolean isPortrait = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
        intent.putExtra("disable_exit_anim", isPortrait);
        super.startActivityForResult(intent, requestCode);
        // Only the for-result launch stops the read-duration task.
        taskManager.stop(false);
    }

    @Override
    public void startActivity(Intent intent) {
        boolean isPortrait = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
        intent.putExtra("disable_exit_anim", isPortrait);
        super.startActivity(intent);
    }

    public void showAutoScrollTip() {
        // Throws NumberFormatException if the version string is not numeric.
        int requireShowNum = Integer.parseInt(Device.APP_UPDATE_VERSION);
        // A missing counter defaults to the current version number. The toast shows while the
        // counter is in [version, version+3), which is three times at most: for version 100,
        // counts 100, 101 and 102 show the tip and 103 stops. A stored value below the version
        // never shows it.
        int oldNum = SPHelperTemp.getInstance().getInt("AutoScrollNum", requireShowNum);
        if (oldNum >= requireShowNum) {
            if (oldNum < requireShowNum + 3) {
                ++oldNum;
                SPHelperTemp.getInstance().setInt("AutoScrollNum", oldNum);
                APP.showToast(R.string.tip_auto_scroll);
            }
        }
    }

    class CallbackKeys {
        static final String CALLBACK_KEY = "callback";
        static final String DATA_KEY = "data";
        static final String BEFORE_CLOSE_KEY = "before_close";
        static final String LOCATION_KEY = "location";

        CallbackKeys() {
        }
    }

    public void fixStatusBarForApi18() {
        // Runs only on API 18, and only when the read config hides the system bar.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                txtActivity.showSystemStatusBar();
            }
        }
    }

    private boolean isSpecialBookType() {
        if (book != null && book.getBookItem() != null
                && book.getBookItem().mType == 24) {
            return true;
        }
        return false;
    }

    /**
     * dict2 takes precedence. The older dict plugin is created only when dict2 is not installed,
     * so mPluginHelper stays null in that case, and nothing is initialised when neither is
     * installed.
     */
    private void initDictPlugin() {
        dictPlugin = (Dict2Plugin) PluginFactory.createPlugin("plugin_dict2");
        if (isDict2PluginInstalled()) {
            dictPlugin.initDict();
        } else {
            mPluginHelper = (DictPlugin) PluginFactory.createPlugin("plugin_dict");
            if (isDictPluginInstalled()) {
                DictWrapper.initDict(PluginUtil.getPlugDir("plugin_dict"), true);
                core.setDictPath(PluginUtil.getPlugDir("plugin_dict") + "dict.utf8.xdb");
            }
        }
    }

    /**
     * Installed means the plugin object exists, plugin.meta is present in its directory, and
     * isInstall(0, false) agrees.
     */
    private boolean isDictPluginInstalled() {
        return mPluginHelper != null && FILE.isExist(PluginUtil.getPlugDir("plugin_dict") + "plugin.meta") && mPluginHelper.isInstall(0, false);
    }

    private boolean isDict2PluginInstalled() {
        return dictPlugin != null && FILE.isExist(PluginUtil.getPlugDir("plugin_dict2") + "plugin.meta") && dictPlugin.isInstall(0, false);
    }


    @Override
    public JNIHtmlItem onLoadFeeHtml(int chapterIndex) {
        // When isDictAvailable is false, only the current chapter can get a fee page.
        if (!isDictAvailable && book.getCurrentChapterIndex() != chapterIndex) {
            return null;
        }
        if (!isSpecialBookType()) {
            return null;
        }
        if (book.isFineBook()) {
            return null;
        }
        // The cast assumes that every book of type 24 is a SerializedEpubBook; any other class
        // would throw ClassCastException here.
        if (!((SerializedEpubBook) book).isChapterMissing(chapterIndex)) {
            return null;
        }
        if (FeeManager.isAutoOrderBook(book.getBookItem().mBookID)) {
            return null;
        }
        if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
            return null;
        }
        return mPresenter.loadChapterHtml(String.valueOf(book.getBookItem().mBookID),
                chapterIndex, book.getCurrentChapterIndex());
    }

    @Override
    public JNIHtmlItem onLoadPagePatchHtml(int chapterIndex, int pageIndex, boolean isChapterLastPage, boolean isNextFlip) {
        LOG.D("onLoadPagePatchHtml",
                "chapterIndex: " + chapterIndex + ", pageIndex; " + pageIndex + ", isChapterLastPage; " + isChapterLastPage + ", isNextFlip; " + isNextFlip);
        if (mPresenter != null && isNextFlip) {
            mPresenter.loadDriftBottlePage(this, pageKey, chapterIndex, pageIndex, isChapterLastPage, null);
        }
        if (mChapSerialBook != null) {
            chapterStartAdShown = mChapSerialBook.hasTempChapter(chapterIndex, pageIndex);
        }
        // In free mode a token expiry of -1 for the chapter means no patch page is produced.
        if (FreeControl.getInstance().isCurrentFreeMode()) {
            if (layoutCore.getTokenExpireTime(chapterIndex) == -1) {
                return null;
            }
        }
        // No ads are loaded or inserted while auto-scrolling or when canUseTts reports true.
        if (!layoutCore.mIsAutoScrolling && !FreeChargeManager.getInstance().canUseTts(ttsController, layoutCore)) {
            JNIHtmlItem item = null;
            //广告
            if (mPresenter != null) {
                // Ad calls take the normalized chapter index, while layout-core calls keep the raw
                // one.
                int ndx = book.normalizeChapterIndex(chapterIndex);
                //检测是否要执行广告加载操作
                if (AdUtil.isLoadAdInsert(bottomAdView2, ndx, pageIndex, isChapterLastPage, isNextFlip, getBookIdString(), getBookName2(), isReadingBlocked())) {
                    AdUtil.loadAd(bottomAdView2, ndx, pageIndex, isChapterLastPage, isNextFlip, getBookIdString(), getBookName2());
                }
                if (AdUtil.isLoadAdInsertParagraphs(mTopAdView, ndx, pageIndex, getBookIdString(), getBookName2(), isReadingBlocked())) {
                    AdUtil.loadAd(mTopAdView, ndx, pageIndex, isChapterLastPage, isNextFlip, getBookIdString(), getBookName2());
                }
                if (AdUtil.isLoadAdInsertParagraphs(mBottomAdView, ndx, pageIndex, getBookIdString(), getBookName2(), isReadingBlocked())) {
                    AdUtil.loadAd(mBottomAdView, ndx, pageIndex, isChapterLastPage, isNextFlip, getBookIdString(), getBookName2());
                }
                if (AdUtil.isLoadAdInsertParagraphs(bannerAdView, ndx, pageIndex, getBookIdString(), getBookName2(), isReadingBlocked())) {
                    AdUtil.loadAd(bannerAdView, ndx, pageIndex, isChapterLastPage, isNextFlip, getBookIdString(), getBookName2());
                }
                //检测并获取插屏广告页
                if (AdUtil.isShowAdInsert(bottomAdView2, ndx, pageIndex, isChapterLastPage, isNextFlip, getBookIdString(), isReadingBlocked())) {
                    item = AdUtil.getAdInsertHtml(bottomAdView2);
                }

                AdUtil.notifyCurrentIndex(mTopAdView, ndx, pageIndex, isChapterLastPage, isNextFlip, getBookIdString());
                AdUtil.notifyCurrentIndex(mBottomAdView, ndx, pageIndex, isChapterLastPage, isNextFlip, getBookIdString());
                AdUtil.notifyCurrentIndex(bannerAdView, ndx, pageIndex, isChapterLastPage, isNextFlip, getBookIdString());

                //加载章末广告
                if (!isReadingBlocked()) {
                    if (AdUtil.isLoadAdFooter(footerAdView, ndx, pageIndex, getBookIdString(), getBookName2(), isReadingBlocked())) {
                        AdUtil.loadAd(footerAdView, ndx, pageIndex, isChapterLastPage, isNextFlip, getBookIdString(), getBookName2());
                    }
                }
            }
            // Returning an interstitial page clears the "PAGES" rect so it is re-measured.
            if (item != null) {
                mAdRectMap.remove("PAGES");
            }
            return item;
        }
        return null;
    }

    /**
     * ad_text类的html插入
     * pageRect     整页的范围
     * visibleRect  可见内容的范围
     * pos 2 顶部段落广告，3 底部段落广告，4 章末广告
     */
    @Override
    public JNIHtmlItem onLoadPageAdHtml(int chapterIndex, int pageIndex, RectF pageRect, RectF visibleRect, int pos, boolean updateRect) {
        LOG.D("onLoadPageAdHtml", "chapterIndex: " + chapterIndex + ", pageIndex; " + pageIndex + ", pos; " + pos + ", insertedAd; " + updateRect);
        if (FreeControl.getInstance().isCurrentFreeMode()) {
            if (layoutCore.getTokenExpireTime(chapterIndex) == -1) {
                return null;
            }
        }
        // A fresh load first drops the key stored for this chapter/page, so a page that gets no ad
        // this time keeps no key.
        if (!updateRect) {
            mAdHtmlKeys.remove(getChapterPageKey(chapterIndex, pageIndex));
        }
        if (!layoutCore.mIsAutoScrolling && !FreeChargeManager.getInstance().canUseTts(ttsController, layoutCore)) {
            JNIHtmlItem item = null;
            String key = null;

            // Calls with updateRect set never build an item, so they always return null.
            if (mPresenter != null && !updateRect) {
                if (pos == 2) {
                    int ndx = book.normalizeChapterIndex(chapterIndex);
                    if (AdUtil.isShowAdInsertParagraph(mBottomAdView, ndx, pageIndex, getBookId2(), getBookName2(), book.getCurrentChapterIndex(), pos, isReadingBlocked())) {
                        item = AdUtil.getAdInsertHtmlParagraphs(mBottomAdView, ndx, pageIndex);
                        if (item != null) {
                            key = "INSERTCONTENT_TOP";
                        }
                    }
                } else if (pos == 3) {
                    int ndx = book.normalizeChapterIndex(chapterIndex);
                    if (AdUtil.isShowAdInsertParagraph(bannerAdView, ndx, pageIndex, getBookId2(), getBookName2(), book.getCurrentChapterIndex(), pos, isReadingBlocked())) {
                        item = AdUtil.getAdInsertHtmlParagraphs(bannerAdView, ndx, pageIndex);
                        if (item != null) {
                            key = "INSERTCONTENT_BOTTOM";
                        }
                    }
                } else if (pos == 4 && !isReadingBlocked()) { // 章末广告
                    int ndx = book.normalizeChapterIndex(chapterIndex);
                    if (AdUtil.isShowAdFooter(footerAdView, ndx, getBookIdString(), isReadingBlocked())) {
                        String html = AdUtil.getAdFooterHtml(footerAdView, ndx);

                        if (!TextUtils.isEmpty(html)) {
                            try {
                                item = new JNIHtmlItem();
                                item.htmlPath = "";
                                // getBytes with a charset name declares
                                // UnsupportedEncodingException. On any failure the item is null
                                // and no key is recorded.
                                item.htmlData = html.getBytes("utf-8");
                            } catch (Exception e) {
                                LOG.E("log", e.getMessage());
                                item = null;
                            }
                        }
                        if (item != null) {
                            key = "READ_CPT_END";
                        }
                    }
                } else {
                    // The paragraph ad needs more than 22% of the page to be free. Page 1000 and
                    // visible 700 give r=0.3, which qualifies; visible 800 gives 0.2, which does
                    // not.
                    float delta = pageRect.height() - visibleRect.height();
                    float r = delta / pageRect.height();
                    if (r > 0.22f) {
                        int ndx = book.normalizeChapterIndex(chapterIndex);
                        if (AdUtil.isShowAdInsertParagraph(mTopAdView, ndx, pageIndex, getBookId2(), getBookName2(), book.getCurrentChapterIndex(), pos, isReadingBlocked())) {
                            item = AdUtil.getAdInsertHtmlParagraphs(mTopAdView, ndx, pageIndex);
                            if (item != null) {
                                key = "READ_CPT_TEXT";
                            }
                        }
                    }
                }
            }

            // Records which ad occupies this chapter/page and clears that key's rect so it is
            // measured again.
            if (!updateRect && !TextUtils.isEmpty(key)) {
                mAdHtmlKeys.put(getChapterPageKey(chapterIndex, pageIndex), key);
                mAdRectMap.remove(key);
            }

            return item;
        }
        return null;
    }


    /**
     * 重新加载章节收费页
     */
    public void reloadChapterFeeHtml(final int chapterIdx) {
        if (book.isFineBook()) {
            return;
        }
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                int[] chapterPos = null;
                if (chapterIdx == -1) {
                    chapterPos = new int[]{book.getCurrentChapterIndex()};
                } else if (chapterIdx == -2) {

                } else {
                    chapterPos = new int[]{chapterIdx - 1};
                }

                if (layoutCore.reloadFeeHtml(chapterPos)) {
                    layoutCore.onRefreshPage(true);
                }
                checkToShowChapterStartAd(false, false);
            }
        });
    }

    @Override
    public boolean onBackPress() {
        handleBackExit();
        return true;
    }

    /**
     * The exit page is offered only in portrait, for a book that is not new, and when the stored
     * fee-dialog time falls on a different day; otherwise the screen just finishes.
     */
    private void handleBackExit() {
        if (txtActivity != null && txtActivity.isScreenPortrait()
                && book != null && !book.isNewBook() && canShowSavePrompt()) {
            loadExitPage();
        } else {
            finish();
        }
    }

    private boolean canShowSavePrompt() {
        return mPresenter != null && mPresenter.isDifferentDay(SPHelperTemp.getInstance().getLong(mPresenter.getCheckFeeDialogTimeKey()
                , 0));
    }

    /**
     * Missing secondary or extra cover text triggers a fee check. A live cached bitmap opens the
     * dialog directly; otherwise a progress dialog is shown and trackListenBookExpose is called
     * with the cached text.
     */
    private void loadExitPage() {
        if (mCoverInfo == null || TextUtils.isEmpty(mCoverInfo.secondary)
                || TextUtils.isEmpty(mCoverInfo.extra)) {
            APP.showProgressDialog("加载中...");
            mPresenter.checkUserFee(false);
        } else if (mCoverBitmap != null && !mCoverBitmap.isRecycled()) {
            showChapterEndDialog(mCoverInfo.primary, mCoverBitmap, mCoverInfo.extra);
        } else {
            APP.showProgressDialog("加载中...");
            trackListenBookExpose(mCoverInfo.primary, mCoverInfo.secondary, mCoverInfo.extra);
        }
    }


    public boolean isReadingBlocked() {
        return book != null && book.isFineBook();
    }

    /**
     * File flags are read at call time, so a before and an after call show how a rename changed
     * them. Paths are written only in the before entry. U+FF1B, a fullwidth semicolon, separates
     * the two files.
     */
    private String buildRenameLog(String pathSrc, String pathDst, boolean before) {
        StringBuilder sb = new StringBuilder();
        sb.append(before ? "Rename Before, " : "Rename After, ");
        File fileZero = new File(pathSrc);

        sb.append("fileZero=");
        if (before) {
            sb.append(pathSrc);
        }
        sb.append(", ");
        sb.append("isHidden=").append(fileZero.isHidden());
        sb.append(", ");
        sb.append("exists=").append(fileZero.exists());
        sb.append(", ");
        sb.append("canRead=").append(fileZero.canRead());
        sb.append(", ");
        sb.append("canWrite=").append(fileZero.canWrite());
        sb.append(" ");
        sb.append("\uFF1B");
        sb.append(" ");
        File fileNew = new File(pathDst);

        sb.append("fileNew=");
        if (before) {
            sb.append(pathDst);
        }
        sb.append(", ");
        sb.append("isHidden=").append(fileNew.isHidden());
        sb.append(", ");
        sb.append("exists=").append(fileNew.exists());
        sb.append(", ");
        sb.append("canRead=").append(fileNew.canRead());
        sb.append(", ");
        sb.append("canWrite=").append(fileNew.canWrite());
        return sb.toString();
    }

    private void onChapterDownloadFinished(final int ndx, int x, boolean success) {
        layoutCore.notifyDownLoadChapFinish(true);
    }

    public void hideNavigationBar() {
        // The navigation bar stays open while any of these four windows is showing.
        if (mControl.isShowing(900000001) || mControl.isShowing(900000000)
                || mControl.isShowing(800000000) || mControl.isShowing(900000004)) {
            return;
        } else {
            SystemBarUtil.closeNavigationBar(getActivity());
        }
    }
}
