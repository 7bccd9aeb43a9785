package com.torbedor.iReader.JNI;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.torbedor.iReader.JNI.engine.JNIGalleryImageInfo;
import com.torbedor.iReader.JNI.engine.JNIImageInfo;
import com.torbedor.iReader.JNI.engine.JNIPositionContent;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.highlight.ICoreDrawCallback;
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

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native layout engine (a renderer that is not here and is not rebuilt). It
 * makes no native call: it keeps what the reader hands it (the view, the settings, the callbacks,
 * the catalogue) and answers with a plain state, so that the reader's code runs. Opening a book
 * fails with error -1 ("no engine"); pages, positions and contents are empty; text conversions
 * hand the text back unchanged.
 */
public class core {
    /** The error code that this stand-in reports for every book it is asked to open. */
    public static final int ERROR_NO_ENGINE = -1;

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

    public core(JNIGLRender view) {
        mView = view;
    }

    // ---- files and text, without a book ----

    public static BookInfo getFileBookInfo(String path) {
        return null;
    }

    public static boolean extractCover(String bookPath, String coverPath) {
        return false;
    }

    public static boolean appendChapFile(String bookPath, String chapPath, int bookId, ZLError error) {
        if (error != null) {
            error.code = ERROR_NO_ENGINE;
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

    public int openBook(String path, String tokenPath) {
        mBookPath = path;
        mOpenError.code = ERROR_NO_ENGINE;
        return ERROR_NO_ENGINE;
    }

    public boolean openPosition(String position, boolean isDirty) {
        return false;
    }

    public boolean isBookOpened() {
        return false;
    }

    public void cancelOpen() {
    }

    public void close() {
        mBookPath = null;
        mCatalog.clear();
    }

    public BookInfo getBookInfo() {
        return null;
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
            error.code = ERROR_NO_ENGINE;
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
    }

    public void addCatalogStart(int pageCount, int firstPageIndex) {
        mCatalog.clear();
        mCatalogReady = false;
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
        return null;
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

    // ---- where the reader stands: nothing is laid out ----

    public String getPosition() {
        return null;
    }

    public String getPositionContent() {
        return null;
    }

    public float getPositionPercent() {
        return 0f;
    }

    public int getChapIndexCur() {
        return -1;
    }

    public int getPageIndexCur() {
        return -1;
    }

    public int getChapSubPageIndexCur() {
        return -1;
    }

    public int getBookPageCount() {
        return 0;
    }

    public boolean isDividePageFinished() {
        return false;
    }

    public String getChapterNameCur() {
        return null;
    }

    public String getChapterNameByPageIndex(int pageIndex) {
        return null;
    }

    public String getChapterNameByPercent(float percent) {
        return null;
    }

    public String getChapterNameByPosition(String position) {
        return null;
    }

    public int getPageMinChapterIndex() {
        return -1;
    }

    public int getPageMaxChapterIndex() {
        return -1;
    }

    public float getPageMinPercentInChapter() {
        return 0f;
    }

    public float getPageMaxPercentInChapter() {
        return 0f;
    }

    public String getPageMinPosition() {
        return null;
    }

    public String getPageMaxPosition() {
        return null;
    }

    public String getPageContent() {
        return null;
    }

    public int getNextChapterIndex(int chapIndex, boolean skipMissing) {
        return -1;
    }

    public int getPrevChapterIndex(int chapIndex, boolean skipMissing) {
        return -1;
    }

    public boolean hasNextChap() {
        return false;
    }

    public boolean hasPrevChap() {
        return false;
    }

    public boolean hasPrevPage() {
        return false;
    }

    public boolean hasNextPageThisChap() {
        return false;
    }

    public boolean hasPrevPageThisChap() {
        return false;
    }

    public boolean isMissingChap(int chapIndex) {
        return false;
    }

    public boolean isTwoPage() {
        return false;
    }

    public boolean isPositionInCurPage(String position) {
        return false;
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

    public Bitmap getBgBitmap() {
        return null;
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

    // ---- moving: nothing to move through ----

    public boolean onGotoPosition(String position) {
        return false;
    }

    public boolean onGotoPercent(float percent) {
        return false;
    }

    public boolean onGotoPage(int pageIndex) {
        return false;
    }

    public void onGotoChap(int chapIndex) {
    }

    public void onNextPage(int skipType, int hasSelection) {
    }

    public void onPrevPage(int skipType, int hasSelection) {
    }

    public void onNextChap() {
    }

    public void onPrevChap() {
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
    }

    public void onSurfaceDrawFrame() {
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

    public boolean onSingleTap(int x, int y) {
        return false;
    }

    public boolean onLongPress(int x, int y) {
        return false;
    }

    public boolean onTwoFingerPress(int x0, int y0, int x1, int y1) {
        return false;
    }

    public boolean onKey(int keyCode, int action) {
        return false;
    }

    public void setGestureArea(int columns, int[] showAreas, int[] pageAreas, int[] hideAreas) {
    }

    // ---- highlights and reading aloud ----

    public void createHighlight(long id, int type, int layer, int[] layerRefs, MarkResult result) {
    }

    public void addHighlightItem(long id, int color, String start, String end) {
    }

    public void editHighlightItem(long id, int oldType, int newType) {
    }

    public void clearHighlightItems() {
    }

    public void deleteHighlightItem(long id, int type) {
    }

    /** The ids of the highlights of the layer that the new one overlapped, which it removed. */
    public long[] deleteHighlightOverlap(int layer) {
        return null;
    }

    public boolean highlightRect(float x1, float y1, float x2, float y2, boolean rectMode) {
        return false;
    }

    public boolean highlightSect(float x, float y) {
        return false;
    }

    public boolean highlightPoint(float x, float y) {
        return false;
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

    public void exitHighlight() {
    }

    public void enterSearchHighlight(String keywords) {
    }

    public void exitSearchHighlight() {
    }

    /** Up to count hits of the words from the position on, forward or backward; none here. */
    public JNIPositionContent[] searchText(String keywords, String position, boolean forward, int count) {
        return null;
    }

    public boolean isHighlightOverlap(int type) {
        return false;
    }

    public String getHighlightContent(int id, int mode) {
        return null;
    }

    public String getHighlightPosition(boolean start) {
        return null;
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

    public String readStringFromTxt(int catalogIndex, int length, boolean backward) {
        return null;
    }

    // ---- callbacks and settings: kept ----

    public void setEventCallback(JNIEventCallback callback) {
        mEventCallback = callback;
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
