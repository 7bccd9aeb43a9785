/*
 * Builds a message card in code. An outer container with window-coloured padding holds a rounded
 * card. The card's first row has a bold one-line title, a grey subtitle and a small red dot,
 * followed by up to two lines of body text. The views are public fields. A touch listener records
 * the last touch point, which callers read through getTouchX and getTouchRawY.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;

public class MsgCircleView extends LinearLayout {
    private static final int  subtitleRightMargin = Util.dipToPixel2(6);
    private static final int lineSpacing = (int)Util.dipToPixel4(6.67f);
    private static final int smallGap = Util.dipToPixel2(10);
    private static final int contentPaddingTop = Util.dipToPixel2(12);
    private static final int subtitleLeftMargin = Util.dipToPixel2(13);
    private static final int cardPadding = Util.dipToPixel2(16);
    private static final int redPointSize = Util.dipToPixel2(8);
    private static final int containerPadding = Util.dipToPixel2(20);
    public TextView titleView;
    public TextView subtitleView;
    public View redPointView;
    public TextView contentView;

    public MsgCircleView(Context context) {
        this(context, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public MsgCircleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public MsgCircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
        // Returning false records the point without consuming the event, so clicks still fire.
        setOnTouchListener(new OnTouchListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // X is local to this view, while Y is the raw screen coordinate.
                touchX = (int) event.getX();
                touchRawY = (int) event.getRawY();
                return false;
            }
        });
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void initViews(Context context) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        // Inside this class LayoutParams resolves to LinearLayout.LayoutParams, which supports the
        // weight and margins used below.
        card.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // title
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(0xff222222);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // With weight 1 the title takes whatever width the subtitle and dot leave. It ellipsizes
        // at the end and keeps them pushed to the right edge.
        titleView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams) titleView.getLayoutParams()).weight = 1.0f;

        subtitleView = new TextView(context);
        subtitleView.setTextColor(0xff9b9b9b);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        subtitleView.setMaxLines(1);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams)subtitleView.getLayoutParams()).leftMargin = subtitleLeftMargin;
        ((LayoutParams)subtitleView.getLayoutParams()).rightMargin = subtitleRightMargin;
        redPointView = new View(context);
        redPointView.setBackgroundResource(R.drawable.message_red_point);
        // The dot is 8dp square, and its right margin of the same 8dp supplies the header's right
        // inset, since the card has no right padding.
        redPointView.setLayoutParams(new LayoutParams(redPointSize, redPointSize));
        ((LayoutParams) redPointView.getLayoutParams()).rightMargin = redPointSize;
        card.addView(titleView);
        card.addView(subtitleView);
        card.addView(redPointView);
        // content
        contentView = new TextView(context);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        contentView.setTextColor(0xff4a4a4a);
        // The right padding reuses the subtitle's 13dp left margin as the body's right inset,
        // again because the card itself has no right padding.
        contentView.setPadding(0, contentPaddingTop, subtitleLeftMargin, 0);
        contentView.setLineSpacing(lineSpacing, 1.0f);
        contentView.setMaxLines(2);
        contentView.setEllipsize(TextUtils.TruncateAt.END);

        LinearLayout contentCard = new LinearLayout(context);
        contentCard.setOrientation(VERTICAL);
        contentCard.setBackgroundResource(R.drawable.message_list_item_bg_corner);
        contentCard.addView(card);
        // contentView has no params of its own, so this vertical LinearLayout gives it defaults:
        // full width and wrapping height.
        contentCard.addView(contentView);
        // Left, top and bottom get 16dp, and the right is left at zero for the children's own
        // spacing.
        contentCard.setPadding(cardPadding, cardPadding, 0, cardPadding);
        contentCard.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        setLayoutParams(new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT));
        setBackgroundColor(getResources().getColor(R.color.windowBackground));
        // With zero bottom padding, the only vertical gap the container adds around the card is
        // the 16dp above it.
        setPadding(containerPadding, cardPadding, containerPadding, 0);
        addView(contentCard);
    }

    /**
     * Updated on every touch event, so these fields hold the most recent point.
     */
    private int touchX;
    private int touchRawY;

    public int getTouchX() {
        return touchX;
    }

    public int getTouchRawY() {
        return touchRawY;
    }
}
