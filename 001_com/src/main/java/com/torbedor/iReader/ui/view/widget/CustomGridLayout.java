/*
 * Lays out adapter-built child views in a fixed-column grid. Each child gets an equal share of the
 * width, and each row is as tall as its tallest child. setAdapter inflates every item once and
 * attaches click listeners that report the item position. onMeasure computes the column spacing,
 * child widths and total height, and onLayout then places children using that stored spacing, so
 * layout depends on a prior measure pass. After the children are drawn, a translucent black mask
 * is painted over them when night mode is on in the global config and this view allows it.
 */
package com.torbedor.iReader.ui.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torbedor.iReader.read.Config.ConfigMgr;

public class CustomGridLayout extends ViewGroup {
    /** 列数 **/
    protected  int columnNumber = 3;

    /** 列间距 **/
    private int hSpacingPX;
    /**
     * Set in onMeasure from hSpacingPX and the measured width, then reused by onLayout.
     */
    private int columnSpacing;

    /** 行间距 **/
    private int verticalSpacing;

    /**
     * Scratch value for the tallest child of the row being measured; onLayout keeps its own local
     * copy.
     */
    private int rowHeight;

    private BaseAdapter    adapter;
    private OnItemClickListener onItemClickListener;
    private Paint          maskPaint;
    private boolean        supportNightMode;

    public CustomGridLayout(Context context) {
        super(context);
        supportNightMode = true;
        init(context);
    }

    public CustomGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        supportNightMode = true;
        init(context);
    }

    public CustomGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        supportNightMode = true;
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomGridLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        supportNightMode = true;
        init(context);
    }

    /**
     * The number must be positive, because onMeasure and onLayout divide by it and take it modulo;
     * layout is requested only on a real change.
     */
    public void setColumnNumber(int number) {
        if (columnNumber != number) {
            columnNumber = number;
            requestLayout();
        }
    }

    public void setHSpacingPX(int hSpacingPX) {
        this.hSpacingPX = hSpacingPX;
        requestLayout();
    }

    public void setVerticalSpacing(int verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
        requestLayout();
    }

    private void init(Context context) {
        // 遮罩layer
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        // Alpha is round(0.6 * 255) = 153, a 60% black overlay.
        maskPaint.setColor(Color.argb(Math.round(0.6f * 255), 0, 0, 0));
    }

    /**
     * Views are built only here; nothing else in this class re-reads the adapter, so data changes
     * need another setAdapter call, and a null adapter simply leaves the grid empty.
     */
    public void setAdapter(BaseAdapter adapter) {
        removeAllViews();
        this.adapter = adapter;
        if (adapter == null) {
            return;
        }
        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            // Each view is created fresh with no convert view or parent, and position is captured
            // per item for the click callback.
            View view = adapter.getView(i, null, null);
            final int position = i;
            view.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(view,position);
                    }
                }
            });
            addView(view, i, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int childCount = getChildCount();
        // With fewer children than columns, the children share the width among themselves; e.g. 2
        // children with 3 columns each get about half the width.
        int columns = Math.min(columnNumber, childCount);

        // 动态计算 根据屏宽
        columnSpacing = hSpacingPX * maxWidth / 1080;

        rowHeight = 0;
        int height = 0;
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if (view.getVisibility() == GONE) {
                continue;
            }

            // Equal cell width after removing horizontal padding and the gaps between columns;
            // e.g. 720 wide, no padding, 3 columns, 20px spacing gives (720 - 40) / 3 = 226.
            int widthSize =
                    (maxWidth - paddingLeft - paddingRight - columnSpacing * (columns - 1))
                            / columns;

            view.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
            int childHeight = getChildAt(i).getMeasuredHeight();
            if (childHeight >= rowHeight) {
                rowHeight = childHeight;
            }

            // Rows are counted by child index, GONE children included, and each finished row adds
            // its tallest height plus one vertical gap.
            if ((i + 1) % columnNumber == 0) {
                height += rowHeight + verticalSpacing;
                rowHeight = 0;
            }

            // A partial last row is added when the last index is reached; e.g. 5 children and 3
            // columns close one row at i = 2 and the partial row at i = 4.
            if (childCount % columnNumber != 0) {
                if (i == childCount - 1) {
                    // 最后一个孩子当没有足够充满整行时，它的高度也应该计算进去
                    height += rowHeight + verticalSpacing;
                }
            }
        }

        int resultWidth = maxWidth;
        int resultHeight = paddingTop + paddingBottom + height;
        // Removes the gap added after the final row, so only gaps between rows remain.
        resultHeight -= verticalSpacing;
        setMeasuredDimension(resultWidth, resultHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 0) {
            return;
        }

        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();

        int childCount = getChildCount();
        int childTop = 0, childLeft = 0;
        int rowHeight = 0;
        for (int index = 0; index < childCount; index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == GONE) {
                continue;
            }

            // Row and column come from the child index, so a GONE child still occupies its cell.
            int row = index / columnNumber; // 行号

            int lloumn = index % columnNumber; // 列号

            // At each new row, the top advances by the previous row's tallest child; the row's
            // gaps are added separately through row * verticalSpacing.
            if (lloumn == 0) {
                childTop += rowHeight;
                rowHeight = 0;
            }

            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();

            if (height >= rowHeight) {
                rowHeight = height;
            }

            //动态计算位置 根据子view宽度来
            childLeft = paddingLeft + lloumn * (width + columnSpacing);

            child.layout(childLeft, paddingTop + childTop + row * verticalSpacing, childLeft + width,
                    paddingTop + childTop + row * verticalSpacing + child.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight && supportNightMode) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), maskPaint);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setSupportNightMode(boolean supportNightMode) {
        this.supportNightMode = supportNightMode;
    }

    public interface OnItemClickListener
    {
        void onItemClick(View v, int position);
    }
}
