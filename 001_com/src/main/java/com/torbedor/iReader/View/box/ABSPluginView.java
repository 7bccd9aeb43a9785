/*
 * Reads three styled attributes into fields that subclasses use for their colours and background,
 * and offers a dp-to-pixel helper.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.vellelor.xincao.likan.R;

/**
 * Base of the setting rows (Line_CheckBox, Line_SlideText, Line_Aliquots, Setting_Seekbar,
 * MenuVerticals ...). It reads the row's attributes (R.styleable.plugin_attr: 0 the subject text,
 * 1 the background, 2 the subject colour, 3 the value colour) and calls init once, from the
 * constructor; subclasses inflate their content in init.
 */
public abstract class ABSPluginView extends LinearLayout {

    protected int mSubjectColor;
    protected int mValueColor;
    protected int mBackgroundId;

    public ABSPluginView(Context context) {
        this(context, null);
    }

    public ABSPluginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init runs from this constructor, before a subclass's own field initializers. An override
        // must therefore not rely on subclass fields being set yet. defStyle is always 0 here.
        init(context, attrs, 0);
    }

    protected void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.plugin_attr);
        // An attribute that is left out gives 0, which means no background id and a transparent
        // colour.
        mBackgroundId = typedArray.getResourceId(1, 0);
        mSubjectColor = typedArray.getColor(2, 0);
        mValueColor = typedArray.getColor(3, 0);
        // recycle returns the TypedArray, so it must not be read after this point.
        typedArray.recycle();
    }

    public void setSubjectColor(int color) {
        mSubjectColor = color;
    }

    protected int dpToPx(int dp) {
        // Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, and adding 0.5 gives 5.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
