/*
 * Shrinks a single-line text view's font one pixel at a time until its first line is no longer
 * ellipsized or the minimum size is reached. The starting size is captured from the inflated text
 * size at construction. The shrink loop runs inside measurement only after setAutoSizeText has
 * switched the mode on; until then the view measures like a plain TextView.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;

public class TextViewAutoSize extends TextView {

    private float mDefaultSize; // 字体默认大小
    private float mMinimumSize; // 字体允许最小的大小
    private boolean mAutoSize; // 是否自动收缩

    public TextViewAutoSize(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public TextViewAutoSize(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public TextViewAutoSize(Context context) {
        super(context);
        init();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void init() {
        // Captured once, right after the superclass applied XML and style attributes, so later
        // setTextSize calls never change the size the loop restarts from.
        mDefaultSize = getTextSize();
        mMinimumSize = getResources().getDimension(R.dimen.autosize_textview_min_size);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAutoSize) {
            // Restarting from the default size on every measure lets a shorter text grow back
            // after an earlier, longer one was shrunk.
            float fontSize = mDefaultSize;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int lineEllipsisCount = getLayout().getEllipsisCount(0);
            while (lineEllipsisCount > 0 && fontSize > mMinimumSize) {
                fontSize -= 1;
                setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                lineEllipsisCount = getLayout().getEllipsisCount(0);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setAutoSizeText(CharSequence charSequence) {
        // Single-line end ellipsis is what produces the ellipsis count the measurement loop tests,
        // so auto-sizing depends on these two settings.
        mAutoSize = true;
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
        setTextSize(mDefaultSize);
        super.setText(charSequence);
    }
}
