/*
 * Reads a window of rows from a shelf cursor into BookItem2 objects and attaches each one's
 * download state. count is a snapshot taken when a cursor is attached, whereas getCursorCount asks
 * the cursor live. getPageCount pads the item count up to a full columns-by-rows grid. A row that
 * fails partway is still returned with whatever fields were read before the failure.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.item.BookStatus;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns rows of a shelf cursor into BookItem2 pages. Column indexes are looked up by name once. A
 * missing column gives -1, and reading it throws inside loadBooks' per-row catch.
 */
public class BookShelfCursorWrapper {

    protected int columnCount;
    protected Cursor cursor;
    protected int rowCount;
    /**
     * Refreshed only by the constructor and setCursor, so getCount can lag behind a cursor whose
     * contents change.
     */
    protected int count;
    protected int nameIndex;
    protected int idIndex;
    protected int coverPathIndex;
    protected int typeIndex;
    protected int coverUserDefIndex;
    protected int pathIndex;
    protected int bookIdIndex;
    protected int newChapterCountIndex;
    protected int authorIndex;
    protected int readSummaryIndex;
    protected int readPercentIndex;
    protected int readPositionIndex;
    protected int pinyinIndex;
    protected int extTxt3Index;

    public BookShelfCursorWrapper(Context context, Cursor cursor) {
        this(cursor);
    }

    public BookShelfCursorWrapper(Cursor cursor) {
        this.cursor = cursor;
        if (this.cursor != null) {
            readColumnIndexes();
            count = cursor.getCount();
        }
    }

    private void readColumnIndexes() {
        this.nameIndex = this.cursor.getColumnIndex("name");
        this.idIndex = this.cursor.getColumnIndex("_id");
        this.coverPathIndex = this.cursor.getColumnIndex("coverpath");
        this.typeIndex = this.cursor.getColumnIndex("type");
        this.coverUserDefIndex = this.cursor.getColumnIndex("coverusedef");
        this.pathIndex = this.cursor.getColumnIndex("path");
        this.bookIdIndex = this.cursor.getColumnIndex("bookid");
        this.newChapterCountIndex = this.cursor.getColumnIndex("newchapcount");
        this.pinyinIndex = this.cursor.getColumnIndex("pinyin");
        this.extTxt3Index = this.cursor.getColumnIndex("ext_txt3");
        this.authorIndex = this.cursor.getColumnIndex("author");
        this.readSummaryIndex = this.cursor.getColumnIndex("readsummary");
        this.readPercentIndex = this.cursor.getColumnIndex("readpercent");
        this.readPositionIndex = this.cursor.getColumnIndex("readposition");
    }


    public Cursor getCursor() {
        return cursor;
    }


    public int getCount() {
        return count;
    }

    /**
     * @propertyName 列数
     */
    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    /**
     * @propertyName 行数
     */
    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    /**
     * Unlike BookShelfCursorHolder, the replaced cursor is not closed here. A null argument keeps
     * the old indexes and sets count to 0.
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        if (this.cursor != null) {
            readColumnIndexes();
        }
        count = getCursorCount();
    }

    /**
     * Pads to a full grid: 3 columns by 4 rows gives 12 for a cursor of 5 rows, and 20 for a
     * cursor of 20. With a zero-sized grid it is the cursor count.
     */
    public int getPageCount() {
        if (getCursorCount() < columnCount * rowCount) {
            return columnCount * rowCount;
        } else
            return getCursorCount();
    }

    public int getCursorCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    /**
     * Reads rows start to start + pageCount - 1, clamped to the last row. With 15 rows, start 10
     * and pageCount 12 end at 14 and return 5 items. A start at or past the end returns an empty
     * list.
     */
    public List<BookItem2> loadBooks(int startPosition, int pageCount) {
        int downPosition = startPosition;
        int endPosition = startPosition + pageCount - 1;
        List<BookItem2> bookList = new ArrayList<BookItem2>();
        if (endPosition >= getCursorCount())
            endPosition = getCursorCount() - 1;
        while (downPosition <= endPosition) {
            BookItem2 book = new BookItem2();

            try {
                cursor.moveToPosition(downPosition);

                // The row _id becomes fileSize, the key BookShelfCache uses.
                book.fileSize = cursor.getInt(idIndex);
                book.bookName = cursor.getString(nameIndex);
                book.bookType = cursor.getInt(typeIndex);
                int isUserDef = cursor.getInt(coverUserDefIndex);
                // isSelected is true when coverusedef is 0.
                book.isSelected = isUserDef == 0 ? true : false;
                book.localPath = cursor.getString(coverPathIndex);
                book.uuid = cursor.getString(pathIndex);
                book.bookId = cursor.getInt(bookIdIndex);
                // isHidden is reset for each row and set only when the newchapcount column is
                // positive.
                book.isHidden = false;
                //更新
                if (cursor.getInt(newChapterCountIndex) > 0) {
                    book.isHidden = true;
                }

                book.author = cursor.getString(authorIndex);
                book.summary = cursor.getString(readSummaryIndex);
                // The column and field names cross: readposition goes to sortKey and readpercent
                // to thumbUrl.
                book.sortKey = cursor.getString(readPositionIndex);
                book.thumbUrl = cursor.getString(readPercentIndex);
                // A comic's downloaded mark: the shelf opens it in the comic reader
                book.totalSize = cursor.getInt(cursor.getColumnIndex("downtotalsize"));

                // A stored cover path wins. Otherwise one is derived from the path column, but
                // only if that file name without its extension is non-empty.
                if (TextUtils.isEmpty(book.localPath)) {
                    if (!TextUtils.isEmpty(FILE.getNameNoPostfix(book.uuid))) {
                        book.localPath = PATH.getCoverPathName(book.uuid);
                    }
                }

            } catch (Exception e) {
                LOG.e(e);
            }

            // Only items with a nonzero bookId and a non-null path get download state, since
            // getDownloadState hashes uuid outside the try.
            if (book.bookId != 0 && book.uuid != null) {
                book.shelfState = getDownloadState(book.uuid);
            } else {
                // Rows without a bookId or path get a default status and no download-manager
                // lookup.
                book.shelfState = new BookStatus();
            }

            bookList.add(book);
            downPosition++;
        }
        return bookList;
    }

    /**
     * Reads the download progress and status of the given file.
     */
    public BookStatus getDownloadState(String uuidString) {
        // Same computation as in BookShelfCursorHolder: a zero total gives ratio 0 instead of NaN,
        // and 512 of 2048 gives 0.25.
        BookStatus shelfState = new BookStatus(uuidString.hashCode());
        DOWNLOAD_INFO downloadInfo = DownloadManager.getInstance().getTaskInfo(uuidString);
        if (downloadInfo == null) {
            return shelfState;
        }

        if (downloadInfo.fileTotalSize == 0) {
            shelfState.ratio = 0f;
        } else {
            shelfState.ratio = (float) downloadInfo.fileCurrSize / downloadInfo.fileTotalSize;
        }
        shelfState.progress = downloadInfo.downloadStatus;

        return shelfState;
    }

}
