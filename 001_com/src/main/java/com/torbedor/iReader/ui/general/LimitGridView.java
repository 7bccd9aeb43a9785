/*
 * Lays out every adapter view as a child, rebuilt by fill on each setAdapter or data change, and
 * places the children in rows itself. onMeasure decides the rows and makes every child past
 * maxRowCount GONE. onLayout repeats the same row-break rule and skips GONE children, so both
 * passes must keep that rule alike. Height is the shown rows plus one spacingY between
 * neighbouring rows, plus padding.
 */
package com.torbedor.iReader.ui.general;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * A grid of the adapter's items in at most maxRowCount rows. Mode 1 puts fixedLineCount items of
 * equal width in each row; otherwise items keep their own width and wrap.
 */
public class LimitGridView extends ViewGroup {

    private BaseAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;
    private boolean fixedColumns;
    private int lineCount = 1;
    private int maxRowCount = Integer.MAX_VALUE;
    private int spacingX;
    private int spacingY;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }
    };

    public LimitGridView(Context context) {
        this(context, null);
    }

    public LimitGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGridViewMode(int mode) {
        // Only mode 1 means fixed columns; any other value picks the wrapping layout.
        fixedColumns = mode == 1;
        requestLayout();
    }

    public void setFixedLineCount(int count) {
        // Clamped to at least 1 so cellWidth never divides by zero.
        lineCount = Math.max(1, count);
        requestLayout();
    }

    public void setMaxRowCount(int count) {
        maxRowCount = count;
        requestLayout();
    }

    public void setMinSpacingX(int spacing) {
        spacingX = spacing;
        requestLayout();
    }

    public void setMinSpacingY(int spacing) {
        spacingY = spacing;
        requestLayout();
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(BaseAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        fill();
    }

    private void fill() {
        removeAllViews();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            // No view is recycled: each fill builds every row anew after all old children were
            // removed.
            final View child = adapter.getView(i, null, this);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // No AdapterView exists here, so the listener receives null as its parent.
                        itemClickListener.onItemClick(null, child, position, adapter.getItemId(position));
                    }
                }
            });
            addView(child);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int inner = width - getPaddingLeft() - getPaddingRight();
        // Example: width 330, no padding, 3 columns and spacingX 15 give (330 - 30) / 3 = 100 per
        // cell.
        int cellWidth = (inner - spacingX * (lineCount - 1)) / lineCount;
        int x = 0, rows = 0, rowHeight = 0, height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childWidthSpec = fixedColumns ? MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(inner, MeasureSpec.AT_MOST);
            child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // In wrap mode x carries a trailing spacingX, so an item fits while the earlier widths
            // and gaps plus its own width stay within inner; x == 0 starts the first row.
            boolean newRow = fixedColumns ? i % lineCount == 0 : (x == 0 || x + child.getMeasuredWidth() > inner);
            if (newRow) {
                // A finished row's height is added when the next row starts, followed by spacingY
                // only if another shown row follows. Example: maxRowCount 2, three rows 40 high,
                // spacingY 10: row 2 adds 40 + 10, row 3 adds 40, total 90, and row 3 is hidden.
                if (rows > 0 && rows <= maxRowCount) {
                    height += rowHeight + (rows < maxRowCount ? spacingY : 0);
                }
                rows++;
                x = 0;
                rowHeight = 0;
            }
            // Visibility is set again on every measure, so raising maxRowCount shows hidden items
            // again.
            boolean shown = rows <= maxRowCount;
            child.setVisibility(shown ? VISIBLE : GONE);
            if (shown) {
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
            x += child.getMeasuredWidth() + spacingX;
        }
        // When the last row is hidden, its rowHeight stays 0 and adds nothing.
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int inner = r - l - getPaddingLeft() - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // x starts at the left padding here, so wrap mode compares against paddingLeft +
            // inner, matching measure's test from 0; fixed mode counts all children by i, as
            // onMeasure does.
            boolean newRow = fixedColumns ? i % lineCount == 0 : x + child.getMeasuredWidth() > getPaddingLeft() + inner;
            // i > 0 keeps the first child on the first row even when it alone is wider than inner.
            if (newRow && i > 0) {
                x = getPaddingLeft();
                y += rowHeight + spacingY;
                rowHeight = 0;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + spacingX;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
