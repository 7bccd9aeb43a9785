package com.torbedor.iReader.JNI;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.engine.JNIGalleryImageInfo;
import com.torbedor.iReader.JNI.engine.JNIImageInfo;
import com.torbedor.iReader.JNI.engine.JNIPositionContent;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.highlight.ICoreDrawCallback;
import com.torbedor.iReader.JNI.highlight.MarkLineInfo;
import com.torbedor.iReader.JNI.highlight.MarkResult;
import com.torbedor.iReader.JNI.parser.BookInfo;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.EBK3ChapterItem;
import com.torbedor.iReader.JNI.ui.JNIChapterGraphKeywordCallback;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIGLRender;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.Config_Read;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native layout engine (a renderer that is not here and is not rebuilt). It
 * makes no native call and lays out no text: it keeps what the reader hands it (the view, the
 * settings, the callbacks, the catalogue). Opening reads a readable file whole; a missing or
 * unreadable one fails with ERROR_OPEN. One position is kept: pages are PAGE_BYTES of the file's
 * bytes, in one chapter, or one page per chapter when the reader hands in a catalogue; a TXT book
 * gives its pages' text and is searched (decoded by its BOM, else UTF-8, else GBK). The reader
 * hears of the open and of each move through the messages of its handler. Pages are drawn as the
 * background that the reader set; a long press on a text book's page selects its first line (no
 * layout finds the word under the finger), which the reader can highlight, copy or note, and a
 * selection over a kept highlight is told as overlapping it; the volume keys turn pages where the
 * reader's settings enable it. Chapter files, drawing highlights, images, fee and patch pages, TTS
 * and text conversions are not handled.
 */
public class core {
    /** The error code of a book or chapter that this stand-in can't open. */
    public static final int ERROR_OPEN = -1;
    /** The size of a page, in bytes of the book's file. */
    public static final int PAGE_BYTES = 2048;
    /**
     * Messages to the reader's handler: open done (arg1 the error code), first page reached, menu
     * asked for (a tap in the middle), pages divided, moved (arg1 1 at the last page).
     */
    public static final int MSG_BOOK_OPENED = 90011;
    public static final int MSG_FIRST_PAGE = 90001;
    public static final int MSG_SHOW_MENU = 90003;
    public static final int MSG_DIVIDE_PAGE_END = 90035;
    public static final int MSG_NAVIGATION_SUCCESS = 90037;

    private static String sMemTime;
    private static long sPhoneCurtTime;
    private static String sDictPath;
    private static int sMinMoveDistance;
    private static String sInformationTime;
    private static float sInformationPower;

    protected final JNIGLRender mView;
    private final List<ChapterItem> mCatalog = new ArrayList<ChapterItem>();
    private final ZLError mOpenError = new ZLError();
    private String mBookPath;
    private JNIEventCallback mEventCallback;
    private JNITokenLoader mTokenLoader;
    private JNIChapterGraphKeywordCallback mGraphKeywordCallback;
    private JNIChapterPatchLoadCallback mChapterPatchLoadCallback;
    private ICoreDrawCallback mCoreDrawCallback;
    private int mEnableFlag;
    private int mEffectMode;
    private int mFontSize;
    private int mFontColor;
    private int mLanguage;
    private boolean mVerticalLayout;
    private boolean mCatalogReady;
    /** The reader handed in the catalogue: one page a chapter. */
    private boolean mCatalogHanded;
    private Handler mEventHandler;
    private volatile boolean mOpened;
    private byte[] mText;
    private int mStart;
    private int mUnit = 1;
    private boolean mUtf8;
    private Charset mCharset;
    private BookInfo mBookInfo;
    private int mPage;
    private int mWidth;
    private int mHeight;
    private int mBgColor = Color.WHITE;
    private String mBgImagePath;
    private Bitmap mBgBitmap;
    /** The selected text and where it starts in the file's bytes; null when nothing is selected. */
    private String mSelection;
    private int mSelStart;
    /** The highlights that the reader handed in or made: id to start and end positions. */
    private final Map<Long, String[]> mHighlights = new LinkedHashMap<Long, String[]>();

    public core(JNIGLRender view) {
        mView = view;
    }

    // ---- files and text, without a book ----

    /** Title (the file's name), and type by extension, of a readable file; else null. */
    public static BookInfo getFileBookInfo(String path) {
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile() || !file.canRead()) {
            return null;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot > 0 ? name.substring(dot + 1).toLowerCase() : "";
        BookInfo info = new BookInfo();
        info.mTitle = dot > 0 ? name.substring(0, dot) : name;
        String[] exts = {"umd", "chm", "epub", "ebk2", "ebk3", "opub", "zyepub", "mobi"};
        int[] types = {2, 3, 5, 8, 10, 23, 24, 25};
        info.mBookType = 1;
        for (int i = 0; i < exts.length; i++) {
            if (exts[i].equals(ext)) {
                info.mBookType = types[i];
            }
        }
        return info;
    }

    public static boolean extractCover(String bookPath, String coverPath) {
        return false;
    }

    public static boolean appendChapFile(String bookPath, String chapPath, int bookId, ZLError error) {
        if (error != null) {
            error.code = ERROR_OPEN;
        }
        return false;
    }

    public static boolean appendEpubFile(String bookPath, String epubPath) {
        return false;
    }

    public static boolean checkEbk3ChapCRC(String path) {
        return false;
    }

    public static boolean hasChap(String bookPath, int chapIndex) {
        return false;
    }

    public static int getSerialEpubPubResVersion(String path) {
        return 0;
    }

    /** The MD5 of the file's bytes in lower-case hex, or null when it cannot be read. */
    public static String getFileMD5(String path) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /** Traditional/simplified conversion needs the engine's tables: the text comes back as is. */
    public static String convertStrFanJian(String text, int mode) {
        return text;
    }

    /** Pinyin needs the engine's tables: the text comes back as is. */
    public static String getPinYinStr(String text) {
        return text;
    }

    /** A position of this stand-in's own form, "chap:offset", that getPositionChapIndex reads. */
    public static String createPosition(int chapIndex, int offset, boolean isEnd) {
        return chapIndex + ":" + offset;
    }

    /** The chapter of a position made by createPosition, or -1 for any other string. */
    public static int getPositionChapIndex(String position) {
        if (position == null) {
            return -1;
        }
        int sep = position.indexOf(':');
        try {
            return Integer.parseInt(sep < 0 ? position : position.substring(0, sep));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Orders two positions made by createPosition by chapter, then offset; other strings compare
     * as text.
     */
    public static int comparePosition(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        int chapA = getPositionChapIndex(a);
        int chapB = getPositionChapIndex(b);
        if (chapA >= 0 && chapB >= 0 && chapA != chapB) {
            return chapA < chapB ? -1 : 1;
        }
        int sepA = a.indexOf(':');
        int sepB = b.indexOf(':');
        if (chapA >= 0 && chapB >= 0 && sepA >= 0 && sepB >= 0) {
            try {
                return Integer.compare(Integer.parseInt(a.substring(sepA + 1)), Integer.parseInt(b.substring(sepB + 1)));
            } catch (NumberFormatException e) {
                // compared as text below
            }
        }
        return a.compareTo(b);
    }

    public static long getTimeStamp() {
        return sPhoneCurtTime;
    }

    public static int setMemTime(String time) {
        sMemTime = time;
        return 0;
    }

    public static int setPhoneCurtTime(long seconds) {
        sPhoneCurtTime = seconds;
        return 0;
    }

    public static void setDictPath(String path) {
        sDictPath = path;
    }

    public static void setMinMoveDistance(int distance) {
        sMinMoveDistance = distance;
    }

    public static void setInformationTimeStatic(String time) {
        sInformationTime = time;
    }

    public static void setInformationPowerStatic(float power) {
        sInformationPower = power;
    }

    // ---- the book ----

    /** Reads the file whole; the reader's handler then gets MSG_BOOK_OPENED with the result. */
    public int openBook(String path, String tokenPath) {
        close();
        mBookPath = path;
        byte[] data = null;
        BookInfo info = getFileBookInfo(path);
        if (info != null) {
            DataInputStream in = null;
            try {
                in = new DataInputStream(new FileInputStream(path));
                data = new byte[(int) new File(path).length()];
                in.readFully(data);
            } catch (IOException e) {
                data = null;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
        if (data == null) {
            mOpenError.code = ERROR_OPEN;
        } else {
            readCharset(data);
            mText = data;
            mBookInfo = info;
            // the real engine reads a store book's id from its file: this stand-in reports the shelf's
            BookItem shelved = isStoreType(info.mBookType) ? DBAdapter.getInstance().queryBook(path) : null;
            info.mBookID = shelved == null ? 0 : shelved.mBookID;
            mPage = 0;
            mCatalog.add(new ChapterItem(info.mTitle, 0));
            mOpenError.code = 0;
            mOpened = true;
        }
        post(MSG_BOOK_OPENED, mOpenError.code);
        return mOpenError.code;
    }

    /** The store's own formats: epub, ebk2, ebk3, opub, zyepub. */
    private static boolean isStoreType(int type) {
        return type == 5 || type == 8 || type == 10 || type == 23 || type == 24;
    }

    /** The book's charset by its BOM, else UTF-8 when the bytes are valid UTF-8, else GBK. */
    private void readCharset(byte[] b) {
        int b0 = b.length > 1 ? b[0] & 0xff : 0;
        int b1 = b.length > 1 ? b[1] & 0xff : 0;
        mStart = 0;
        mUnit = 1;
        mUtf8 = false;
        if (b0 == 0xEF && b1 == 0xBB && b.length > 2 && (b[2] & 0xff) == 0xBF) {
            mStart = 3;
        } else if ((b0 == 0xFF && b1 == 0xFE) || (b0 == 0xFE && b1 == 0xFF)) {
            mCharset = Charset.forName(b0 == 0xFF ? "UTF-16LE" : "UTF-16BE");
            mStart = 2;
            mUnit = 2;
            return;
        }
        try {
            Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(b, mStart, b.length - mStart));
            mCharset = Charset.forName("UTF-8");
            mUtf8 = true;
        } catch (CharacterCodingException e) {
            mCharset = Charset.forName("GBK");
        }
    }

    /** Goes to the position (the first page when it names none) and reports the pages divided. */
    public boolean openPosition(String position, boolean isDirty) {
        if (!mOpened) {
            return false;
        }
        int page = pageOf(position);
        moveTo(page < 0 ? 0 : page);
        post(MSG_DIVIDE_PAGE_END, 0);
        return true;
    }

    public boolean isBookOpened() {
        return mOpened;
    }

    public void cancelOpen() {
    }

    public void close() {
        mOpened = false;
        mBookPath = null;
        mText = null;
        mBookInfo = null;
        mCatalog.clear();
        mHighlights.clear();
        mCatalogHanded = false;
    }

    public BookInfo getBookInfo() {
        return mOpened ? mBookInfo : null;
    }

    public ZLError getOpenError() {
        return mOpenError;
    }

    public ZLError getLastError() {
        return mOpenError;
    }

    public boolean appendEpub(String path) {
        return false;
    }

    public boolean appendChap(String path, ZLError error) {
        if (error != null) {
            error.code = ERROR_OPEN;
        }
        return false;
    }

    public void insertCover(int type, String path) {
    }

    public void insertEpubDownload(String cover, String url) {
    }

    public void insertRecomend(String path, int chapterId, int chapterIndex) {
    }

    public void insertTempChapter(String path, int chapterCount, int chapterIndex) {
    }

    public void removeTempChapter(int chapterIndex) {
    }

    public void notifyDownLoadChapFinish(boolean success) {
    }

    public void reloadChapterPatchItem(boolean all) {
    }

    public boolean reloadFeeHtml(int[] chapters) {
        return false;
    }

    /** The text of the HTML page that fits above the given height: no engine lays it out, so none. */
    public String extractHtmlContentAbove(JNIHtmlItem item, float height) {
        return null;
    }

    public InputStream createResStream(String path) throws IOException {
        return null;
    }

    // ---- catalogue: kept as handed in ----

    public void clearCatalogList() {
        mCatalog.clear();
        mCatalogReady = false;
        mCatalogHanded = false;
        if (mOpened) {
            mCatalog.add(new ChapterItem(mBookInfo.mTitle, 0));
        }
    }

    public void addCatalogStart(int pageCount, int firstPageIndex) {
        mCatalog.clear();
        mCatalogReady = false;
        mCatalogHanded = true;
    }

    public void addCatalogItem(String name, int wordCount, int chapIndex, int editVersion, boolean deleted) {
        EBK3ChapterItem item = new EBK3ChapterItem(name, chapIndex);
        item.mWordCount = wordCount;
        item.setEditVersion(editVersion);
        item.setDeleted(deleted);
        mCatalog.add(item);
    }

    public void addCatalogData(int chapIndex, int level, String[] files, int[] words, int[] sizes) {
        for (ChapterItem item : mCatalog) {
            if (item.getId() == chapIndex) {
                item.mLevel = level;
            }
        }
    }

    public void addCatalogOver() {
        mCatalogReady = true;
        mPage = Math.max(0, Math.min(mPage, pageCount() - 1));
    }

    public void setCatalogStatus(boolean ready) {
        mCatalogReady = ready;
    }

    public void setCatalogUpdated() {
    }

    public boolean hasCatalogChapter(int chapIndex) {
        return getChapterCatalogIndex(chapIndex) >= 0;
    }

    public int getCatalogCount() {
        return mCatalog.size();
    }

    public ChapterItem getCatalogItemByPositon(int index) {
        return index >= 0 && index < mCatalog.size() ? mCatalog.get(index) : null;
    }

    public ChapterItem getCatalogItemCur() {
        return mOpened && !mCatalog.isEmpty() ? mCatalog.get(byCatalog() ? mPage : 0) : null;
    }

    public int getChapterCatalogIndex(int chapIndex) {
        for (int i = 0; i < mCatalog.size(); i++) {
            if (mCatalog.get(i).getId() == chapIndex) {
                return i;
            }
        }
        return -1;
    }

    public int getCatalogIndexByChapterIndexThreadSafety(int chapIndex) {
        synchronized (mCatalog) {
            return getChapterCatalogIndex(chapIndex);
        }
    }

    public int convertEBK3ChapIndexToSerialEpub(int chapIndex) {
        return chapIndex;
    }

    public String convertEBK3PosToSerialEpub(String position) {
        return position;
    }

    // ---- where the reader stands: one page of the file's bytes, or one chapter of the catalogue ----

    private boolean byCatalog() {
        return mCatalogHanded && !mCatalog.isEmpty();
    }

    /** A plain text book (type 1) read by pages of its bytes: it has text to give. */
    private boolean isText() {
        return mOpened && !byCatalog() && mBookInfo.mBookType == 1;
    }

    private int pageCount() {
        if (!mOpened) {
            return 0;
        }
        return byCatalog() ? mCatalog.size() : Math.max(1, (mText.length - mStart + PAGE_BYTES - 1) / PAGE_BYTES);
    }

    private int chapOfPage(int page) {
        return byCatalog() ? mCatalog.get(page).getId() : 0;
    }

    /** An offset moved off the middle of a UTF-8 or GBK character. */
    private int align(int offset) {
        while (mUtf8 && offset < mText.length && (mText[offset] & 0xC0) == 0x80) {
            offset++;
        }
        if (!mUtf8 && mUnit == 1 && offset > mStart && offset < mText.length) {
            // a byte below 0x40 is never a GBK trail byte: characters are counted from after it
            int at = offset;
            while (at > mStart && (mText[at - 1] & 0xff) >= 0x40) {
                at--;
            }
            while (at < offset) {
                int b = mText[at] & 0xff;
                at += b >= 0x81 && b <= 0xFE ? 2 : 1;
            }
            offset = at;
        }
        return offset;
    }

    private int pageOffset(int page, boolean end) {
        return byCatalog() ? 0 : align(Math.min(mText.length, mStart + (end ? page + 1 : page) * PAGE_BYTES));
    }

    private String pagePosition(int page, boolean end) {
        return createPosition(chapOfPage(page), pageOffset(page, end), end);
    }

    /** The offset of a position made by createPosition, or -1. */
    private static int positionOffset(String position) {
        int sep = position == null ? -1 : position.indexOf(':');
        try {
            return sep < 0 ? -1 : Integer.parseInt(position.substring(sep + 1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The page of a position, or -1 for none of this book. */
    private int pageOf(String position) {
        int chap = getPositionChapIndex(position);
        if (!mOpened || chap < 0) {
            return -1;
        }
        if (byCatalog()) {
            return getChapterCatalogIndex(chap);
        }
        return chap == 0 ? Math.min(pageCount() - 1, Math.max(0, positionOffset(position) - mStart) / PAGE_BYTES) : -1;
    }

    private String text(int from, int to) {
        from = align(Math.max(from, mStart));
        to = align(Math.min(to, mText.length));
        return to > from ? new String(mText, from, to - from, mCharset) : "";
    }

    public String getPosition() {
        return mOpened ? pagePosition(mPage, false) : null;
    }

    public String getPositionContent() {
        return getPageContent();
    }

    /** 0 at the first page, 1 at the last. */
    public float getPositionPercent() {
        return pageCount() > 1 ? mPage / (float) (pageCount() - 1) : 0f;
    }

    private int pageOfPercent(float percent) {
        return Math.round(percent * (pageCount() - 1));
    }

    public int getChapIndexCur() {
        return mOpened ? chapOfPage(mPage) : -1;
    }

    public int getPageIndexCur() {
        return mOpened ? mPage : -1;
    }

    public int getChapSubPageIndexCur() {
        return mOpened ? (byCatalog() ? 0 : mPage) : -1;
    }

    public int getBookPageCount() {
        return pageCount();
    }

    public boolean isDividePageFinished() {
        return mOpened;
    }

    public String getChapterNameCur() {
        return getChapterNameByPageIndex(mPage);
    }

    public String getChapterNameByPageIndex(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pageCount() || mCatalog.isEmpty()) {
            return null;
        }
        return mCatalog.get(byCatalog() ? pageIndex : 0).getName();
    }

    public String getChapterNameByPercent(float percent) {
        return getChapterNameByPageIndex(pageOfPercent(percent));
    }

    public String getChapterNameByPosition(String position) {
        return getChapterNameByPageIndex(pageOf(position));
    }

    public int getPageMinChapterIndex() {
        return getChapIndexCur();
    }

    public int getPageMaxChapterIndex() {
        return getChapIndexCur();
    }

    public float getPageMinPercentInChapter() {
        return byCatalog() ? 0f : getPositionPercent();
    }

    public float getPageMaxPercentInChapter() {
        return !mOpened ? 0f : byCatalog() ? 1f : Math.min(1f, (mPage + 1) / (float) Math.max(1, pageCount() - 1));
    }

    public String getPageMinPosition() {
        return getPosition();
    }

    public String getPageMaxPosition() {
        return mOpened ? pagePosition(mPage, true) : null;
    }

    /** The current page's text, for a text book. */
    public String getPageContent() {
        return isText() ? text(pageOffset(mPage, false), pageOffset(mPage, true)) : null;
    }

    public int getNextChapterIndex(int chapIndex, boolean skipMissing) {
        int index = byCatalog() ? getChapterCatalogIndex(chapIndex) : -1;
        return index >= 0 && index + 1 < mCatalog.size() ? mCatalog.get(index + 1).getId() : -1;
    }

    public int getPrevChapterIndex(int chapIndex, boolean skipMissing) {
        int index = byCatalog() ? getChapterCatalogIndex(chapIndex) : -1;
        return index > 0 ? mCatalog.get(index - 1).getId() : -1;
    }

    public boolean hasNextChap() {
        return byCatalog() && mPage + 1 < pageCount();
    }

    public boolean hasPrevChap() {
        return byCatalog() && mPage > 0;
    }

    public boolean hasPrevPage() {
        return mOpened && mPage > 0;
    }

    public boolean hasNextPageThisChap() {
        return mOpened && !byCatalog() && mPage + 1 < pageCount();
    }

    public boolean hasPrevPageThisChap() {
        return mOpened && !byCatalog() && mPage > 0;
    }

    public boolean isMissingChap(int chapIndex) {
        return false;
    }

    public boolean isTwoPage() {
        return false;
    }

    public boolean isPositionInCurPage(String position) {
        return mOpened && pageOf(position) == mPage;
    }

    public boolean isHtmlFeePageCur() {
        return false;
    }

    public boolean isPatchPageCur() {
        return false;
    }

    public boolean isOnlyContainChapterPatchCur() {
        return false;
    }

    public boolean isTempChapterCur() {
        return false;
    }

    public boolean isTempChapterPosition(String position) {
        return false;
    }

    public boolean isCurtPageSupportWriteIdea() {
        return false;
    }

    public int getLashAdTypeCur() {
        return -1;
    }

    public long getTokenExpireTime(int chapIndex) {
        return -1;
    }

    public String[] getUnSupportFonts() {
        return null;
    }

    public int getLanguageMode() {
        return mLanguage;
    }

    /** The page as drawn: the background colour, and the reader's background image over it. */
    public Bitmap getBgBitmap() {
        if (mBgBitmap == null && mWidth > 0 && mHeight > 0) {
            Bitmap page = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(page);
            canvas.drawColor(mBgColor);
            Bitmap image = mBgImagePath == null ? null : BitmapFactory.decodeFile(mBgImagePath);
            if (image != null) {
                canvas.drawBitmap(image, null, new Rect(0, 0, mWidth, mHeight), null);
            }
            mBgBitmap = page;
        }
        return mBgBitmap;
    }

    public Bitmap getFontBitmap() {
        return null;
    }

    public boolean getChapterImageInfoList(int chapIndex, ArrayList<JNIImageInfo> images) {
        return false;
    }

    public RectF getImageRenderRect(String imagePath) {
        return null;
    }

    public JNIGalleryImageInfo getCurGalleryInfo(int galleryId) {
        return null;
    }

    public void setGalleryIndex(int galleryId, int index) {
    }

    public String getGraphKeywordContent(int index) {
        return null;
    }

    public boolean isStringParticiple(String text) {
        return false;
    }

    // ---- moving: the page changes and the reader's handler hears of it ----

    private void post(int what, int arg1) {
        Handler handler = mEventHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what, arg1, 0));
        }
    }

    private boolean moveTo(int page) {
        int count = pageCount();
        if (page < 0 || page >= count) {
            return false;
        }
        mPage = page;
        post(MSG_NAVIGATION_SUCCESS, page == count - 1 ? 1 : 0);
        return true;
    }

    public boolean onGotoPosition(String position) {
        return moveTo(pageOf(position));
    }

    public boolean onGotoPercent(float percent) {
        return moveTo(pageOfPercent(percent));
    }

    public boolean onGotoPage(int pageIndex) {
        return moveTo(pageIndex);
    }

    public void onGotoChap(int chapIndex) {
        moveTo(byCatalog() ? getChapterCatalogIndex(chapIndex) : chapIndex == 0 ? 0 : -1);
    }

    public void onNextPage(int skipType, int hasSelection) {
        moveTo(mPage + 1);
    }

    public void onPrevPage(int skipType, int hasSelection) {
        if (mOpened && !moveTo(mPage - 1)) {
            post(MSG_FIRST_PAGE, 0);
        }
    }

    public void onNextChap() {
        if (byCatalog()) {
            moveTo(mPage + 1);
        }
    }

    public void onPrevChap() {
        if (byCatalog()) {
            moveTo(mPage - 1);
        }
    }

    public void onRefreshPage(boolean relayout) {
    }

    public void onRefreshInfobar() {
    }

    public void reloadPage() {
    }

    public void reloadTurnEffect() {
    }

    public void reloadScrollEffect() {
    }

    public void applyConfigChange() {
    }

    public void onTryStartAutoScroll() {
    }

    public void onStopAutoScroll() {
    }

    public void onSuspendAutoScroll() {
    }

    public void onResumeAutoScroll() {
    }

    // ---- the surface and touches ----

    public void onSurfaceCreate() {
    }

    public void onSurfaceChange(int width, int height) {
        mWidth = width;
        mHeight = height;
        mBgBitmap = null;
    }

    public void onSurfaceDrawFrame() {
        GLES20.glClearColor(Color.red(mBgColor) / 255f, Color.green(mBgColor) / 255f, Color.blue(mBgColor) / 255f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    public boolean onTouchEventBeforeGST(int x, int y, int tx, int ty, int action) {
        return false;
    }

    public void onTouchEventAfterGST(int x, int y, int tx, int ty, int action) {
    }

    public boolean onScroll(int x1, int y1, int x2, int y2, float distanceX, float distanceY) {
        return false;
    }

    public boolean onFliping(int x1, int y1, int x2, int y2, float velocityX, float velocityY) {
        return false;
    }

    /** A tap in the left or right third turns the page, one in the middle asks for the menu. */
    public boolean onSingleTap(int x, int y) {
        // a host with no GL surface never reports its size: the page is the view's width then
        int width = mWidth > 0 ? mWidth : mView instanceof View ? ((View) mView).getWidth() : 0;
        if (!mOpened || width <= 0) {
            return false;
        }
        if (x < width / 3) {
            onPrevPage(0, 0);
        } else if (x > width * 2 / 3) {
            onNextPage(0, 0);
        } else {
            post(MSG_SHOW_MENU, 0);
        }
        return true;
    }

    /** Enters selection: the reader's highlighter shows its view, then the selection at the press. */
    public boolean onLongPress(int x, int y) {
        if (getPageContent() == null || mCoreDrawCallback == null) {
            return false;
        }
        mCoreDrawCallback.showHighLightView();
        return highlightSect(x, y);
    }

    public boolean onTwoFingerPress(int x0, int y0, int x1, int y1) {
        return false;
    }

    /**
     * The volume keys turn the page (down: the next, up: the previous) where the reader's settings
     * enable it (FLAG_ENABLE_TURN_PAGE_VOLUMEKEY); both halves of the key are taken then.
     */
    public boolean onKey(int keyCode, int action) {
        boolean down = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
        if (!mOpened || !down && keyCode != KeyEvent.KEYCODE_VOLUME_UP
                || (mEnableFlag & Config_Read.FLAG_ENABLE_TURN_PAGE_VOLUMEKEY) == 0) {
            return false;
        }
        if (action == KeyEvent.ACTION_DOWN) {
            if (down) {
                onNextPage(0, 0);
            } else {
                onPrevPage(0, 0);
            }
        }
        return true;
    }

    public void setGestureArea(int columns, int[] showAreas, int[] pageAreas, int[] hideAreas) {
    }

    // ---- highlights and reading aloud ----

    /** The new highlight is kept over the selection (nothing merged), for the overlap test below. */
    public void createHighlight(long id, int type, int layer, int[] layerRefs, MarkResult result) {
        addHighlightItem(id, type, getHighlightPosition(true), getHighlightPosition(false));
    }

    public void addHighlightItem(long id, int color, String start, String end) {
        if (start != null && end != null) {
            mHighlights.put(id, new String[]{start, end});
        }
    }

    public void editHighlightItem(long id, int oldType, int newType) {
    }

    public void clearHighlightItems() {
        mHighlights.clear();
    }

    public void deleteHighlightItem(long id, int type) {
        mHighlights.remove(id);
    }

    /** The ids of the highlights of the layer that the new one overlapped, which it removed. */
    public long[] deleteHighlightOverlap(int layer) {
        return null;
    }

    public boolean highlightRect(float x1, float y1, float x2, float y2, boolean rectMode) {
        return false;
    }

    /**
     * Selects the current page's first line (at most 32 characters), marked as a row across the
     * pressed point.
     */
    public boolean highlightSect(float x, float y) {
        String page = mCoreDrawCallback == null ? null : getPageContent();
        if (page == null) {
            return false;
        }
        int end = page.indexOf('\n');
        mSelection = page.substring(0, Math.min(end < 0 ? page.length() : end, 32));
        mSelStart = pageOffset(mPage, false);
        MarkLineInfo line = new MarkLineInfo();
        line.topMarkRect.set(0, y - 24, 2 * x, y + 24);
        line.bottomMarkRect.set(line.topMarkRect);
        mCoreDrawCallback.setPoints(new PointF(x, y), line, 3);
        return true;
    }

    public boolean highlightPoint(float x, float y) {
        return highlightSect(x, y);
    }

    public boolean highlightTo(float x, float y, boolean rectMode) {
        return false;
    }

    public void highlightParagraph(int paragraphId) {
    }

    public boolean onHighlightNextPage() {
        return false;
    }

    public boolean onHighlightPrevPage() {
        return false;
    }

    /** Leaves selection: while a book is open, the reader's highlighter takes its view away. */
    public void exitHighlight() {
        mSelection = null;
        if (mOpened && mCoreDrawCallback != null) {
            mCoreDrawCallback.hideHighLightView();
        }
    }

    public void enterSearchHighlight(String keywords) {
    }

    public void exitSearchHighlight() {
    }

    /**
     * Up to count hits of the words in the file's bytes, in file order, from the position on
     * (forward) or before it (backward); each with the text around it.
     */
    public JNIPositionContent[] searchText(String keywords, String position, boolean forward, int count) {
        if (!isText() || keywords == null || keywords.length() == 0) {
            return null;
        }
        byte[] key = keywords.getBytes(mCharset);
        int from = positionOffset(position);
        from = from < mStart ? (forward ? mStart : mText.length) : from;
        int at = forward ? from : from - key.length;
        at -= (at - mStart) % mUnit;
        List<JNIPositionContent> hits = new ArrayList<JNIPositionContent>();
        while (hits.size() < count && at >= mStart && at + key.length <= mText.length) {
            int i = 0;
            while (i < key.length && mText[at + i] == key[i]) {
                i++;
            }
            if (i < key.length || align(at) != at) {
                at += forward ? mUnit : -mUnit;
                continue;
            }
            JNIPositionContent hit = new JNIPositionContent();
            hit.posStart = createPosition(0, at, false);
            hit.posEnd = createPosition(0, at + key.length, true);
            hit.content = text(at - 32, at + key.length + 64);
            hits.add(hit);
            at += forward ? key.length : -key.length;
        }
        if (!forward) {
            Collections.reverse(hits);
        }
        return hits.toArray(new JNIPositionContent[hits.size()]);
    }

    /** Whether the selection's start (0) or end (1) lies in a kept highlight. */
    public boolean isHighlightOverlap(int type) {
        String at = getHighlightPosition(type == 0);
        for (String[] range : mHighlights.values()) {
            if (at != null && comparePosition(range[0], at) <= 0 && comparePosition(at, range[1]) <= 0) {
                return true;
            }
        }
        return false;
    }

    /** The selected text (whatever highlight is asked for). */
    public String getHighlightContent(int id, int mode) {
        return mSelection;
    }

    public String getHighlightPosition(boolean start) {
        if (mSelection == null) {
            return null;
        }
        return createPosition(0, start ? mSelStart : mSelStart + mSelection.getBytes(mCharset).length, !start);
    }

    public int getHighlightParagraphChapterIndex() {
        return -1;
    }

    public int getHighlightParagraphID() {
        return -1;
    }

    public int getHighlightParagraphSrcOff() {
        return 0;
    }

    public void refreshGraphKeywordHighLight() {
    }

    public JNIPositionContent[] getTTSContent(String position, int direction, int count) {
        return null;
    }

    public void startTTS() {
    }

    public void stopTTS() {
    }

    public void clrTTSMark() {
    }

    public void addTTSMark(String start, String end, boolean moveToPage) {
    }

    /** Where the page ends inside the range, or -1 when it does not cross a page. */
    public int getPageTailCharIndexInPosition(String start, String end) {
        return -1;
    }

    /** The first (or, backward, the last) length characters of the one chapter's text. */
    public String readStringFromTxt(int catalogIndex, int length, boolean backward) {
        if (!isText() || catalogIndex != 0 || length <= 0) {
            return null;
        }
        String text = backward ? text(mText.length - length * 4, mText.length) : text(mStart, mStart + length * 4);
        if (text.length() <= length) {
            return text;
        }
        return backward ? text.substring(text.length() - length) : text.substring(0, length);
    }

    // ---- callbacks and settings: kept ----

    public void setEventCallback(JNIEventCallback callback) {
        mEventCallback = callback;
    }

    /** The reader's handler, which gets this stand-in's messages (MSG_*). */
    public void setEventHandler(Handler handler) {
        mEventHandler = handler;
    }

    public void setTokenLoader(JNITokenLoader loader) {
        mTokenLoader = loader;
    }

    public void setChapterGraphKeywordCallback(JNIChapterGraphKeywordCallback callback) {
        mGraphKeywordCallback = callback;
    }

    public void setChapterPatchLoadCallback(JNIChapterPatchLoadCallback callback) {
        mChapterPatchLoadCallback = callback;
    }

    public void setCoreDrawCallback(ICoreDrawCallback callback) {
        mCoreDrawCallback = callback;
    }

    public void setConfigEnableFlag(int flag) {
        mEnableFlag = flag;
    }

    public void setConfigEffectMode(int mode) {
        mEffectMode = mode;
    }

    public void setConfigFontSize(int size) {
        mFontSize = size;
    }

    public void setConfigFontColor(int color) {
        mFontColor = color;
    }

    public void setConfigLanguage(int language) {
        mLanguage = language;
    }

    public void setConfigIsVerticalLayout(boolean vertical) {
        mVerticalLayout = vertical;
    }

    public void setConfigBg(int color, String imagePath, boolean useImage) {
        mBgColor = color;
        mBgImagePath = useImage ? imagePath : null;
        mBgBitmap = null;
    }

    public void setConfigDefFontSize(int size) {
    }

    public void setConfigFontFamily(String family) {
    }

    public void setConfigFontEnFamily(String family) {
    }

    public void setConfigInfobarFontSize(float size) {
    }

    public void setConfigInfobarH(int height) {
    }

    public void setConfigInfobarH(int top, int bottom) {
    }

    public void setConfigLineSpacePer(float per) {
    }

    public void setConfigLineSpaceInnerPer(float per) {
    }

    public void setConfigSectSpacePer(float per) {
    }

    public void setConfigSectSpaceInnerPer(float per) {
    }

    public void setConfigLowMemory(boolean low) {
    }

    public void setConfigMargin(int left, int top, int right, int bottom) {
    }

    public void setConfigPadding(int left, int top, int right, int bottom) {
    }

    public void setConfigMiddleRidge(int width) {
    }

    public void setConfigScrollMode(int mode) {
    }

    public void setConfigScrollSpeed(int speed) {
    }

    public void setConfigActiveImageBorder(int border) {
    }

    public void setEnableAdMode(boolean enable) {
    }

    public void setEnableBgDivide(boolean enable) {
    }

    public void setEnablePreload(boolean enable) {
    }

    public void setEnableSerialFullProgress(boolean enable) {
    }

    public void setForceFullscreenBgContainLayout(boolean force) {
    }

    public void setInformationIdeaRectParam(RectF rect) {
    }

    public void setInformationPowerParam(float power) {
    }

    public void setInformationTimeParam(String time) {
    }

    public void setIsMainTextUseSystemFont(boolean useSystemFont) {
    }

    public void setNetMaxChapterIndex(int chapIndex) {
    }

    public void setOpenGraphKeywordMode(boolean open) {
    }
}
