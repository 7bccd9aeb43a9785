/*
 * Builds the extra content that the native layout core appends after a chapter, and manages
 * per-book helpers for chapter ads, gifts and vote tracking. openBook registers this object as the
 * core's patch-load callback, and the core then asks loadChapterFooter for a given chapter index.
 * That method gathers candidate items (circle text, vote item, author ad, gift, recommendation
 * card, reward-video button, ad footer) and chooses which of them go into the returned list. The
 * three helpers are created lazily from the book ID, and the public lifecycle methods and footer
 * building share them. rewardChapIndex and lastAdChapIndex carry state from one footer load to the
 * next.
 */
package com.torbedor.iReader.read.Book;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.util.ScanTool;
import com.torbedor.iReader.Platform.Collection.behavior.BookEventReporter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.business.rewardVideo.RewardVideoPreloader;
import com.torbedor.iReader.chaprec.BookRecCard;
import com.torbedor.iReader.chaprec.ChapterRec.LocalBookRecommendBean.BooksBean;
import com.torbedor.iReader.dorsalor.DorsaLorInfo;
import com.torbedor.iReader.dorsalor.ChapterAdvManager;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.HtmlTemplate;

import app.talrerio.TalreRioManager;
import app.gift.ChapterGiftLoader;
import app.gift.GiftEventReporter;
import app.gift.GiftResponse;
import app.reader.helper.ReadConfigHelper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class ChapterPatchBook extends AbstractBookReader implements JNIChapterPatchLoadCallback {
    /**
     * File-count threshold for the chapter directory; cleanChapDirIfNeeded deletes the directory's
     * files once the count goes above it.
     */
    private static final int MAX_CHAP_DIR_FILES = 15000;
    private ChapterAdvManager dorsaLorHelper;
    private ChapterGiftLoader dmHelper;
    private TalreRioManager fxHelper;
    private BookBrowserFragment browserFragment;
    /**
     * Chapter whose gift exposure was last reported, or -1 before any report, so repeated footer
     * loads for one chapter report the gift only once.
     */
    private int lastAdChapIndex = -1;
    /**
     * Chapter that last received a reward-video button, with MIN_VALUE meaning none; while it
     * equals the requested chapter, loadChapterFooter skips the ad-footer, gift and author-ad
     * branch.
     */
    public int rewardChapIndex = Integer.MIN_VALUE;

    protected ChapterPatchBook(String bookPath) {
        super(bookPath);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * loadChapterFooter reads render colours, recommendation cards, the ad view and TTS state from
     * this fragment; the reward and recommendation steps are skipped while it is null.
     */
    public void setFragment(BookBrowserFragment fragment) {
        this.browserFragment = fragment;
    }

    @Override
    public int getCurrentChapterIndex() {
        // Without a layout core the index falls back to 0.
        if (this.mLayoutCore == null) {
            return 0;
        }
        int index = super.getCurrentChapterIndex();
        // For book types 5 and 24 the inherited index is mapped through the core's catalog index,
        // and a negative result is clamped to 0.
        if (this.mLayoutCore.getBookInfo() != null && (this.mLayoutCore.getBookInfo().mBookType == 5 || this.mLayoutCore.getBookInfo().mBookType == 24)) {
            index = this.mLayoutCore.getChapterCatalogIndex(index);
            if (index < 0) {
                index = 0;
            }
        }
        return index;
    }

    /**
     * Returns early for a missing property, book ID 0, or a book flagged isFineBookNotFromEbk;
     * otherwise it reuses or creates the ad manager, reloads its cache, attaches the core and
     * reports the 1-based current chapter (index 3 becomes 4).
     */
    public void initChapterAdv() {
        if (this.mBookProperty == null || this.mBookItem.mBookID == 0 || isNotEbkFineBook()) {
            return;
        }
        if (this.dorsaLorHelper == null) {
            this.dorsaLorHelper = new ChapterAdvManager(String.valueOf(this.mBookItem.mBookID));
        }
        this.dorsaLorHelper.loadCache();
        this.dorsaLorHelper.setCore(this.mLayoutCore);
        this.dorsaLorHelper.onChapterChanged(getCurrentChapterIndex() + 1);
    }

    /**
     * The gift helper is created on first use; unlike the ad and vote helpers, it is not skipped
     * for flagged books.
     */
    public void setDmCallback(boolean pushDm, GiftResponse.ReceivedGift dm) {
        if (this.mBookProperty == null || this.mBookItem.mBookID == 0) {
            return;
        }
        if (this.dmHelper == null) {
            this.dmHelper = new ChapterGiftLoader(String.valueOf(this.mBookItem.mBookID));
        }
        this.dmHelper.updateGift(pushDm, dm);
    }

    /**
     * Loads votes for the 1-based current chapter and creates the vote helper if needed.
     */
    public void updateFxTracker() {
        if (this.mBookProperty == null || this.mBookItem.mBookID == 0 || isNotEbkFineBook()) {
            return;
        }
        if (this.fxHelper == null) {
            this.fxHelper = new TalreRioManager(String.valueOf(this.mBookItem.mBookID));
        }
        this.fxHelper.loadChapterVotes(getCurrentChapterIndex() + 1);
    }

    @Override
    protected int openBook() {
        // Registered before the inherited open runs, so any footer requests made while opening
        // reach this object.
        this.mLayoutCore.setChapterPatchLoadCallback(this);
        int result = super.openBook();
        cleanChapDirIfNeeded();
        // When no cover path is stored, the cover file derived from the book file is used only if
        // it exists on disk; otherwise the path stays null.
        if (this.mBookItem.mCoverPath == null) {
            String coverFile = PATH.getCoverPathName(this.mBookItem.mFile);
            if (new File(coverFile).exists()) {
                this.mBookItem.mCoverPath = coverFile;
            }
        }
        return result;
    }

    /**
     * Returns null when the stored circle text is empty, the raw template is missing or empty,
     * filling fails, or anything throws; otherwise it returns the filled template as UTF-8 bytes.
     */
    private JNIChapterPatchItem buildChapEndItem() {
        String text = SPHelper.getInstance().getString("circle_read_chap_end_text", null);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        InputStream is = APP.getAppContext().getResources().openRawResource(com.vellelor.xincao.likan.R.raw.bbs_gateway);
        if (is == null) {
            return null;
        }
        try {
            String html = Util.readString(is);
            if (TextUtils.isEmpty(html)) {
                return null;
            }
            ArrayMap<String, String> data = new ArrayMap<>();
            data.put("href", (URL.URL_BOOK_BBS + this.mBookItem.mBookID + "&pk=client_com_end").replace("http://", "iReaderStore://"));
            data.put("imgsrc", PATH.getCoverDir() + "bookfeed.png");
            data.put("content", text);
            String result = HtmlTemplate.fill(html, data);
            if (result == null) {
                return null;
            }
            return new JNIChapterPatchItem("", "", result.getBytes("utf-8"));
        } catch (Throwable th) {
            return null;
        }
    }

    @Override
    public List<JNIChapterPatchItem> loadChapterFooter(int chapIndex) {
        boolean adjacentChap;
        // Within one chapter of the current one: with current chapter 10, chapters 9, 10 and 11
        // are adjacent and 12 is not.
        if (Math.abs(chapIndex - getCurrentChapterIndex()) <= 1) {
            adjacentChap = true;
        } else {
            adjacentChap = false;
        }
        List<JNIChapterPatchItem> items = new ArrayList<>();
        JNIChapterPatchItem csItem = null;
        JNIChapterPatchItem realGiftItem = null;
        JNIChapterPatchItem adItem = null;
        JNIChapterPatchItem recItem = null;
        JNIChapterPatchItem rewardVideoItem = null;
        try {
            // FeatureBook instances get no circle item.
            if (!(this instanceof FeatureBook)) {
                JNIChapterPatchItem circleItem = buildChapEndItem();
                if (circleItem != null) {
                    items.add(circleItem);
                }
            }
            // Vote, author-ad and gift items need a nonzero book ID and a non-vertical layout.
            if (this.mBookProperty != null && this.mBookProperty.getBookId() != 0 && !ReadConfigHelper.isVLayout()) {
                if (this.fxHelper == null) {
                    this.fxHelper = new TalreRioManager(String.valueOf(this.mBookItem.mBookID));
                }
                // The vote and ad helpers take 1-based chapter numbers, while the gift loader
                // below receives the 0-based chapIndex.
                csItem = this.fxHelper.getPatchItem(chapIndex + 1, adjacentChap);
                if (csItem != null) {
                    csItem.forbidSelfPage = true;
                    items.add(csItem);
                }
                if (this.dorsaLorHelper == null) {
                    this.dorsaLorHelper = new ChapterAdvManager(String.valueOf(this.mBookItem.mBookID));
                }
                DorsaLorInfo advInfo = this.dorsaLorHelper.getAdvForChapter(chapIndex + 1, adjacentChap);
                // Flagged books skip gifts and author ads but may still get the vote item.
                if (!isNotEbkFineBook()) {
                    if (this.dmHelper == null) {
                        this.dmHelper = new ChapterGiftLoader(String.valueOf(this.mBookItem.mBookID));
                    }
                    this.dmHelper.setChapterAdv(advInfo);
                    realGiftItem = this.dmHelper.buildPatchItem(chapIndex, adjacentChap);
                    // The author ad is built only when there is no gift item, so at most one of
                    // realGiftItem and adItem is non-null.
                    if (realGiftItem == null && advInfo != null) {
                        if (this.dmHelper != null) {
                            this.dorsaLorHelper.setCallbacks(this.dmHelper.getAuthorRank(), this.dmHelper.getAuthor());
                        }
                        JNIChapterPatchItem dorsaLorItem = this.dorsaLorHelper.buildPatchItem(advInfo, adjacentChap);
                        if (dorsaLorItem != null) {
                            adItem = dorsaLorItem;
                        }
                    }
                }
            }
        } catch (Throwable th) {
            // Any failure in this first stage returns only the items added so far, and the reward,
            // recommendation and ad-footer stages do not run.
            return items;
        }
        if (this.browserFragment != null) {
            try {
                // A book with no property is treated as ID 0, and the reward-button builder also
                // receives bookId == 0 as a separate flag.
                int bookId = this.mBookProperty == null ? 0 : this.mBookProperty.getBookId();
                BaseBook baseBook = this.browserFragment.book;
                int totalPageCount = baseBook != null ? this.browserFragment.book.getTotalPages() : 0;
                // Effect mode 3 suppresses the reward button, recommendations and ad footer.
                boolean fineBook = ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3;
                boolean freeMode = FreeControl.getInstance().isCurrentFreeMode();
                // In free mode the reward button is only offered for online books
                if (((freeMode && this.mBookProperty != null && this.mBookProperty.getBookId() != 0) || !FreeControl.getInstance().isCurrentFreeMode())
                        && !ReadConfigHelper.isVLayout() && !fineBook) {
                    String bookName = this.mBookProperty == null ? "" : this.mBookProperty.getBookName();
                    int bgColor = this.browserFragment.configChanger.getRenderConfig().getBgColor();
                    int fontColor = this.browserFragment.configChanger.getRenderConfig().getFontColor();
                    String chapEndTag = this.browserFragment.getChapterEndTag();
                    AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
                    String buttonHtml;
                    // A reward item exists only when the proxy is available and returns non-empty
                    // button HTML.
                    if (adProxy != null && !StringUtil.isEmpty(buttonHtml = adProxy.getRewardViewButtonHtml(bookId, bookName, chapIndex, chapEndTag, bookId == 0, isFineBook(), totalPageCount, bgColor, fontColor))) {
                        rewardVideoItem = new JNIChapterPatchItem("", "", buttonHtml.getBytes("utf-8"));
                    }
                    LOG.D("GZGZ", rewardVideoItem == null ? "rewardVideoItem==null" : rewardVideoItem.toString());
                }
                // Nested try: a recommendation failure clears only recItem, while a failure in the
                // reward step reaches the outer catch and clears rewardVideoItem.
                try {
                    // Recommendations are skipped during auto-scroll, in vertical layout, while
                    // TTS is playing, and in effect mode 3.
                    if (this.browserFragment != null && !this.browserFragment.layoutCore.mIsAutoScrolling && !ReadConfigHelper.isVLayout()
                            && (this.browserFragment.getTtsManager() == null || !this.browserFragment.getTtsManager().isPlaying()) && !fineBook) {
                        boolean horizontal = ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1;
                        boolean page = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
                        // Landscape two-page mode gets no recommendation.
                        if (!horizontal || !page) {
                            // The chapter-rec card wins when it has an insert position and a bean
                            // for this chapter; otherwise the book-rec card picks a book for the
                            // chapter.
                            if (this.browserFragment.getChapterRec() != null && this.browserFragment.getChapterRec().isInsertPosition(chapIndex) && this.browserFragment.getChapterRec().getRecBean(chapIndex) != null) {
                                recItem = this.browserFragment.getChapterRec().buildPatchItem(this.browserFragment.configChanger.getRenderConfig());
                            } else {
                                BookRecCard bookRecCard = this.browserFragment.chapterRecord;
                                if (bookRecCard != null && bookRecCard.recommendBean != null) {
                                    List<BooksBean> books = bookRecCard.recommendBean.getBooks();
                                    if (books != null && books.size() != 0) {
                                        BooksBean book = BookRecCard.getBookByChapter(chapIndex, bookRecCard.recommendBean);
                                        if (book != null) {
                                            boolean hasTags = book.getTags() != null && book.getTags().size() > 3;
                                            // Width in dp: 1080 px at density 3.0 gives 360, which
                                            // is not wide, so in landscape the tags would be
                                            // dropped.
                                            boolean wideScreen = DeviceInfor.DisplayWidth() / DeviceInfor.displayDensity(PluginRely.getAppContext()) > 380.0f;
                                            boolean needTag = hasTags && (!horizontal || wideScreen);
                                            recItem = bookRecCard.buildPatchItem(chapIndex, book, this.browserFragment.configChanger.getRenderConfig(), needTag);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable th) {
                    recItem = null;
                }
            } catch (Throwable th) {
                rewardVideoItem = null;
            }
        }
        try {
            // Priority is recommendation, then reward button, then ad footer or gift or author ad;
            // when present, the author ad is placed before the rec or reward item.
            if (recItem != null) {
                if (adItem != null) {
                    items.add(adItem);
                }
                items.add(recItem);
                // Both items are added before this exposure report, so a failure while reporting
                // still returns them.
                BooksBean book2 = BookRecCard.getBookByChapter(chapIndex, this.browserFragment.chapterRecord.recommendBean);
                boolean horizontal = ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1;
                // is_tag repeats the tag rule used when the card was built: more than three tags,
                // and not landscape on a narrow screen.
                boolean needTag2 = book2.getTags() != null && book2.getTags().size() > 3;
                boolean wideScreen = DeviceInfor.DisplayWidth() / DeviceInfor.displayDensity(PluginRely.getAppContext()) > 380.0f;
                if (horizontal && !wideScreen) {
                    needTag2 = false;
                }
                ArrayMap<String, String> reportMap = new ArrayMap<>();
                if (needTag2) {
                    reportMap.put("is_tag", "1");
                } else {
                    reportMap.put("is_tag", "0");
                }
                reportMap.put("policy", this.browserFragment.chapterRecord.recommendBean.getRecType());
                BookEventReporter.showSimilarBookExpose(this.browserFragment.book.mBookItem.mName, book2, reportMap);
            } else if (rewardVideoItem != null) {
                if (adItem != null) {
                    items.add(adItem);
                }
                // Remembering the chapter keeps later loads of it out of the ad-footer branch; the
                // video for the chapter-end tag is preloaded.
                this.rewardChapIndex = chapIndex;
                items.add(rewardVideoItem);
                RewardVideoPreloader.getInstance().preloadRewardVideo(this.browserFragment.getChapterEndTag());
            } else if (this.rewardChapIndex != chapIndex) {
                boolean fineBook = ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3;
                IAdView adFooterView;
                String footerHtml;
                JNIChapterPatchItem insertAd;
                // The ad footer needs non-fine-book mode, a non-vertical layout, an ad view,
                // AdUtil's approval for this chapter and non-empty footer HTML.
                if (rewardVideoItem == null && !isFineBook() && !ReadConfigHelper.isVLayout() && !fineBook
                        && (adFooterView = this.browserFragment.getAdView()) != null
                        && AdUtil.isShowAdFooter(adFooterView, chapIndex, this.browserFragment.getBookId2(), isFineBook())
                        && !TextUtils.isEmpty(footerHtml = AdUtil.getAdFooterHtml(adFooterView, chapIndex))) {
                    if (adItem != null) {
                        items.add(adItem);
                    }
                    insertAd = new JNIChapterPatchItem("", "", footerHtml.getBytes("utf-8"));
                    items.add(insertAd);
                } else {
                    insertAd = null;
                }
                // Without an ad footer a gift takes precedence over the author ad, and its
                // exposure is reported only when the chapter differs from the last reported one.
                if (insertAd == null) {
                    if (realGiftItem != null) {
                        items.add(realGiftItem);
                        if (this.lastAdChapIndex != chapIndex) {
                            this.lastAdChapIndex = chapIndex;
                            GiftEventReporter.exposeGiftEvent(this.mBookItem.mBookID, this.mBookItem.mName);
                        }
                    } else if (adItem != null) {
                        items.add(adItem);
                    }
                }
            }
        } catch (Throwable th) {
        }
        // Errors in this final stage are swallowed, keeping whatever was added before the failure.
        return items;
    }

    private void cleanChapDirIfNeeded() {
        // Last check time in milliseconds; 604800000 ms is 7 × 24 × 3600 × 1000.
        long last = SPHelper.getInstance().getLong("chap_dir_checked_time", 0);
        long current = System.currentTimeMillis();
        // checked at most once a week
        if (current - last > 604800000) {
            // The timestamp is stored before counting, so the scan is not repeated on every open
            // even if deletion fails.
            SPHelper.getInstance().setLong("chap_dir_checked_time", current);
            if (ScanTool.getFileCountInDir(PATH.getChapDir()) > MAX_CHAP_DIR_FILES) {
                ScanTool.delFilesInDir(PATH.getChapDir());
            }
        }
    }

    /**
     * Does nothing for flagged books or before a helper was created by initChapterAdv or footer
     * loading; otherwise it calls the manager's ensureCacheDir.
     */
    public void stopChapterAdv() {
        if (isNotEbkFineBook() || this.dorsaLorHelper == null) {
            return;
        }
        this.dorsaLorHelper.ensureCacheDir();
    }

    /**
     * Same guard as stopChapterAdv; this one saves the ad manager's cache.
     */
    public void startChapterAdv() {
        if (isNotEbkFineBook() || this.dorsaLorHelper == null) {
            return;
        }
        this.dorsaLorHelper.saveCache();
    }

    /**
     * Passes the page index to the vote helper's toggleLike only once that helper exists.
     */
    public void setFxPage(int pageIdx) {
        if (isNotEbkFineBook() || this.fxHelper == null) {
            return;
        }
        this.fxHelper.toggleLike(pageIdx);
    }

    public void refreshChapterAdv() {
        // Only helpers that already exist are told the 1-based current chapter; none are created
        // here.
        if (isNotEbkFineBook() || TextUtils.isEmpty(String.valueOf(this.mBookItem.mBookID))) {
            return;
        }
        if (this.fxHelper != null) {
            this.fxHelper.onChapterChanged(getCurrentChapterIndex() + 1);
        }
        if (this.dorsaLorHelper != null) {
            this.dorsaLorHelper.onChapterChanged(getCurrentChapterIndex() + 1);
        }
    }

    public void setChapterTag(String tag) {
        if (isNotEbkFineBook() || this.dorsaLorHelper == null) {
            return;
        }
        // Any exception from recording the shown tag is ignored.
        try {
            this.dorsaLorHelper.recordShow(tag);
        } catch (Exception e) {
        }
    }

    private boolean isNotEbkFineBook() {
        // True only when a property exists and is flagged isFineBookNotFromEbk; a null property
        // counts as not flagged.
        return (this.mBookProperty == null || !this.mBookProperty.isFineBookNotFromEbk) ? false : true;
    }

    public boolean hasPendingDm() {
        // False until a gift helper has been created by setDmCallback or footer loading.
        return this.dmHelper != null && this.dmHelper.isGiftEnabled();
    }

    public boolean hasDmRequest() {
        return this.dmHelper != null && this.dmHelper.isRankEnabled();
    }
}
