/*
 * Fetches a recommended list of series books for the open book and turns it into an HTML page that
 * the layout core shows as a temporary chapter. requestRecommend clears earlier data and loads
 * through HttpChannel with a cache. The cache check or the HTTP event then calls parseSerialBook,
 * which stores the list, starts cover downloads and calls insertSerialChapter. That step picks a
 * raw template by book count and screen size, fills it from buildTemplateParams, writes it to the
 * chapter's file and passes the file to layoutCore. attach must come first so that book,
 * layoutCore and chapterIndex are set, and chapterInserted allows one insert until
 * removeTempChapter or attach clears it.
 */
package com.torbedor.iReader.chapserialbook;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.HtmlTemplate;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CacheAvailabilityListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 系列书插页管理器
 */
public class ChapSerialBookManager {

    public static final String TAG = "CSBP";
    
    // 文本截断类型
    public static final int TYPE_ONE = 1;      // 标题
    public static final int TYPE_TWO = 2;      // 副标题
    public static final int TYPE_THREE = 3;    // 书名
    public static final int TYPE_FOUR = 4;     // 作者

    /**
     * Preference key for the time in millis of the last successful parse; writing 0 makes the next
     * cache check fail, because the gap from 0 to now is far more than three hours.
     */
    public static final String EXPIRE_TIMESTAMP_KEY = "expire_timestamp";
    /**
     * 3,600,000 ms; the cache window in cacheListener is three times this, 10,800,000 ms, which
     * still fits in an int.
     */
    public static final int ONE_HOUR_MS = 60 * 60 * 1000;

    private BookBrowserFragment fragment;
    private BaseBook book;
    private LayoutCore layoutCore;
    /**
     * Chapter the series page follows; getBookList2 and getBookUrl return data only when asked for
     * this index.
     */
    private int chapterIndex;
    private RenderConfig renderConfig;

    private String bookUrl;
    /**
     * Size of the whole parsed book list, not capped at three; it picks the template and must be
     * at least 2 for isEligible.
     */
    private int bookCount = 0;
    /**
     * Guards insertTempChapter so the layout core receives at most one temporary chapter until
     * removeTempChapter or attach sets this back to false.
     */
    private boolean chapterInserted = false;
    private SerialBookBean serialBook;

    /**
     * True while refreshTask is posted and not yet run; scheduleRefresh uses it to drop extra
     * calls.
     */
    private boolean refreshPending = false;

    /**
     * Ends in "?" so requestRecommend can append its query string directly.
     */
    public static final String RECOMMEND_URL =
            PluginRely.URL_BASE_PHP + "/zybk/api/recommend/set?";

    /**
     * Handles network results: on event 5 the response body arrives as a String and is parsed,
     * which also builds and inserts the page.
     */
    private HttpEventListener httpListener = new HttpEventListener() {
        {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void onHttpEvent(HttpRequestTask task, int what, Object object) {
            if (what == 5) {
                if (object != null) {
                    if (parseSerialBook((String) object)) {
                        // A good parse stamps the current time, so the cached copy stays usable
                        // for the next three hours.
                        SPHelperTemp.getInstance().setLong(EXPIRE_TIMESTAMP_KEY, System.currentTimeMillis());
                    } else {
                        LOG.E(TAG, "onHttpEvent error: " + object);
                        SPHelperTemp.getInstance().setLong(EXPIRE_TIMESTAMP_KEY, 0);
                    }
                }
            }
        }
    };

    /**
     * Decides whether a cached response may be used instead of a new request; a usable cache is
     * parsed here, so it inserts the page just as a fresh response would.
     */
    private CacheAvailabilityListener cacheListener = new CacheAvailabilityListener() {
        {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public boolean isCacheAvailable(String json) {
            if (json == null) {
                return false;
            }
            long last = SPHelperTemp.getInstance().getLong(EXPIRE_TIMESTAMP_KEY, 0);
            long now = System.currentTimeMillis();
            // Example: a stamp two hours old gives 7,200,000 ms, within the 10,800,000 ms limit; a
            // stamp of 0 always fails.
            long delta = now - last;
            boolean available = delta <= ONE_HOUR_MS * 3;
            // The && short-circuits, so stale JSON is never parsed and never inserts a page.
            available = available && parseSerialBook(json);
            LOG.D(TAG, "isCacheAvailable " + available);
            return available;
        }
    };

    /**
     * Posted by scheduleRefresh; it clears refreshPending after refreshing so a later call can
     * post it again.
     */
    private Runnable refreshTask = new Runnable() {
        {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void run() {
            if (layoutCore != null) {
                layoutCore.onRefreshPage(true);
            }
            refreshPending = false;
        }
    };

    public ChapSerialBookManager() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public void setRenderConfig(RenderConfig config) {
        this.renderConfig = config;
    }

    /**
     * Binds the manager to a new reading context and allows a fresh insert; parsed data from an
     * earlier request stays until requestRecommend calls reset.
     */
    public void attach(BookBrowserFragment fragment,
                       BaseBook book,
                       LayoutCore layoutCore,
                       int chapterIndex) {
        this.fragment = fragment;
        this.book = book;
        this.layoutCore = layoutCore;
        this.chapterIndex = chapterIndex;
        this.chapterInserted = false;
    }

    public void setChapterInserted(boolean inserted) {
        this.chapterInserted = inserted;
    }

    public boolean isChapterInserted() {
        return chapterInserted;
    }

    public void release() {
    }

    /**
     * Accepts a response only when code is 0 and the list has at least two books. A one-book list
     * returns false and leaves the earlier fields unchanged, so the cache and HTTP callers treat
     * it as a failure.
     */
    private boolean parseSerialBook(String json) {
        SerialBookBean bean = JSON.parseObject(json, SerialBookBean.class);
        boolean success = false;

        if (bean != null) {
            if (bean.getCode() == 0
                    && bean.getBody() != null
                    && bean.getBody().getBookList() != null
                    && bean.getBody().getBookList().size() >= 2) {

                bookCount = bean.getBody().getBookList().size();
                bookUrl = bean.getBody().getUrl();

                serialBook = bean;
                success = true;

                // Covers start downloading before the page is built; buildTemplateParams uses a
                // cover only if its file already exists, otherwise it uses the default cover.
                preloadCovers(bean.getBody().getBookList());
                insertSerialChapter();
            }
        }

        return success;
    }

    /**
     * Returns the stored list only for the attached chapter and null for any other index or when
     * nothing has been parsed.
     */
    public List<SerialBookBean.BodyBean.BookBean> getBookList2(int chapIndex) {
        if (chapterIndex == chapIndex) {
            if (serialBook != null
                    && serialBook.getBody() != null
                    && serialBook.getBody().getBookList() != null) {
                return serialBook.getBody().getBookList();
            }
        }
        return null;
    }

    public String getBookUrl(int index) {
        if (chapterIndex == index) {
            if (serialBook != null
                    && serialBook.getBody() != null
                    && !StringUtil.isEmpty(serialBook.getBody().getUrl())) {
                return serialBook.getBody().getUrl();
            }
        }
        return null;
    }

    /**
     * Signs user name, timestamp and bookId into the query, then loads through the cache so that a
     * response stamped within three hours can be used.
     */
    public void requestRecommend(int bookId) {
        Map<String, String> map = new HashMap<>();
        map.put("usr", Account.getInstance().getUserName());
        map.put("timestamp", String.valueOf(System.currentTimeMillis()));
        map.put("bookId", String.valueOf(bookId));

        BaseAccountLogin.signParams(map);
        String param = Util.getUrledParamStr(map);

        String url = RECOMMEND_URL + "bookId=" + bookId + "&" + param;

        // Clears the previous response first, so a failed or rejected new response cannot leave an
        // earlier book's list in place.
        reset();

        HttpChannel hc = new HttpChannel();
        hc.prepare();
        hc.setOnHttpEventListener(httpListener);
        hc.setCacheAvailabilityListener(cacheListener);
        hc.loadWithCache(URL.appendURLParamNoSign(url), 13, 1);
    }

    /**
     * Fetches at most the first three covers, one for each book slot the templates fill.
     */
    private void preloadCovers(List<SerialBookBean.BodyBean.BookBean> bookList) {
        if (bookList == null) {
            return;
        }
        int count = Math.min(3, bookList.size());
        for (int i = 0; i < count; i++) {
            SerialBookCoverCache.downloadCover(bookList.get(i).getPic());
        }
    }

    /**
     * Clears only the fetched data; chapterInserted and the attached context are kept.
     */
    private void reset() {
        bookCount = 0;
        bookUrl = null;
        serialBook = null;
    }

    /**
     * Answers from chapterInserted alone, whatever volume and chapter are passed.
     */
    public boolean hasTempChapter(int volumeIndex, int chapterIndex) {
        return chapterInserted;
    }

    /**
     * Requires a book with a positive id, a screen direction other than 1, a layout that is not
     * vertical, and at least two parsed books.
     */
    private boolean isEligible() {
        BaseBook b = this.book;
        if (b == null || b.getBookItem() == null) {
            return false;
        }
        if (b.getBookItem().mBookID <= 0) {
            return false;
        }

        boolean isLandscape = ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1;
        boolean isTwoPage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;

        if (isLandscape) {
            return false;
        }

        if (b.isVerticalLayout()) {
            return false;
        }

        return bookCount >= 2;
    }

    /**
     * Builds the series page and inserts it. It returns false when the book is not eligible, when
     * no template fits the book count, or when no file exists to insert.
     */
    private boolean insertSerialChapter() {
        if (!isEligible()) {
            return false;
        }

        String templateStr = loadTemplate();
        if (TextUtils.isEmpty(templateStr)) {
            return false;
        }

        Map<String, String> map = buildTemplateParams();
        String filePath = PATH.getChapSerialBookDir(chapterIndex);

        if (map != null) {
            String htmlStr = HtmlTemplate.fill(templateStr, map);
            try {
                // An existing file is deleted and written again, so the page always shows the
                // latest list, colors and shelf labels.
                if (!FILE.isExist(filePath)) {
                    FILE.writeFile(htmlStr.getBytes("utf-8"), filePath);
                } else {
                    FILE.delete(filePath);
                    FILE.writeFile(htmlStr.getBytes("utf-8"), filePath);
                }
            } catch (Exception e) {
                LOG.E(TAG, e.getMessage());
                e.printStackTrace();
            }
        } else {
            LOG.E(TAG, "写入文件出错 map=null");
            if (FILE.isExist(filePath)) {
                FILE.delete(filePath);
            }
        }

        // Virtual index is the attached chapter plus 2 for fine books or 1 otherwise: chapterIndex
        // 5 gives 7 or 6. removeTempChapter works out the same value.
        int vChapterCount = getChapterCountFor(book);
        return insertTempChapter(filePath, vChapterCount, chapterIndex + vChapterCount);
    }

    /**
     * A null book counts as not fine and gives 1.
     */
    private int getChapterCountFor(BaseBook book) {
        if (book != null && book.isFineBook()) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Picks the raw template by bookCount, using the smaller variant when density is at most 1.5
     * or the display width is at most 720. Two books use the count2 template; three books use
     * count4 when a series URL is present and count3 otherwise. Any other count, such as 4, leaves
     * the stream null and returns null, so insertSerialChapter stops.
     */
    private String loadTemplate() {
        InputStream inputStream = null;
        String templateStr = null;

        boolean hdpi = APP.getAppContext().getResources().getDisplayMetrics().density <= 1.5
                || PluginRely.getDisplayWidth() <= 720;

        try {
            if (bookCount == 2) {
                inputStream = APP.getAppContext().getResources().openRawResource(
                        hdpi ? R.raw.serial_book_count2_template_hdpi
                                : R.raw.serial_book_count2_template_xxhdpi);
            } else if (bookCount == 3) {
                if (!StringUtil.isEmpty(bookUrl)) {
                    inputStream = APP.getAppContext().getResources().openRawResource(
                            hdpi ? R.raw.serial_book_count4_template_hdpi
                                    : R.raw.serial_book_count4_template_xxhdpi);
                } else {
                    inputStream = APP.getAppContext().getResources().openRawResource(
                            hdpi ? R.raw.serial_book_count3_template_hdpi
                                    : R.raw.serial_book_count3_template_xxhdpi);
                }
            }

            if (inputStream != null) {
                templateStr = Util.readString(inputStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(inputStream);
        }

        return templateStr;
    }

    /**
     * Maps template placeholders to values. The icon paths are always set; the title, colors and
     * book slots are added only when a body was parsed.
     */
    private Map<String, String> buildTemplateParams() {
        Map<String, String> map = new HashMap<>();

        map.put("icon_serial_books_right", PATH.getChapSerialBookDir() + "icon_serial_book_right");
        map.put("icon_serial_books_left", PATH.getChapSerialBookDir() + "icon_serial_book_left");
        map.put("icon_serial_books_bottom_left", PATH.getChapSerialBookDir() + "icon_serial_book_bottom_left");

        if (serialBook != null && serialBook.getBody() != null) {
            String title = serialBook.getBody().getTitle();
            String subTitle = serialBook.getBody().getIntro();

            if (!StringUtil.isEmpty(title)) {
                map.put("text_serial_book_title", truncateText(title, TYPE_ONE));
            } else {
                map.put("text_serial_book_title", "");
            }

            if (!StringUtil.isEmpty(subTitle)) {
                map.put("text_serial_book_subtitle", truncateText(subTitle, TYPE_TWO));
            } else {
                map.put("text_serial_book_subtitle", "系列经典，一起看更过瘾。");
            }

            if (renderConfig != null) {
                // Example: a font color of 0xFF333333 gives the hex "ff333333" and the text color
                // "#ff333333"; the lighter color uses the same hex with alpha "A6".
                String hex = Integer.toHexString(renderConfig.getFontColor());
                String color = "#" + hex;
                String colorTrans = "#" + Util.colorChangeAlpha(hex, "A6");
                map.put("txt_color_style", color);
                map.put("txt_light_color_style", colorTrans);
            } else {
                map.put("txt_color_style", "#000");
                map.put("txt_light_color_style", "#6F6551");
            }

            boolean hdpi = APP.getAppContext().getResources().getDisplayMetrics().density <= 1.5
                    || PluginRely.getDisplayWidth() <= 720;

            // Only three-book layouts on smaller screens get a title margin: 48px on displays no
            // wider than 480, otherwise 96px, whether or not bookUrl is set.
            if (bookCount == 3) {
                boolean isGreatLScreen = PluginRely.getDisplayWidth() <= 480;
                if (hdpi) {
                    if (StringUtil.isEmpty(bookUrl)) {
                        map.put("margin_top_serial_book_title", isGreatLScreen ? "48px auto 0" : "96px auto 0");
                    } else {
                        map.put("margin_top_serial_book_title", isGreatLScreen ? "48px auto 0" : "96px auto 0");
                    }
                }
            }

            if (serialBook.getBody().getBookList() != null && serialBook.getBody().getBookList().size() >= 2) {
                List<SerialBookBean.BodyBean.BookBean> bookList = serialBook.getBody().getBookList();
                // Fills at most three numbered slots: i = 0 fills keys ending in 1, such as
                // text_serial_book_name1; a null entry leaves its slot's keys unset.
                for (int i = 0; i < Math.min(bookList.size(), 3); i++) {
                    int index = i + 1;
                    String textBookNameTag = "text_serial_book_name" + index;
                    String textBookAuthorTag = "text_serial_book_author" + index;
                    String textBookAddShelfTag = "text_serial_book_add_shelf" + index;
                    String imgBookCoverTag = "img_serial_books_cover" + index;
                    String borderStyleTag = "bookShelfButtonStyle" + index;

                    SerialBookBean.BodyBean.BookBean book = bookList.get(i);
                    if (book != null) {
                        map.put(textBookNameTag, truncateText(book.getName(), TYPE_THREE));
                        map.put(textBookAuthorTag, truncateText(book.getAuthor(), TYPE_FOUR));

                        int bookId = book.getId();
                        boolean isCurBookInShelf = PluginRely.isExistInBookshelf(bookId);
                        // True only when this recommended book is the one open in a fragment that
                        // is ready and not exiting.
                        boolean isCurBookOpen = fragment != null
                                && fragment.book != null
                                && fragment.book.getBookItem() != null
                                && fragment.book.getBookItem().mBookID == bookId
                                && !fragment.isExiting()
                                && fragment.isBookReady();

                        // A book already on the shelf shows the added label with no border, unless
                        // it is the open book; any other book shows the add-to-shelf label with a
                        // 1px border.
                        boolean needAdd = isCurBookInShelf && !isCurBookOpen;
                        String alreadyAdd = needAdd ? "已加入" : "加入书架";
                        map.put(borderStyleTag, needAdd ? "none" : "1px solid #000");
                        map.put(textBookAddShelfTag, alreadyAdd);

                        // Uses the downloaded cover when its cached file exists and the default
                        // cover image otherwise.
                        if (!StringUtil.isEmpty(book.getPic())) {
                            String path = SerialBookCoverCache.getCoverPath(book.getPic());
                            if (FILE.isExist(path)) {
                                map.put(imgBookCoverTag, path);
                            } else {
                                map.put(imgBookCoverTag, PATH.getChapSerialBookDir() + "icon_serial_book_default_cover");
                            }
                        } else {
                            map.put(imgBookCoverTag, PATH.getChapSerialBookDir() + "icon_serial_book_default_cover");
                        }
                    }
                }
            }
        }

        return map;
    }

    /**
     * Shortens text by type. Here hdpi means density at most 1.5, with no width check. Limits:
     * title 8 or 10; subtitle 15 or 40 on hdpi, depending on width of at most 480, and 52
     * otherwise; name 8 or 16; author 7 or 14. Null or empty text is returned unchanged.
     */
    private String truncateText(String text, int type) {
        if (StringUtil.isEmpty(text)) {
            return text;
        }

        int max = 0;
        boolean hdpi = APP.getAppContext().getResources().getDisplayMetrics().density <= 1.5;
        switch (type) {
            case TYPE_ONE:
                max = hdpi ? 8 : 10;
                break;

            case TYPE_TWO:
                boolean isGreatLScreen = PluginRely.getDisplayWidth() <= 480;
                if (hdpi) {
                    max = isGreatLScreen ? 15 : 40;
                } else {
                    max = 52;
                }
                break;

            case TYPE_THREE:
                max = hdpi ? 8 : 16;
                break;

            case TYPE_FOUR:
                max = hdpi ? 7 : 14;
                break;
        }

        // Longer text keeps max − 1 characters plus "...": a 12-character title on hdpi becomes 7
        // characters and "...".
        if (text.length() > max) {
            return text.substring(0, max - 1) + "...";
        }

        return text;
    }

    /**
     * The chapterIndex parameter hides the field and holds the virtual index from
     * insertSerialChapter. The call needs the written file and a layoutCore, and does nothing once
     * the chapter is inserted.
     */
    private boolean insertTempChapter(String filePath, int vChapterCount, int chapterIndex) {
        if (!FILE.isExist(filePath)) {
            return false;
        }

        LOG.D(TAG, "insertTempChapter chapterIndex " + vChapterCount + ", chapID" + chapterIndex
                + ", filePath " + filePath);

        if (layoutCore != null && !chapterInserted) {
            layoutCore.insertTempChapter(filePath, vChapterCount, chapterIndex);
            chapterInserted = true;
            return true;
        }

        return false;
    }

    /**
     * Sends a show event for the series page, tagged with the current book id, or with an empty id
     * when no book item is attached.
     */
    public void reportShow() {
        EventMapData showData = new EventMapData();
        showData.page_type = "series_book";
        showData.page_key = "";
        showData.page_name = "系列书插页";
        showData.cli_res_type = "show";
        showData.station_uid = "S156871795911391";

        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("bookid", book != null && book.getBookItem() != null
                ? String.valueOf(book.getBookItem().mBookID) : "");
        showData.ext = ext;

        Util.showEvent(showData, false);
    }

    /**
     * Computes the same virtual index as insertSerialChapter, so the chapter that was inserted is
     * the one removed.
     */
    public void removeTempChapter() {
        if (chapterInserted && layoutCore != null && book != null) {
            int vChapterCount = getChapterCountFor(book);
            int vChapterIndex = chapterIndex + vChapterCount;
            layoutCore.removeTempChapter(vChapterIndex);
            chapterInserted = false;
            LOG.D(TAG, "removeTempChapter " + vChapterIndex);
        }
    }

    /**
     * Rewrites the page file even when the chapter is already inserted; insertTempChapter then
     * returns false, and the layout core is asked to reload and refresh.
     */
    public void reloadChapter() {
        insertSerialChapter();
        if (layoutCore != null) {
            layoutCore.reloadPage();
            layoutCore.onRefreshPage(true);
        }
    }

    /**
     * Debounces refreshes: while one is pending, further calls are ignored, and a single refresh
     * runs 200 ms after the first call.
     */
    public void scheduleRefresh() {
        if (refreshPending) {
            return;
        }
        refreshPending = true;
        APP.getCurrHandler().removeCallbacks(refreshTask);
        APP.getCurrHandler().postDelayed(refreshTask, 200);
    }

    /**
     * Rebuilds only after setRenderConfig has supplied text colors.
     */
    public void refreshIfConfigured() {
        if (renderConfig == null) {
            return;
        }
        reloadChapter();
    }

    private boolean suspended = false;

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public boolean isSuspended() {
        return suspended;
    }
}
