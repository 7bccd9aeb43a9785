/*
 * Wraps a shelf cursor and resolves its column indexes by name each time a cursor is attached.
 * getShelfItemInfo reads one row's shelf-item columns into a ShelfItemBean. With no cursor,
 * getItemCount reports one item and getShelfItemInfo returns a bean of type 5, so the two stay
 * consistent. setCursor closes the cursor it replaces, while getDownloadState reads a file's
 * progress from the download manager.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.database.Cursor;

import com.torbedor.iReader.bookshelf.item.BookStatus;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.ebk3.DownloadManager;

public class BookShelfCursorHolder {

    /**
     * Layout values kept only through their setters; nothing in this class derives from them.
     */
    protected int columnCount;
    protected Cursor cursor;
    protected int rowCount;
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

    private int classIndex;
    private int shelfItemIdIndex;
    private int shelfItemTypeIndex;
    private int shelfItemOrderIndex;
    private int shelfItemOrderInFolderIndex;
    private int shelfItemClassIndex;

    public BookShelfCursorHolder(Context context, Cursor cursor) {
        this(cursor);
    }

    /**
     * With a null cursor every index stays at the int default 0, not -1.
     */
    public BookShelfCursorHolder(Cursor cursor) {
        this.cursor = cursor;
        if (cursor != null) {
            readColumnIndexes();
        }
    }

    /**
     * getColumnIndex gives -1 for an absent column. Reading such an index in getShelfItemInfo
     * lands in its catch and yields null.
     */
    private void readColumnIndexes() {
        this.nameIndex = this.cursor.getColumnIndex("name");
        this.idIndex = this.cursor.getColumnIndex("_id");
        this.coverPathIndex = this.cursor.getColumnIndex("coverpath");
        this.typeIndex = this.cursor.getColumnIndex("type");
        this.coverUserDefIndex = this.cursor.getColumnIndex("coverusedef");
        this.pathIndex = this.cursor.getColumnIndex("path");
        this.bookIdIndex = this.cursor.getColumnIndex("bookid");
        this.newChapterCountIndex = this.cursor.getColumnIndex("newchapcount");
        this.authorIndex = this.cursor.getColumnIndex("author");
        this.readSummaryIndex = this.cursor.getColumnIndex("readsummary");
        this.readPercentIndex = this.cursor.getColumnIndex("readpercent");
        this.readPositionIndex = this.cursor.getColumnIndex("readposition");
        this.classIndex = this.cursor.getColumnIndex("class");

        this.shelfItemIdIndex = this.cursor.getColumnIndex("shelfItemId");
        this.shelfItemTypeIndex = this.cursor.getColumnIndex("shelfItemType");
        this.shelfItemOrderIndex = this.cursor.getColumnIndex("shelfItemOrder");
        this.shelfItemOrderInFolderIndex = this.cursor.getColumnIndex("shelfItemOrderInFolder");
        this.shelfItemClassIndex = this.cursor.getColumnIndex("shelfItemClass");
    }

    public Cursor getCursor() {
        return cursor;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    /**
     * The old cursor is closed only when it differs from the new one and is still open, so passing
     * the same cursor again keeps it usable. A null argument leaves the previous indexes in place.
     */
    public void setCursor(Cursor cursor) {
        if (this.cursor != null) {
            if (this.cursor != cursor && !this.cursor.isClosed()) {
                this.cursor.close();
            }
        }
        this.cursor = cursor;
        if (cursor != null) {
            readColumnIndexes();
        }
    }

    public int getItemCount() {
        if (cursor != null) {
            return cursor.getCount();
        }
        return 1;
    }

    /**
     * Reads the download progress and status of the given file.
     */
    public BookStatus getDownloadState(String uuidString) {
        // uuidString must be non-null because it is hashed before anything else. Without a task,
        // the status has only that hash.
        BookStatus shelfState = new BookStatus(uuidString.hashCode());
        DOWNLOAD_INFO downloadInfo = DownloadManager.getInstance().getTaskInfo(uuidString);
        if (downloadInfo == null) {
            return shelfState;
        }

        // Float division by a zero total would give NaN, so the ratio is pinned to 0. Otherwise
        // 512 of 2048 bytes gives 0.25.
        if (downloadInfo.fileTotalSize == 0) {
            shelfState.ratio = 0f;
        } else {
            shelfState.ratio = (float) downloadInfo.fileCurrSize / downloadInfo.fileTotalSize;
        }
        shelfState.progress = downloadInfo.downloadStatus;

        return shelfState;
    }

    /**
     * Field mapping: shelfItemId goes to localFlag, Order to progress, OrderInFolder to sortOrder
     * and Class to title.
     */
    public ShelfItemBean getShelfItemInfo(int pos) {
        if (cursor == null) {
            ShelfItemBean itemBean = new ShelfItemBean();
            itemBean.type = 5;
            return itemBean;
        }

        int position = pos;
        // Positions past the end clamp to the last row: with 10 rows, pos 15 reads row 9. An empty
        // cursor clamps to -1 and a negative pos is left as is, so the move fails and null is
        // returned.
        if (pos >= cursor.getCount()) {
            position = cursor.getCount() - 1;
        }

        boolean isMove = cursor.moveToPosition(position);
        if (isMove) {
            try {
                ShelfItemBean itemBean = new ShelfItemBean();
                itemBean.localFlag = cursor.getInt(shelfItemIdIndex);
                itemBean.type = cursor.getInt(shelfItemTypeIndex);
                itemBean.progress = cursor.getInt(shelfItemOrderIndex);
                itemBean.sortOrder = cursor.getInt(shelfItemOrderInFolderIndex);
                itemBean.title = cursor.getString(shelfItemClassIndex);
                return itemBean;
            } catch (Exception e) {
            }
        }
        return null;
    }
}
