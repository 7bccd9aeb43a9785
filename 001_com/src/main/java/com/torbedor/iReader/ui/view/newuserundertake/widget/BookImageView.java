/*
 * A MultiShapeView subclass that adds no behaviour of its own: the one- and two-argument
 * constructors chain to the three-argument one, passing null attributes and a zero default style.
 */
package com.torbedor.iReader.ui.view.newuserundertake.widget;

import android.content.Context;
import android.util.AttributeSet;

import android.support.annotation.Nullable;

import com.torbedor.iReader.ui.view.MultiShapeView;

public class BookImageView extends MultiShapeView {

    public BookImageView(Context context) {
        this(context, null);
    }

    public BookImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
