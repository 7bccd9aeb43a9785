/*
 * Draws one row directly on the canvas, without child views: an optional left icon, a single-line
 * title, two right-aligned info strings and an optional right icon. init builds the three
 * TextLayoutDrawable texts and styles them, either from XML attributes or from fixed sizes and
 * ThemeManager colours, and sets icon sizes and gaps in pixels. onMeasure keeps the framework's
 * measured size and uses it to place every piece; the two info strings share one line when they
 * fit and are stacked otherwise. The setters change text and request layout so placement is
 * redone, and onThemeChanged recolours the texts.
 */
package com.torbedor.iReader.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.drawable.TextLayoutDrawable;

/**
 * @Description: 二行文本
 */

public class MultiLineView extends View implements OnThemeChangedListener {
    /**
     * Left icon edge length in pixels; space for it is reserved before the title even when
     * leftIcon is null.
     */
    private int iconSize;
    private int rightIconWidth;
    private int rightIconHeight;
    private int iconGap;
    private int textGap;

    /**
     * Each text is laid out by the bounds set in onMeasure and painted in onDraw.
     */
    private TextLayoutDrawable titleText;
    private TextLayoutDrawable valueText;
    private TextLayoutDrawable labelText;

    private Drawable leftIcon;
    private Drawable rightIcon;

    public MultiLineView(Context context) {
        super(context);
        init(context, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public MultiLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public MultiLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MultiLineView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public void setTitle(String title) {
        titleText.setText(title);
        titleText.invalidateLayout();
        requestLayout();
    }

    /**
     * The first argument goes to labelText and the second to valueText. requestLayout reruns
     * onMeasure, which decides again whether the two strings fit on one line.
     */
    public void setInfoText(String time, String cost) {
        labelText.setText(time);
        valueText.setText(cost);

        valueText.invalidateLayout();
        labelText.invalidateLayout();
        requestLayout();
    }

    private void init(Context context, AttributeSet attrs) {
        titleText = new TextLayoutDrawable(this);
        valueText = new TextLayoutDrawable(this);
        labelText = new TextLayoutDrawable(this);

        if (attrs != null) {
            // The drawables, colours, sizes and strings are read by fixed index from this styled
            // array. Only valueText gets a string from attributes, so labelText stays empty until
            // setInfoText.
            TypedArray types = context.obtainStyledAttributes(attrs, R.styleable.ItemLineView);
            rightIcon = types.getDrawable(5);
            leftIcon = types.getDrawable(4);

            int titleTextColor = types.getColor(6, getResources().getColor(R.color.color_common_text_primary));
            titleText.setTextColor(titleTextColor);

            int fourthColor = types.getColor(2, getResources().getColor(R.color.color_common_text_secondary));
            valueText.setTextColor(fourthColor);
            labelText.setTextColor(fourthColor);

            int textSize = (int) types.getDimension(7, Util.spToPixel(getContext(), 16));
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            int infoSize = (int) types.getDimension(3, Util.spToPixel(getContext(), 12));
            valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoSize);
            labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, infoSize);

            String title = types.getString(0);
            titleText.setText(title);

            String info = types.getString(1);
            valueText.setText(info);
            // A TypedArray must be recycled after use; every value needed has already been copied
            // out above.
            types.recycle();
        } else {
            titleText.setTextColor(getResources().getColor(R.color.color_common_text_primary));
            titleText.setTextSizeSp(16);

            int fourthColor = ThemeManager.getInstance().getColor(R.color.theme_mefragment_item_text_desc_color);
            valueText.setTextColor(fourthColor);
            valueText.setTextSizeSp(12);

            labelText.setTextColor(fourthColor);
            labelText.setTextSizeSp(12);
        }

        // Both info texts are right-aligned, and onMeasure gives them bounds that end at a shared
        // right limit.
        valueText.setTextAlign(Paint.Align.RIGHT);
        labelText.setTextAlign(Paint.Align.RIGHT);
        titleText.setMaxLines(1);
        valueText.setMaxLines(1);
        labelText.setMaxLines(1);

        iconSize = Util.dipToPixel(getContext(), 17);
        rightIconHeight = Util.dipToPixel(getContext(), 10);
        rightIconWidth = Util.dipToPixel(getContext(), 6);

        // The gaps reuse the right icon sizes: iconGap is 10dp and textGap is 6dp.
        iconGap = rightIconHeight;
        textGap = rightIconWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (leftIcon != null) {
            leftIcon.setBounds(getPaddingLeft(), (getMeasuredHeight() - iconSize) / 2, getPaddingLeft() + iconSize, (getMeasuredHeight() + iconSize) / 2);
        }

        if (rightIcon != null) {
            rightIcon.setBounds(getMeasuredWidth() - getPaddingRight() - rightIconWidth, (getMeasuredHeight() - rightIconHeight) / 2, getMeasuredWidth() - getPaddingRight(), (getMeasuredHeight() + rightIconHeight) / 2);
        }

        // Despite its name, top is a horizontal position. It starts as the title's left edge and
        // later becomes the info area's left edge.
        int top = getPaddingLeft() + iconSize + iconGap;
        int titleTextHeight = titleText.getFontHeight();
        int height = getMeasuredHeight();
        // Centres the title vertically. For example, a height of 100 and a font height of 20 give
        // a titleTop of 40.
        int titleTop = (height - titleTextHeight) / 2;
        titleText.setBounds(top, titleTop, getMeasuredWidth(), getMeasuredHeight());

        top = top + titleText.getTotalWidth() + iconGap;
        // Likewise, bottom is the right limit for the info texts: the width minus the right
        // padding, the right icon and one gap.
        int bottom = getMeasuredWidth() - getPaddingRight() - rightIconWidth - iconGap;
        // Width needed to show both info strings on one line, with textGap between them.
        float right = valueText.measureTextWidth() + labelText.measureTextWidth() + textGap;
        int textHeight = valueText.getFontHeight();
        // 一行放不下时，两段信息文字上下分两行显示
        if (right > (bottom - top)) {
            // Centres a block two font heights tall. With a height of 100 and a font height of 20,
            // the label starts at 30 and the value at 50.
            int infoTop = (height - textHeight * 2) / 2;
            labelText.setBounds(top, infoTop, bottom, getMeasuredHeight());
            valueText.setBounds(top, infoTop + textHeight, bottom, getMeasuredHeight());
        } else {
            int timeTop = (height - textHeight) / 2;
            valueText.setBounds(top, timeTop, bottom, getMeasuredHeight());


            // The label's right edge sits one textGap to the left of the value's text, so both
            // end-aligned strings read as one line.
            int leftR = bottom - valueText.getTotalWidth() - textGap;
            labelText.setBounds(top, timeTop, leftR, getMeasuredHeight());
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (leftIcon != null) {
            leftIcon.draw(canvas);
        }
        if (rightIcon != null) {
            rightIcon.draw(canvas);
        }
        // Drawing order sets the stacking, so labelText is painted last and lies over anything
        // drawn earlier where they meet.
        titleText.draw(canvas);
        valueText.draw(canvas);
        labelText.draw(canvas);
    }

    @Override
    public void onThemeChanged(boolean isNight) {
        // The isNight flag is not read; all three colours are reloaded from ThemeManager. The
        // title uses a theme colour here, not the common primary colour set in init.
        titleText.setTextColor(ThemeManager.getInstance().getColor(R.color.theme_mefragment_item_text_color));

        valueText.setTextColor(ThemeManager.getInstance().getColor(R.color.theme_mefragment_item_text_desc_color));
        labelText.setTextColor(ThemeManager.getInstance().getColor(R.color.theme_mefragment_item_text_desc_color));
    }
}
