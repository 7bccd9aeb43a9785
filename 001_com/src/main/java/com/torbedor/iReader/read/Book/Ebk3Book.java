/*
 * Reader for book type 10, whose chapters may be inside the book file, in separate per-chapter
 * files under the chapter directory, or fetched on demand. isBookLoading syncs metadata from the
 * layout core into the book record and database, inserts covers, and resolves the saved position,
 * appending a cached chapter file that the core lacks before opening there. For online books the
 * chapter list comes from an EBK3_ChapterList_XML kept in chapterList, and its version fields feed
 * getPageCount and getFirstPageIndex. Each layout refresh runs cacheChapters for the chapters
 * after the given index.
 */
package com.torbedor.iReader.read.Book;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.ebk3.ChapCacheManager;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.chap.EBK3_ChapterList_XML;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.ArrayList;

public class Ebk3Book extends ChapterPatchBook {
    EBK3_ChapterList_XML chapterList;

    protected Ebk3Book(String bookPath) {
        super(bookPath);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public boolean canZoom() {
        // Zoom is allowed only when the book item's type is 10.
        return this.mBookItem != null && this.mBookItem.mType == 10;
    }

    @Override
    public boolean isBookLoading() {
        if (this.mLayoutCore == null) {
            return false;
        }
        // Refreshes the property from the core, then copies author, name, ID and type into the
        // book item and persists it.
        this.mBookProperty = this.mLayoutCore.getBookProperty();
        if (this.mBookProperty != null) {
            this.mBookItem.mAuthor = this.mBookProperty.getBookAuthor();
            this.mBookItem.mName = this.mBookProperty.getBookName();
            this.mBookItem.mBookID = this.mBookProperty.getBookId();
            this.mBookItem.mType = this.mBookProperty.getBookType();
            DBAdapter.getInstance().updateBook(this.mBookItem);
        }
        applyReadConfig();
        this.mLayoutCore.insertCover(1, PATH.getCoverDir() + "copyright.xhtml");
        this.mLayoutCore.insertCover(2, PATH.getCoverDir() + "copyright.xhtml");
        insertRecommend();
        loadHighlights();
        String encryPosition = this.mLastReadPosition;
        // For positions starting with "|EBK3_byte_" or "/EBK3_c_" and a saved summary, "_text_"
        // plus at most the first 64 summary characters is appended; a 100-character summary
        // contributes 64.
        if (!(encryPosition == null || !(encryPosition.startsWith("|EBK3_byte_") || encryPosition.startsWith("/EBK3_c_")) || this.mBookItem.mReadSumary == null)) {
            int showLength = this.mBookItem.mReadSumary.length();
            if (showLength > 64) {
                showLength = 64;
            }
            encryPosition = encryPosition + "_text_" + this.mBookItem.mReadSumary.substring(0, showLength);
        }
        if (!(encryPosition == null || "".equals(encryPosition))) {
            // If the core lacks the position's chapter but a downloaded chapter file exists, that
            // file is appended first so openPosition can land in it.
            int chapIndex = core.getPositionChapIndex(encryPosition);
            if (isChapMissing(chapIndex) && chapFileExists(this.mBookProperty, chapIndex)) {
                this.mLayoutCore.appendChap(PATH.getChapPathName(this.mBookItem.mBookID, chapIndex), 10, null);
            }
        }
        return this.mLayoutCore.openPosition(encryPosition, this.mIsDirty);
    }

    @Override
    public void setReadOffset(float offset, float screenHeight) {
        this.mBookItem.mNewChapCount = 0;
        super.setReadOffset(offset, screenHeight);
    }

    @Override
    public ArrayList<ChapterItem> getChapters(boolean refresh) {
        // Without a property, or for a book that is not online, the inherited chapter list is
        // used.
        if (this.mBookProperty == null || !this.mBookProperty.isOnline()) {
            return super.getChapters(refresh);
        }
        if (this.chapterList == null) {
            // The first call builds and initialises the list and ignores refresh; later calls pass
            // refresh through.
            this.chapterList = new EBK3_ChapterList_XML(this.mBookItem);
            return this.chapterList.init();
        }
        return this.chapterList.getChapters(refresh);
    }

    @Override
    public int getPageCount() {
        if (this.chapterList == null) {
            return 0;
        }
        // The server list version takes precedence when positive, otherwise the local one; with no
        // list the result is 0.
        if (this.chapterList.mServerChapListVersion > 0) {
            return this.chapterList.mServerChapListVersion;
        }
        return this.chapterList.mLocalChapListVersion;
    }

    @Override
    public int getFirstPageIndex() {
        if (this.chapterList == null) {
            return 0;
        }
        return this.chapterList.mChapListPvs;
    }

    private static boolean chapFileExists(Book_Property prop, int chapterIndex) {
        if (prop == null) {
            return false;
        }
        String path = PATH.getChapPathName(prop.getBookId(), chapterIndex);
        if (new File(path).exists()) {
            return true;
        }
        return false;
    }

    public static boolean isChapCacheStale(String bookPath, int chapIdx) {
        // The property is read before checking the file; a missing book file counts as stale,
        // while a chapter held by the core or present as a separate file does not.
        Book_Property prop = LayoutCore.getFileBookProperty(bookPath);
        if (!new File(bookPath).exists()) {
            return true;
        }
        if (core.hasChap(bookPath, chapIdx)) {
            return false;
        }
        if (chapFileExists(prop, chapIdx)) {
            return false;
        }
        return true;
    }

    @Override
    public void onLayoutRefresh(int idx) {
        cacheChapters(idx);
    }

    private boolean isChapMissing(int idx) {
        return this.mLayoutCore.isMissingChap(idx);
    }

    public boolean needsChapFetch(int chIdx) {
        // True only when the core lacks the chapter and no chapter file exists either.
        if (isChapMissing(chIdx) && !chapFileExists(this.mBookProperty, chIdx)) {
            return true;
        }
        return false;
    }

    /**
     * Example: chapIdx 5 with mEbk3CacheChapLen 3 gives chapters 6 to 8; with cacheLevel 2 and fee
     * enabled, 6 and 7 go to cacheChapter and 8 is queued for download, while with fee disabled
     * all three are queued. Chapters already in the core or on disk are skipped.
     */
    public void cacheChapters(int chapIdx) {
        if (this.mBookProperty != null) {
            LOG.E("LOG", "try cache:" + chapIdx);
            int feeBegin = chapIdx + 1;
            int feeEnd = ConfigMgr.getInstance().getReadConfig().mEbk3CacheChapLen + feeBegin;
            // The per-book chapter limit is set to 1 and the cache is cleared before any request
            // is made.
            ChapDownloadManager.getInstance().setBookChapLimit(this.mBookProperty.getBookId(), 1);
            ChapCacheManager.getInstance().clearCache();
            ArrayList<Integer> toBeDownload = new ArrayList<>();
            int cacheLevel = ChapCacheManager.getInstance().cacheLevel;
            ChapCacheManager.getInstance().updateFeeState(this.mBookProperty.getBookId());
            int i;
            // The fee check runs each iteration, so if it turns false, i stays at the next chapter
            // and the second loop queues the rest.
            for (i = feeBegin; i < cacheLevel + feeBegin && i < feeEnd && ChapCacheManager.getInstance().isFeeEnabled(); i++) {
                if (isChapMissing(i) && !chapFileExists(this.mBookProperty, i)) {
                    ChapCacheManager.getInstance().cacheChapter(this.mBookProperty.getBookId(), i);
                }
            }
            for (; i < feeEnd; i++) {
                if (isChapMissing(i) && !chapFileExists(this.mBookProperty, i)) {
                    toBeDownload.add(Integer.valueOf(i));
                }
            }
            for (int j = 0; j < toBeDownload.size(); j++) {
                LOG.E("LOG", "cache" + toBeDownload.get(j));
                ChapDownloadManager.getInstance().requestChapDownload(this.mBookProperty.getBookId(), toBeDownload.get(j).intValue(), 1);
            }
        }
    }

    @Override
    public int getBookType() {
        return 10;
    }
}
