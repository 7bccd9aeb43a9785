/*
 * Opens a CHM archive and serves its entries through the local HTTP server so that a WebView can
 * display them. It also maps page URLs back to in-book paths for reading progress and bookmarks.
 * openBook runs parse, which loads the archive and builds the chapter list either from the
 * extracted contents file or from the top-level listing, and it reports progress with messages
 * 400, 401 or 402. writeResource answers page requests from the archive and puts a script tag in
 * front of HTML pages. The methods that work on the current page first reduce its URL to an
 * in-book path with getChapterContent, and they skip paths that isExternal flags.
 */
package com.torbedor.iReader.read.Book;

import android.net.Uri;
import android.os.Message;
import android.webkit.WebView;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.read.Core.Class.PageLoadResult;

import chm.ChmEntry;
import chm.ChmFile;
import chm.ChmListItem;
import chm.ChmTocParser;

import server.HttpResponses;
import server.LocalServer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class ChmBook extends ParserBook {

    /**
     * parse fills this list by either route, and getChapters hands it out directly rather than a
     * copy.
     */
    public ChmTocParser chapters = new ChmTocParser();
    public ChmFile chmReader = new ChmFile();
    String readPosition;
    ChmEntry lastHtmlPage; // 最近一次返回的HTML页面
    boolean hasHhc; // 是否已导出HHC目录文件
    /**
     * Served as /ZHANGYUEscroll.js by writeResource. Every HTML page loads it through scriptTag,
     * and calling initialize() scrolls the page down 1 pixel every 60 ms until sc() stops it.
     */
    private static String scrollScript = "var currentpos, timer; \r\n function initialize() {\r\n timer = setInterval(\"scrollwindow()\", 60); }\r\n  function sc() {\r\n clearInterval(timer);\r\n }\r\n  function scrollwindow() {\r\n  window.scrollBy(0, 1);\r\n   }\r\n";
    /**
     * Written ahead of every HTML entry, so the Content-Length sent for such a page must include
     * its byte count.
     */
    private static String scriptTag = "<script src='ZHANGYUEscroll.js'></script>";

    /**
     * @param filePath 文件路径
     */
    protected ChmBook(String filePath) {
        super(filePath);
        // Type 3 matches the value returned by getBookType.
        mBookItem.mType = 3;
        // Registers with the local server so that page requests reach writeResource.
        LocalServer.getInstance().register(this, 0);
        if (false) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void parse() throws IOException {
        // The contents file is extracted to a path derived from the book file and then parsed from
        // that path.
        String hhcFile = PATH.getHHCFilePathName(mBookItem.mFile);
        chmReader.init(mBookItem.mFile, PATH.getCacheDir());
        // When the reader reports cancellation, load is skipped and no exception is raised here.
        if (!chmReader.isCancelled()) {
            // Any load result other than true aborts with an IOException, which openBook turns
            // into message 402.
            if (chmReader.load(false) != true) {
                throw new IOException("Read Fail");
            }
        }
        // A charset already stored on the book item takes priority over the archive's own
        // encoding.
        if (mBookItem.mCharset == null) {
            mBookItem.mCharset = chmReader.getEncoding();
        }
        if (chmReader.hasHomePage()) {
            hasHhc = chmReader.extractHomePage(hhcFile);
        }

        // The top-level listing is the fallback when there is no home page or extraction returned
        // false.
        if (chmReader.hasHomePage() && hasHhc) {
            chapters.parseToc(hhcFile, chmReader.getEncoding());
        } else {
            chmReader.listTopLevel(chapters.getChapters());
        }
    }

    @Override
    public int openBook() {
        // Message 400 is sent before parsing. Any exception sends 402 and returns -1, and success
        // sends 401 with the start position and offsets.
        sendEmptyMessage(400);
        try {
            parse();
        } catch (Exception e) {
            LOG.e(e);
            sendEmptyMessage(402);
            return -1;
        }
        readPosition = mBookItem.mReadPosition;
        // Turns the saved path into a full URL, and uses the home page when no position was saved.
        readPosition = getChapterTitle(readPosition);

        PageLoadResult result = new PageLoadResult();
        result.position = readPosition;
        result.offsetX = mBookItem.mReadOffsetX;
        result.offsetY = mBookItem.mReadOffsetY;

        // State 3 is the value isChmBook checks.
        parseState = 3;
        Message msg = new Message();
        msg.what = 401;
        msg.obj = result;
        sendMessage(msg);
        return 1;
    }

    @Override
    public void onClose() {
        if (chapters != null) {
            chapters.cancel();
        }
        if (chmReader != null) {
            LOG.E("LOG", "CHM CLOSE");
            chmReader.cancel();
        }
        super.onClose();
    }

    /**
     * The method is synchronized, so requests are handled one at a time against chmReader and
     * lastHtmlPage. It returns true in every case, because a missing entry gets an error response
     * rather than a false result.
     */
    @Override
    public synchronized boolean writeResource(OutputStream out, String path, int bkmark_id, int bkidea_id)
            throws IOException {

        // Decoding comes before lookup so that percent-encoded names match entry names, for
        // example "/a%20b.htm" becomes "/a b.htm".
        path = Uri.decode(path);
        ChmEntry entry = chmReader.findEntry(path);

        // The script path is tested before the null-entry check, so it is served even though it is
        // not an archive entry.
        if ("/ZHANGYUEscroll.js".equals(path)) {
            byte[] bytes = scrollScript.getBytes(chmReader.getEncoding());
            HttpResponses.writeHeader(out, bytes.length, "application/x-javascript");
            out.write(bytes);
            out.flush();
        } else if (entry == null) {
            HttpResponses.writeError(out, path);
        } else {

            String extension = HttpResponses.getMimeType(path);
            // With an ASCII-compatible encoding the tag is 41 bytes, so a 1000-byte page is sent
            // with length 1041, and the tag comes before the page's own markup.
            if (extension.equals("text/html")) {
                byte[] bytes = scriptTag.getBytes(chmReader.getEncoding());
                HttpResponses.writeHeader(out, entry.length + bytes.length, extension);
                HttpResponses.writeBody(out, bytes);
                chmReader.writeEntryData(out, entry);
                lastHtmlPage = entry;
            } else {
                // Entries of any other type are sent unchanged with their stored length.
                HttpResponses.writeHeader(out, entry.length, extension);
                chmReader.writeEntryData(out, entry);
            }
        }
        return true;
    }

    @Override
    public void setSelectionRange(Object page, float xPercent, float yPercent) {
        try {
            WebView view = (WebView) page;
            if (view != null) {
                String positon = getChapterContent(view.getOriginalUrl());
                if (isExternal(positon)) {
                    mBookItem.mReadTime = System.currentTimeMillis();
                    // An mID of -1 means the book has no row yet, so it is inserted instead of
                    // updated.
                    if (mBookItem.mID == -1) {
                        DBAdapter.getInstance().insertBook(mBookItem);
                    } else {
                        DBAdapter.getInstance().updateBook(mBookItem);
                        if (BookSHUtil.isTimeSort()) {
                            // 按时间排序时将书籍移到最前
                            DBAdapter.getInstance().pushBookToFirstOrder(mBookItem.mID);
                        }

                    }
                    return;
                }

                // 优先使用页面标题,没有标题时使用阅读位置
                String title = view.getTitle();
                // A non-null page title always replaces the stored one, and the path is used only
                // when no title was ever stored.
                if (title != null) {
                    mBookItem.mLastPageTitle = title;
                }
                if (mBookItem.mLastPageTitle == null) {
                    mBookItem.mLastPageTitle = positon;
                }
                mBookItem.mReadPosition = positon;
                mBookItem.mReadOffsetX = xPercent;
                mBookItem.mReadOffsetY = yPercent;
                // The scale is stored as a whole percentage, for example 1.5 becomes 150.
                mBookItem.mReadZoom = (int) (view.getScale() * 100);
                mBookItem.setLastDate();
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        super.setSelectionRange(page, xPercent, yPercent);
    }

    @Override
    public boolean isPageValid(Object page, String banner) {
        // This inserts a bookmark for the current page and reports success when the insert result
        // is not -1. The percent is 0 because positions here are whole pages.
        WebView view = (WebView) page;
        if (view != null) {
            String positon = getChapterContent(view.getOriginalUrl());
            if (isExternal(positon)) {
                return false;
            }
            BookMark bookMark = new BookMark();
            bookMark.mBookID = mBookItem.mID;
            bookMark.mPositon = positon;
            bookMark.mPercent = 0;
            bookMark.mSummary = banner;
            bookMark.mDate = System.currentTimeMillis();
            return DBAdapter.getInstance().insertBookMark(bookMark) != -1;
        }
        return false;
    }

    @Override
    public boolean isChapterValid(Object page) {
        // This only checks whether a bookmark exists for this book and path, and it inserts
        // nothing.
        WebView view = (WebView) page;
        if (view != null) {
            String positon = getChapterContent(view.getOriginalUrl());
            if (isExternal(positon)) {
                return false;
            }

            BookMark bookMark = new BookMark();
            bookMark.mBookID = mBookItem.mID;
            bookMark.mPositon = positon;
            return DBAdapter.getInstance().queryByUniQuecheckBookMarkExsit(bookMark.mBookID, bookMark.mPositon);
        }
        return false;
    }

    public boolean removeBookMark(WebView view) {
        if (view != null) {
            String positon = getChapterContent(view.getOriginalUrl());
            if (isExternal(positon)) {
                return false;
            }
            // The delete is keyed by book id and path, matching how isPageValid stores bookmarks.
            return DBAdapter.getInstance().deleteBookMark(mBookItem.mID, positon);
        }
        return false;
    }

    @Override
    public boolean hasSelection() {
        return true;
    }

    @Override
    public ArrayList<ChapterItem> getChapters(boolean spine) {
        return chapters.getChapters();
    }

    @Override
    public void addHighlight(BookHighLight light, int type) {
    }

    @Override
    public void addIdea(LocalIdeaBean idea) {
    }

    @Override
    public void updateIdea(LocalIdeaBean idea, String content) {
    }

    @Override
    public Positon parsePosition(String positon) {
        return null;
    }

    @Override
    public ChapterItem createChapterItem(Object page) {
        // Each chapter is cast to ChmListItem, and a match is taken on either the raw or the
        // URL-decoded position. After the first match, the loop stops at the first non-matching
        // item, so a run of matches resolves to its last one. For example, with paths [a, b, b, c]
        // and position b, the result is the item at index 2, and no match gives null.
        WebView view = (WebView) page;
        if (view != null) {
            String positon = getChapterContent(view.getOriginalUrl());
            if (isExternal(positon)) {
                return null;
            }
            ArrayList<ChapterItem> chapters = getChapters(true);
            ChapterItem lastChapter = null;
            int count = chapters.size();
            boolean findNext = false;
            for (int i = 0; i < count; i++) {
                ChmListItem r = (ChmListItem) chapters.get(i);
                if (positon.equals(r.getPath()) || Uri.decode(positon).equals(r.getPath())) {
                    lastChapter = (ChmListItem) chapters.get(i);
                    findNext = true;
                } else {
                    if (findNext)
                        break;
                }
            }
            return lastChapter;
        }
        return null;
    }

    @Override
    public boolean isCached() {
        return false;
    }

    @Override
    public String getChapterTitle(String position) {
        // Null or empty falls back to the archive's home page path.
        if (position == null || "".equals(position)) {
            position = chmReader.getHomePage().path;
        }
        return buildUrl(position);
    }

    public String getHomeUrl() {
        return chmReader.getHomePage().path;
    }

    @Override
    public String getChapterContent(String title) {
        // The cache directory prefix is stripped first. Otherwise the server base URL and the
        // slash after it are stripped, so "<base>/ch1/a.htm" becomes "ch1/a.htm". A title with
        // neither prefix is returned unchanged.
        if (title == null)
            return title;
        String start = LocalServer.getInstance().getBaseUrl();
        int i = title.indexOf(chmReader.getCacheDir());
        if (-1 != i) {
            title = title.substring(i + chmReader.getCacheDirLength());
        } else {
            i = title.indexOf(start);
            if (-1 != i) {
                title = title.substring(i + start.length() + 1);
            }
        }
        return title;
    }

    /**
     * The base URL and the link are joined with exactly one slash, so both "a.htm" and "/a.htm"
     * become base + "/a.htm", and an empty link gives the bare base. When the server has not
     * started, the reader resolves the path itself.
     */
    private String buildUrl(String link) {
        LocalServer local = LocalServer.getInstance();
        if (link == null || "".equals(link))
            link = "";
        if (local.isStarted()) {
            if (link.length() > 0 && link.charAt(0) != '/') {
                return local.getBaseUrl() + "/" + link;
            } else {
                return local.getBaseUrl() + link;
            }
        } else {
            return chmReader.resolvePath(link);
        }
    }

    private boolean isExternal(String path) {
        if (path == null)
            return true;
        return path.contains("://");
    }

    @Override
    public boolean isChmBook() {
        // This is true only once openBook has finished parsing.
        return parseState == 3;
    }

    @Override
    public int getBookType() {
        return 3;
    }

    public boolean isVerticalText() {
        return false;
    }

    @Override
    public int getCurrentPageIndex() {
        return 0;
    }

    @Override
    public void reload() {
    }

    @Override
    public long getChapterOffset(String path, int page) {
        return 0;
    }

    @Override
    public void release() {
    }
}
