/*
 * Builds, in code, a notification list row: a horizontal line with a square icon carrying a red
 * dot, a title of up to two lines that takes the spare width, and a short trailing text, followed
 * by an indented divider underneath. The constructor builds the views and then installs a touch
 * listener that records the last touch position, which the getters return. Red-dot visibility and
 * all text are left to callers through the public fields.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.AnimImageView;

public class MsgNotificationView extends LinearLayout {
    public AnimImageView iconView;
    public View redDotView;
    public TextView titleText;
    public TextView subText;
    public View dividerView;
    private static final int iconSize = (int) Util.dipToPixel4(41.33F);
    private static final int dividerHeight = (int) (Util.dipToPixel4(0.33F) + 0.5F);
    /**
     * The divider's indent matches where the title text starts: 23 root padding + 41.33 icon + 13
     * title padding = 77.33, in the same units passed to the Util helpers.
     */
    private static final int dividerMarginStart = (int) Util.dipToPixel4(77.33F);
    private static final int paddingStart = Util.dipToPixel2(23);
    private static final int paddingTop = Util.dipToPixel2(16);
    private static final int paddingEnd = Util.dipToPixel2(20);
    private static final int paddingText = Util.dipToPixel2(13);
    private static final int redDotSize = Util.dipToPixel2(8);
    private static final int marginTopDot = Util.dipToPixel2(2);
    /**
     * Holds the last touch from the listener as an X relative to this view and a raw screen Y;
     * both stay 0 until the first touch event.
     */
    private int touchX;
    private int touchRawY;

    public MsgNotificationView(Context context) {
        this(context, null);
    }

    public MsgNotificationView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MsgNotificationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
        // Remember the last touch position; the event is not consumed
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getX is relative to this view while getRawY is relative to the screen, so the
                // two values are in different coordinate spaces.
                touchX = (int) event.getX();
                touchRawY = (int) event.getRawY();
                return false;
            }
        });
    }

    private void initViews(Context context) {
        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(HORIZONTAL);
        contentLayout.setGravity(Gravity.CENTER_VERTICAL);
        // The same paddingTop value is used at the bottom, so the content is inset equally above
        // and below.
        contentLayout.setPadding(paddingStart, paddingTop, paddingEnd, paddingTop);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        iconView = new AnimImageView(context);
        // A height-to-width ratio of 1 keeps the icon square, matching the square iconSize layout
        // size.
        iconView.setHWRatio(1.0F);
        // RelativeLayout params are used because the icon's parent is iconLayout, a
        // RelativeLayout, not the horizontal row.
        iconView.setLayoutParams(new RelativeLayout.LayoutParams(iconSize, iconSize));

        redDotView = new View(context);
        // The dot is pinned to the icon frame's top-right corner, 2 down from the top, and
        // overlaps the icon because both share the frame.
        redDotView.setLayoutParams(new RelativeLayout.LayoutParams(redDotSize, redDotSize));
        ((RelativeLayout.LayoutParams) redDotView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((RelativeLayout.LayoutParams) redDotView.getLayoutParams()).topMargin = marginTopDot;
        redDotView.setBackgroundResource(R.drawable.message_red_point);

        RelativeLayout iconLayout = new RelativeLayout(context);
        iconLayout.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
        iconLayout.addView(iconView);
        iconLayout.addView(redDotView);

        titleText = new TextView(context);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        titleText.setTextColor(0xFF222222);
        titleText.setMaxLines(2);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setPadding(paddingText, 0, paddingText, 0);
        // A weight of 1 lets the title take all the width left after the icon and subText, so
        // subText stays at the right edge and a long title wraps or ellipsizes instead.
        titleText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) titleText.getLayoutParams()).weight = 1.0F;

        subText = new TextView(context);
        subText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        subText.setTextColor(0x58222222);
        subText.setMaxLines(1);
        // subText has no layout params or weight of its own, so it keeps its content width at the
        // end of the row.
        subText.setEllipsize(TextUtils.TruncateAt.END);

        contentLayout.addView(iconLayout);
        contentLayout.addView(titleText);
        contentLayout.addView(subText);

        dividerView = new View(context);
        dividerView.setBackgroundColor(0x1A222222);
        dividerView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight));
        ((LinearLayout.LayoutParams) dividerView.getLayoutParams()).leftMargin = dividerMarginStart;

        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(VERTICAL);
        addView(contentLayout);
        addView(dividerView);
        setBackgroundResource(R.drawable.message_list_item_bg);
    }

    /**
     * Exposes the pixel size the icon is laid out at, so callers can request images of matching
     * dimensions.
     */
    public int getIconSize() {
        return iconSize;
    }

    /**
     * Returns the X from the most recent touch event, or 0 if no touch has occurred yet.
     */
    public int getTouchX() {
        return touchX;
    }

    public int getTouchRawY() {
        return touchRawY;
    }
}
