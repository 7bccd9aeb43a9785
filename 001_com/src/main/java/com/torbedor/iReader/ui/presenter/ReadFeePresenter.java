/*
 * Builds and runs the paid-chapter page inside the book reader. loadChapterHtml picks an XHTML
 * template for the current screen layout and fills it with a preview of the locked chapter. It
 * takes the purchase buttons from the static orderCache and returns the page bytes in a
 * JNIHtmlItem. Links tapped on that page come back as strings to handleCommand, which splits them
 * on "@@" and dispatches to: chapter purchase, activity pop-ups, fee pages, full-screen pages or a
 * reward video, most of them with click tracking. Network work goes through HttpChannel listeners,
 * and UI work is mostly posted to the application handler after an isViewAttached check. Other
 * helpers load VIP and discount info, audio book data, a bottom ad and a user fee check for the
 * attached BookBrowserFragment.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BookEventReporter;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.TempAssetManager;
import com.torbedor.iReader.bookshelf.ui.BookshelfDialogs;
import com.torbedor.iReader.business.rewardVideo.RewardVideoPreloader;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.serializedEpub.bean.FeeButton;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.DB.BookBrowserPrefs;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.plugin.modules.Injection;
import com.torbedor.iReader.plugin.modules.driftbottle.DriftBottleConn;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.read.ui.FeeActionListener;
import com.torbedor.iReader.thirdAuthor.ThirdAuthManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fetcher.AudioBookBean;
import com.torbedor.iReader.ui.fetcher.BookInitFetcher;
import com.torbedor.iReader.ui.fetcher.BookReadFetcher;
import com.torbedor.iReader.ui.fetcher.InnerBeforeFetcher;
import com.torbedor.iReader.ui.fetcher.ReadBottomAdBean;
import com.torbedor.iReader.ui.fetcher.RelatedTingFetcher;
import com.torbedor.iReader.ui.fetcher.TripleTextBean;
import com.torbedor.iReader.ui.fetcher.VipBean;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;
import app.readorder.OrderDispatcher;
import app.voice.cache.VoiceDataLoader;
import observer.Observable2;
import observer.Observer2;
import vip.VipPopInfo;
import vip.VipTipsInfo;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter bound to a BookBrowserFragment, reached as mView or getView(). Most instance fields
 * are per-reader caches, while orderCache and sFeeDialogShown are static and shared by every
 * instance.
 */
public class ReadFeePresenter extends FragmentPresenter<BookBrowserFragment> {


    /**
     * When true, the fee page embeds preview text or a status hint under the title; when false it
     * shows only the chapter title above the buttons. Apart from this initializer, nothing in this
     * class writes it.
     */
    public boolean mShowPreview = true;
    /**
     * Chapter position for which the delayed recharge page was last opened. openRechargeIfNeeded
     * skips a position equal to it, so the page is not reopened for the same chapter until a
     * different chapter has opened it.
     */
    private int mLastFeePosition = -1;
    /**
     * Highest next-chapter position seen by loadChapterHtml. chapterAdvanceCount grows only when a
     * position beats it, so re-rendering the same next chapter does not count twice.
     */
    private int mMaxChapterPosition = 0;
    /**
     * Counts distinct, ever-higher next-chapter fee pages. The fee dialog for the next chapter is
     * requested only once this exceeds 1, that is from the second such advance on.
     */
    private int chapterAdvanceCount;
    /**
     * Set on the UI thread the first time showOrderDialog displays the guide dialog, and never
     * cleared in this class, so one presenter shows that dialog at most once. Being volatile, its
     * writes are visible to any thread that reads it.
     */
    private volatile boolean mDialogShowing;

    /**
     * Chapter list taken from mView.mBook on the first loadChapterHtml call and indexed by
     * position. It is not reloaded afterwards.
     */
    private ArrayList<ChapterItem> mChapterItems;
    /**
     * These four fields cache template files read from PATH.getCoverDir(). Each is read again only
     * while still empty, so an empty or failed read is retried on the next render.
     */
    private String mPortraitTemplate;
    private String mHorizontalTemplate;
    private String mVerticalHorizontalTemplate;
    private String mContentTemplate;

    /**
     * href given to the reload link inside the error hint, shown when the preview text failed to
     * load.
     */
    public static final String FEE_RELOAD_ACTION = "fee_reload";

    public static final String CHAPTER_ORDER_ACTION = "chapter_order";

    public static final String AD_BUTTON_HREF = "ad_button_href";

    /**
     * Button name compared by exact equality in openRechargeIfNeeded and handleCommand to single
     * out the recharge-and-buy button. A server name that differs by even one character will not
     * match.
     */
    private static final String rechargeLabel = "充值购买本章";
    public static final String BATCH_ORDER_ACTION = "batch_order";

    /**
     * Marker stored in ReadOrder.mPreReadValue to flag a failed preview load. loadChapterHtml
     * checks for it and renders the title with a reload link instead of preview text.
     */
    public static final String FEE_PREVIEW_LOAD_ERROR = "fee_preview_load_error";

    public static final String API_COMMAND_ACTION = "api_command";

    public static final String API_POP_ACTION = "api_pop";

    public static final String HALF_H5_ACTION = "half_h5";

    public static final String FULL_H5_ACTION = "full_h5";

    public static final String VIDEO_AD_ACTION = "video_ad";

    /**
     * Exact link values, matched with equals, that toggle the auto-buy checkbox. In portrait batch
     * mode fillTemplate turns the ON link into the OFF link when the switch is off. The link
     * therefore names the state currently shown, and a tap inverts it.
     */
    public static final String AUTO_BUY_CHECK_ON = "auto_buy_check_on";

    public static final String AUTO_BUY_CHECK_OFF = "auto_buy_check_off";
    public static final String CHAP_FOOTER_VIDEO_PREFIX = "chap_footer_video://";

    public static final int NO_VALUE = -1;
    public static final int INVALID_VALUE = -2;

    /**
     * Purchase layout read by fillTemplate. MODE_FULL_BUY shows one whole-book button and
     * MODE_BATCH_BUY shows chapter buttons. Any other value hides the button container and the
     * price line.
     */
    public int mode;

    public static final int MODE_BATCH_BUY = 20;
    public static final int MODE_FULL_BUY = 10;

    /**
     * typeId values from the activity-info response. One selects the discount dialog with payment
     * choices, the other the gift dialog; any other typeId shows nothing.
     */
    public static final int ACTIVITY_TYPE_DISCOUNT = 65;
    public static final int ACTIVITY_TYPE_GIFT = 68;

    /**
     * Delay in milliseconds used in three places: before refreshing the read view after a reward
     * video, before setting sFeeDialogShown, and before reprocessing the chapter fee after a gift.
     */
    public static final long DELAY_MS = 1000;

    /**
     * Position whose fee buttons were last exposure-tracked, so repeated renders of the same
     * current chapter report only once.
     */
    private int mLastPreloadPosition = -1;

    /**
     * Static ReadOrder cache shared by all presenters. The key is the book id string followed by a
     * chapter number, e.g. book "123" and chapter 5 give "1235". loadChapterHtml and reloadPreview
     * build the number as position + 1, while handleCommand and findFeeButton use the position
     * they receive.
     */
    public static HashMap<String, ReadOrder> orderCache = new HashMap<>();

    /**
     * Set to true one DELAY_MS after a discount activity has been received; nothing in this class
     * resets it.
     */
    public static boolean sFeeDialogShown = false;

    /**
     * URL and label of the payment type selected last. selectPayType writes them, the discount
     * dialog's confirm button reads them, and they persist from one dialog to the next.
     */
    private String mRechargeUrl = "";

    private String mRechargeName = "";

    /**
     * Set by either callback of the listener in showFeeDialog. Once true, showFeeDialog returns
     * immediately.
     */
    boolean mOrderDialogDismissed;

    /**
     * Cached VIP answer with its fetcher and callback. The fetcher and callback are built on first
     * use and reused afterwards.
     */
    private VipBean mVipBean;
    private BookReadFetcher mVipFetcher;
    private BookReadFetcher.BookReadCallback mVipCallback;

    /**
     * Cached discount tips and VIP pop-up info, each with a lazily built fetcher. Each cache is
     * filled only by a successful fetch.
     */
    private VipTipsInfo mDiscountInfo;
    private BookInitFetcher mDiscountFetcher;
    private BookInitFetcher.BookInitCallback mDiscountCallback;
    private VipPopInfo mFeeInfo;
    private InnerBeforeFetcher mFeeInfoFetcher;
    private InnerBeforeFetcher.InnerBeforeCallback mFeeInfoCallback;
    private boolean mChargeFlag;
    /**
     * Drift-bottle module supplied by Injection at construction. It may be null, which
     * loadDriftBottlePage tolerates.
     */
    private DriftBottleConn mDriftBottle;

    /**
     * Binds the view through the base presenter and obtains the drift-bottle module once.
     */
    public ReadFeePresenter(BookBrowserFragment v) {
        super(v);
        mDriftBottle = Injection.provideDriftBottle();
    }

    /**
     * Builds the fee page for the chapter at position, in order: look up the ReadOrder under
     * bookId + (position + 1); report button exposure and maybe request the fee dialog; choose a
     * template and split height for the screen mode; put a preview or hint into book_content; let
     * fillTemplate set buttons and colours. Returns null when the chapter list is unavailable or
     * any step throws.
     */
    public JNIHtmlItem loadChapterHtml(String bookId, final int position, final int currentChapterIndex) {
        boolean isCurrentChapter = position == currentChapterIndex;
        final ReadOrder order = orderCache.get(bookId + (position + 1));
        // Exposure is reported only when this is the current chapter, it has fee buttons, and the
        // position differs from the last one reported. Re-rendering the same chapter therefore
        // sends no duplicate events.
        if(isCurrentChapter && mLastPreloadPosition != position && order != null && order.mFeePreInfo != null && order.mFeePreInfo.mFeeButtons != null && order.mFeePreInfo.mFeeButtons.length > 0){
            mLastPreloadPosition = position;
            trackExposeButtons(order);
        }
        // The fee dialog is considered for the current chapter and for the chapter right after it.
        // For the current chapter it is requested on every render. For the next chapter it waits
        // for the second distinct advance: current 4 → next 5 sets max 5 and count 1, with no
        // dialog; current 5 → next 6 sets max 6 and count 2, and the dialog is requested.
        if (isCurrentChapter || position - 1 == currentChapterIndex) {
            if (order != null && order.mFeePreInfo != null && order.mFeePreInfo.mFeeButtons != null && order.mFeePreInfo.mFeeButtons.length > 0) {
                if (position - 1 == currentChapterIndex) {
                    if (position > mMaxChapterPosition) {
                        mMaxChapterPosition = position;
                        chapterAdvanceCount++;
                    }
                    if (chapterAdvanceCount > 1) {
                        showFeeDialog(getBookId());
                    }
                } else {
                    showFeeDialog(getBookId());
                }
            }
        }
        // Read on every call, so a layout or orientation change applies from the next render.
        boolean isVLayout = ConfigMgr.getInstance().getReadConfig().mIsVLayout;
        int direction = ConfigMgr.getInstance().getReadConfig().mScreenDirection;
        boolean enableTwoPage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
        float splitHeight = 0;
        boolean isPortrait = false;
        String htmlTemplate = "";
        int dialogTopMarginPercent = 0;
        // Horizontal template: vertical layout outside portrait, or normal layout in portrait
        // without two-page mode. Because && binds tighter than ||, this reads (A && B) || (C && D
        // && E). The split height is half the display width and the hint block height stays 0%.
        if (isVLayout && direction != Configuration.ORIENTATION_PORTRAIT || !isVLayout && direction == Configuration.ORIENTATION_PORTRAIT && !enableTwoPage) { // h模式
            if (TextUtils.isEmpty(mHorizontalTemplate)) {
                mHorizontalTemplate = Util.readString(PATH.getCoverDir() + "order_h.xhtml");
            }
            htmlTemplate = mHorizontalTemplate;
            splitHeight = 0.5f * DeviceInfor.DisplayWidth();
        } else {
            // Portrait with two-page mode uses the combined template. The split height is 40% of
            // display height in vertical layout, otherwise 80% of display width, and the hint
            // block takes 30% of the height.
            if (direction == Configuration.ORIENTATION_PORTRAIT && enableTwoPage) {  // v模式
                if (TextUtils.isEmpty(mVerticalHorizontalTemplate)) {
                    mVerticalHorizontalTemplate = Util.readString(PATH.getCoverDir() + "order_v_h.xhtml");
                }
                htmlTemplate = mVerticalHorizontalTemplate;
                if (isVLayout) {
                    splitHeight = 0.4f * DeviceInfor.DisplayHeight();
                } else {
                    splitHeight = 0.8f * DeviceInfor.DisplayWidth();
                }
                dialogTopMarginPercent = 30;

            } else {
                // The remaining cases use the portrait template at 45% of display height: vertical
                // layout in portrait without two-page mode, and normal layout outside portrait.
                // Example: a 2000px-high display gives splitHeight 900; with a 20% hint block, the
                // hint variants extract content above 900 - 2000*20/100 = 500.
                if (TextUtils.isEmpty(mPortraitTemplate)) {
                    mPortraitTemplate = Util.readString(PATH.getCoverDir() + "order_711.xhtml");
                    // The video_book reward video is preloaded whenever the portrait template
                    // still has to be read, normally once per presenter.
                    RewardVideoPreloader.getInstance().preloadRewardVideo("video_book");
                }
                htmlTemplate = mPortraitTemplate;
                splitHeight = 0.45f * DeviceInfor.DisplayHeight();
                dialogTopMarginPercent = 20;
                isPortrait = true;
            }

        }
        // Content template into which the chapter name and text are poured before layoutCore
        // measures how much of them fits.
        if (TextUtils.isEmpty(mContentTemplate)) {
            mContentTemplate = Util.readString(PATH.getCoverDir() + "order_content.xhtml");
        }
        String chapterHtml = mContentTemplate;
        JNIHtmlItem item = new JNIHtmlItem();
        item.htmlPath = "";
        try {
            // Fetched lazily. If the book still returns null, the whole page is abandoned with a
            // null result.
            if (mChapterItems == null) {
                mChapterItems = mView.mBook.getChapters(false);
            }
            if (mChapterItems == null) {
                return null;
            }
            // get(position) throws for an index outside the list, and the catch below turns that
            // into null.
            String chaptername = mChapterItems.get(position).mName;
            // A null name becomes empty, because String.replace throws on a null replacement.
            if (TextUtils.isEmpty(chaptername)) {
                chaptername = "";
            }
            String html;
            if (mShowPreview) {
                if (order != null && !TextUtils.isEmpty(order.mPreReadValue)) {
                    // Error case: the reload link gets a block of dialogTopMarginPercent percent
                    // of the height. Content is measured above splitHeight minus that block, so
                    // the title and the link both fit above the buttons.
                    if (order.mPreReadValue == FEE_PREVIEW_LOAD_ERROR) {
                        String errorHint = "<p class=\"error_hint\" style=\"width:100%;height:" + dialogTopMarginPercent + "%;text-align:center;vertical-align: middle;\"><a " +
                                "href=\"" + FEE_RELOAD_ACTION + "\" style=\"color:text50color;font-size: 12px;zy-fontsize-adjust: fixed;\">" + APP.getString(R.string.idea_loading_fail) + "</a></p>";
                        // The content template is rendered with an empty body only so layoutCore
                        // can measure the title area; a non-null result replaces the plain chapter
                        // name as the h1 text.
                        item.htmlData = chapterHtml.replace("chapatername", chaptername).replaceAll("book_content", "").getBytes("utf-8");
                        String content = mView.layoutCore.extractHtmlContentAbove(item, splitHeight - DeviceInfor.DisplayHeight() * dialogTopMarginPercent / 100);
                        if (content != null) {
                            html = htmlTemplate
                                    .replaceAll("book_content", "<h1 class=\"text-title-1\">" + content + "</h1>" + errorHint);

                        } else {
                            html = htmlTemplate.replaceAll("book_content",
                                    "<h1 class=\"text-title-1\">" + chaptername + "</h1>" + errorHint);
                        }
                    } else {
                        // Preview case: the cached text fills the content template, and
                        // extractHtmlContentAbove returns the part that fits above splitHeight.
                        // wrapTextParagraphs then makes its first line the title and ends the last
                        // paragraph with "...". An empty extraction falls back to the chapter name
                        // alone.
                        item.htmlData = chapterHtml.replace("chapatername", chaptername).replaceAll("book_content", order.mPreReadValue).getBytes("utf-8");
                        String content = mView.layoutCore.extractHtmlContentAbove(item, splitHeight);
                        if (!TextUtils.isEmpty(content)) {
                            html = htmlTemplate
                                    .replaceAll("book_content", wrapTextParagraphs(content, true));
                        } else {
                            html = htmlTemplate.replaceAll("book_content", "<h1 class=\"text-title-1\">" + chaptername + "</h1>");
                        }
                    }
                } else {
                    // No preview yet: the dealing_tip hint appears under the title, sized like the
                    // error hint.
                    String hint = "<p class=\"error_hint\" style=\"width:100%;height:" + dialogTopMarginPercent + "%;text-align:center;vertical-align: middle;" +
                            "color:text50color;font-size: 12px;zy-fontsize-adjust: fixed;\">" + APP.getString(R.string.dealing_tip) + "</p>";
                    item.htmlData = chapterHtml.replace("chapatername", chaptername).replaceAll("book_content", "").getBytes("utf-8");
                    String content = mView.layoutCore.extractHtmlContentAbove(item, splitHeight - DeviceInfor.DisplayHeight() * dialogTopMarginPercent / 100);
                    if (content != null) {
                        html = htmlTemplate
                                .replaceAll("book_content", "<h1 class=\"text-title-1\">" + content + "</h1>" + hint);
                    } else {
                        html = htmlTemplate.replaceAll("book_content",
                                "<h1 class=\"text-title-1\">" + chaptername + "</h1>" + hint);
                    }
                }
                // fillTemplate runs on the assembled page, so the body inserted above also passes
                // through its replacements.
                html = fillTemplate(html, order, isVLayout, isPortrait, position);
            } else {
                // Without preview, the template is filled first and book_content then becomes just
                // the chapter title.
                html = fillTemplate(htmlTemplate, order, isVLayout, isPortrait, position).replaceAll("book_content",
                        new StringBuffer().append("<h1 class=\"text-title-1\">").append(chaptername).append("</h1>").toString());
            }
            // The page is returned as UTF-8 bytes with an empty htmlPath.
            item.htmlData = html.getBytes("utf-8");
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
        return item;

    }

    /**
     * Requests the VIP guide dialog at most once per book. It skips when bookId is empty, after an
     * earlier confirm or cancel in this presenter, or when an earlier confirm saved the per-book
     * preference. Confirm stores vipDialogPrefix + bookId in BookBrowserPrefs, which keeps the
     * dialog off for that book in later sessions too.
     */
    private void showFeeDialog(String bookId) {
        if (TextUtils.isEmpty(bookId) || mOrderDialogDismissed) {
            return;
        }
        if (BookBrowserPrefs.getInstance().getBoolean(BookBrowserPrefs.vipDialogPrefix + bookId, false))
            return;

        // checkFeeAndRun calls onCancel when no fee info is loaded, and onCancel also sets
        // mOrderDialogDismissed. If loadFeeInfo has not finished before the first trigger, this
        // presenter will not offer the dialog later.
        checkFeeAndRun(getBookId(), new FeeActionListener() {
            @Override
            public void onConfirm() {
                BookBrowserPrefs.getInstance().putBoolean(BookBrowserPrefs.vipDialogPrefix + bookId, true);
                mOrderDialogDismissed = true;
            }

            @Override
            public void onCancel() {
                mOrderDialogDismissed = true;
            }
        });
    }

    /**
     * Replaces the fee-page placeholders in a fixed order: ad button, paths and colours, layout
     * images, the mode-dependent buttons, and finally the discount text for non-portrait
     * templates. replaceAll rewrites every occurrence, so a placeholder that contains another as a
     * prefix must be replaced first.
     */
    private String fillTemplate(String htmlTemplate, ReadOrder order, boolean isVLayout, boolean isPortrait, int position) {
        // Price prefix for button titles: the price is multiplied by 100 and truncated. For
        // example, price 0.5 gives "50", then the coins string and a space. A zero or negative
        // price leaves it empty.
        StringBuilder distCount = new StringBuilder();
        if (order != null && order.chargingInfo != null) {
            if (order.chargingInfo.price > 0) {
                distCount.append((int) (order.chargingInfo.price * 100)).append(APP.getString(R.string.coins)).append(" ");
            }
        }
        String content;
        // 构建自制弹窗
        if (order != null && order.mFeePreInfo != null && order.mFeePreInfo.mAdInfo != null) {
            // The ad button shows only when the ad has both a URL and a name. Its link becomes
            // "type@@url" for handleCommand, and isLight picks the highlighted style and colour.
            if (!TextUtils.isEmpty(order.mFeePreInfo.mAdInfo.mUrl) && !TextUtils.isEmpty(order.mFeePreInfo.mAdInfo.mName)) {
                content = htmlTemplate.replaceAll("ad_button_is_show", "block")
                        .replaceAll("ad_button_text", order.mFeePreInfo.mAdInfo.mName)
                        .replaceAll("ad_button_href", order.mFeePreInfo.mAdInfo.mType + "@@" + order.mFeePreInfo.mAdInfo.mUrl);
                if (order.mFeePreInfo.mAdInfo.isLight) {
                    content = content.replaceAll("ad_class_button_style", "ad_light_style").replaceAll("ad_a_color_button", "#FFE8554D");
                } else {
                    content = content.replaceAll("ad_class_button_style", "ad_normal_style").replaceAll("ad_a_color_button", "text80color");
                }
            } else {
                content = htmlTemplate.replaceAll("ad_button_is_show", "none");
            }
        } else {
            content = htmlTemplate.replaceAll("ad_button_is_show", "none");
        }
        // Integer.toHexString of an ARGB int gives, for example, "ff333333" for 0xFF333333. The
        // background gets its "#" here; the font colour stays bare because a "#" is added after
        // each alpha change below.
        String bgColor = "#" + Integer.toHexString(mView.configChanger.getRenderConfig().getBgColor());
        String fontColor = Integer.toHexString(mView.configChanger.getRenderConfig().getFontColor());
        // The alpha values 4C, 7F and CC are 76, 127 and 204 out of 255, about 30%, 50% and 80%,
        // matching the text30color, text50color and text80color placeholders.
        content = content.replaceAll("filepath", PATH.getCoverDir())
                .replaceAll("fee_page_hint", APP.getString(R.string.book_pre_read_to_be_continued))
                // 最亮是100%的字体颜色，以此类推
                .replaceAll("text30color", "#" + Util.colorChangeAlpha(fontColor, "4C"))
                .replaceAll("text50color", "#" + Util.colorChangeAlpha(fontColor, "7F"))
                .replaceAll("text80color", "#" + Util.colorChangeAlpha(fontColor, "CC"))
                .replaceAll("text_color", "#" + fontColor).replaceAll("bg_color", bgColor);
        // Vertical layout swaps in the _v images and a 90% container width; other layouts use the
        // plain images and 85%.
        if (isVLayout) { // 竖版替换
            content = content.replaceAll("order_btn_bg", "order_btn_bg_v.png")
                    .replaceAll("discount.png", "discount_v.png").replaceAll("bottom_bottom_container_width", "90%");
        } else {
            content = content.replaceAll("order_btn_bg", "order_btn_bg.png").replaceAll("bottom_bottom_container_width",
                    "85%");
        }
        // Full-book purchase shows one highlighted button titled with the optional price prefix.
        // The more-chapters row and the single-chapter price are hidden, and the side margins are
        // 28.
        if (mode == MODE_FULL_BUY) {
            // 展示全本购买按钮和更多选择
            content = content.replaceAll("bottom_button_container_is_show", "block");
            if (TextUtils.isEmpty(distCount.toString())) {
                content = content.replaceAll("top_button_title", APP.getString(R.string.book_pre_read_full_buy));
            } else {
                content = content.replaceAll("top_button_title",
                        distCount + APP.getString(R.string.book_pre_read_full_buy));
            }
            content = content.replaceAll("top_button_class", "light_button_style").replace("tbtc", bgColor).replaceAll("more_chap_is_show", "none");// 不需要更多选择
            content = content.replaceAll("left_right_margin", "28");
            content = content.replaceAll("pre_price_is_show", "none");// 隐藏单章价格

        } else if (mode == MODE_BATCH_BUY) {
            // Portrait batch mode uses the server's fee buttons: the first becomes the top button,
            // the second the more-chapters button. Horizontal templates use the fixed labels in
            // the else branch instead.
            if (isPortrait) {
                // Without server buttons, both the button container and the price line are hidden.
                if (order != null && order.mFeePreInfo != null && order.mFeePreInfo.mFeeButtons != null) {
                    // 展示批量下载章节按钮
                    if (order.mFeePreInfo.mPrice != null) {
                        content = content.replaceAll("fee_pre_price", order.mFeePreInfo.mPrice);
                    }
                    if (order.mFeePreInfo.mAmount != null) {
                        content = content.replaceAll("fee_pre_balance", order.mFeePreInfo.mAmount);
                    }

                    // When auto-buy is off, the checkbox image and its link switch to the
                    // unchecked variants. A tap then sends AUTO_BUY_CHECK_OFF, and handleCommand
                    // switches auto-buy on.
                    if (!order.mFeePreInfo.mAutoBuySwitch) {
                        content = content.replaceAll("read_fee_auto_buy2.png", "read_fee_auto_buy1.png");
                        content = content.replaceAll("auto_buy_check_on", "auto_buy_check_off");
                    }
                    content = content.replaceAll("pre_price_is_show", "block");// 展示单章价格
                    // Top button: isLight picks the style, and tbtc becomes the page background
                    // colour for light buttons or the font colour otherwise. Its link becomes
                    // type@@url, and openRechargeIfNeeded may then schedule the recharge page if
                    // this is the recharge button.
                    if (order.mFeePreInfo.mFeeButtons.length >= 1) {
                        content = content.replaceAll("bottom_button_container_is_show", "block");
                        FeeButton feeButton = order.mFeePreInfo.mFeeButtons[0];
                        if (feeButton.isLight) {
                            content = content.replaceAll("top_button_class", "light_button_style").replace("tbtc", bgColor);
                        } else {
                            content = content.replaceAll("top_button_class", "normal_button_style").replace("tbtc", "#" + fontColor);
                        }
                        content = content.replaceAll("top_button_title", feeButton.mName)
                                .replaceAll(CHAPTER_ORDER_ACTION, feeButton.mType + "@@" + feeButton.mUrl);
                        openRechargeIfNeeded(order, feeButton, position);
                    } else {
                        content = content.replaceAll("bottom_button_container_is_show", "none");
                    }

                    if (order.mFeePreInfo.mFeeButtons.length >= 2) {
                        FeeButton feeButton = order.mFeePreInfo.mFeeButtons[1];
                        if (feeButton.isLight) {
                            content = content.replaceAll("bottom_button_class", "light_button_style").replace("bbtc", bgColor);
                        } else {
                            content = content.replaceAll("bottom_button_class", "normal_button_style").replace("bbtc", "#" + fontColor);
                        }

                        content = content.replaceAll("more_chap_is_show", "block")
                                .replaceAll("fee_page_download_more", feeButton.mName)
                                .replaceAll(BATCH_ORDER_ACTION, feeButton.mType + "@@" + feeButton.mUrl);
                        // The discount badge appears only beside a short name: the button needs a
                        // description and a name of at most 4 characters, and its text width
                        // shrinks to 5em. Otherwise the badge is hidden and the width is 100em.
                        if (!TextUtils.isEmpty(feeButton.mDesc) && feeButton.mName != null && feeButton.mName.length() <= 4) {
                            content = content.replaceAll("discountIsShow", "block");
                            content = content.replaceAll("discountText", feeButton.mDesc);
                            content = content.replaceAll("bottom2width", "5em");
                        } else {
                            content = content.replaceAll("discountIsShow", "none");
                            content = content.replaceAll("bottom2width", "100em");
                        }
                        // The second button can also schedule the recharge page. If both match,
                        // the first runnable sets mLastFeePosition, so the second one returns
                        // without opening a duplicate page.
                        openRechargeIfNeeded(order, feeButton, position);
                    } else {
                        content = content.replaceAll("more_chap_is_show", "none");
                    }
                } else {
                    content = content.replaceAll("bottom_button_container_is_show", "none");
                    content = content.replaceAll("pre_price_is_show", "none");
                }
                content = content.replaceAll("left_right_margin", "3");
            } else {
                content = content.replaceAll("pre_price_is_show", "none");
                // 展示批量下载章节按钮和更多选择
                content = content.replaceAll("bottom_button_container_is_show", "block");
                content = content.replaceAll("fee_page_download_more", APP.getString(R.string.book_pre_read_batch_buy));
                if (TextUtils.isEmpty(distCount.toString())) {

                    content = content.replaceAll("top_button_title", APP.getString(R.string.book_pre_read_download_chapter));
                } else {
                    content = content.replaceAll("top_button_title",
                            distCount + APP.getString(R.string.book_pre_read_buy_chapter));
                }
                content = content.replaceAll("more_chap_is_show", "block");
                content = content.replaceAll("left_right_margin", "3");
            }
        } else {
            // Any other mode hides the purchase buttons and the price line.
            content = content.replaceAll("bottom_button_container_is_show", "none");
            content = content.replaceAll("left_right_margin", "3");
            content = content.replaceAll("pre_price_is_show", "none");
        }
        // Discount text is filled only for non-portrait templates. discountTextIsShow is replaced
        // before discountText; replacing discountText first would turn the visibility placeholder
        // into the discount text followed by "IsShow".
        if (!isPortrait) {
            if (order != null && order.chargingInfo != null && !TextUtils.isEmpty(order.chargingInfo.discountInfo)) {
                content = content.replaceAll("discountTextIsShow", "block");
                content = content.replaceAll("discountText", order.chargingInfo.discountInfo);
            } else {
                content = content.replaceAll("discountTextIsShow", "none");
            }
        }
        return content;
    }

    /**
     * Schedules the fee page only for the recharge button. Other buttons, and a recharge button
     * without a URL, return at once.
     */
    private void openRechargeIfNeeded(ReadOrder order, FeeButton feeButton, int position) {
        if (feeButton == null || !TextUtils.equals(rechargeLabel, feeButton.mName) || TextUtils.isEmpty(feeButton.mUrl)) {
            return;
        }
        // 延时100毫秒后，若仍停留在该章节则打开充值页
        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // After 100 ms the page opens only if two checks pass: the reader is still on this
                // chapter (getCurrentChapterIndex is the book index plus one), and the page has
                // not already been opened for it.
                if (position != getCurrentChapterIndex() || mLastFeePosition == position) {
                    return;
                }
                if (!isViewAttached() || (feeButton == null || TextUtils.isEmpty(feeButton.mUrl)))
                    return;
                mLastFeePosition = position;
                Intent feeIntent = new Intent(mView.getActivity(), ActivityFee.class);
                String originUrl = feeButton.mUrl;
                if (order != null && order.mFeePreInfo != null) {
                    // The checkbox state is appended as nextChapterAutoBuy=1 or 0, so the fee page
                    // receives the auto-buy choice currently shown.
                    feeIntent.putExtra("feeUrl", originUrl + "&nextChapterAutoBuy=" + (order.mFeePreInfo.mAutoBuySwitch ? 1 : 0));
                } else {
                    feeIntent.putExtra("feeUrl", originUrl);
                }
                feeIntent.putExtra("start_from", 1);
                // Every fee page launch in this class uses request code 4096, so their results all
                // share one code.
                mView.startActivityForResult(feeIntent, 4096);
                Util.overridePendingTransition(mView.getActivity(), R.anim.slide_in_bottom_500, 0);

            }
        }, 100);
    }

    /**
     * Retries the preview for the chapter after position. It clears any cached preview, including
     * the error marker, and re-renders so the loading hint appears. It then refetches when the
     * order has a non-zero feeUnit; otherwise it asks the view to open the drift bottle for
     * position.
     */
    public void reloadPreview(String bookId, int position) {
        if (orderCache == null) {
            return;
        }
        final String key = bookId + (position + 1);
        ReadOrder order = orderCache.get(key);
        if (order != null && !TextUtils.isEmpty(order.mPreReadValue)) {
            order.mPreReadValue = null;
            mView.reloadChapterFeeHtml(position + 1);
        }

        if (order != null && order.downloadInfo != null && order.downloadInfo.feeUnit != 0) {
            fetchChapterPreRead(bookId, order);
        } else {
            mView.openDriftBottle(position);
        }
    }

    /**
     * Downloads the preview text for an order. On success the text is stored in
     * order.mPreReadValue, wrapped in paragraphs without a title, and the order is re-keyed under
     * bookId + chapterId before that chapter re-renders. A failure or non-string reply posts
     * message 90072 with the numeric book id and chapter id. bookId must parse as an int, or
     * parseInt throws.
     */
    public void fetchChapterPreRead(final String bookId, final ReadOrder order) {
        if (order == null || order.downloadInfo == null || TextUtils.isEmpty(order.downloadInfo.chapterPreReadUrl)) {
            return;
        }
        String url = order.downloadInfo.chapterPreReadUrl;
        HttpChannel channel = new HttpChannel();
        channel.setListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpRequestTask task, int event, Object msg) {
                switch (event) {
                    case 0:

                        APP.sendMessage(90072, Integer.parseInt(bookId), order.downloadInfo.chapterId);
                        break;
                    case 5:

                        if (msg != null && msg instanceof String && orderCache != null) {
                            order.mPreReadValue = wrapTextParagraphs((String) msg, false);
                            String key = bookId + order.downloadInfo.chapterId;
                            orderCache.remove(key);
                            orderCache.put(key, order);
                            if (mView != null) {
                                mView.reloadChapterFeeHtml(order.downloadInfo.chapterId);
                            }
                        } else {
                            APP.sendMessage(90072, Integer.parseInt(bookId), order.downloadInfo.chapterId);
                        }
                        break;
                }
            }
        });
        channel.get2(url);
    }

    /**
     * Turns newline-separated text into HTML paragraphs, skipping empty lines, and returns null
     * for empty input. With addTitle, the first non-empty line becomes an h1 and the last
     * element's final character is replaced by "...". Example: "T\nA\n\nBc" with addTitle gives
     * <h1>T</h1><p>A</p><p>B...</p>; without addTitle it gives three bodytext paragraphs.
     */
    private String wrapTextParagraphs(String text, boolean addTitle) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // String.split drops trailing empty strings, so the last element is non-empty even when
        // the text ends with a newline. Text made only of newlines yields no elements and an empty
        // result.
        String[] paragraphs = text.split("\n");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < paragraphs.length; i++) {
            String item = paragraphs[i];
            if (TextUtils.isEmpty(item)) {
                continue;
            }
            if (addTitle && sb.length() <= 0) { // 第一段作为标题
                sb.append("<h1 class=\"text-title-1\">");
                sb.append(item);
                sb.append("</h1>");
            } else {
                sb.append("<p class=\"bodytext\">");
                if (addTitle && i == paragraphs.length - 1) {
                    sb.append(item.substring(0, item.length() - 1) + "...");
                } else {
                    sb.append(item);
                }
                sb.append("</p>");
            }
        }
        return sb.toString();
    }


    /**
     * Resolves the VIP purchase choice for the current chapter. A cached VipBean is used at once;
     * otherwise it is fetched for getBookId() and getChapterIndex(). Only a success is cached, so
     * a failed fetch is repeated on the next call, and every outcome ends in updateVipView.
     */
    public void loadVipInfo() {
        if (mVipBean == null) {
            if (mVipFetcher == null) {
                mVipCallback = new BookReadFetcher.BookReadCallback() {
                    @Override
                    public void onSuccess(VipBean vipBean) {
                        mVipBean = vipBean;
                        updateVipView(mVipBean);
                    }

                    @Override
                    public void onFail() {
                        updateVipView(null);
                    }
                };
                mVipFetcher = new BookReadFetcher(mVipCallback);
            }
            mVipFetcher.fetch(getBookId(), getChapterIndex());
        } else {
            updateVipView(mVipBean);
        }
    }

    /**
     * Chooses between the VIP buy dialog and plain chapter buying. An svip offer with vBuy 1 wins
     * first, then the regular offer with vBuy 1; a null bean or no offer calls buyChapters(0).
     * Does nothing once the view is gone.
     */
    public void updateVipView(VipBean vipBean) {
        if (getView() == null) {
            return;
        }
        if (vipBean == null) {
            getView().buyChapters(0);
        } else if (vipBean.svip != null && vipBean.svip.vBuy == 1) {
            getView().showVipBuyDialog(true, vipBean.svip.isVipUser, vipBean.svip.isVipBook);
        } else if (vipBean.vBuy == 1) {
            getView().showVipBuyDialog(false, vipBean.isVipUser, vipBean.isVipBook);
        } else {
            getView().buyChapters(0);
        }
    }

    /**
     * Delivers discount tips through the callback, from the cache when available. The fetcher and
     * its callback are built only on the first call, so later fetches report to the callback
     * passed then.
     */
    public void loadDiscountInfo(String bookId, final BookInitFetcher.BookInitCallback callback) {
        if (mDiscountInfo == null) {
            if (mDiscountFetcher == null) {
                mDiscountCallback = new BookInitFetcher.BookInitCallback() {
                    @Override
                    public void onSuccess(VipTipsInfo info) {
                        mDiscountInfo = info;
                        callback.onSuccess(mDiscountInfo);
                    }

                    @Override
                    public void onFail() {
                        callback.onFail();
                    }
                };
                mDiscountFetcher = new BookInitFetcher(mDiscountCallback);
            }
            mDiscountFetcher.fetch(bookId);
        } else {
            callback.onSuccess(mDiscountInfo);
        }
    }

    /**
     * Shows the order dialog only if loadFeeInfo has already stored fee info; otherwise the
     * listener's onCancel fires at once. Callers therefore need loadFeeInfo to have completed
     * first.
     */
    public void checkFeeAndRun(String bookId, FeeActionListener listener) {
        if (mFeeInfo != null) {
            showOrderDialog(mFeeInfo, bookId, listener);
        } else {
            listener.onCancel();
        }
    }

    /**
     * Fetches the pop-up info until one fetch succeeds. Failures are ignored and leave mFeeInfo
     * null, so a later call fetches again.
     */
    public void loadFeeInfo(String bookId) {
        if (mFeeInfo == null) {
            if (mFeeInfoFetcher == null) {
                mFeeInfoCallback = new InnerBeforeFetcher.InnerBeforeCallback() {
                    @Override
                    public void onSuccess(VipPopInfo info) {
                        mFeeInfo = info;
                    }

                    @Override
                    public void onFailure() {
                    }
                };
                mFeeInfoFetcher = new InnerBeforeFetcher(mFeeInfoCallback);
            }
            mFeeInfoFetcher.fetch(bookId);
        }
    }

    /**
     * Shows the open-VIP guide dialog on the UI thread. onConfirm fires as soon as the dialog is
     * shown, not when its button is tapped. onCancel fires when info or the handler is null. With
     * no view, or with the dialog already shown once, neither callback runs.
     */
    public void showOrderDialog(final VipPopInfo info, final String bookId, final FeeActionListener listener) {
        if (getView() == null) {
            return;
        }
        if (info != null && IreaderApplication.getInstance().getHandler() != null) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mDialogShowing) {
                        mDialogShowing = true;
                        BookshelfDialogs.showGuideOpenVipDialog(getView().getContext(), info, bookId, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The button opens ActivityFee with the pop-up's URL only when a
                                // URL exists and the fragment still has an activity.
                                if (!TextUtils.isEmpty(info.pop.buttonUrl) && mView.getActivity() != null) {
                                    Intent intent = new Intent(mView.getActivity(), ActivityFee.class);
                                    intent.putExtra("feeUrl", info.pop.buttonUrl);
                                    intent.putExtra("start_from", 1);
                                    mView.startActivityForResult(intent, 4096);
                                    BookEventReporter.clickSuperVButton();
                                    Util.overridePendingTransition(mView.getActivity(), R.anim.slide_in_bottom_500, 0);
                                }
                            }
                        });
                        listener.onConfirm();
                    }
                }
            });
        } else {
            listener.onCancel();
        }
    }

    /**
     * Calls getBookIdString on getView() without a null check, so an attached view is expected.
     */
    public String getBookId() {
        return getView().getBookIdString();
    }

    /**
     * String form of the view's current chapter id, used as the VIP fetch parameter.
     */
    public String getChapterIndex() {
        return String.valueOf(getView().getCurrentChapterId());
    }

    /**
     * Name of the open book, or empty when there is no book or book item.
     */
    public String getBookName() {
        String name = "";
        BaseBook book = getView().mBook;
        if (book != null && book.getBookItem() != null) {
            name = book.getBookItem().mName;
        }
        return name;
    }

    /**
     * The book's current chapter index plus one (index 4 gives 5), or -1 without a view or book.
     * openRechargeIfNeeded compares positions against this value.
     */
    public int getCurrentChapterIndex() {
        if (getView() != null && getView().mBook != null) {
            return getView().mBook.getCurrentChapterIndex() + 1;
        }
        return -1;
    }

    /**
     * Sends a "bk" event with the book id, chapter id, source, name and tg. For books whose
     * mBookSrc is 2 it also sends a bookshelf click event; its activity_type depends on
     * TempAssetManager.isValid for the book id.
     */
    public void trackBookshelfClick(BookItem bookItem, int chapterId, String tg) {
        String bid = String.valueOf(bookItem.mBookID);
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("bid", bid);
        map.put("cid", String.valueOf(chapterId));
        map.put("src", String.valueOf(bookItem.mBookSrc));
        map.put("bookname", bookItem.mName);
        map.put("tg", tg);
        BEvent.event("bk", map);

        if (bookItem.mBookSrc == 2) {
            EventMapData data = new EventMapData();
            data.page_type = "bookshelf";
            data.page_name = "书架页";
            data.cli_res_type = "bk";
            data.cli_res_id = bid;
            data.cli_res_name = bookItem.mName;
            ArrayMap<String, String> ext = new ArrayMap<>();
            ext.put("book_type", "1");
            ext.put("activity_type", TempAssetManager.getInstance().isValid(bid) ? "限免" : "");
            data.ext = ext;
            Util.clickEvent(data);
        }
    }

    public boolean handleCommand(String src, final int position) {
        if (!isViewAttached()) {
            return false;
        }
        // The cached order is looked up with the position as given. The switch flips and the fee
        // page for position re-renders, so its link and image follow.
        if (src.equals(AUTO_BUY_CHECK_ON)) {
            String bookId = mView.getBookIdString() + position;
            ReadOrder order = orderCache.get(bookId);
            if (order != null && order.mFeePreInfo != null) {
                order.mFeePreInfo.mAutoBuySwitch = false;
                mView.reloadChapterFeeHtml(position);
            }

            return true;
        }

        if (src.equals(AUTO_BUY_CHECK_OFF)) {
            String bookId = mView.getBookIdString() + position;
            ReadOrder order = orderCache.get(bookId);
            if (order != null && order.mFeePreInfo != null) {
                order.mFeePreInfo.mAutoBuySwitch = true;
                mView.reloadChapterFeeHtml(position);
            }

            return true;
        }
        // Single-chapter purchase: starts requestBuyChapter, then tracks the click with the
        // auto-buy state and whether a video was seen. When findFeeButton matches the URL, the
        // button style is tracked too.
        if (src.startsWith(API_COMMAND_ACTION)) { // api接口
            String[] url = src.split("@@");
            if (url.length > 1 && !TextUtils.isEmpty(url[1])) {
                requestBuyChapter(url[1], position);
                String bookId = mView.getBookIdString() + position;
                ReadOrder order = orderCache.get(bookId);
                if (order != null && order.mFeePreInfo != null) {
                    EventMapData data = new EventMapData();
                    data.page_type = "reading";
                    data.page_key = mView.getBookIdString();
                    data.page_name = mView.getBookName();
                    data.cli_res_type = "button";
                    data.cli_res_name = "单章";
                    ArrayMap<String, String> ext = new ArrayMap<>();
                    ext.put("is_buy", order.mFeePreInfo.mAutoBuySwitch ? "1" : "2");
                    ext.put("type", "inset_page");
                    ext.put("buy_type", "buy");
                    ext.put("see_video", APP.mIsSeeVideo ? "1" : "2");
                    BookEventReporter.putAdSource(ext, "video_book");
                    FeeButton button = findFeeButton(url[1], position);
                    if (button != null) {
                        ext.put("button_type", button.isLight ? "selected" : "unselected");
                    }
                    data.ext = ext;
                    Util.clickEvent(data);
                }
                return true;
            }
        } else if (src.startsWith(API_POP_ACTION)) {// api接口
            String[] url = src.split("@@");
            if (url.length > 1 && !TextUtils.isEmpty(url[1])) {
                requestActivityInfo(url[1], position);
            }
            return true;
        } else if (src.startsWith(HALF_H5_ACTION)) {// 打开半屏界面
            String[] url = src.split("@@");
            if (url.length > 1 && !TextUtils.isEmpty(url[1])) {
                Intent feeIntent = new Intent(mView.getActivity(), ActivityFee.class);
                String originUrl = url[1];
                String bookId = mView.getBookIdString() + position;
                ReadOrder order = orderCache.get(bookId);
                if (order != null && order.mFeePreInfo != null) {
                    feeIntent.putExtra("feeUrl", originUrl + "&nextChapterAutoBuy=" + (order.mFeePreInfo.mAutoBuySwitch ? 1 : 0));
                } else {
                    feeIntent.putExtra("feeUrl", originUrl);
                }
                feeIntent.putExtra("start_from", 1);
                mView.startActivityForResult(feeIntent, 4096);
                Util.overridePendingTransition(mView.getActivity(), R.anim.slide_in_bottom_500, 0);
                if (isViewAttached() && getView() != null) {
                    getView().setBatchOrderPending(true);
                }
                if (order != null && order.mFeePreInfo != null) {
                    FeeButton button = findFeeButton(url[1], position);
                    if (button != null && "批量购买".equals(button.mName)) {
                        EventMapData data = new EventMapData();
                        data.page_type = "reading";
                        data.page_key = mView.getBookIdString();
                        data.page_name = mView.getBookName();
                        data.cli_res_type = "button";
                        data.cli_res_name = "批量购买";
                        ArrayMap<String, String> ext = new ArrayMap<>();
                        ext.put("type", "inset_page");
                        ext.put("see_video", APP.mIsSeeVideo ? "1" : "2");
                        ext.put("button_type", button.isLight ? "selected" : "unselected");
                        data.ext = ext;
                        Util.clickEvent(data);
                    }

                    if (button != null && rechargeLabel.equals(button.mName)) {
                        EventMapData data = new EventMapData();
                        data.page_type = "reading";
                        data.page_key = mView.getBookIdString();
                        data.page_name = mView.getBookName();
                        data.cli_res_type = "button";
                        data.cli_res_name = "单章";
                        ArrayMap<String, String> ext = new ArrayMap<>();
                        ext.put("is_buy", order.mFeePreInfo.mAutoBuySwitch ? "1" : "2");
                        ext.put("type", "inset_page");
                        ext.put("buy_type", "recharge");
                        ext.put("see_video", APP.mIsSeeVideo ? "1" : "2");
                        BookEventReporter.putAdSource(ext, "video_book");
                        ext.put("button_type", button.isLight ? "selected" : "unselected");
                        data.ext = ext;
                        Util.clickEvent(data);
                    }
                }
            }
            return true;
        } else if (src.startsWith(FULL_H5_ACTION)) {// 打开全屏界面
            String[] url = src.split("@@");
            if (url.length > 1 && !TextUtils.isEmpty(url[1])) {
                PageRouter.startPage(true, mView.getActivity(), url[1], null, -1, true);
                try {
                    String bookId = mView.getBookIdString() + position;
                    ReadOrder order = orderCache.get(bookId);
                    if (order != null && order.mFeePreInfo != null && order.mFeePreInfo.mAdInfo != null) {
                        String adName = order.mFeePreInfo.mAdInfo.mName;
                        if (!TextUtils.isEmpty(adName) && url[1].equals(URLDecoder.decode(order.mFeePreInfo.mAdInfo.mUrl, "utf-8"))) {
                            EventMapData data = new EventMapData();
                            data.page_type = "reading";
                            data.page_key = mView.getBookIdString();
                            data.page_name = mView.getBookName();
                            data.cli_res_type = "inset_page";
                            data.cli_res_name = adName;
                            ArrayMap<String, String> ext = new ArrayMap<>();
                            ext.put("type", "inset_page");
                            data.ext = ext;
                            Util.clickEvent(data);
                        }
                    }
                } catch (Throwable e) {
                    LOG.E("log", e.getMessage());
                }
            }

            return true;
        } else if (src.startsWith(VIDEO_AD_ACTION)) {
            AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
            if (adProxy != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("reward_video_action", 100);
                bundle.putString("reward_video_position", "video_book");
                bundle.putString("reward_video_book_id", getBookId());
                bundle.putString("reward_video_book_name", getBookName());
                bundle.putString("reward_video_chapter_index", String.valueOf(getCurrentChapterIndex()));

                adProxy.transact(bundle, new Callback() {
                    @Override
                    public void onReply(Bundle data, Object... params) {
                        if (isViewAttached() && mView.mBook != null) {
                            APP.mIsSeeVideo = true;
                            mView.openDriftBottle(mView.mBook.getCurrentChapterIndex());
                            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isViewAttached()) {
                                        try {
                                            mView.refreshReadView();
                                        } catch (Exception e) {

                                        }
                                    }
                                }
                            }, DELAY_MS);
                        }
                    }
                });
            }
            EventMapData data = new EventMapData();
            data.page_type = "reading";
            data.page_key = mView.getBookIdString();
            data.page_name = mView.getBookName();
            data.cli_res_type = "video";
            data.cli_res_name = "激励视频";
            ArrayMap<String, String> ext = new ArrayMap<>();
            ext.put("type", "inset_page");
            BookEventReporter.putAdSource(ext, "video_book");
            data.ext = ext;
            Util.clickEvent(data);

            return true;
        }

        return false;
    }

    /**
     * Calls the purchase API for one chapter behind a progress dialog whose cancel aborts the
     * channel. On code 0 it first enables auto-order when the order's auto-buy switch is on, then
     * asks OrderDispatcher for the chapter fee. The progress dialog stays until that request
     * reports, sending message 91073 on success or 90072 otherwise. Code 50000 opens login; other
     * codes show the server message.
     */
    private void requestBuyChapter(String url, final int position) {
        if (!isViewAttached()) {
            return;
        }
        final HttpChannel channel = new HttpChannel();
        APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.ProgressCancelListener() {

            @Override
            public void onCancel(Object obj) {
                channel.cancel();
            }
        });
        channel.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int event, Object msg) {
                switch (event) {
                    case 0:
                        APP.showToast(R.string.read_fee_bug_error);
                        APP.hideProgressDialog();
                        break;
                    case 5:
                        if (msg != null && msg instanceof String) {
                            try {
                                JSONObject jObject = new JSONObject((String) msg);
                                final int code = jObject.optInt("code");
                                final String msgStr = jObject.optString("msg");
                                if (code == 0) {
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isViewAttached()) {
                                                return;
                                            }
                                            String bookId = mView.getBookIdString() + position;
                                            ReadOrder order = orderCache.get(bookId);
                                            if (order != null && order.mFeePreInfo != null) {
                                                // Auto-order is recorded through both FeeManager
                                                // calls and on the book item (mAutoOrder = 1) before
                                                // the fee request starts.
                                                if (order.mFeePreInfo.mAutoBuySwitch) {
                                                    FeeManager.resetFileId().setAutoOrder(mView.getBookIdInt(), true);
                                                    FeeManager.updateAutoOrder(mView.getBookIdInt(), true);
                                                    mView.mBook.getBookItem().mAutoOrder = 1;
                                                }
                                            }
                                            OrderDispatcher.getInstance().requestChapFee(mView.getBookIdInt(), position,
                                                    new Observer2() {
                                                        @Override
                                                        public void update(Observable2 observable, boolean success, Object data) {
                                                            APP.hideProgressDialog();
                                                            if (success) {
                                                                APP.sendMessage(91073, Integer.valueOf(position));
                                                            } else {
                                                                APP.sendMessage(90072, mView.getBookName(), position);
                                                            }
                                                        }
                                                    }, true);
                                        }
                                    });

                                } else {
                                    if (code == 50000) {
                                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isViewAttached()) {
                                                    return;
                                                }
                                                LoginLauncher.launchLogin(mView.getActivity());
                                            }
                                        });

                                    } else if (!TextUtils.isEmpty(msgStr)) {
                                        APP.showToast(msgStr);
                                    }
                                    APP.hideProgressDialog();
                                }
                            } catch (Exception e) {
                                APP.hideProgressDialog();
                            }
                        } else {
                            APP.hideProgressDialog();
                        }
                        break;
                }
            }
        });
        channel.get2(URL.appendURLParam(url));
    }

    /**
     * Fetches activity info and builds one of two dialogs on the application handler. The progress
     * dialog hides as soon as a response arrives, and the dialog is built later. Any exception
     * there, for example from a missing body or activityInfo, is swallowed and nothing is shown. A
     * non-zero code shows the server message, if one is present.
     */
    private void requestActivityInfo(final String url, final int position) {
        if (!isViewAttached()) {
            return;
        }
        final HttpChannel channel = new HttpChannel();
        APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.ProgressCancelListener() {

            @Override
            public void onCancel(Object obj) {
                channel.cancel();
            }
        });
        channel.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int event, Object msg) {
                switch (event) {
                    case 5:
                        APP.hideProgressDialog();
                        if (msg != null && msg instanceof String) {
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (!isViewAttached()) {
                                            return;
                                        }
                                        JSONObject jObject = new JSONObject((String) msg);
                                        int code = jObject.optInt("code");
                                        String msgStr = jObject.optString("msg");
                                        if (code == 0) {
                                            JSONObject body = jObject.optJSONObject("body");
                                            String apiUrl = body.optString("apiUrl");
                                            JSONObject activityObject = body.optJSONObject("activityInfo");
                                            int typeId = activityObject.optInt("typeId");// 活动类型
                                            int activityId = activityObject.optInt("id");
                                            final JSONArray giftsArray = activityObject.optJSONArray("gifts");
                                            // Discount dialog with up to three gift rows and up to
                                            // three payment types. Its confirm button needs a
                                            // logged-in account with a session: it then sends
                                            // mRechargeUrl, built by selectPayType, to
                                            // requestReceiveGift; otherwise it launches login.
                                            if (typeId == ACTIVITY_TYPE_DISCOUNT) { // 优惠
                                                final AlertDialog.Builder builder = new AlertDialog.Builder(mView.getActivity(),
                                                        R.style.Overwrite_ThemeOverlay_AppCompat_Dialog_Alert2);
                                                View layout = View.inflate(mView.getActivity(), R.layout.fee_get_discount_layout2, null);
                                                builder.setView(layout);
                                                final AlertDialog dialog = builder.create();
                                                layout.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.cancel();
                                                    }
                                                });
                                                String post = activityObject.optString("subName");// 副标题
                                                if (!TextUtils.isEmpty(post)) {
                                                    TextView tv = (TextView) layout.findViewById(R.id.discount_title);
                                                    tv.setText(post);
                                                }
                                                String mName = activityObject.optString("name");
                                                if (!TextUtils.isEmpty(mName)) {
                                                    TextView tv = (TextView) layout.findViewById(R.id.discount_content);
                                                    tv.setText(mName);
                                                }

                                                layout.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {
                                                        // mRechargeUrl is read at tap time, so it reflects
                                                        // the payment type selected last; if none was
                                                        // selected in this dialog, it still holds its
                                                        // earlier value.
                                                        if (Account.getInstance().isLoggedIn() && Account.getInstance().hasSession()) {
                                                            requestReceiveGift(mRechargeUrl, dialog, position, ACTIVITY_TYPE_DISCOUNT);
                                                            EventMapData event = new EventMapData();
                                                            event.page_type = "reading";
                                                            event.page_key = mView.getBookIdString();
                                                            event.page_name = mView.getBookName();
                                                            event.cli_res_type = "receive";
                                                            event.cli_res_id = String.valueOf(activityId);
                                                            event.block_type = "window";
                                                            event.block_name = "充值活动弹窗";
                                                            ArrayMap<String, String> ext = new ArrayMap<>();
                                                            ext.put("type", "inset_page");
                                                            ext.put("recharge_type", mRechargeName);
                                                            event.ext = ext;
                                                            Util.clickEvent(event);

                                                        } else {
                                                            LoginLauncher.launchLogin(mView.getActivity());
                                                        }
                                                    }
                                                });
                                                // Gift row one is always part of the layout. Rows
                                                // two and three become visible only when the array
                                                // has that many entries.
                                                if (giftsArray != null) {
                                                    if (giftsArray.length() >= 1) {
                                                        JSONObject obj = giftsArray.optJSONObject(0);
                                                        TextView leftText = (TextView) layout.findViewById(R.id.discount_left_text1);
                                                        TextView rightText = (TextView) layout.findViewById(R.id.discount_right_text1);
                                                        leftText.setText(obj.optString("giftDesc"));
                                                        rightText.setText(obj.optString("limitDesc"));
                                                    }
                                                    if (giftsArray.length() >= 2) {
                                                        layout.findViewById(R.id.discount_layout2).setVisibility(View.VISIBLE);
                                                        JSONObject obj = giftsArray.optJSONObject(1);
                                                        TextView leftText2 = (TextView) layout.findViewById(R.id.discount_left_text2);
                                                        TextView rightText2 = (TextView) layout.findViewById(R.id.discount_right_text2);
                                                        leftText2.setText(obj.optString("giftDesc"));
                                                        rightText2.setText(obj.optString("limitDesc"));
                                                    }
                                                    if (giftsArray.length() >= 3) {
                                                        layout.findViewById(R.id.discount_layout3).setVisibility(View.VISIBLE);
                                                        JSONObject obj = giftsArray.optJSONObject(2);
                                                        TextView leftText3 = (TextView) layout.findViewById(R.id.discount_left_text3);
                                                        TextView rightText3 = (TextView) layout.findViewById(R.id.discount_right_text3);
                                                        leftText3.setText(obj.optString("giftDesc"));
                                                        rightText3.setText(obj.optString("limitDesc"));
                                                    }
                                                }
                                                // rechargeList drives the payment rows, and an empty
                                                // list hides the whole payment area.
                                                JSONArray payTypeList = body.optJSONArray("rechargeList");
                                                if (payTypeList != null) { // 支持的支付方式列表
                                                    final TextView payTypeText1 = (TextView) layout.findViewById(R.id
                                                            .pay_type_text1);
                                                    final TextView payTypeText2 = (TextView) layout.findViewById(R.id
                                                            .pay_type_text2);
                                                    final TextView payTypeText3 = (TextView) layout.findViewById(R.id
                                                            .pay_type_text3);

                                                    final Drawable normalDrawable = mView.getResources().getDrawable(R
                                                            .drawable
                                                            .discount_check1);

                                                    normalDrawable.setBounds(0, 0, normalDrawable.getIntrinsicWidth(),
                                                            normalDrawable.getIntrinsicHeight());
                                                    final Drawable selectDrawable = mView.getResources().getDrawable(R
                                                            .drawable
                                                            .discount_check2);
                                                    selectDrawable.setBounds(0, 0, selectDrawable.getIntrinsicWidth(),
                                                            selectDrawable.getIntrinsicHeight());
                                                    // Default selection: the first type is selected when
                                                    // flagged or when it is the only one; the second and
                                                    // third only when flagged. With several flagged,
                                                    // each selectPayType call overwrites mRechargeUrl,
                                                    // so the last flagged type wins.
                                                    if (payTypeList.length() >= 1) {
                                                        final JSONObject payType1 = payTypeList.optJSONObject(0);
                                                        if (payType1.optBoolean("selected") || payTypeList.length() == 1) {
                                                            selectPayType(payTypeText1, selectDrawable, payType1, apiUrl);
                                                        }
                                                        View payTypeLayout1 = layout.findViewById(R.id.pay_type_layout1);
                                                        payTypeLayout1.setVisibility(View.VISIBLE);
                                                        // Tapping a row selects it and resets the other two
                                                        // rows' icons to the unselected drawable.
                                                        payTypeLayout1.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                selectPayType(payTypeText1, selectDrawable, payType1, apiUrl);
                                                                payTypeText2.setCompoundDrawables(normalDrawable, null, null, null);
                                                                payTypeText3.setCompoundDrawables(normalDrawable, null, null, null);
                                                            }
                                                        });
                                                        payTypeText1.setText(payType1.optString("show_name"));
                                                    } else {
                                                        View payTypeLayout = layout.findViewById(R.id.pay_type_all_layout);
                                                        payTypeLayout.setVisibility(View.GONE);
                                                    }
                                                    if (payTypeList.length() >= 2) {
                                                        final JSONObject payType2 = payTypeList.optJSONObject(1);
                                                        if (payType2.optBoolean("selected")) {
                                                            selectPayType(payTypeText2, selectDrawable, payType2, apiUrl);
                                                        }
                                                        View payTypeLayout2 = layout.findViewById(R.id.pay_type_layout2);
                                                        payTypeLayout2.setVisibility(View.VISIBLE);
                                                        payTypeLayout2.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                selectPayType(payTypeText2, selectDrawable, payType2, apiUrl);
                                                                payTypeText1.setCompoundDrawables(normalDrawable, null, null, null);
                                                                payTypeText3.setCompoundDrawables(normalDrawable, null, null, null);

                                                            }
                                                        });
                                                        payTypeText2.setText(payType2.optString("show_name"));
                                                    } else {
                                                        View payTypeLayout = layout.findViewById(R.id.pay_type_all_layout);
                                                        payTypeLayout.setVisibility(View.GONE);
                                                    }
                                                    if (payTypeList.length() >= 3) {
                                                        final JSONObject payType3 = payTypeList.optJSONObject(2);
                                                        if (payType3.optBoolean("selected")) {
                                                            selectPayType(payTypeText3, selectDrawable, payType3, apiUrl);
                                                        }
                                                        View payTypeLayout3 = layout.findViewById(R.id.pay_type_layout3);
                                                        payTypeLayout3.setVisibility(View.VISIBLE);
                                                        payTypeLayout3.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                selectPayType(payTypeText3, selectDrawable, payType3, apiUrl);
                                                                payTypeText1.setCompoundDrawables(normalDrawable, null, null, null);
                                                                payTypeText2.setCompoundDrawables(normalDrawable, null, null, null);

                                                            }
                                                        });
                                                        payTypeText3.setText(payType3.optString("show_name"));
                                                    }

                                                }
                                                builder.setView(R.layout.fee_get_discount_layout2);
                                                // The dialog is shown and its exposure tracked with
                                                // the activity id and whether a video was seen.
                                                dialog.show();
                                                EventMapData event = new EventMapData();
                                                event.page_type = "reading";
                                                event.page_key = mView.getBookIdString();
                                                event.page_name = mView.getBookName();
                                                event.cli_res_type = "activity";
                                                event.cli_res_name = "充值活动";
                                                event.cli_res_id = String.valueOf(activityId);
                                                ArrayMap<String, String> ext = new ArrayMap<>();
                                                ext.put("type", "inset_page");
                                                ext.put("see_video", APP.mIsSeeVideo ? "1" : "2");
                                                event.ext = ext;
                                                Util.clickEvent(event);
                                            } else if (typeId == ACTIVITY_TYPE_GIFT) { // 礼包
                                                final AlertDialog.Builder builder = new AlertDialog.Builder(mView.getActivity(),
                                                        R.style.Overwrite_ThemeOverlay_AppCompat_Dialog_Alert2);
                                                View layout = View.inflate(mView.getActivity(), R.layout.fee_get_discount_layout, null);
                                                builder.setView(layout);
                                                final AlertDialog dialog = builder.create();
                                                layout.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.cancel();
                                                    }
                                                });
                                                layout.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {
                                                        requestReceiveGift(URL.appendURLParam(apiUrl), dialog, position,
                                                                ACTIVITY_TYPE_GIFT);
                                                        EventMapData event = new EventMapData();
                                                        event.page_type = "reading";
                                                        event.page_key = mView.getBookIdString();
                                                        event.page_name = mView.getBookName();
                                                        event.cli_res_type = "receive";
                                                        event.cli_res_id = String.valueOf(activityId);
                                                        if (giftsArray != null && giftsArray.length() >= 1) {
                                                            String info = giftsArray.optJSONObject(0).optString("giftDesc");
                                                            if (!TextUtils.isEmpty(info)) {
                                                                event.cli_res_name = info;
                                                            }
                                                        }
                                                        event.block_type = "window";
                                                        event.block_name = "优惠劵弹窗";
                                                        ArrayMap<String, String> ext = new ArrayMap<>();
                                                        ext.put("type", "inset_page");
                                                        event.ext = ext;
                                                        Util.clickEvent(event);
                                                    }
                                                });
                                                if (giftsArray != null && giftsArray.length() >= 1) {
                                                    TextView leftText = (TextView) layout.findViewById(R.id.discount_left_text);
                                                    TextView rightText = (TextView) layout.findViewById(R.id.discount_right_text);
                                                    final TextView name = (TextView) layout.findViewById(R.id.name_right);
                                                    String info = giftsArray.optJSONObject(0).optString("giftDesc");
                                                    String xiane = giftsArray.optJSONObject(0).optString("limitDesc");
                                                    name.setText(info);
                                                    leftText.setText(info);
                                                    rightText.setText(xiane);
                                                }

                                                builder.setView(R.layout.fee_get_discount_layout);
                                                dialog.show();
                                                EventMapData event = new EventMapData();
                                                event.page_type = "reading";
                                                event.page_key = mView.getBookIdString();
                                                event.page_name = mView.getBookName();
                                                event.cli_res_type = "button";
                                                event.cli_res_id = String.valueOf(activityId);
                                                event.cli_res_name = "领劵";
                                                ArrayMap<String, String> ext = new ArrayMap<>();
                                                ext.put("type", "inset_page");
                                                ext.put("see_video", APP.mIsSeeVideo ? "1" : "2");
                                                BookEventReporter.putAdSource(ext, "video_book");
                                                // findFeeButton matches the activity URL against the
                                                // cached order's buttons to record the style of the
                                                // button that opened this dialog.
                                                FeeButton button = findFeeButton(url, position);
                                                if (button != null) {
                                                    ext.put("button_type", button.isLight ? "selected" : "unselected");
                                                }
                                                event.ext = ext;
                                                Util.clickEvent(event);
                                            }


                                        } else if (!TextUtils.isEmpty(msgStr)) {
                                            APP.showToast(msgStr);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }

                        break;
                    case 0:
                        APP.hideProgressDialog();
                        break;
                }
            }
        });
        channel.get2(URL.appendURLParam(url));
    }

    /**
     * Marks textView as selected and records the recharge URL and label for the payment type. For
     * example, recharge_key "k" gives appendURLParam(apiUrl) + "&rechargeKey=k". For one specific
     * key, an app key from ThirdAuthManager is appended as another parameter.
     */
    private void selectPayType(TextView textView, Drawable drawable, JSONObject payType, String apiUrl) {
        textView.setCompoundDrawables(drawable, null, null, null);
        String rechargeKey = payType.optString("recharge_key");
        mRechargeUrl = URL.appendURLParam(apiUrl) + "&rechargeKey=" + rechargeKey;
        mRechargeName = payType.optString("show_name");
        if ("weixin".equals(rechargeKey)) {
            mRechargeUrl += "&weixinId=" + ThirdAuthManager.getAppKey(APP.getAppContext(), "weixin");
        }
    }

    /**
     * Claims a discount or gift behind a cancellable progress dialog; a network failure shows an
     * error toast and closes the dialog. For a discount, the body's command runs through
     * JavascriptAction without checking code, the dialog closes, and sFeeDialogShown is set after
     * DELAY_MS. For a gift, code 0 waits DELAY_MS, shows the message, closes the dialog and
     * re-requests the chapter fee like requestBuyChapter.
     */
    private void requestReceiveGift(
            String url, final AlertDialog dialog, final int chapterIndex, final int activityType) {
        if (!isViewAttached()) {
            return;
        }
        final HttpChannel channel = new HttpChannel();
        APP.showProgressDialog(APP.getString(R.string.read_fee_receiving), new APP.ProgressCancelListener() {

            @Override
            public void onCancel(Object obj) {
                channel.cancel();
            }
        });
        channel.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int event, Object msg) {
                switch (event) {
                    case 0:
                        APP.showToast(R.string.read_fee_receive_error);
                        APP.hideProgressDialog();
                        dialog.cancel();
                        break;
                    case 5:
                        if (msg != null && msg instanceof String) {
                            try {
                                final JSONObject jObject = new JSONObject((String) msg);
                                if (activityType == ACTIVITY_TYPE_DISCOUNT) {
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isViewAttached()) {
                                                return;
                                            }
                                            JSONObject body = jObject.optJSONObject("body");
                                            if (body != null) {
                                                String commod = body.optString("command");
                                                JavascriptAction action = new JavascriptAction();
                                                action.do_command(commod);
                                                dialog.cancel();
                                                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        sFeeDialogShown = true;
                                                    }
                                                }, DELAY_MS);
                                            }
                                            // Hidden even when the body is missing, so the
                                            // discount path always clears the progress dialog if
                                            // the view is still attached.
                                            APP.hideProgressDialog();
                                        }
                                    });
                                } else if (activityType == ACTIVITY_TYPE_GIFT) {
                                    int code = jObject.optInt("code");
                                    final String msgStr = jObject.optString("msg");
                                    if (code == 0) {
                                        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isViewAttached()) {
                                                    return;
                                                }
                                                APP.hideProgressDialog();
                                                if (!TextUtils.isEmpty(msgStr)) {
                                                    APP.showToast(msgStr);
                                                }
                                                dialog.cancel();
                                                OrderDispatcher.getInstance().requestChapFee(mView.getBookIdInt(), chapterIndex,
                                                        new Observer2() {
                                                            @Override
                                                            public void update(Observable2 observable, boolean success, Object data) {
                                                                APP.hideProgressDialog();
                                                                if (success) {
                                                                    APP.sendMessage(91073, Integer.valueOf(chapterIndex));
                                                                } else {
                                                                    APP.sendMessage(90072, mView.getBookName(),
                                                                            chapterIndex);
                                                                }
                                                            }
                                                        }, true);
                                            }
                                        }, DELAY_MS);

                                    } else {
                                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isViewAttached()) {
                                                    return;
                                                }
                                                APP.hideProgressDialog();
                                                // Code 50000 opens login and other failures show the
                                                // server message; in both cases the dialog then
                                                // closes.
                                                if (code == 50000) {
                                                    LoginLauncher.launchLogin(mView.getActivity());

                                                } else if (!TextUtils.isEmpty(msgStr)) {
                                                    APP.showToast(msgStr);
                                                }
                                                dialog.cancel();
                                            }
                                        });

                                    }

                                }
                            } catch (Exception e) {
                                APP.hideProgressDialog();
                            }
                        } else {
                            APP.hideProgressDialog();
                        }
                        break;
                }
            }
        });
        channel.get2(url);
    }

    /**
     * Returns the cached fee button, first or second, whose URL decoded as UTF-8 equals url; the
     * first match wins. Returns null for a null url, a missing order or buttons, no match, or a
     * decoding error.
     */
    private FeeButton findFeeButton(String url, int position) {
        if (url == null) {
            return null;
        }
        try {
            String bookId = mView.getBookIdString() + position;
            ReadOrder order = orderCache.get(bookId);
            if (order == null || order.mFeePreInfo == null || order.mFeePreInfo.mFeeButtons == null)
                return null;
            if (order.mFeePreInfo.mFeeButtons.length >= 1) { // 章节底部提供两个按钮
                if (url.equals(URLDecoder.decode(order.mFeePreInfo.mFeeButtons[0].mUrl, "utf-8"))) {
                    return order.mFeePreInfo.mFeeButtons[0];
                }
            }

            if (order.mFeePreInfo.mFeeButtons.length >= 2) { // 章节底部提供两个按钮
                if (url.equals(URLDecoder.decode(order.mFeePreInfo.mFeeButtons[1].mUrl, "utf-8"))) {
                    return order.mFeePreInfo.mFeeButtons[1];
                }
            }
            return null;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Reports exposure for up to two named fee buttons and, when the ad has a name, one activity
     * block. An unnamed ad ends the method after the buttons are reported.
     */
    private void trackExposeButtons(ReadOrder order) {
        if (order == null || order.mFeePreInfo == null || order.mFeePreInfo.mFeeButtons == null) {
            return;
        }

        if (order.mFeePreInfo.mFeeButtons.length >= 1) {
            FeeButton feeButton = order.mFeePreInfo.mFeeButtons[0];
            if (feeButton != null && !TextUtils.isEmpty(feeButton.mName)) {
                trackButtonExpose(feeButton.mName, feeButton.isLight, feeButton.mType);
            }
        }

        if (order.mFeePreInfo.mFeeButtons.length >= 2) {
            FeeButton feeButton = order.mFeePreInfo.mFeeButtons[1];
            if (feeButton != null && !TextUtils.isEmpty(feeButton.mName)) {
                trackButtonExpose(feeButton.mName, feeButton.isLight, feeButton.mType);
            }
        }

        if (order.mFeePreInfo.mAdInfo != null) {
            if (TextUtils.isEmpty(order.mFeePreInfo.mAdInfo.mName)) {
                return;
            }
            EventMapData data = new EventMapData();
            data.page_type = "reading";
            data.page_name = mView.getBookName();
            data.page_key = mView.getBookIdString();
            data.cli_res_type = "expose";
            ExposeBlock b = new ExposeBlock();
            b.id = "";
            b.name = "充值活动";
            b.type = "activity";
            b.pos = "";
            data.blocks = new ArrayList<>();
            data.blocks.add(b);
            ArrayMap<String, String> ext = new ArrayMap<>();
            ext.put("type", "inset_page");
            data.ext = ext;
            Util.showEvent(data);
        }
    }

    /**
     * Sends one exposure event for a button. Only buttons of type video_ad_chapter carry the
     * video_book ad source.
     */
    private void trackButtonExpose(String feeButtonText, boolean isLight, String type) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_name = mView.getBookName();
        data.page_key = mView.getBookIdString();
        data.cli_res_type = "expose";
        ExposeBlock b = new ExposeBlock();
        b.id = "";
        b.name = feeButtonText;
        b.type = "button";
        b.pos = "";
        data.blocks = new ArrayList<>();
        data.blocks.add(b);
        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("type", "inset_page");
        ext.put("button_type", isLight ? "selected" : "unselected");
        if ("video_ad_chapter".equals(type)) {
            BookEventReporter.putAdSource(ext, "video_book");
        }
        data.ext = ext;
        Util.showEvent(data);
    }

    /**
     * Looks up a related audio book and passes it to the view's playChapterAudio on the view's
     * handler. Attachment is checked before posting and again when the post runs, since the view
     * can detach in between. Failures are ignored.
     */
    public void loadChapterAudio(String bookId, final boolean isAutoPlay) {
        RelatedTingFetcher.getInstance().fetchRelated(bookId, new RelatedTingFetcher.RelatedCallback() {
            @Override
            public void onSuccess(final AudioBookBean bean) {
                if (!isViewAttached() || getView().getHandler() == null) {
                    return;
                }
                getView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        getView().playChapterAudio(bean, isAutoPlay);
                    }
                });
            }

            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * Loads the audio book's chapter list, cache first then network, and uses its first entry. A
     * click starts that chapter and installs the list as the playlist. Otherwise the playlist is
     * replaced only when the current play task belongs to the same book. bean.bookId must be
     * numeric, or parseInt throws before anything loads.
     */
    public void playChapterAudio(final AudioBookBean bean, final boolean isClick) {
        int bookId = Integer.parseInt(bean.bookId);
        VoiceDataLoader.loadChapterList(26, bookId, -1, 0, new PluginRely.OnChapterLoadListener() {
            @Override
            public void onFinish(int loadedBookId, int type, String bookName, List list) {
                if (!isViewAttached()) {
                    return;
                }
                if (list == null || list.isEmpty()) {
                    return;
                }
                Object currentChapter = list.get(0);
                if (isClick && currentChapter instanceof ChapterBean) {
                    ChapterBean chapterBean = (ChapterBean) currentChapter;
                    PluginRely.play(chapterBean.mBookId, chapterBean.mBookName, chapterBean.mChapterId, chapterBean.mChapterName, chapterBean.mType);
                    PluginRely.setPlaylist(list, bean.bookName);
                } else {
                    // The current play task's mBookId decides whether the new list belongs to the
                    // book being played.
                    Bundle data = PluginRely.getCurPlayTaskerClub();
                    if (data != null && data.getInt("mBookId") == bookId) {
                        PluginRely.setPlaylist(list, bean.bookName);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                PluginRely.showToast("加载失败，请稍后再试");
            }
        }, HttpChannel.CacheMode.CACHE_THEN_NET.getRequstType());
    }

    // 听书埋点
    public void trackListenBookExpose(String bid, String bname, String id) {
        // Exposure event for the listen-book block, using the caller's book id, name and block id.
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_key = bid;
        data.page_name = bname;
        data.cli_res_type = "expose";
        ExposeBlock b = new ExposeBlock();
        b.id = id;
        b.name = "听书";
        b.type = "listen_book";
        b.pos = "";
        data.blocks = new ArrayList<>();
        data.blocks.add(b);
        Util.showEvent(data);

    }

    /**
     * Click event in the earclub block; the clicked resource id also serves as the block id.
     */
    public void trackListenBookClick(String bid, String bname, String clickResId, String clickResName, String clickResType) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_key = bid;
        data.page_name = bname;
        data.cli_res_type = clickResType;
        data.cli_res_id = clickResId;
        data.cli_res_name = clickResName;
        data.block_type = "earclub";
        data.block_id = clickResId;
        data.block_name = "听书";
        Util.clickEvent(data);
    }

    /**
     * Asks the server, with signed usr and bookId parameters, about the user's fee status. A
     * code-0 body with both image and encStr goes to setCoverInfo for a batch task, or to
     * loadImageAndShow otherwise. Network events 0 or -1, a non-zero code, missing fields or bad
     * JSON report onUserFeeCheckFailed, but only for non-batch tasks.
     */
    public void checkUserFee(final boolean isBatchTask) {
        if (!isViewAttached()) {
            return;
        }
        HttpChannel channel = new HttpChannel();
        channel.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int event, final Object msg) {
                switch (event) {
                    case 0:
                    case -1:
                        if (!isBatchTask) {
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isViewAttached()) {
                                        getView().onUserFeeCheckFailed();
                                    }
                                }
                            });
                        }
                        break;
                    case 5:

                        if (msg != null && msg instanceof String) {
                            try {
                                JSONObject jsonObject = new JSONObject((String) msg);
                                if (jsonObject != null && jsonObject.optInt("code") == 0) {
                                    JSONObject body = jsonObject.optJSONObject("body");
                                    if (body != null) {
                                        final TripleTextBean tripleTextBean = new TripleTextBean();
                                        tripleTextBean.primary = body.optString("bookId");
                                        tripleTextBean.secondary = body.optString("image");
                                        tripleTextBean.extra = body.optString("encStr");
                                        if (!TextUtils.isEmpty(tripleTextBean.secondary) && !TextUtils.isEmpty(tripleTextBean
                                                .extra)) {
                                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (isViewAttached()) {
                                                        if (isBatchTask) {
                                                            getView().setCoverInfo(tripleTextBean);
                                                        } else {
                                                            getView().loadImageAndShow(tripleTextBean.primary, tripleTextBean
                                                                    .secondary, tripleTextBean.extra);
                                                        }
                                                    }
                                                }
                                            });
                                            // Returning here skips the failure report below.
                                            return;
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (!isBatchTask) {
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isViewAttached()) {
                                        getView().onUserFeeCheckFailed();
                                    }
                                }
                            });
                        }
                        break;
                }
            }
        });
        Map<String, String> params = new HashMap<>();
        params.put("usr", Account.getInstance().getUserName());
        params.put("bookId", getBookId());

        BaseAccountLogin.signParams(params);
        channel.get2(URL.URL_CHECK_USER_FEE + Util.getUrledParamStr(params));
    }

    /**
     * Both keys end with the user name, so each account keeps its own dialog flag and last-shown
     * time.
     */
    public String getCheckFeeDialogPrefKey() {
        return "sp_check_user_fee_dialog" + Account.getInstance().getUserName();
    }

    public String getCheckFeeDialogTimeKey() {
        return "sp_check_user_fee_dialog_last_show_time" + Account.getInstance().getUserName();
    }

    /**
     * Requests the read-book endpoint with dk set to the book id and usr set to the plugin user
     * name, behind a progress dialog. Code 0 runs the body as a JavaScript action command. Code
     * 50000 opens login on the UI thread if the view is still attached. Other codes, network
     * failures and bad JSON show the server message or a generic load-error toast.
     */
    public void openReadBook(String bookId) {
        if (!isViewAttached() || TextUtils.isEmpty(bookId)) {
            return;
        }

        StringBuilder urlSb = new StringBuilder(URL.URL_READ_BOOK).append("?dk=")
                .append(bookId).append("&usr=").append(PluginRely.getUserName());
        PluginRely.IPluginHttpListener iPluginHttpListener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int i, Object result, Object... args) {
                switch (i) {
                    case 0:
                    case -1:
                        PluginRely.hideProgressDialog();
                        PluginRely.showToast(R.string.chapter_page_load_error);
                        break;
                    case 5:
                        PluginRely.hideProgressDialog();
                        if (result != null && result instanceof String) {
                            try {
                                JSONObject jsonObject = new JSONObject(result.toString());
                                if (jsonObject != null) {
                                    int code = jsonObject.optInt("code");
                                    String msg = jsonObject.optString("msg");
                                    if (code == 0) {
                                        PluginRely.invokeJavascriptActionDoCommend(jsonObject.optString("body"));
                                    } else if (code == 50000) {
                                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (isViewAttached()) {
                                                    PluginRely.login(getView().getActivity());
                                                }
                                            }
                                        });
                                    } else {
                                        if (TextUtils.isEmpty(msg)) {
                                            PluginRely.showToast(R.string.chapter_page_load_error);
                                        } else {
                                            PluginRely.showToast(msg);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                PluginRely.showToast(R.string.chapter_page_load_error);
                                LOG.e(e);
                            }
                        }
                        break;
                }
            }
        };
        PluginRely.showProgressDialog("加载中...");
        PluginRely.getUrlString(false, PluginRely.appendURLParam(urlSb.toString())
                , iPluginHttpListener, null);
    }

    /**
     * Fetches the reading-page bottom ad. A response with a body becomes a ReadBottomAdBean and is
     * shown. No body, a non-string reply, a parse error or network events 0 and -1 hide the ad
     * instead.
     */
    public void loadBottomAd() {
        HttpChannel channel = new HttpChannel();
        channel.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int event, Object msg) {
                switch (event) {
                    case 0:
                    case -1:
                        if (isViewAttached()) {
                            getView().hideBottomAd();
                        }
                        break;
                    case 5:
                        if (msg != null && msg instanceof String) {
                            try {
                                JSONObject jsonObject = new JSONObject((String) msg);
                                JSONObject jsonObject1 = jsonObject.optJSONObject("body");
                                if (jsonObject1 != null) {
                                    ReadBottomAdBean adBean = new ReadBottomAdBean();
                                    adBean.title = jsonObject1.optString("title");
                                    adBean.subtitle = jsonObject1.optString("subtitle");
                                    // The separator is added only when a subtitle exists, so an
                                    // empty subtitle renders nothing.
                                    if (!TextUtils.isEmpty(adBean.subtitle)) {
                                        adBean.subtitle = " · " + adBean.subtitle;
                                    }
                                    adBean.button = jsonObject1.optString("button");
                                    adBean.image = jsonObject1.optString("image");
                                    adBean.jumpUrl = jsonObject1.optString("jumpUrl");
                                    adBean.adsenseId = jsonObject1.optString("adsenseId");
                                    adBean.adItemId = jsonObject1.optString("adItemId");
                                    adBean.beginChapter = jsonObject1.optInt("beginChapter");
                                    if (isViewAttached()) {
                                        getView().showBottomAd(adBean);
                                        // Returning here skips the hideBottomAd call below.
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                                LOG.e(e);
                            }
                        }
                        if (isViewAttached()) {
                            getView().hideBottomAd();
                        }
                        break;
                }
            }
        });
        channel.get2(URL.appendURLParam(URL.URL_BOTTOM_AD));
    }

    /**
     * True when timestamp is not positive, or when it falls on an earlier calendar day than now in
     * the default time zone. Example: stored day-of-year 40 and current day 41 in the same year
     * give true; any earlier year gives true whatever the day; a timestamp later today or in the
     * future gives false.
     */
    public boolean isDifferentDay(long timestamp) {

        if (timestamp <= 0) {
            return true;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(timestamp));
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTime(new Date(System.currentTimeMillis()));
        return currentCal.get(Calendar.YEAR) > cal.get(Calendar.YEAR)
                || (currentCal.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && currentCal.get(Calendar.DAY_OF_YEAR) > cal.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Only flag 44 does anything: it opens the drift bottle list page through PageRouter. Other
     * flags are ignored.
     */
    public void openDriftBottle(int flag) {
        switch (flag) {
            case 44:
                PageRouter.startPage(getView().getActivity(), "plugin://pluginwebdiff_social/DriftBottleListFragment", null);
                break;
        }

    }

    /**
     * Forwards to the injected drift-bottle module and does nothing when Injection provided none.
     */
    public void loadDriftBottlePage(Fragment fragment, String bookId, int chapterId, int screenCount, boolean isFullBook, Bundle bundle) {
        if (mDriftBottle != null) {
            mDriftBottle.loadPage(fragment, bookId, chapterId, screenCount, isFullBook, bundle);
        }
    }
}
