/*
 * Builds, in code, a message card on a window-coloured background. The card has a title row (bold
 * title, subtitle, red dot) above a footer row with a book cover in a shadow frame and a time
 * text. The constructor builds the view tree and then installs a touch listener that records the
 * last touch position. loadCover fills the cover at its fixed size, and setContainerPadding
 * switches the card's bottom padding between a read and an unread layout.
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
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.AnimImageView;

import message.center.MessageViewHelper;

public class MsgReadMsgView extends LinearLayout {
    /**
     * The cover is private, so images can only reach it through loadCover, which always uses the
     * fixed cover size.
     */
    private AnimImageView coverView;
    private static final int paddingStart = Util.dipToPixel2(16);
    private static final int paddingEnd = Util.dipToPixel2(20);
    private static final int coverWidth = Util.dipToPixel2(47);
    private static final int coverHeight = (int) Util.dipToPixel4(62.67F);
    private static final int paddingSmall = Util.dipToPixel2(7);
    private static final int marginStartText = Util.dipToPixel2(13);
    private static final int marginEndSmall = Util.dipToPixel2(6);
    private static final int redDotSize = Util.dipToPixel2(8);
    public TextView titleText;
    public TextView subtitleText;
    public TextView timeText;
    public View redDotView;
    public FrameLayout shadowFrame;
    private LinearLayout containerView;
    public LinearLayout footerRow;
    /**
     * Holds the last touch from the listener as an X relative to this view and a raw screen Y;
     * both stay 0 until the first touch event.
     */
    private int touchX;
    private int touchRawY;

    public MsgReadMsgView(Context context) {
        this(context, null);
    }

    public MsgReadMsgView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MsgReadMsgView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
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
        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setOrientation(HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        // The left padding matches paddingStart; the footer row's margin below is computed from
        // the same value so both rows share a left edge.
        titleRow.setPadding(paddingStart, 0, 0, 0);
        titleRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        titleText = new TextView(context);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.setTextColor(0xFF222222);
        titleText.setMaxLines(1);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) titleText.getLayoutParams()).weight = 1.0F;

        subtitleText = new TextView(context);
        subtitleText.setTextColor(0xFF9B9B9B);
        subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        subtitleText.setMaxLines(1);
        subtitleText.setEllipsize(TextUtils.TruncateAt.END);
        subtitleText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) subtitleText.getLayoutParams()).leftMargin = marginStartText;
        ((LinearLayout.LayoutParams) subtitleText.getLayoutParams()).rightMargin = marginEndSmall;

        redDotView = new View(context);
        redDotView.setBackgroundResource(R.drawable.message_red_point);
        redDotView.setLayoutParams(new LinearLayout.LayoutParams(redDotSize, redDotSize));
        ((LinearLayout.LayoutParams) redDotView.getLayoutParams()).rightMargin = redDotSize;

        titleRow.addView(titleText);
        titleRow.addView(subtitleText);
        titleRow.addView(redDotView);

        footerRow = new LinearLayout(context);
        footerRow.setOrientation(HORIZONTAL);
        footerRow.setGravity(Gravity.CENTER_VERTICAL);
        footerRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) footerRow.getLayoutParams()).topMargin = redDotSize;
        // Offset by the shadow width so the cover itself lines up with the title
        ((LinearLayout.LayoutParams) footerRow.getLayoutParams()).leftMargin = paddingStart - getResources().getDimensionPixelSize(R.dimen.item_book_shadow_lr);

        shadowFrame = new FrameLayout(context);
        shadowFrame.setBackgroundResource(R.drawable.base_shadow_bg);
        shadowFrame.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        coverView = new AnimImageView(context);
        // The height-to-width ratio uses the pixel values after conversion and float division, so
        // it matches the layout size set on the next line instead of a rounded integer ratio.
        coverView.setHWRatio(((float) coverHeight / (float) coverWidth));
        ViewGroup.LayoutParams coverViewLayoutParams = new ViewGroup.LayoutParams(coverWidth, coverHeight);
        coverView.setLayoutParams(coverViewLayoutParams);
        shadowFrame.addView(coverView);

        timeText = new TextView(context);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        timeText.setTextColor(0xFF4A4A4A);
        // The left padding separates the time from the cover, and the right padding keeps it off
        // the card's edge.
        timeText.setPadding(paddingSmall, 0, marginStartText, 0);

        footerRow.addView(shadowFrame);
        footerRow.addView(timeText);

        containerView = new LinearLayout(context);
        containerView.setOrientation(VERTICAL);
        containerView.setBackgroundResource(R.drawable.message_list_item_bg_corner);
        containerView.addView(titleRow);
        containerView.addView(footerRow);
        // This is the unread, default padding; setContainerPadding(false) restores exactly these
        // values.
        containerView.setPadding(0, paddingStart, 0, paddingStart);
        containerView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setBackgroundColor(getResources().getColor(R.color.windowBackground));
        // The root has no bottom padding, so the gap between stacked cards comes only from each
        // card's top padding.
        setPadding(paddingEnd, paddingStart, paddingEnd, 0);
        addView(containerView);
    }

    /**
     * Loads the cover at coverWidth × coverHeight, the same size the cover view is laid out at.
     */
    public void loadCover(String headerImg) {
        MessageViewHelper.loadAnimImage(coverView, headerImg, coverWidth, coverHeight);
    }

    /**
     * For the read state the bottom padding shrinks from paddingStart to redDotSize, 16 to 8 in
     * dp, while the top stays the same. The values are set in both branches, so the same instance
     * can switch states in either direction.
     */
    public void setContainerPadding(boolean isRead) {
        if (isRead) {
            containerView.setPadding(0, paddingStart, 0, redDotSize);
        } else {
            containerView.setPadding(0, paddingStart, 0, paddingStart);
        }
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
