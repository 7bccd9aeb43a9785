/*
 * Places visible children in rows that wrap when the next child would pass the available width,
 * with set gaps between children and between rows. onMeasure measures each child, wraps rows with
 * the same test the left-to-right layout uses, and records the summed child width. onLayout then
 * places children by flow type, using only the sizes from that pass. The setters do not request a
 * layout, so changes apply from the next pass.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.Util;

public class FlowLayout extends ViewGroup {
    public static final int TYPE_RIGHT_TO_LEFT = 1;
    public static final int TYPE_LEFT_TO_RIGHT = 2;
    public static final int TYPE_FIRST_ROW_FULL = 3;
    private int verticalSpacing;
    private int horizontalSpacing;
    /**
     * Chooses the placement in onLayout; any value other than the three constants makes onLayout
     * place nothing.
     */
    private int flowType = TYPE_LEFT_TO_RIGHT;

    /**
     * Sum of the measured widths of visible children from the last onMeasure, without padding or
     * spacing; only layoutFirstChildFull reads it.
     */
    private int totalChildWidth;

    public FlowLayout(Context context) {
        super(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public void setFlowType(int flowType) {
        this.flowType = flowType;
    }

    public void setHorizontalSpacing(int value) {
        horizontalSpacing = value;
    }

    public void setVerticalSpacing(int value) {
        verticalSpacing = value;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        totalChildWidth = 0;
        // Rows wrap at the width on offer; an unbounded width keeps every child on one row. The
        // widest row is the width asked for: AT_MOST caps it and EXACTLY replaces it.
        int sizeWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int maxWidth = 0;
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();
        int lineHeight = 0;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                totalChildWidth += childWidth;
                lineHeight = Math.max(childHeight, lineHeight);
                // When a row wraps, lineHeight already includes the wrapped child, as in onLayout,
                // so in both places the closed row is counted with that child's height.
                if (left + childWidth + right > sizeWidth) {
                    // the wrapped child starts the new line, as in onLayout
                    left = getPaddingLeft() + childWidth + horizontalSpacing;
                    top += verticalSpacing + lineHeight;
                    lineHeight = childHeight;
                } else {
                    left += childWidth + horizontalSpacing;
                }
                // This is the row's right edge plus the right padding. Example: padding 10 on each
                // side, spacing 5, width 100, two children of width 40. The first child gives left
                // 55 and maxWidth 60; the second wraps (55+40+10 > 100), and maxWidth stays 60.
                maxWidth = Math.max(maxWidth, left - horizontalSpacing + right);
            }
        }
        // top is the start of the last row, so adding that row's height and the bottom padding
        // gives the total. With no visible child this is just the vertical padding, while maxWidth
        // stays 0.
        int height = top + lineHeight + bottom;
        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        switch (flowType) {
            case TYPE_LEFT_TO_RIGHT:
                layoutLeftToRight(changed, l, t, r, b);
                break;
            case TYPE_RIGHT_TO_LEFT:
                layoutRightToLeft(changed, l, t, r, b);
                break;
            case TYPE_FIRST_ROW_FULL:
                layoutFirstChildFull(changed, l, t, r, b);
                break;
            default:
                break;
        }
    }

    private void layoutRightToLeft(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();

        // Rows fill from the right padding edge leftwards, and each wrap restarts at that edge.
        int right = r - l - getPaddingRight();
        final int count = getChildCount();
        int lineHeight = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                lineHeight = Math.max(childHeight, lineHeight);
                if (right - childWidth - left < 0) {
                    right = r - l - getPaddingRight();
                    top += verticalSpacing + lineHeight;
                    lineHeight = childHeight;
                }
                child.layout(right - childWidth, top, right, top + childHeight);
                right -= childWidth + horizontalSpacing;
            }
        }
    }

    private void layoutLeftToRight(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        final int count = getChildCount();
        int lineHeight = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                lineHeight = Math.max(childHeight, lineHeight);
                if (left + childWidth + right > width) {
                    left = getPaddingLeft();
                    top += verticalSpacing + lineHeight;
                    lineHeight = childHeight;
                }
                child.layout(left, top, left + childWidth, top + childHeight);
                left += childWidth + horizontalSpacing;
            }
        }
    }

    private void layoutFirstChildFull(boolean changed, int l, int t, int r, int b) {
        // The test sums child widths alone, without padding or spacing, so layoutLeftToRight can
        // still wrap rows when it passes.
        if (totalChildWidth <= getMeasuredWidth()) {
            //全部child可以排列在一行
            layoutLeftToRight(changed, l, t, r, b);
            return;
        }
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int firstHeight = 0;
        int startLeft = left;
        int startTop = 0;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Only the child at index 0 takes this branch. If that child is GONE, firstHeight
                // stays 0 and the other children start 10dp above the top padding.
                if (i == 0) {
                    firstHeight = child.getMeasuredHeight();
                    // Its measured width is ignored; it spans from the left padding to a right
                    // edge of the measured width minus both paddings.
                    child.layout(left, top, getMeasuredWidth() - left - right, top + firstHeight);
                } else {
                    int childWidth = child.getMeasuredWidth();
                    int childHeight = child.getMeasuredHeight();
                    // A startTop of 0 means unset, so it is computed once from the first child's
                    // bottom and pulled up by 10dp, which makes this row overlap that child.
                    if (startTop == 0) {
                        startTop = top + firstHeight - Util.dipToPixel(getContext(), 10);
                    }
                    child.layout(startLeft, startTop, startLeft + childWidth, startTop + childHeight);
                    // The remaining children share one row with no horizontal spacing and no
                    // wrapping, however wide they are.
                    startLeft += childWidth;
                }
            }
        }
    }
}
