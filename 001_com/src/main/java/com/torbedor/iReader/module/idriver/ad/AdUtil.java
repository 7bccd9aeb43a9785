/*
 * Static helpers that turn reader events into Android Bundles and pass them to an ad view
 * (IAdView) or an ad proxy (AdProxy). Each request names its action under "transact_command", and
 * most also carry the ad position ("PAGES", "READ_CPT_END", "READ_CPT_TOP") plus chapter, page and
 * book details. The reply Bundle is read for a boolean flag, an HTML string, a close-button
 * rectangle or a float. The "is_load_ad" checks store their Bundle on the view with setExtras
 * before calling transact, and loadAd likewise sets extras before loading. Every helper does
 * nothing when given a null view or proxy, and then returns false, null or 0f.
 */
package com.torbedor.iReader.module.idriver.ad;

import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.tools.LOG;

import java.io.UnsupportedEncodingException;

public class AdUtil {
    public AdUtil() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Loads the strategy for every position at once ("POS_ALL") for the current account's user
     * name; nothing is requested if ProxyFactory yields no AdProxy.
     */
    public static void updateAdSchedule() {
        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        if (adProxy != null) {
            adProxy.loadAdStrategy("POS_ALL", Account.getInstance().getUserName());
        }
    }

    /**
     * 全局广告开关
     *
     * @param adProxy
     * @param position
     * @return
     */
    public static boolean isSwitchAd(AdProxy adProxy, String position) {
        // Stays false when adProxy is null, so a missing proxy reads as "ads switched off" for the
        // given position.
        boolean result = false;
        if (adProxy != null) {
            Bundle bundle = new Bundle();
            bundle.putString("param_position", position);
            result = adProxy.isShowAd(bundle);
        }
        return result;
    }

    /**
     * Builds an "is_load_ad" query for the in-page "PAGES" slot, including whether this is the
     * chapter's last page and the flip direction. The same Bundle is set as the view's extras and
     * then sent through transact. The answer is "param_is_load_ad" in the reply; a null view, a
     * null reply or a missing key each give false.
     */
    public static boolean isLoadAdInsert(IAdView iAdView, int chapIndex, int pageIndex, boolean isLast, boolean isNextChap,
                                         String bookPath, String bookName, boolean isFineBook) {
        if (iAdView != null) {
            Bundle args = new Bundle();
            args.putString("transact_command", "is_load_ad");
            args.putString("param_position", "PAGES");
            args.putInt("chapter_index", chapIndex);
            args.putInt("page_index", pageIndex);
            args.putBoolean("is_chapter_last_page", isLast);
            args.putBoolean("is_next_flip", isNextChap);
            args.putBoolean("is_finebook", isFineBook);
            args.putString("book_id", bookPath);
            args.putString("book_name", bookName);
            iAdView.setExtras(args);
            Bundle result = iAdView.transact(args, null);
            if (result != null) {
                return result.getBoolean("param_is_load_ad");
            }
        }
        return false;
    }

    /**
     * 是否加载段落间广告
     *
     * @param iAdView
     * @param chapIndex
     * @param pageIndex
     * @param bookPath
     * @param bookName
     * @param isFineBook
     * @return
     */
    public static boolean isLoadAdInsertParagraphs(IAdView iAdView, int chapIndex, int pageIndex, String bookPath, String bookName, boolean isFineBook) {
        // Same query as isLoadAdInsert for the "PAGES" slot but without the is_chapter_last_page
        // and is_next_flip keys, so the view gets only chapter, page and book details.
        if (iAdView != null) {
            Bundle args = new Bundle();
            args.putString("transact_command", "is_load_ad");
            args.putString("param_position", "PAGES");
            args.putInt("chapter_index", chapIndex);
            args.putInt("page_index", pageIndex);
            args.putString("book_id", bookPath);
            args.putString("book_name", bookName);
            args.putBoolean("is_finebook", isFineBook);
            iAdView.setExtras(args);
            Bundle result = iAdView.transact(args, null);
            if (result != null) {
                return result.getBoolean("param_is_load_ad");
            }
        }
        return false;
    }

    /**
     * 是否进行章节末广告获取
     *
     * @param iAdView
     * @return
     */

    public static boolean isLoadAdFooter(IAdView iAdView, int chapIndex, int pageIndex, String bookPath, String bookName, boolean isFineBook) {
        // Load check for the chapter-end slot "READ_CPT_END"; apart from the position it carries
        // the same keys as isLoadAdInsertParagraphs and likewise sets them as extras before
        // transact.
        if (iAdView != null) {
            Bundle args = new Bundle();
            args.putString("transact_command", "is_load_ad");
            args.putString("param_position", "READ_CPT_END");
            args.putInt("chapter_index", chapIndex);
            args.putInt("page_index", pageIndex);
            args.putString("book_id", bookPath);
            args.putString("book_name", bookName);
            args.putBoolean("is_finebook", isFineBook);
            iAdView.setExtras(args);
            Bundle result = iAdView.transact(args, null);
            if (result != null) {
                return result.getBoolean("param_is_load_ad");
            }
        }
        return false;
    }

    //	---------获取并显示广告 start----------
    public static boolean isShowAdInsert(IAdView iAdView, int chapIndex, int pageIndex, boolean isLast, boolean isNextChap, String bookPath, boolean isFineBook) {
        if (iAdView != null) {
            Bundle args = new Bundle();
            args.putString("transact_command", "is_show_ad");
            args.putString("param_position", "PAGES");
            args.putInt("chapter_index", chapIndex);
            args.putInt("page_index", pageIndex);
            args.putBoolean("is_chapter_last_page", isLast);
            args.putBoolean("is_next_flip", isNextChap);
            args.putString("book_id", bookPath);
            args.putBoolean("is_finebook", isFineBook);
            Bundle result = iAdView.transact(args, null);
            if (result != null) {
                return result.getBoolean("param_is_show_ad");
            }
        }
        return false;
    }

    /**
     * 是否显示段落间广告
     *
     * @param iAdView
     * @param chapIndex
     * @param pageIndex
     * @param bookPath
     * @param bookName
     * @param channelId
     * @param posForSo
     * @param isFineBook
     * @return
     */
    public static boolean isShowAdInsertParagraph(IAdView iAdView, int chapIndex, int pageIndex, String bookPath, String bookName, int channelId, int posForSo, boolean isFineBook) {
        // Show check for paragraph ads; besides chapter, page and book it sends the book name and
        // "pos_for_so", which the other show checks do not carry.
        if (iAdView != null) {
            Bundle args = new Bundle();
            args.putString("transact_command", "is_show_ad");
            args.putString("param_position", "PAGES");
            args.putInt("chapter_index", chapIndex);
            args.putInt("curr_chapter_index", channelId);
            args.putInt("page_index", pageIndex);
            args.putInt("pos_for_so", posForSo);
            args.putString("book_id", bookPath);
            args.putString("book_name", bookName);
            args.putBoolean("is_finebook", isFineBook);
            Bundle result = iAdView.transact(args, null);
            if (result != null) {
                return result.getBoolean("param_is_show_ad");
            }
        }
        return false;
    }

    /**
     * @param iAdView
     * @return
     */
    public static boolean isShowAdFooter(IAdView iAdView, int chapterIndex, String bookPath, boolean isFineBook) {
        // Chapter-end show check; it has no page index, only chapter, book id and fine-book flag
        // under position "READ_CPT_END".
        if (iAdView != null) {
            Bundle args = new Bundle();
            args.putString("transact_command", "is_show_ad");
            args.putString("param_position", "READ_CPT_END");
            args.putInt("chapter_index", chapterIndex);
            args.putString("book_id", bookPath);
            args.putBoolean("is_finebook", isFineBook);
            Bundle result = iAdView.transact(args, null);
            if (result != null) {
                return result.getBoolean("param_is_show_ad");
            }
        }
        return false;
    }

    /**
     * No "transact_command" is set here: the page details reach the view only as extras, and
     * setExtras is called before loadAd so they are in place when loading starts.
     */
    public static void loadAd(IAdView iAdView, int chapIndex, int pageIndex, boolean isLast, boolean isNextChap, String bookPath, String bookName) {
        if (iAdView != null) {
            Bundle args = new Bundle();
            args.putInt("chapter_index", chapIndex);
            args.putInt("page_index", pageIndex);
            args.putBoolean("is_chapter_last_page", isLast);
            args.putBoolean("is_next_flip", isNextChap);
            args.putString("book_id", bookPath);
            args.putString("book_name", bookName);
            iAdView.setExtras(args);
            iAdView.loadAd();
        }
    }

    /**
     * 是否加载章节首广告
     *
     * @param iAdView
     * @param chapIndex
     * @param pageClickRandom
     * @param hasPrevChap
     * @param isNavigationSuccess
     * @param bookPath
     * @param isOpenBook
     * @param isFineBook
     * @param isTokenExpireTime
     * @return
     */
    public static boolean isLoadAdChapterStart(IAdView iAdView, int chapIndex, float pageClickRandom, boolean hasPrevChap,
                                               boolean isNavigationSuccess, String bookPath, boolean isOpenBook, boolean isFineBook,
                                               boolean isTokenExpireTime) {
        // Load check for the chapter-start slot "READ_CPT_TOP". The pageClickRandom argument is
        // stored under "pageMinPercentInChapter"; if it comes from getPageClickRandom with no
        // proxy it is 0f. Keys here mix camelCase ("hasPrevChap") with snake_case
        // ("is_open_book"), so they must match exactly what the view reads.
        if (iAdView != null) {
            Bundle args = new Bundle();
            args.putString("transact_command", "is_load_ad");
            args.putString("param_position", "READ_CPT_TOP");
            args.putInt("chapter_index", chapIndex);
            args.putBoolean("hasPrevChap", hasPrevChap);
            args.putBoolean("isNavigationSuccess", isNavigationSuccess);
            args.putFloat("pageMinPercentInChapter", pageClickRandom);
            args.putBoolean("is_open_book", isOpenBook);
            args.putString("book_id", bookPath);
            args.putBoolean("is_finebook", isFineBook);
            args.putBoolean("is_tokenExpireTime", isTokenExpireTime);
            Bundle result = iAdView.transact(args, null);
            if (result != null) {
                return result.getBoolean("param_is_load_ad");
            }
        }
        return false;
    }

    /**
     * 章节首广告内容拉取
     *
     * @param iAdView
     * @param bookPath
     * @param bookName
     * @param chapterName
     */
    public static void loadChapterStartAd(IAdView iAdView, String bookPath, String bookName, String chapterName) {
        // Fetches chapter-start ad content; only book id, book name and chapter name are set as
        // extras, with no chapter index, before loadAd.
        if (iAdView != null) {
            Bundle args = new Bundle();
            args.putString("book_id", bookPath);
            args.putString("book_name", bookName);
            args.putString("chapter_name", chapterName);
            iAdView.setExtras(args);
            iAdView.loadAd();
        }
    }

    //	---------获取并显示广告 end----------

    /**
     * 主题变化，回调广告view
     *
     * @param iAdView
     * @param fontColor
     */
    public static void onThemeChangeAd(IAdView iAdView, int fontColor, boolean enableNight) {
        // Passes the reader's font color and night-mode flag to the view; the reply is ignored.
        if (iAdView != null) {
            Bundle args = new Bundle();
            args.putString("transact_command", "on_theme_change");
            args.putInt("fontColor", fontColor);
            args.putBoolean("enableNight", enableNight);
            iAdView.transact(args, null);
        }

    }

    /**
     * 获取广告html
     *
     * @param iAdView
     * @return
     */
    public static JNIHtmlItem getAdInsertHtml(IAdView iAdView) {
        // Requests ad HTML with no position or index arguments. A null reply returns null, as does
        // a null or empty "PARAM_HTML" through TextUtils.isEmpty. Otherwise the HTML is wrapped in
        // a JNIHtmlItem as UTF-8 bytes with an empty htmlPath.
        if (iAdView != null) {
            Bundle args = new Bundle();
            args.putString("transact_command", "get_html");
            Bundle value = iAdView.transact(args, null);
            if (value != null) {
                String html = value.getString("PARAM_HTML");
                if (TextUtils.isEmpty(html))
                    return null;
                // Logs the whole HTML string under the "ad_html" tag at error level.
                LOG.E("ad_html", html);
                try {
                    JNIHtmlItem item = new JNIHtmlItem();
                    item.htmlPath = "";
                    item.htmlData = html.getBytes("utf-8");
                    return item;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 获取段落间广告html
     *
     * @param iAdView
     * @param chapterIndex
     * @param pageIndex
     * @return
     */
    public static JNIHtmlItem getAdInsertHtmlParagraphs(IAdView iAdView, int chapterIndex, int pageIndex) {
        // Same HTML request as getAdInsertHtml but with chapter and page index added to the
        // Bundle; the empty-HTML and encoding handling is identical.
        if (iAdView != null) {
            Bundle args = new Bundle();
            args.putString("transact_command", "get_html");
            args.putInt("chapter_index", chapterIndex);
            args.putInt("page_index", pageIndex);
            Bundle value = iAdView.transact(args, null);
            if (value != null) {
                String html = value.getString("PARAM_HTML");
                if (TextUtils.isEmpty(html))
                    return null;
                LOG.E("ad_html", html);
                try {
                    JNIHtmlItem item = new JNIHtmlItem();
                    item.htmlPath = "";
                    item.htmlData = html.getBytes("utf-8");
                    return item;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 获取章节末广告html
     *
     * @param iAdView
     * @return
     */

    public static String getAdFooterHtml(IAdView iAdView, int chapIndex) {
        // Chapter-end variant that returns the raw HTML String rather than a JNIHtmlItem; an empty
        // string is still reported as null.
        if (iAdView != null) {
            Bundle args = new Bundle();
            args.putString("transact_command", "get_html");
            args.putInt("chapter_index", chapIndex);
            Bundle value = iAdView.transact(args, null);
            if (value != null) {
                String html = value.getString("PARAM_HTML");
                if (TextUtils.isEmpty(html))
                    return null;
                LOG.E("ad_html", html);
                return html;
            }
        }
        return null;
    }

    /**
     * Despite the "is" prefix it returns nothing: it reports whether the chapter-end ad was shown,
     * for the given chapter, through the "chap_end_isshown" command.
     */
    public static void isChapterEndShown(IAdView iAdView, boolean isShown, int chapterIndex) {
        if (iAdView != null) {
            Bundle args = new Bundle();
            args.putInt("chapter_index", chapterIndex);
            args.putBoolean("param_chap_end_isshown", isShown);
            args.putBoolean("param_chap_end_isshown", isShown);
            args.putString("transact_command", "chap_end_isshown");
            iAdView.transact(args, null);
        }
    }

    /**
     * Sends a click with only the action string; the reply is ignored.
     */
    public static void clickAd(IAdView iAdView, String action) {
        if (iAdView != null) {
            Bundle args = new Bundle();
            args.putString("param_action", action);
            args.putString("transact_command", "click_ad");
            iAdView.transact(args, null);
        }
    }

    /**
     * 广告点击
     *
     * @param iAdView
     * @param action
     * @param chapterIndex
     * @param pageIndex
     */
    public static void clickAd(IAdView iAdView, String action, int chapterIndex, int pageIndex) {
        // Click variant that also tells the view which chapter and page the click happened on.
        if (iAdView != null) {
            Bundle args = new Bundle();
            args.putString("param_action", action);
            args.putString("transact_command", "click_ad");
            args.putInt("chapter_index", chapterIndex);
            args.putInt("page_index", pageIndex);
            iAdView.transact(args, null);
        }
    }

    /**
     * 通知当前章节页码
     *
     * @param iAdView
     * @param chapterIndex
     * @param pageIndex
     * @param isChapterLastPage
     * @param isNextFlip
     * @param bookPath
     */
    public static void notifyCurrentIndex(IAdView iAdView, int chapterIndex, int pageIndex, boolean isChapterLastPage, boolean isNextFlip, String bookPath) {
        // Reports the current page position to the view with "notify_index" under "PAGES",
        // including last-page and flip-direction flags; the reply is ignored.
        if (iAdView != null) {
            Bundle args = new Bundle();
            args.putString("transact_command", "notify_index");
            args.putString("param_position", "PAGES");
            args.putInt("chapter_index", chapterIndex);
            args.putInt("page_index", pageIndex);
            args.putBoolean("is_chapter_last_page", isChapterLastPage);
            args.putBoolean("is_next_flip", isNextFlip);
            args.putString("book_id", bookPath);
            iAdView.transact(args, null);
        }
    }

    /**
     * 获取ClickRandom
     *
     * @param adProxy
     * @return
     */
    public static float getPageClickRandom(AdProxy adProxy) {
        // Asks the proxy, not a view, for the click-random value. Gives 0f when the proxy is null,
        // the reply is null or "param_click_random" is absent, since Bundle.getFloat defaults to
        // 0f. For example, a reply holding 0.3f returns 0.3f, which callers can pass to
        // isLoadAdChapterStart as pageClickRandom.
        if (adProxy != null) {
            Bundle args = new Bundle();
            args.putString("transact_command", "command_get_click_random");
            Bundle result = adProxy.transact(args, null);
            if (result != null) {
                return result.getFloat("param_click_random");
            }
        }
        return 0f;
    }

    /**
     * 尝试关闭章节首广告
     */

    public static void tryToCloseChapterStartAD(IAdView iAdView) {
        // Sends "close_ad" to the chapter-start view; whether anything closes is decided by the
        // view, and the reply is ignored.
        if (iAdView != null) {
            Bundle args = new Bundle();
            args.putString("transact_command", "close_ad");
            iAdView.transact(args, null);
        }
    }

    /**
     * 获取关闭按钮 rect
     */

    public static RectF getCloseADRect(IAdView iAdView, RectF rectF) {
        // The caller's RectF goes out under "ad_rect", and the RectF under the same key in the
        // reply comes back. Null is returned when the view or reply is null, or when the reply has
        // no such entry, which the log shows as "null".
        if (iAdView != null) {
            Bundle args = new Bundle();
            args.putString("transact_command", "get_close_ad_rect");
            args.putParcelable("ad_rect", rectF);
            Bundle result = iAdView.transact(args, null);
            if (result != null) {
                RectF returnRF = result.getParcelable("ad_rect");
                LOG.D("closeRect", returnRF != null ? returnRF.toShortString() : "null");
                return returnRF;
            }
        }
        return null;
    }

    /**
     * 初始化默认广告图片
     */
    public static void initDefaultADView(AdProxy adProxy) {
        // Triggers the proxy's default ad-image setup with "init_ad_imgs"; the reply is ignored.
        if (adProxy != null) {
            Bundle args = new Bundle();
            args.putString("transact_command", "init_ad_imgs");
            adProxy.transact(args, null);
        }
    }
}
