/*
 * Each cell that measures to a positive height rewrites the static sizes, so all instances share
 * the values of the last cell measured. The sizes are built from the inherited topMargin,
 * paddingTop and folderHeight. The other methods only pass through to members inherited from
 * BookImageView.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.torbedor.iReader.bookshelf.item.BookItem2;

/**
 * A cell of the folder grids (an open folder's books, and the folders to move books to): a
 * cover view that holds one book or one folder. Its layout sizes are kept for the grids' drag
 * animations.
 */
public class BookImageFolderView extends BookImageView {
    /** Height of a cell; -1 until a cell is measured (the grids set it back when rebuilt). */
    public static int itemHeight = -1;
    /** From a cell's top to the center of its cover. */
    public static int centerOffsetY;
    /** From the center of a cell's cover to the cell's bottom. */
    public static int bottomOffsetY;
    /** From a cell's top to the top of its cover. */
    public static int folderOffset;

    public BookImageFolderView(Context context) {
        super(context);
    }

    public BookImageFolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookImageFolderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A cell measured at height 0 leaves the shared values as they were.
        if (getMeasuredHeight() > 0) {
            itemHeight = getMeasuredHeight();
            folderOffset = topMargin + paddingTop;
            // topMargin 10, paddingTop 6 and folderHeight 120 give folderOffset 16 and
            // centerOffsetY 16 + 60 = 76; with itemHeight 200, bottomOffsetY is 124.
            centerOffsetY = folderOffset + (folderHeight >> 1);
            bottomOffsetY = itemHeight - centerOffsetY;
        }
    }

    /** Clears the cell for a new item. */
    public void resetFolder() {
        reset();
    }

    public void clearBooks() {
        // Only the list is emptied; nothing is laid out or redrawn here.
        bookItems.clear();
    }

    public BookItem2 getBookAt(int position) {
        return getBookItem(position);
    }

    public void setBookItem(BookItem2 item) {
        addBookItem(item);
    }

    /** Drops the cover of the book the cell showed before, so the new one is drawn afresh. */
    public void reloadCovers() {
        coverDrawable = null;
        invalidate();
    }
}
