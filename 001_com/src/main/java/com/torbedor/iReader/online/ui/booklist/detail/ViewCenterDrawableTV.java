/*
 * Overrides only onDraw; without a left drawable it draws exactly like a plain TextView.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/** A text view whose left drawable and text are drawn together in the middle of the view. */
public class ViewCenterDrawableTV extends TextView {

    public ViewCenterDrawableTV(Context context) {
        super(context);
    }

    public ViewCenterDrawableTV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewCenterDrawableTV(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable left = getCompoundDrawables()[0];
        if (left != null) {
            float textWidth = getPaint().measureText(getText().toString());
            // Width of the block: the text, the icon and the gap between them. For example, 60 px
            // of text plus a 20 px icon plus 8 px of padding gives 88.
            float contentWidth = textWidth + left.getBounds().width() + getCompoundDrawablePadding();
            // Saving and restoring keeps the shift from reaching later drawing on the same canvas.
            canvas.save();
            // Shifts the block to start at (width − content) / 2, less the left padding that
            // TextView itself draws before the icon. For example, a 200 px view with 88 px of
            // content and 10 px of left padding shifts by 56 − 10 = 46.
            canvas.translate((getWidth() - contentWidth) / 2 - getPaddingLeft(), 0);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
