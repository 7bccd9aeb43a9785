/*
 * Lays out a row of equal-width text tabs, with an optional hairline along the bottom and a
 * rounded indicator bar that slides between tabs. buildTab creates one TextView per string
 * resource and adds it as a child, and onLayout splits the measured width evenly among them. Text
 * colors change only through setIndexSelected. The indicator follows selectedPosition and
 * slideOffset from updateSelectDive, so the two can be driven separately during a swipe. The
 * color, size and width setters only change fields, so they affect later builds, selections or
 * draws.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.slidingBar.TabIndicationInterpolator;

public class ZYTabView extends FrameLayout {

    /**
     * Index of the tab drawn in the selected color. buildTab uses it at build time, and
     * setIndexSelected changes it.
     */
    private int selectedIndex = 0; // 选中的下标
    private TextView[] tabViews; // 每个tab的view
    private int tabCount = 0; // tab总数
    private float tabTextSize = 15f; // tab的字体大小
    private int unselectedColor = APP.getResources().getColor(R.color.color_common_text_primary); // 未选中tab的颜色
    private int selectedColor = Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_accent)); // 选中tab的颜色
    private OnHeadTabClickedListener clickListener; // tabclick事件
    private Paint divPaint; // 底部下划线的画笔
    private int divColor = 0; // 底划线的颜色
    /**
     * Hairline thickness in pixels, default 1.
     */
    private int divLength = 1; // 底划线的高度
    private Paint selectPaint; // 指示器的画笔
    /**
     * Indicator width in pixels; the bar is centered on its tab.
     */
    private int divWidth = APP.getResources().getDimensionPixelSize(R.dimen.sliding_tab_strip_line_width); // 指示器的宽度
    /**
     * Indicator height: 2 dp converted to pixels.
     */
    private int divMargin = Util.dipToPixel(APP.getAppContext(), 2); // 指示器的高度
    /**
     * Fraction from 0 to 1 of the way from the tab at selectedPosition toward the next tab.
     */
    private float slideOffset = 1; // 滑动偏移量
    private TabIndicationInterpolator tabIndicator = new TabIndicationInterpolator.TabAccelerateDecelerateInterpolator(); // 动画插值器
    private int selectedPosition = 0; // 滑动更新tab时候的当前下标
    private RectF stripRect = new RectF(); // 指示器的矩形范围

    public ZYTabView(Context context) {
        super(context);
        initPaint(context);
    }

    public ZYTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public ZYTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint(context);
    }

    private void initPaint(Context context) {
        selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectPaint.setColor(selectedColor);
    }

    /**
     * Meant for per-frame scroll updates. Position 1 with offset 0.5 puts the indicator halfway
     * between tabs 1 and 2. The redraw is posted for the next animation frame.
     */
    public void updateSelectDive(int position, float offset) {
        this.selectedPosition = position;
        this.slideOffset = offset;
        ViewCompat.postInvalidateOnAnimation(ZYTabView.this);
    }

    /**
     * 建立Tab
     */
    public void buildTab(int[] ids) {
        // Null or empty input leaves existing tabs and tabCount unchanged.
        if (ids == null || ids.length == 0) {
            return;
        }
        tabCount = ids.length;
        tabViews = new TextView[tabCount];
        Context mContext = getContext();
        for (int i = 0; i < tabCount; i++) {
            tabViews[i] = new TextView(mContext);
            // The ids are string resource ids, so setText(int) looks the text up.
            tabViews[i].setText(ids[i]);
            tabViews[i].setTextSize(tabTextSize);
            // Colors follow selectedIndex as it is at build time.
            if (selectedIndex == i) {
                tabViews[i].setTextColor(selectedColor);
            } else {
                tabViews[i].setTextColor(unselectedColor);
            }
            // Long titles stay on one line, limited to 6 ems and shortened in the middle.
            tabViews[i].setMaxEms(6);
            tabViews[i].setSingleLine();
            tabViews[i].setEllipsize(TextUtils.TruncateAt.MIDDLE);
            tabViews[i].setGravity(Gravity.CENTER);
            tabViews[i].setBackgroundResource(R.drawable.bg_water_wave_rectangle);
            addView(tabViews[i], new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * 设置选中的颜色
     */
    public void setSelectedTabColor(int color) {
        selectedColor = color;
    }

    /**
     * 设置指示器的颜色
     * color
     */
    public void setSelectPaintColor(int color) {
        selectPaint.setColor(color);
    }

    /**
     * 设置字体大小
     *
     * @param size
     */
    public void setTabTextSize(int size) {
        tabTextSize = size;
    }

    /**
     * 设置非选中的颜色
     */
    public void setUnSelectedTabColor(int color) {
        unselectedColor = color;
    }

    /**
     * 底划线的宽度
     */
    public void setSelectDivWith(int width) {
        divWidth = width;
    }

    /**
     * 设置Tab的点击事件
     */
    public void setOnTabClickedListener(OnHeadTabClickedListener listener) {
        // Only tabs that already exist get wired, so this must follow buildTab. Each tab stores
        // its index under tag_key, and onClick reads it back. A listener cleared later is skipped
        // at click time.
        this.clickListener = listener;
        if (tabViews != null) {
            for (int i = 0; i < tabCount; i++) {
                tabViews[i].setTag(R.id.tag_key, i);
                tabViews[i].setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final int thisIndex = ((Integer) v.getTag(R.id.tag_key)).intValue();
                        if (clickListener != null) {
                            clickListener.onTabClicked(thisIndex, v);
                        }
                    }
                });
            }
        }
    }

    /**
     * 设置底划线的颜色
     */
    public void setDivColor(int color) {
        // Zero turns the hairline off in dispatchDraw.
        divColor = color;
        if (divColor != 0) {
            divPaint = new Paint();
            divPaint.setColor(color);
        }
    }

    /**
     * 手动设置当前Tab滑动的下标
     */
    public void setIndexSelected(int selectedIndex) {
        // Returns early for the same index. Needs built tabs and an index within range, or the
        // array access fails.
        if (this.selectedIndex == selectedIndex) {
            return;
        }
        tabViews[this.selectedIndex].setTextColor(unselectedColor);
        this.selectedIndex = selectedIndex;
        tabViews[this.selectedIndex].setTextColor(selectedColor);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (divColor != 0) {
            if (divPaint == null) {
                divPaint = new Paint();
                divPaint.setColor(divColor);
            }
            // Drawn after the children, so the hairline covers the bottom divLength pixels across
            // the full width.
            canvas.drawRect(0, getMeasuredHeight() - divLength, getWidth(), getMeasuredHeight(), divPaint);
        }
        // Needs at least one child and selectedPosition within range, because getChildAt returns
        // null otherwise.
        View currentTab = getChildAt(selectedPosition);
        int width = currentTab.getWidth();
        // Centers the bar on the tab. A tab at left 100 with width 80 and divWidth 40 gives 100 -
        // (40 - 80) / 2 = 120, so the bar spans 120 to 160 around the tab's center at 140.
        int left = currentTab.getLeft() - (divWidth - width) / 2;
        if (selectedPosition < getChildCount() - 1) {
            View nextTab = this.getChildAt(selectedPosition + 1);
            int nextTabWidth = nextTab.getWidth();
            int nextTabLeft = nextTab.getLeft() - (divWidth - nextTabWidth) / 2;
            // Linear blend: left 120, next 200 and offset 0.25 give 140. The last tab has no next
            // tab, so the offset is ignored there.
            left = (int) (left + slideOffset * (nextTabLeft - left));
        }
        // The bar is divMargin tall, sits at the very bottom, and has corner radius 3.
        stripRect.set(left, getMeasuredHeight() - divMargin, left + divWidth, getMeasuredHeight());
        canvas.drawRoundRect(stripRect, 3.0f, 3.0f, selectPaint);
    }

    public void setDivLenght(int lenght) {
        this.divLength = lenght;
    }

    /**
     * Ignores the bounds passed in and reuses the parameters as locals. Each tab gets measured
     * width / tabCount, and leftover pixels are dropped: 1000 wide with 3 tabs gives 333 each,
     * ending at 999. buildTab must run first, since tabCount is the divisor.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int height = getMeasuredHeight();
        int width = getMeasuredWidth() / tabCount;
        left = 0;
        for (int i = 0; i < tabCount; i++) {
            TextView tab = tabViews[i];
            // top centers the tab's measured height, but the bottom is the full height, so each
            // tab runs from that offset down to the bottom edge.
            top = (height - tabViews[i].getMeasuredHeight()) / 2;
            right = left + width;
            tab.layout(left, top, right, height);
            left += width;
        }
    }

    public interface OnHeadTabClickedListener {

        /**
         * 点击回调
         *
         * @param index 点击的tab的下标
         * @param v     当前的tab的view
         */
        void onTabClicked(int index, View v);
    }
}
