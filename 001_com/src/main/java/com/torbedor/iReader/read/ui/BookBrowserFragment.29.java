package com.torbedor.iReader.read.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.chaprec.BookRecCard;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PluginLauncher;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fetcher.AudioBookBean;
import com.torbedor.iReader.ui.fetcher.TripleTextBean;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ReadFeePresenter;
import com.torbedor.iReader.ui.view.BookBrowserAudioLayout;
import adapter.ChapterCataloguePanel;
import lorneza.FreeChargeManager;
import app.dorsalor.ChapterAdvLoader;
import app.readorder.ChapPackDownloadTask;
import app.readorder.DrmTokenTask;
import app.readorder.OrderDispatcher;
import app.readorder.ReadOrderManager;
import observer.Observer2;
import java.lang.reflect.Field;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<ReadFeePresenter> implements
        JNIChapterGraphKeywordCallback, JNIEventCallback, JNITokenLoader,
        GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {

    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public BookView bookView;
    public BaseBook book;

    public String bookPath2;
    private String bookPath;
    public BookRecCard chapterRecord;

    private ChapterCataloguePanel mBookInfoProvider;
    private GuideUI mGuideUI;
    public static boolean sFlagA;
    public static boolean sFlagC;
    public boolean mFlagB;
    private AdProxy adProxy;
    private boolean isPaused;

    private InsertPageAdContainerFrameLayout insertPageAdContainer;

    private AdFrameLayout adContainer;
    private ReadDuration taskManager;

    public static final String DICT_FILE_NAME = "dict.utf8.xdb";
    private boolean isFinishedFlag;
    private boolean isTextSelected;
    private boolean mNeedRefresh;
    private TtsController ttsController;
    private CountDownTimer mCountDownTimer;
    private boolean nightMode;

    private String fallbackBookId;
    private boolean hasAudioInfo;
    private boolean audioInfoLoaded;
    private BookBrowserAudioLayout audioLayout;
    private ValueAnimator mAnimator;
    private boolean batchOrderPending;
    private boolean audioCheckPosted;

    private boolean mIsChapPageAdvInserted = false;
    private int lastPageIndex2 = -1;

    boolean flagN = false;
    private boolean flagI;
    private String pageKey;

    private TripleTextBean mCoverInfo;
    private Bitmap mCoverBitmap;

    private View rootView;

    private IAdView mTopAdView;
    private IAdView mBottomAdView;

    private IAdView bannerAdView;
    private IAdView chapterStartAdView;
    private IAdView footerAdView;

    private IAdView bottomAdView;
    private ReadBottomAdView mBottomAdView2;

    private boolean shouldShowAudioLayout2;

    private int currentChapter = -1;
    private String drmErrorRemark;

    private IAdView chapterStartAdViewSecond;

    private IAdView chapterEndAdView;


    private Time mTime = new Time();

    private String mCurrentPageKey;
    private RectF mActiveAdRect;
    private ArrayMap<String, String> mAdHtmlKeys = new ArrayMap<>();
    private ArrayMap<String, RectF> mAdRectMap = new ArrayMap<>();

    class CallbackParams {
        static final String CALLBACK = "callback";
        static final String DATA = "data";
        static final String BEFORE_CLOSE = "before_close";
        static final String LOCATION = "location";

        CallbackParams() {
        }
    }

    /**
     * The token is fetched on the calling thread and returned at once. drmErrorRemark is only
     * updated later, when the posted runnable runs on the UI thread.
     */
    @Override
    public byte[] loadToken(int i, int i1) {
        final StringBuilder builder = new StringBuilder();
        byte[] result = DrmTokenTask.getDrmToken(i, i1, builder);
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                drmErrorRemark = builder.toString();
            }
        });
       return result;
    }

    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        ButtonBrightnessHelper() {
        }

        /**
         * Looks up buttonBrightness by reflection once and caches it in a static field. Returns
         * false when the class or field is absent.
         */
        static boolean initButtonBrightnessField() {
            if (buttonBrightnessField != null) {
                return true;
            } else {
                try {
                    Class localClass = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = localClass.getField("buttonBrightness");
                    return true;
                } catch (ClassNotFoundException e) {
                    LOG.e(e);
                } catch (NoSuchFieldException e) {
                    LOG.e(e);
                }
                return false;
            }
        }

        static void setButtonBrightness(WindowManager.LayoutParams lp, float value) {
            // Does nothing until initButtonBrightnessField has succeeded.
            if (buttonBrightnessField == null) {
                return;
            }
            try {
                buttonBrightnessField.setFloat(lp, value);
            } catch (IllegalArgumentException e) {
                LOG.e(e);
            } catch (IllegalAccessException e) {
                LOG.e(e);
            }
        }
    }

    /**
     * Null when no catalogue panel exists, and that null is passed on to the pack download.
     */
    public ChapPackDownloadTask.DownloadProgressListener getReadInfo() {
        if (mBookInfoProvider != null) {
            return mBookInfoProvider.getDownloadListener();
        }
        return null;
    }

    public Observer2 getPageInfo() {
        if (mBookInfoProvider != null) {
            return mBookInfoProvider.getPackAcceptListener();
        }
        return null;
    }

    /**
     * 收到整本章节包的计费信息
     *
     * @param msg
     */
    private void onChapPackFeeResult(Message msg) {
        if (!isSpecialBookType() || msg.obj == null || !(msg.obj instanceof ChapPackFeeInfo)) return;
        ChapPackFeeInfo chapPackFeeInfo = (ChapPackFeeInfo) msg.obj;
        // A start past the end means the order failed. The fee page is reopened only when the
        // catalog is non-empty and startIndex falls inside it.
        if (chapPackFeeInfo.startIndex > chapPackFeeInfo.endIndex) {
            APP.showToast(APP.getResources().getString(R.string.chap_download_buy_fail));
            int catalogCount = layoutCore.getCatalogCount();
            if (catalogCount > 0 && chapPackFeeInfo.startIndex <= catalogCount) {
                if (mControl != null && mControl.isShowing(900000008)) {
                    mControl.dissmiss(900000008);
                }
                openFeePage(0, true);
                return;
            }
            return;
        }
        // 区间内没有缺失的章节时为 true
        boolean allDownloaded = false;
        // An empty assetInfo, or any parse error swallowed below, leaves allDownloaded false, so
        // the pack download is posted.
        if (!StringUtil.isEmpty(chapPackFeeInfo.assetInfo)) {
            try {
                boolean missing = false;
                String[] packs = chapPackFeeInfo.assetInfo.split(",");
                int size = packs.length;
                for (int i = 0; i < size; i++) {
                    String[] startAndEndIndex = packs[i].split("-");
                    // Entries that do not split into exactly two numbers are ignored rather than
                    // treated as missing.
                    if (startAndEndIndex.length == 2) {
                        int endIndex = Integer.parseInt(startAndEndIndex[1].trim());
                        // Only ranges that reach startIndex matter. The range start is clamped up
                        // to startIndex, so chapters before the request are never checked.
                        if (endIndex >= chapPackFeeInfo.startIndex) {
                            int startIndex = Integer.parseInt(startAndEndIndex[0].trim());
                            if (startIndex <= endIndex) {
                                if (startIndex <= chapPackFeeInfo.startIndex) {
                                    startIndex = chapPackFeeInfo.startIndex;
                                }
                                for (; startIndex <= endIndex; startIndex++) {
                                    // Ranges in assetInfo are 1-based and the book's chapter index
                                    // is 0-based, hence the minus one. With assetInfo "1-3,5-8"
                                    // and startIndex 6, the range 1-3 is skipped and chapters 6 to
                                    // 8 are checked as indexes 5 to 7.
                                    if (((SerializedEpubBook) book).isChapterMissing(startIndex - 1)) {
                                        missing = true;
                                        break;
                                    }
                                }
                            }

                            if (missing) {
                                break;
                            }

                        }
                    }
                }
                allDownloaded = !missing;
            } catch (Exception e) {
            }
        }

        if (!allDownloaded) {
            OrderDispatcher.getInstance().postChapPackDownloadByIdPath(1, "", chapPackFeeInfo,
                    getPageInfo(), getReadInfo());
        } else {
            if (mControl != null && mControl.isShowing(900000008)) {
                mControl.dissmiss(900000008);
            }
            openFeePage(0, true);
        }
    }

    private void downloadChapterPack() {
        if (!isSpecialBookType() || !batchOrderPending || book == null) return;
        String chapPackTaskKey1 = SerializedEpubHelper.getChapPackTaskKey1(getBookIdString());
        // Either task key already queued means a pack download for this book is in flight, so no
        // duplicate is posted.
        if (ReadOrderManager.getInstance().getTask(chapPackTaskKey1) != null) {
            return;
        }
        String chapPackTaskKey2 = SerializedEpubHelper.getChapPackTaskKey2(getBookIdString());
        if (ReadOrderManager.getInstance().getTask(chapPackTaskKey2) != null) {
            return;
        }
        // Scans forward from the current chapter to the first missing one. If none is missing,
        // start ends at getTotalPages().
        int start = book.getCurrentChapterIndex();
        for (; start < book.getTotalPages(); start++) {
            if (((SerializedEpubBook) book).isChapterMissing(start)) {
                break;
            }
        }
        // Converts the 0-based index to the 1-based startIndex of the fee info. Current chapter 4
        // with chapter 6 missing gives startIndex 7.
        start = start + 1;
        ChapPackFeeInfo chapPackFeeInfo = new ChapPackFeeInfo();
        chapPackFeeInfo.bookId = getBookIdInt();
        chapPackFeeInfo.bookName = getBookName2();
        chapPackFeeInfo.startIndex = start;
        String url = URL.URL_EBK3_KEY_DOWNLOAD + getBookIdString();
        url = URL.appendURLParam(url);
        OrderDispatcher.getInstance().postChapPackDownloadByIdPath(1, url, chapPackFeeInfo,
                getPageInfo(), getReadInfo());
    }

    private void insertChapPageAd() {
        LOG.D("chapad2", "insertChapPageAdv mIsChapPageAdvInserted: " + mIsChapPageAdvInserted);
        if (mIsChapPageAdvInserted || book == null || book.getBookItem() == null) {
            LOG.D("chapad2", "insertChapPageAdv not valid, so return");
            return;
        }
        // Set before loading, so chapter page ads are loaded at most once per fragment, even if
        // loading later fails.
        mIsChapPageAdvInserted = true;
        ChapterAdvLoader advLoader = new ChapterAdvLoader(layoutCore, book.getBookItem().mBookID);
        advLoader.loadChapterAdv();
    }

    private void reportChapAdShow(String s) {
        LOG.D("chapad2", "reportChapAdShowEvent mBook: " + book + " adId: " + s);
        if (book == null || book.getBookItem() == null) {
            return;
        }
        String bid = "" + book.getBookItem().mBookID;
        String name = book.getBookItem().mName;
        Map<String, String> clickProperties = new ArrayMap<>();
        clickProperties.put("page_type", "reading");
        clickProperties.put("page_name", name);
        clickProperties.put("page_key", bid);
        clickProperties.put("cli_res_type", "show");
        clickProperties.put("block_type", "ad");
        clickProperties.put("block_id", s);
        BEvent.showEvent(clickProperties, true, null);
        LOG.D("chapad2", "reportChapAdShowEvent done, bookId: " + bid + " bookName: " + name + " adId: " + s);
    }

    /**
     * True only when the book's own id is "0" and fallbackBookId is also "0". A null fallback
     * makes this false.
     */
    public boolean isBookIdEmpty() {
        return "0".equals(getBookId2());
    }

    public String getBookId2() {
        String bookId = getBookIdString();
        // "0" stands for no id here, so fallbackBookId is used instead. It may be null.
        if ("0".equals(bookId)) {
            return fallbackBookId;
        }
        return bookId;
    }

    public void playChapterAudio(final AudioBookBean audio, boolean animate) {
        // Marked loaded even for empty or invalid data, so refreshAudioLayout will not request the
        // audio info again.
        if (!audioInfoLoaded) {
            audioInfoLoaded = true;
        }
        if (audio == null || TextUtils.isEmpty(audio.bookId)
                || Integer.valueOf(audio.bookId) <= 0 || StringUtil.isBlank(audio.bookName)) {
            hideAudioLayout();
            this.hasAudioInfo = false;
            return;
        }
        // When no layout exists yet, hasAudioInfo keeps its previous value.
        if (audioLayout == null) return;
        this.hasAudioInfo = true;
        audioLayout.setData(audio);
        audioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "plugin://pluginwebdiff_bookstore/ClubDetailFragment?id=" + audio.bookId + "&name=" + audio.bookName + "&reqType=26&tryPlay=" + audio.isAutoPlay();
                PluginLauncher.open(getActivity(), url, null, -1, true);
                mPresenter.reportAudioClick(getBookId2(), getBookName2(), audio.bookId, audio.bookName, "bk");
            }
        });

        audioLayout.setOnPlayBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audio.isCurrentlyPlaying()) {
                    audioLayout.pausePlayback();
                    mPresenter.reportAudioClick(getBookId2(), getBookName2(), audio.bookId, audio.bookName, "pause");
                } else {
                    mPresenter.reportAudioClick(getBookId2(), getBookName2(), audio.bookId, audio.bookName, "play");
                    // A net type of -1 is treated as offline. Otherwise a paused session is
                    // resumed, and a fresh play starts only if resuming fails.
                    if (Device.getNetType() == -1) {
                        APP.showToast(R.string.tip_net_error);
                    } else if (!audioLayout.resumePlayback(mPresenter)) {
                        mPresenter.startPlay(audio, true);
                    }
                }
            }
        });

        if (canShowAudio()) {
            showAudioLayout(animate);
            mPresenter.reportAudioShow(getBookId2(), getBookName2(), audio.bookId);
        }
    }

    private void createAudioLayout() {
        audioLayout = new BookBrowserAudioLayout(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        lp.rightMargin = lp.leftMargin = Util.dipToPixel2(20);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // Provisional margin; showAudioLayout replaces it with one based on the book view's
        // height.
        lp.bottomMargin = (int) (PluginRely.getDisplayHeight() * 0.22F);
        audioLayout.setLayoutParams(lp);
        ((ViewGroup) rootView).addView(audioLayout);
        // Starts INVISIBLE rather than VISIBLE, so the first showAudioLayout call takes the
        // fade-in path.
        audioLayout.setVisibility(View.INVISIBLE);
    }

    private void showAudioLayout(boolean animate) {
        if (null == audioLayout || null == audioLayout.getParent()) {
            createAudioLayout();
        }
        // Places the layout 22% of the book view's height above its bottom, plus any gap below the
        // book view, rounded to nearest. Height 2000 with a 100px gap gives 540.
        int margin = (int) (bookView.getHeight() * 0.22F + rootView.getBottom() - bookView.getBottom() + 0.5F);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) audioLayout.getLayoutParams();
        if (lp.bottomMargin != margin) {
            lp.bottomMargin = margin;
            audioLayout.setLayoutParams(lp);
        }
        if (audioLayout.getVisibility() == View.VISIBLE) {
            audioLayout.setAlpha(1);
            return;
        }
        if (!animate) {
            audioLayout.setAlpha(1);
            audioLayout.setVisibility(View.VISIBLE);
            return;
        }

        // The animator is built once and reused for every fade-in.
        if (null == mAnimator) {
            mAnimator = ValueAnimator.ofFloat(0, 1);
            mAnimator.setDuration(300);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Leaving the first page mid-fade hides the entry instead of finishing the
                    // fade.
                    if (!isAtBookStart()) {
                        // 已离开书首页时隐藏入口
                        hideAudioLayout();
                        return;
                    }
                    float value = (float) animation.getAnimatedValue();
                    audioLayout.setAlpha(value);
                }
            });

            mAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    audioLayout.setAlpha(1);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }

        // A fade already running is not restarted by repeated calls.
        if (!mAnimator.isRunning()) {
            audioLayout.setAlpha(0);
            audioLayout.setVisibility(View.VISIBLE);
            mAnimator.start();
        }
    }

    private void hideAudioLayout() {
        if (null != mAnimator && mAnimator.isRunning()) {
            mAnimator.cancel();
        }
        // Playback is stopped only for a visible layout. A layout still INVISIBLE from creation is
        // left untouched.
        if (null != audioLayout && audioLayout.getVisibility() == View.VISIBLE) {
            audioLayout.stopPlayback();
            audioLayout.setVisibility(View.GONE);
        }
    }

    private void refreshAudioLayout(boolean animate) {
        // Audio entries are considered only for books with mResourceType 0 and an attached view.
        if (getView() == null || book == null
                || book.getBookItem() == null || book.getBookItem().mResourceType != 0) {
            return;
        }
        if (canShowAudio()) {
            String bookId = getBookId2();
            // Without a usable id, neither showing, hiding nor loading takes place.
            if ("0".equals(bookId)) return;
            if (audioInfoLoaded) {
                if (hasAudioInfo) {
                    showAudioLayout(animate);
                } else {
                    hideAudioLayout();
                }
            } else {
                mPresenter.loadAudioInfo(bookId, animate);
            }
        } else {
            hideAudioLayout();
        }
    }

    private boolean canShowAudio() {
        return isAtBookStart()
                && !layoutCore.mIsAutoScrolling
                && ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3
                && ConfigMgr.getInstance().getReadConfig().mScreenDirection == 0;
    }

    private boolean isAtBookStart() {
        // All three must hold: chapter and page index at most 0, and no earlier page, so a page
        // before chapter 0 does not count.
        return layoutCore.getChapIndexCur() <= 0
                && layoutCore.getPageIndexCur() <= 0
                && !layoutCore.hasPrevPage();
    }

    private boolean isBookReadable() {
        return layoutCore != null
                && layoutCore.isBookOpened()
                && (mGuideUI == null || !mGuideUI.isShowing())
                && !layoutCore.mIsAutoScrolling
                && ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3
                && ConfigMgr.getInstance().getReadConfig().mScreenDirection == 0;
    }

    private boolean isGuideShowing() {
        return mGuideUI != null && mGuideUI.isShowing();
    }

    private boolean isPageAdAllowed() {
        return layoutCore != null
                && layoutCore.isBookOpened()
                && !layoutCore.mIsAutoScrolling
                && !layoutCore.isHtmlFeePageCur()
                && !FreeChargeManager.getInstance().isLayoutAllowed(ttsController, layoutCore);
    }

    private boolean isFreeChapterLocked() {
        return FreeControl.getInstance().isCurrentFreeMode()
                && layoutCore.getTokenExpireTime(layoutCore.getChapIndexCur()) == -1;
    }

    private void postCheckShowAudio() {
        LOG.D("READING_postCheckShowAudio", "postCheckShowAudio");
        // audioCheckPosted keeps repeated calls from stacking delayed checks. It is cleared inside
        // the runnable, so at most one check is pending.
        if (!audioCheckPosted && rootView != null && (isBookReadable() || isPageAdAllowed() || chapterEndAdView != null)) {
            audioCheckPosted = true;
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Readability is checked again after the 200 ms delay, since the state may
                    // have changed meanwhile.
                    if (isBookReadable()) {
                        refreshAudioLayout(true);
                    }

                    checkToShowChapterStartAd(false, false);
                    audioCheckPosted = false;

                    if (chapterEndAdView != null) {
                        updateChapterEndAd();
                    }
                }
            }, 200);
        }
    }

    private void updateChapterEndAd() {
        // The chapter end ad counts as shown only on a non-patch page whose last ad type is 4.
        boolean on = !layoutCore.isPatchPageCur() && layoutCore.getLashAdTypeCur() == 4;
        AdUtil.isChapterEndShown(chapterEndAdView,on,book.normalizeChapterIndex(layoutCore.getChapIndexCur()));
    }

    public void refreshReadView() {
        bookView.requestLayout();
        scheduleRefreshPage();
    }

    public void reloadChapter(final Runnable action) {
        // The chapter is reset at once, while the patch reload and refresh are posted to the main
        // handler.
        resetChapter(book.getCurrentChapterIndex());
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Skipped once the fragment has no activity. Any exception is swallowed, so action
                // may never be posted.
                if (getActivity() == null) return;
                try {
                    layoutCore.reloadChapterPatchItem(false);
                    refreshReadView();
                    postDelayedRefresh(action);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * 获取当前页的Tag值；
     */
    public String getChapterPageTag() {
        if (layoutCore != null) {
            if (layoutCore.isPatchPageCur()) {
                return "PAGES";
            }
            // Keys take the form "chapter#subpage", for example "3#2". Patch pages all share the
            // "PAGES" tag and never reach this lookup.
            String key = getChapterPageKey(layoutCore.getChapIndexCur(),layoutCore.getChapSubPageIndexCur());
            String tag = mAdHtmlKeys.get(key);
            if (!TextUtils.isEmpty(tag)) {
                return tag;
            }
        }
        return null;
    }

    /**
     * 保存当前页的Tag值；
     */
    public void saveChapterPageTag() {
        mCurrentPageKey = getChapterPageTag();
    }

    public String getSavedChapterPageTag() {
        return mCurrentPageKey;
    }

    /**
     * 记录广告图片的位置
     * @param rect 广告图片的位置
     */
    @Override
    public void setActiveAdImageRect(RectF rect) {
        LOG.E("activeAdImageRect: ","activeAdImageRect");
        if (rect != null) {
            // Copied so later changes to the caller's RectF do not alter the stored position.
            mActiveAdRect = new RectF(rect);
        } else {
            mActiveAdRect = null;
        }
    }

    public String getChapterPageKey(int chapIndex, int subPageIndex) {
        return chapIndex +"#"+ subPageIndex;
    }

    /**
     * 获取广告图片的位置信息，首次取值时把位置记到已保存的页面Tag下
     */
    public RectF takeActiveAdImageRect() {
        // Only the first rect recorded under a saved tag is kept. The pending rect is cleared on
        // every call, so a rect set before the tag was saved is dropped.
        if (mActiveAdRect != null && !TextUtils.isEmpty(mCurrentPageKey) && mAdRectMap.get(mCurrentPageKey) == null) {
            mAdRectMap.put(mCurrentPageKey,mActiveAdRect);
        }
        mActiveAdRect = null;
        // Returns the rect stored for the saved tag, possibly from an earlier call, or null when
        // none was recorded.
        return mAdRectMap.get(mCurrentPageKey);
    }

    public boolean isFreeAdMode() {
        // Requires the resolved id to differ from "0". A null id passes.
        return FreeControl.getInstance().isFreeModeAndShowAd() && !"0".equals(getBookId2());
    }

    public TtsController getTtsManager() {
        return ttsController;
    }

    public void loadImageAndShow(final String adId, String imgUrl ,final  String adTitle) {

        ZyImageLoader.getInstance().get(imgUrl, new ZyImageLoaderListener() {
            @Override
            public void onResponse(Bitmap bmp, String url, boolean isImmediate) {
                // The progress dialog is closed on both paths. A load error closes the fragment,
                // while a null or recycled bitmap goes to onImageLoadFailed.
                APP.cancelProgressDialog();
                if (bmp != null && !bmp.isRecycled()) {
                    showChapterEndDialog(adId, bmp, adTitle);
                } else {
                    onImageLoadFailed();
                }
            }

            @Override
            public void onError(Exception e, String url, Drawable drawable) {
                APP.cancelProgressDialog();
                finish();
            }
        }, 0, 0);
    }

    public void setCoverInfo(TripleTextBean info) {
        // Stored even when null. The bitmap arrives asynchronously, so mCoverBitmap may lag
        // behind, and a failed load keeps the previous one.
        this.mCoverInfo = info;
        if (info != null && !TextUtils.isEmpty(info.secondary)) {
            ZyImageLoader.getInstance().get(info.secondary, new ZyImageLoaderListener() {
                @Override
                public void onResponse(Bitmap bmp, String url, boolean isImmediate) {

                    mCoverBitmap = bmp;
                }

                @Override
                public void onError(Exception e, String url, Drawable drawable) {

                }
            }, 0, 0);
        }
    }

}
