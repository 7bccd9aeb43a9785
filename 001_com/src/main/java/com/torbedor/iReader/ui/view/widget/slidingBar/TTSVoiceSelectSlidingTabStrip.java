/*
 * Horizontal tab strip bound to a ViewPager. setViewPager builds one RelativeLayout-wrapped
 * TextView per adapter page inside a single horizontal LinearLayout, and installs a
 * PageChangeHandler on the pager. Scroll callbacks store the current page and its fractional
 * offset in shared fields, scroll the strip so the active tab sits near the left edge, and trigger
 * a redraw. onDraw then paints a rounded indicator under the current title and slides it toward
 * the next one by that offset. Page selection and theme changes recolour the titles, clicks on a
 * tab move the pager, and styling comes from SlidingTabStrip attributes read once in the
 * constructor.
 */
package com.torbedor.iReader.ui.view.widget.slidingBar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

import of.TabMode;

public class TTSVoiceSelectSlidingTabStrip extends HorizontalScrollView implements OnThemeChangedListener {

    public static final int DEFAULT_TAB_MARGIN_DP = 24;
    public static final int DEFAULT_TAB_PADDING_DP = 15;
    public static final int DEFAULT_TAB_SPACING_DP = 9;
    /**
     * Replaces the alpha of the theme foreground colour to give the default divider and
     * bottom-border colour; 38 of 255 is about 15% opacity.
     */
    public static final byte DEFAULT_DIVIDER_ALPHA = 38;
    public static final int DEFAULT_BOTTOM_BORDER_HEIGHT_DP = 2;
    public static final int DEFAULT_INDICATOR_BOTTOM_OFFSET_DP = 8;
    public static final int DEFAULT_TAB_TEXT_SIZE = 14;
    public static final int DEFAULT_DIVIDER_WIDTH_DP = 1;
    public static final float DEFAULT_TAB_WIDTH_RATIO = 0.5f;
    public final Paint bottomBorderPaint;
    public final Paint dividerPaint;
    public final Paint indicatorPaint;
    /**
     * Reused by every onDraw call instead of being allocated per frame.
     */
    public RectF indicatorRect = new RectF();
    /**
     * Set on the canvas in onDraw so that later drawing uses anti-aliasing and bitmap filtering.
     */
    public PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public boolean equalTabWidth;//是否等宽，默认false
    public float indicatorRadius;
    public int tabBackgroundRes;// tab背景图,默认background_tab
    public int tabPadding;//默认15dp
    public int tabMargin;// 滚动定位时的偏移，默认24dp
    public float tabWidthRatio;//默认0.5
    public int dividerColor;//分割线的颜色
    public int bottomBorderHeight; // 底部分割线高度,默认2dp
    public int bottomBorderColor;//底部分割线颜色
    public int indicatorBottomOffset; // 指示器高度，默认8dp
    public int indicatorColor;//指示器颜色
    public int indicatorWidth;// 指示器宽度
    public int unselectedTextColor;//未选中的标题颜色
    public int selectedTextColor;//选中的标题颜色
    public int tabTextSize;// tab标题字体大小,默认14
    public LinearLayout.LayoutParams wrapTabLayoutParams;
    public LinearLayout.LayoutParams weightTabLayoutParams;
    public TabMode tabMode;
    public int tabModeIndex;// 布局模式
    public int tabSpacing;
    public LinearLayout tabContainer;
    public int tabCount;
    /**
     * Page index written by onPageScrolled and onAttachedToWindow; onDraw reads it to choose the
     * tab the indicator starts from.
     */
    public int selectedPosition;
    public OnTabClickListener tabClickListener;
    public ViewPager viewPager;
    public ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Fraction, from 0 to 1, of the way from selectedPosition toward the next page, as last
     * reported by onPageScrolled; onDraw interpolates with it.
     */
    public float positionOffset;

    public TTSVoiceSelectSlidingTabStrip(Context context) {
        this(context, null);
    }

    public TTSVoiceSelectSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);// 设置FillViewport属性为true表示其子View的宽度以及高度都会填充父容器
        // A ViewGroup normally skips onDraw; clearing this flag lets the indicator be painted.
        setWillNotDraw(false);

        float density = getResources().getDisplayMetrics().density;

        indicatorWidth = APP.getResources().getDimensionPixelSize(R.dimen.sliding_tab_strip_line_width);

        // Attributes are read by positional index in the SlidingTabStrip styleable array, so each
        // index here must match the order of that declaration.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlidingTabStrip);
        equalTabWidth = typedArray.getBoolean(10, false);
        tabBackgroundRes = typedArray.getResourceId(11, R.drawable.background_tab);

        tabPadding = typedArray.getDimensionPixelOffset(12, (int) (DEFAULT_TAB_PADDING_DP * density));
        tabMargin = typedArray.getDimensionPixelOffset(8, (int) (DEFAULT_TAB_MARGIN_DP * density));
        tabWidthRatio = typedArray.getFloat(4, DEFAULT_TAB_WIDTH_RATIO);

        bottomBorderHeight = typedArray.getDimensionPixelOffset(1, (int) (DEFAULT_BOTTOM_BORDER_HEIGHT_DP * density));
        indicatorBottomOffset = typedArray.getDimensionPixelOffset(6, (int) (DEFAULT_INDICATOR_BOTTOM_OFFSET_DP * density));
        // The default is 14 sp; the attribute is read in pixels and converted back to sp, since
        // the value is later applied as sp.
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // Example: with scaledDensity 2 and no attribute, the default of 28 px divided by 2 rounds
        // back to 14.
        tabTextSize = Math.round(typedArray.getDimension(17, DEFAULT_TAB_TEXT_SIZE * scaledDensity) / scaledDensity);
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, typedValue, true);
        int foregroundColor = typedValue.data;
        // Keeps the foreground's RGB and sets its alpha to 38.
        int defaultDividerColor = withAlpha(foregroundColor, DEFAULT_DIVIDER_ALPHA);
        dividerColor = typedArray.getColor(3, defaultDividerColor);
        bottomBorderColor = typedArray.getColor(0, defaultDividerColor);
        indicatorColor = typedArray.getColor(5, getResources().getColor(R.color.color_common_text_accent));

        selectedTextColor = typedArray.getColor(9, indicatorColor);
        unselectedTextColor = typedArray.getColor(2, getResources().getColor(android.R.color.black));

        // The field is still 0 at this point, so 0 is the mode index when the attribute is absent.
        tabModeIndex = typedArray.getInt(7, tabModeIndex);
        typedArray.recycle();
        wrapTabLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        weightTabLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        tabMode = TabMode.fromValue(tabModeIndex);
        tabSpacing = Util.dipToPixel(getContext(), DEFAULT_TAB_SPACING_DP);

        // Screens wider than 480 px get the configured corner radius; narrower ones use the 1 px
        // dimension.
        indicatorRadius = getResources().getDimension(DeviceInfor.DisplayWidth() > 480 ? R.dimen.sliding_tab_strip_rect_radius : R.dimen.px_1);

        // 底部分割线paint
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);
        //分割线paint;
        dividerPaint = new Paint();
        dividerPaint.setAntiAlias(true);//抗锯齿
        dividerPaint.setColor(dividerColor);
        dividerPaint.setStrokeWidth(DEFAULT_DIVIDER_WIDTH_DP * density);
        // 指示器paint
        indicatorPaint = new Paint();
        indicatorPaint.setColor(indicatorColor);

        // The only child of this scroll view. Every tab is added to it, and its child indices
        // serve as page indices throughout the class.
        tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabContainer.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(tabContainer);
    }

    public static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Read on each onDraw, so the change shows on the next redraw.
     */
    public void setIndicatorBottomOffset(int indicatorBottomOffset) {
        this.indicatorBottomOffset = indicatorBottomOffset;
    }

    public int getIndicatorBottomOffset() {
        return indicatorBottomOffset;
    }

    /**
     * Applied on the next scrollToTabPosition call.
     */
    public void setTabMargin(int tabMargin) {
        this.tabMargin = tabMargin;
    }

    public int getTabMargin() {
        return tabMargin;
    }

    public int getTabTextSize() {
        return tabTextSize;
    }

    /**
     * Used in createTabView, so it affects only tabs built by a later setViewPager.
     */
    public void setTabTextSize(int tabTextSize) {
        this.tabTextSize = tabTextSize;
    }

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
    }

    public int getIndicatorColor() {
        return indicatorColor;
    }

    public int getBottomBorderHeight() {
        return bottomBorderHeight;
    }

    public void setBottomBorderHeight(int bottomBorderHeight) {
        this.bottomBorderHeight = bottomBorderHeight;
    }

    public int getBottomBorderColor() {
        return bottomBorderColor;
    }

    public void setBottomBorderColor(int bottomBorderColor) {
        this.bottomBorderColor = bottomBorderColor;
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
    }

    public int getDividerColor() {
        return dividerColor;
    }

    public void setTabWidthRatio(float tabWidthRatio) {
        this.tabWidthRatio = tabWidthRatio;
    }

    public float getTabWidthRatio() {
        return tabWidthRatio;
    }

    public int getUnselectedTextColor() {
        return unselectedTextColor;
    }

    public void setUnselectedTextColor(int unselectedTextColor) {
        this.unselectedTextColor = unselectedTextColor;
    }

    public void setSelectedTextColor(int selectedTextColor) {
        this.selectedTextColor = selectedTextColor;
    }

    public int getSelectedTextColor() {
        return selectedTextColor;
    }

    public void setTabBackgroundRes(int tabBackgroundRes) {
        this.tabBackgroundRes = tabBackgroundRes;
    }

    public int getTabBackgroundRes() {
        return tabBackgroundRes;
    }

    public void setTabPadding(int tabPadding) {
        this.tabPadding = tabPadding;
    }

    public int getTabPadding() {
        return tabPadding;
    }

    public void setTabMode(TabMode tabMode) {
        this.tabMode = tabMode;
    }

    public TabMode getTabMode() {
        return tabMode;
    }

    public void setTabClickListener(OnTabClickListener tabClickListener) {
        this.tabClickListener = tabClickListener;
    }

    public void setWrapTabLayoutParams(LinearLayout.LayoutParams wrapTabLayoutParams) {
        this.wrapTabLayoutParams = wrapTabLayoutParams;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    /**
     * 为TabLayout绑定ViewPager
     */
    public void setViewPager(ViewPager viewPager) {
        // A null pager is ignored; the previous binding and tabs stay as they were.
        if (viewPager == null) {
            return;
        }
        this.viewPager = viewPager;
        tabContainer.removeAllViews();
        // Replaces any listener set directly on the pager. Callers that want page events should
        // register through setOnPageChangeListener on this strip, whose listener PageChangeHandler
        // forwards to.
        viewPager.setOnPageChangeListener(new PageChangeHandler());
        populateTabs();
        // Must run after populateTabs, because updateTextColors walks only the tabCount children
        // that already exist.
        updateTextColors(this.viewPager.getCurrentItem());
    }

    private void updateTextColors(int selectedPosition) {
        for (int i = 0; i < tabCount; i++) {
            View tabView = tabContainer.getChildAt(i);
            // Tabs whose first child is not a TextView, for example from an overriding
            // createTabView, are left uncoloured.
            if (tabView instanceof ViewGroup && TextView.class.isInstance(((ViewGroup) tabView).getChildAt(0))) {
                ((TextView) ((ViewGroup) tabView).getChildAt(0)).setTextColor(i == selectedPosition ? selectedTextColor : unselectedTextColor);
            }
        }
    }

    private void populateTabs() {
        PagerAdapter adapter = viewPager.getAdapter();
        // With no adapter, tabCount is reset to match the already emptied container.
        if (adapter == null) {
            tabCount = 0;
            return;
        }
        tabCount = adapter.getCount();
        for (int i = 0; i < tabCount; i++) {
            ViewGroup tabView = createTabView(getContext(), i);
            if (tabView != null) {
                // Only tabs whose first child is a TextView receive a title and a click handler.
                if (tabView.getChildAt(0) instanceof TextView) {
                    ((TextView) tabView.getChildAt(0)).setText(adapter.getPageTitle(i));
                    tabView.setOnClickListener(new TabClickHandler());
                }
            }

            tabContainer.addView(tabView);
        }
    }

    /**
     * The returned group's first child is taken as the title TextView by populateTabs,
     * updateTextColors and onDraw, so overrides must keep that shape.
     */
    public ViewGroup createTabView(Context context, int position) {
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setBackgroundResource(tabBackgroundRes);
        relativeLayout.setLayoutParams(equalTabWidth ? weightTabLayoutParams : wrapTabLayoutParams);

        TextView textView = new TextView(context);
        textView.setId(R.id.sliding_tab_strip_textview);

        textView.setGravity(Gravity.CENTER);

        // 设置sp
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, tabTextSize);
        textView.setSingleLine();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The first tab's title sits against its right edge and every later title against its left
        // edge, each inset by 24 dp, which pulls the first two titles toward each other.
        if (position == 0) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            layoutParams.rightMargin = Util.dipToPixel2(DEFAULT_TAB_MARGIN_DP);
        }else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            layoutParams.leftMargin = Util.dipToPixel2(DEFAULT_TAB_MARGIN_DP);
        }
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        relativeLayout.addView(textView, layoutParams);
        return relativeLayout;
    }

    public void setEqualTabWidth(boolean equalTabWidth) {
        this.equalTabWidth = equalTabWidth;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            // Restores the strip's scroll to the pager's page on attach, before any scroll
            // callback arrives.
            selectedPosition = viewPager.getCurrentItem();
            scrollToTabPosition(selectedPosition, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.setDrawFilter(drawFilter);

        // With no tabs there is no child to measure, so drawing stops before getChildAt could
        // return null.
        if (isInEditMode() || tabCount == 0) {
            return;
        }
        //1.绘制指示器的坐标;
        final int height = getMeasuredHeight();

        // default: line below current tab
        View currentTab = tabContainer.getChildAt(selectedPosition);
        View view = currentTab.findViewById(R.id.sliding_tab_strip_textview);
        // Centres the indicator under the title: tab left, plus text left, plus half of the text
        // width left over after the indicator. Example: tab left 300, text left 24, text width 100
        // and indicatorWidth 40 give 300+24+30 = 354. For the first tab, the tab's own left is
        // taken as 0.
        int lineLeft = selectedPosition==0 ? view.getLeft() + (view.getWidth() - indicatorWidth) / 2 :currentTab.getLeft()+ view.getLeft() + (view.getWidth() - indicatorWidth) / 2;

        // interpolate the left coordinate between the current and the next tab
        if (selectedPosition < (tabCount - 1)) {

            View nearTab = tabContainer.getChildAt(selectedPosition + 1);
            View view1 = nearTab.findViewById(R.id.sliding_tab_strip_textview);

            int nextLineLeft = nearTab.getLeft() + view1.getLeft() + (view1.getWidth() - indicatorWidth) / 2;


            // Example: lineLeft 354, nextLineLeft 500 and positionOffset 0.5 give 354 + 73 = 427.
            lineLeft = (int) (positionOffset * (nextLineLeft - lineLeft) + lineLeft);
        }

        // The rectangle rises indicatorBottomOffset pixels from the strip's bottom edge.
        indicatorRect.set(lineLeft, height - indicatorBottomOffset, lineLeft + indicatorWidth, height);
        //2.绘制指示器
        canvas.drawRoundRect(indicatorRect, indicatorRadius, indicatorRadius, indicatorPaint);

    }

    /**
     * positionOffset here is a pixel amount and shadows the fractional field of the same name.
     */
    private void scrollToTabPosition(int tabIndex, int positionOffset) {
        if (tabCount == 0 || tabIndex < 0 || tabIndex >= tabCount) {
            return;
        }
        View child = tabContainer.getChildAt(tabIndex);
        if (child != null) {
            int newScrollX = child.getLeft() + positionOffset;
            // Tab 0 with no offset scrolls to the tab's exact left. Any other case leaves
            // tabMargin pixels of earlier content visible.
            if (tabIndex > 0 || positionOffset > 0) {
                newScrollX -= tabMargin;
            }

            scrollTo(newScrollX, 0);
        }
    }

    @Override
    public void onThemeChanged(boolean isNight) {
        // Selected titles and the indicator share one theme colour.
        selectedTextColor = ThemeManager.getInstance().getColor(R.color.sliding_tab_rip_indicator_color);
        indicatorPaint.setColor(ThemeManager.getInstance().getColor(R.color.sliding_tab_rip_indicator_color));
        bottomBorderPaint.setColor(ThemeManager.getInstance().getColor(R.color.sliding_tab_bar_bottomborder));
        unselectedTextColor = ThemeManager.getInstance().getColor(R.color.sliding_tab_title_text_color);
        if (viewPager != null) {
            updateTextColors(viewPager.getCurrentItem());
        }
        invalidate();
    }

    public interface OnTabClickListener {
        void onTabClick(int position);
    }

    public class TabClickHandler implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Finds the clicked tab by identity among the container's children, so its index is
            // also the page index.
            for (int i = 0; i < tabContainer.getChildCount(); i++) {
                if (v == tabContainer.getChildAt(i)) {
                    // setCurrentItem fires the pager's page callbacks, and PageChangeHandler uses
                    // them to recolour the titles and move the indicator.
                    viewPager.setCurrentItem(i);
                    if (tabClickListener != null) {
                        tabClickListener.onTabClick(i);
                    }
                    return;
                }
            }
        }
    }

    public class PageChangeHandler implements ViewPager.OnPageChangeListener {
        /**
         * Last state from onPageScrollStateChanged; onPageSelected checks it to decide whether to
         * scroll.
         */
        public int scrollState;

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Ignores callbacks for pages that have no tab, such as after the adapter count
            // changes without another setViewPager.
            if (tabContainer.getChildCount() == 0 || position < 0 || position >= tabContainer.getChildCount()) {
                return;
            }

            // 调整指示器参数
            selectedPosition = position;

            TTSVoiceSelectSlidingTabStrip.this.positionOffset = positionOffset;

            View selectedTitle = tabContainer.getChildAt(position);

            // Example: an offset of 0.25 on a tab 200 px wide scrolls the strip 50 px past that
            // tab's left.
            int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;

            scrollToTabPosition(position, extraOffset);

            invalidate();

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

        }

        @Override
        public void onPageSelected(int position) {
            updateTextColors(position);

            // During a drag or settle, onPageScrolled already scrolls and redraws, so this step
            // runs only while the pager is idle.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                scrollToTabPosition(position, 0);
                invalidate();
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }

        }
    }

}
