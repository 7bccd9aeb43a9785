/*
 * Manages a serialized EPUB whose chapters are stored as separate files and requested on demand.
 * cleanChapDirIfNeeded loads the book property once, copies its metadata, syncs the auto-order and
 * fine-book state, and saves the record; both isBookLoading and the first getChapters call run it.
 * The lazily built chapter list then supplies page counts, the first page index and the completion
 * check. onLayoutRefresh requests fees for missing chapter files ahead of the layout offset.
 */
package com.torbedor.iReader.read.Book;

import android.net.Uri;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.read.chap.SerializedEpubChapterListXML;
import com.torbedor.iReader.tools.FILE;
import app.readorder.OrderDispatcher;
import app.readorder.ReadOrderManager;
import observer.Observable2;
import observer.Observer2;
import server.HttpResponses;
import server.LayoutConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SerializedEpubBook extends ChapterPatchBook {

    protected InputStream resStream;
    /**
     * Stays null until the first getChapters call, and until then getPageCount and
     * getFirstPageIndex return 0.
     */
    SerializedEpubChapterListXML chapterList;

    protected SerializedEpubBook(String b) {
        super(b);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public boolean isBookLoading() {
        if (mLayoutCore == null) {
            return false;
        }
        cleanChapDirIfNeeded();
        applyReadConfig();
        insertRecommend();
        loadHighlights();
        return mLayoutCore.openPosition(mLastReadPosition, mIsDirty);
    }

    @Override
    public void setReadOffset(float start, float end) {
        // Moving the read offset clears the new-chapter count before the parent records the
        // offsets.
        mBookItem.mNewChapCount = 0;
        super.setReadOffset(start, end);
    }

    /**
     * The first call builds the list from mBookItem and returns init(), ignoring cache. Later
     * calls pass cache and the current total pages to the existing list.
     */
    @Override
    public ArrayList<ChapterItem> getChapters(boolean cache) {
        if (chapterList == null) {
            cleanChapDirIfNeeded();
            chapterList = new SerializedEpubChapterListXML(mBookItem);
            return chapterList.init();
        } else {
            return chapterList.getChapters(cache, getTotalPages());
        }
    }

    /**
     * Uses the server chapter-list version when it is positive, otherwise the local one. For
     * example, server 0 with local 7 gives 7, while server 9 gives 9.
     */
    @Override
    public int getPageCount() {
        return chapterList == null ? 0 : (chapterList.mServerChapListVersion > 0 ? chapterList.mServerChapListVersion : chapterList.mLocalChapListVersion);
    }

    @Override
    public int getFirstPageIndex() {
        return chapterList == null ? 0 : chapterList.mChapListPvs;
    }

    @Override
    public boolean canZoom() {
        return false;
    }

    /**
     * chapterList is dereferenced directly, so getChapters must have built it first.
     */
    public boolean buildChapEndItem() {
        boolean result = false;
        result = chapterList.getIsCompleted();
        return result;
    }

    /**
     * Runs only while mBookProperty is null, so the sync happens once. A null property from the
     * core leaves it to run again on the next call.
     */
    private void cleanChapDirIfNeeded() {
        if (mLayoutCore != null && mBookProperty == null) {
            mBookProperty = mLayoutCore.getBookProperty();
            if (mBookProperty != null) {
                mBookItem.mAuthor = mBookProperty.getBookAuthor();
                mBookItem.mName = mBookProperty.getBookName();
                mBookItem.mBookID = mBookProperty.getBookId();
                mBookItem.mType = mBookProperty.getBookType();
                // 当前书为自动续订的书时，同步自动续订开关并重置记录的书籍ID
                if(mBookItem.mBookID != 0 && mBookItem.mBookID == FeeManager.resetFileId().getAutoOrderBookId()){
                    // The auto-order flag is copied as 1 or 0, and the recorded auto-order book ID
                    // is reset, only when the two values disagree.
                    if(mBookItem.mAutoOrder !=(FeeManager.resetFileId().isAutoOrderEnabled()?1:0)) {
                        mBookItem.mAutoOrder = FeeManager.resetFileId().isAutoOrderEnabled()?1:0;
                        FeeManager.resetFileId().resetAutoOrderBookId();
                    }
                }
                // The fine-book flag is set on both this book and the layout core before the
                // record is saved.
                mIsFineBook =  mBookProperty.isFineBookNotFromEbk;
                mLayoutCore.setFineBook(mBookProperty.isFineBookNotFromEbk);
                DBAdapter.getInstance().updateBook(mBookItem);
            }
        }
    }

    @Override
    public void onLayoutRefresh(int layoutOffset) {
        // Returns at once without a book property, because chapter files and fee requests are
        // keyed by its book ID.
        if (mBookProperty == null) {
            return;
        }
        // Checks chapters layoutOffset+1 through layoutOffset+1+limit inclusive, which is limit+1
        // chapters. With offset 4 and limit 3, that covers chapters 5 to 8.
        for (int i = 1 + layoutOffset, ii = i + ReadOrderManager.getInstance().
                getConcurrentLimit(); i <= ii; ++i) {
            if (!FILE.isExist(PATH.getSerializedEpubChapPathName(mBookProperty.
                    getBookId(), i))) {
                // Copies the loop index so each callback reports the chapter it was created for.
                final int chapter = i;
                OrderDispatcher.getInstance().requestChapFee(mBookProperty.
                        getBookId(), i, new Observer2() {
                    {
                        if (Boolean.FALSE) {
                            System.out.println(Predicate.class);
                        }
                    }

                    @Override
                    public void update(Observable2 o, boolean isOk, Object msg) {
                        // Success sends the chapter alone, while failure sends the book ID
                        // together with the chapter.
                        if (isOk) {
                            APP.sendMessage(91073, Integer.valueOf(chapter));
                        } else {
                            APP.sendMessage(90072,
                                    mBookProperty.getBookId(), chapter);
                        }
                    }
                }, true);
            }
        }

    }

    /**
     * Without a layout core, a chapter is reported as present.
     */
    public boolean isChapterMissing(int index) {
        if (mLayoutCore == null) {
            return false;
        }
        return !mLayoutCore.hasCatalogChapter(index);
    }

    @Override
    public int getBookType() {
        return 24;
    }

    /**
     * Builds one LayoutConfig on first use. It streams the resource named by the path query
     * parameter, whole when rangeStart is negative and as a clamped range otherwise.
     */
    @Override
    public LayoutConfig getLayoutConfig() {
        if (mLayoutConfig == null) {
            mLayoutConfig = new LayoutConfig() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public boolean writeResource(OutputStream stream, String url,
                                             int rangeStart, int rangeEnd)
                        throws IOException {
                    Uri imageUri = Uri.parse(url);
                    String path = imageUri.getQueryParameter("path");
                    if (path == null || path.equals("")) {
                        HttpResponses.writeError(stream, url);
                        return false;
                    }
                    String contentType = HttpResponses.getMimeType(path);
                    byte[] buf = new byte[10240];
                    int c = 0;
                    int cc = 0;

                    // The local res lets the finally block close this call's stream even if
                    // resStream is replaced.
                    final InputStream res = resStream = mLayoutCore.createResStream(path);
                    try {

                    cc = resStream.available();
                    if (rangeStart < 0) {
                        HttpResponses.writeHeader(stream, resStream.available(),
                                contentType);
                        while ((c = resStream.read(buf)) > 0) {
                            stream.write(buf, 0, c);
                        }
                        stream.flush();
                        stream.close();
                    } else {
                        resStream.skip(rangeStart);
                        // The end is clamped to the length seen before the skip. For example,
                        // length 500 with a range from 100 to 900 gives rangeLen 400.
                        if (rangeEnd > cc) {
                            rangeEnd = cc;
                        }
                        int rangeLen = rangeEnd - rangeStart;
                        HttpResponses.writeRangeHeader(stream, rangeLen,
                                contentType, rangeStart, rangeEnd, resStream.available());

                        while (rangeLen > 0) {
                            c = resStream.read(buf, 0, Math.min(buf.length, rangeLen));
                            if (c <= 0) {
                                break;
                            }
                            stream.write(buf, 0, c);
                            rangeLen -= c;
                        }
                        stream.flush();
                        stream.close();
                    }

                    // The output stream is closed in both branches, and false is returned either
                    // way.
                    return false;
                    } finally {
                        res.close();
                    }
                }

                @Override
                public boolean isReady() {
                    return mLayoutCore.isBookOpened();
                }

                @Override
                public boolean supportsRange() {
                    return true;
                }

            };
        }
        return mLayoutConfig;
    }

}
