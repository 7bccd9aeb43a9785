/*
 * onMeasure picks the size in a fixed order. A fixed height wins first, then a width from the
 * spec; only when that width is 0 does ImageView measure itself.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A book cover picture kept at a width-to-height ratio (1:1 for audio albums, about 3:4 for
 * books): its height is the one set, or follows the width it is given.
 */
public class BookCoverImageView extends ImageView {
    private int ratioWidth = 3;
    private int ratioHeight = 4;
    private int fixedHeight;

    public BookCoverImageView(Context context) {
        super(context);
    }

    public BookCoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookCoverImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The width-to-height ratio of the cover. */
    public void setWH(int width, int height) {
        // Zero or negative values are ignored, so neither part of the ratio can become 0 through
        // here.
        if (width > 0 && height > 0) {
            ratioWidth = width;
            ratioHeight = height;
            requestLayout();
        }
    }

    /** Fixes the cover's height in pixels; its width follows the ratio. */
    public void setHeight(int height) {
        // A value of 0 or less turns the fixed height off again.
        fixedHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (fixedHeight > 0) {
            // Height 200 at 3:4 gives width 200 * 3 / 4 = 150; integer division drops any
            // fraction.
            setMeasuredDimension(fixedHeight * ratioWidth / ratioHeight, fixedHeight);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (width > 0) {
            // Width 300 at 3:4 gives height 300 * 4 / 3 = 400; at 1:1 it is 300.
            setMeasuredDimension(width, width * ratioHeight / ratioWidth);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
