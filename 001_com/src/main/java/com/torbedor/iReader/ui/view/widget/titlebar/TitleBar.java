/*
 * Lays out a title bar as a ViewGroup with an optional navigation view at the left, a title, menu
 * views stacked from the right edge, and any other children placed by horizontal gravity in the
 * gap that remains. onMeasure adds up the widths of the navigation view, the menus, the title and
 * the remaining children, and takes the tallest child as the height. onLayout then moves a left
 * cursor and a right cursor inward: the navigation view and a non-centred title go from the left,
 * visible menus go from the right, and then left-, right- and centre-gravity children fill the
 * space between. Views that the bar adds itself (navigation view, left title, menus) are marked
 * ALIGN_FIXED so the gravity passes skip them; every other child, including a centred title, stays
 * ALIGN_NORMAL. When immersive is set, statusBarHeight pushes every child down, and dispatchDraw
 * may paint a band over that strip. On a theme change, setColorFilter recolours the icon, title
 * and menus.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;

import app.statusbar.StatusBarStyler;

import java.util.ArrayList;
import java.util.List;

public class TitleBar extends ViewGroup implements OnThemeChangedListener {

    /**
     * Values are in dp, except the text size, which is applied in sp; init converts the dp values
     * to pixels through Util.dipToPixel.
     */
    public static final int DEFAULT_TEXT_SIZE = 17;
    public static final int DEFAULT_MAX_BUTTON_HEIGHT = 80;
    public static final int DEFAULT_CONTENTINSET = 13;
    public static final int DEFAULT_NAV_PADDING_LEFT = 16;
    public static final int DEFAULT_NAV_PADDING_RIGHT = 21;
    public static final int DEFAULT_TITLE_COLOR = -14540254;


    /**
     * Pixel cap on child heights, applied in measureChildWithMargins whenever a child's height
     * spec is not EXACTLY.
     */
    private int maxButtonHeight; // 按钮最大高度

    /**
     * Applied to the title view when it is created and whenever setTitleColor is called, so a
     * colour set before the first setTitle still takes effect.
     */
    public ColorStateList mTitleTextColor;

    private TextView titleView; //标题view
    /**
     * Used only when the title view is first created, so it must be set before the first non-empty
     * setTitle.
     */
    private int titlePadding; // 标题左右边距
    private CharSequence title;

    private View navigationView; //导航view

    private Drawable navigationIcon;

    /**
     * Kept in the order menus were added; onLayout places the first visible one at the right edge
     * and each later one further left.
     */
    private final ArrayList<View> menuViews = new ArrayList<View>();// 右边添加的menuView

    /**
     * Scratch list that onLayout refills for each gravity pass and clears at the end.
     */
    private final ArrayList<View> gravityViews = new ArrayList<View>();// 按gravity分类

    /**
     * Fallback vertical gravity for children whose own gravity has no vertical part.
     */
    private int gravity = Gravity.START | Gravity.CENTER_VERTICAL;

    /**
     * Copied into the navigation view's padding only when that view is created; changing these
     * later leaves an existing navigation view unchanged.
     */
    private int navPaddingLeft, navPaddingRight, navPaddingTop, navPaddingBottom;// navigation相关padding
    /**
     * Minimum space kept free at each edge: onMeasure reserves at least this much per side, and
     * onLayout clamps the cursors to it.
     */
    private int contentInsetLeft, contentInsetRight;// 两边的留白留空
    /**
     * When true and no visible child has a non-zero measured size, onMeasure reports a height of
     * 0.
     */
    private boolean collapsible;// titlibar是否支持折叠

    private boolean immersive;
    /**
     * 0 unless setImmersive(true); added to every child's top and reported on top of the content
     * height.
     */
    private int statusBarHeight;

    /**
     * Only ever set to true, and only when the title view is created centred; onLayout then leaves
     * the title to the centre-gravity pass.
     */
    private boolean titleCentered;

    private Paint statusBarPaint;
    /**
     * Together with immersive and StatusBarStyler.isLimitedMode(), decides whether dispatchDraw
     * paints the band over the status bar strip.
     */
    private boolean drawStatusCover = true;

    public TitleBar(Context context) {
        super(context);
        init(context, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Sets defaults: 80dp button cap, 13dp insets on both sides, navigation padding of 16dp left
     * and 21dp right, and a status paint coloured from StatusBarStyler.
     */
    private void init(Context context, AttributeSet attrs) {
        mTitleTextColor = getResources().getColorStateList(R.color.color_common_text_primary);
        maxButtonHeight = Util.dipToPixel(context, DEFAULT_MAX_BUTTON_HEIGHT);// menu最大高度
        contentInsetLeft = Util.dipToPixel(context, DEFAULT_CONTENTINSET);
        navPaddingLeft = Util.dipToPixel(context, DEFAULT_NAV_PADDING_LEFT);// navigation左右边距
        navPaddingRight = Util.dipToPixel(context, DEFAULT_NAV_PADDING_RIGHT);
        navPaddingTop = 0;
        navPaddingBottom = 0;
        titlePadding = 0;

        contentInsetRight = Util.dipToPixel(context, DEFAULT_CONTENTINSET);

        statusBarPaint = new Paint();
        statusBarPaint.setColor(StatusBarStyler.getStatusBarColor());
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int contentWidth = 0; // titlebar内容宽
        // Starts from statusBarHeight, so an empty immersive bar still reserves that strip;
        // setMeasuredDimension adds statusBarHeight once more on top of the resolved height.
        int contentHeight = statusBarHeight;
        int count = 0;

        if (isChildVisible(navigationView)) {
            // Measured with widthUsed 0, because the navigation view is the first thing laid out
            // from the left.
            measureChildWithMargins(navigationView, widthMeasureSpec, 0, heightMeasureSpec, 0, maxButtonHeight);
            final int navWidth = navigationView.getMeasuredWidth() + getHorizontalMargins(navigationView);
            count = navWidth;
            contentHeight = Math.max(contentHeight, navigationView.getMeasuredHeight() + getVerticalMargins(navigationView));
        }
        // The left side reserves the larger of the inset and the navigation width; for example, an
        // inset of 39px and a 120px navigation view gives 120, and with no navigation view it
        // gives 39.
        contentWidth += Math.max(contentInsetLeft, count);

        count = 0;//menu总宽度
        if (!menuViews.isEmpty()) {
            for (View v : menuViews) {
                if (isChildVisible(v)) {
                    // widthUsed is contentWidth as it stood before the loop, so each menu sees
                    // only the width left after the left side, not the width already taken by
                    // earlier menus.
                    measureChildWithMargins(v, widthMeasureSpec, contentWidth, heightMeasureSpec, 0, maxButtonHeight);
                    count += v.getMeasuredWidth() + getHorizontalMargins(v);
                    contentHeight = Math.max(contentHeight, v.getMeasuredHeight() + getVerticalMargins(v));
                }
            }
        }
        // The right side reserves the larger of the right inset and the total menu width.
        contentWidth += Math.max(contentInsetRight, count); //menu插入右侧margin

        if (isChildVisible(titleView)) {
            // The title is measured last among the fixed views, so it only gets the width left
            // after both edges.
            measureChildWithMargins(titleView, widthMeasureSpec, contentWidth, heightMeasureSpec, 0, maxButtonHeight);
            final int titleWidth = titleView.getMeasuredWidth() + getHorizontalMargins(titleView);
            final int titleHeight = titleView.getMeasuredHeight() + getVerticalMargins(titleView);
            contentWidth += titleWidth;
            contentHeight = Math.max(contentHeight, titleHeight);
        }


        // 测量其余按gravity布局的child
        for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
            final View v = getChildAt(i);
            LayoutParams lp = (LayoutParams) v.getLayoutParams();
            // Only ALIGN_NORMAL children are measured here; the navigation view, a left title and
            // the menus carry ALIGN_FIXED and were handled above.
            if (lp.alignment == LayoutParams.ALIGN_NORMAL && isChildVisible(v)) {
                measureChildWithMargins(v, widthMeasureSpec, contentWidth, heightMeasureSpec, 0, maxButtonHeight);
                contentWidth += v.getMeasuredWidth() + getHorizontalMargins(v);
                contentHeight = Math.max(contentHeight, v.getMeasuredHeight() + getVerticalMargins(v));
            }
        }

        contentWidth += (getPaddingLeft() + getPaddingRight());//计算padding之类附加长度
        contentHeight += getPaddingTop() + getPaddingBottom();

        // resolveSize follows the parent's spec: an EXACTLY 1080px width gives 1080 whatever the
        // content, and an AT_MOST spec caps the content width.
        final int width = resolveSize(Math.max(contentWidth, getSuggestedMinimumWidth()), widthMeasureSpec);
        final int height = resolveSize(Math.max(contentHeight, getSuggestedMinimumHeight()), heightMeasureSpec);
        // A collapsed bar measures 0 high, including the status strip.
        setMeasuredDimension(width, isCollapsed() ? 0 : height + statusBarHeight);
    }

    @SuppressLint("RtlHardcoded")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = getWidth();
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        // left and right are cursors that each layout call moves inward and returns updated.
        int left = paddingLeft;//左侧起始位置
        int right = width - paddingRight;//右侧起始位置

        if (isChildVisible(navigationView))//布局导航view
            left = layoutFromLeft(navigationView, left, right, false);

        if (isChildVisible(titleView) && !titleCentered)//非居中
            left = layoutFromLeft(titleView, left, right, !isChildVisible(navigationView));

        // 从右向左布局
        if (!menuViews.isEmpty()) {
            // Menu.resetMenuRightMargin is called only on the first visible menu, which is the one
            // placed against the right edge.
            boolean shouldReset = true;
            for (int index = 0; index < menuViews.size(); index++) {
                if (isChildVisible(menuViews.get(index))) {
                    if (shouldReset) {
                        Menu.resetMenuRightMargin(menuViews.get(index));
                        shouldReset = false;
                    }
                    right = layoutFromRight(menuViews.get(index), left, right, false);
                }

            }
        }
        // titlebar内容>=contentInsetLeft
        left = Math.max(left, contentInsetLeft);
        // 避免右侧溢出, 保留右侧留白
        right = Math.min(right, width - paddingRight - contentInsetRight);

        // 居左view
        collectViewsByGravity(gravityViews, Gravity.LEFT);

        // Left-gravity children follow the fixed left views in child order.
        for (int index = 0, count = gravityViews.size(); index < count; index++) {
            left = layoutFromLeft(gravityViews.get(index), left, right, false);
        }

        // 居右view
        collectViewsByGravity(gravityViews, Gravity.RIGHT);
        // Right-gravity children are placed leftward from wherever the menus stopped.
        for (int index = 0, count = gravityViews.size(); index < count; index++) {
            right = layoutFromRight(gravityViews.get(index), left, right, false);
        }

        //居中的view
        collectViewsByGravity(gravityViews, Gravity.CENTER_HORIZONTAL);
        // Negative margins count as 0 in this total, which is the full width of the centred group.
        final int childrenVisibleWidth = measureViewsWidth(gravityViews);
        //titlebar减去左右边
        final int width2 = width - paddingLeft - paddingRight;
        //取到控件的左右点
        int l2 = paddingLeft + width2 / 2 - childrenVisibleWidth / 2;
        int r2 = l2 + childrenVisibleWidth;
        // If the left views already pass l2, centring is dropped and the group starts at the left
        // cursor; otherwise, a group that would cross the right cursor is shifted left by the
        // overflow, so a right cursor of 600 moves l2 from 390 to 300.
        if (l2 >= left) {
            if (r2 > right) { //超出了右边
                l2 -= r2 - right;
            }
            left = l2;
        }
        for (int index = 0, count = gravityViews.size(); index < count; index++) {
            left = layoutFromLeft(gravityViews.get(index), left, right, false);
        }
        // Cleared so the scratch list keeps no references between layouts.
        gravityViews.clear();
    }

    public void setTitlePadding(int padding) {
        this.titlePadding = padding;
    }

    public void setTitle(int resId) {
        setTitle(getContext().getText(resId));
    }

    public void setTitleCenter(int resId) {
        setTitleCenter(getContext().getText(resId));
    }

    public void setTitle(CharSequence title) {
        setTitleInternal(title, false);
    }

    public void setTitleCenter(CharSequence title) {
        setTitleInternal(title, true);
    }

    /**
     * The first non-empty call creates a single-line, 17sp title with an end ellipsis; isCenter
     * only matters at creation, so later calls cannot switch the title between centred and left.
     */
    private void setTitleInternal(CharSequence title, boolean isCenter) {
        if (!TextUtils.isEmpty(title)) {
            if (titleView == null) {
                final Context context = getContext();
                titleView = new TextView(context);
                titleView.setSingleLine();
                titleView.setGravity(Gravity.CENTER);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                titleView.setPadding(titlePadding, 0, titlePadding, 0);
                if (mTitleTextColor != null)
                    titleView.setTextColor(mTitleTextColor);
                if (!isChildAdded(titleView)) {
                    if (isCenter) {
                        // A centred title stays ALIGN_NORMAL with CENTER gravity and MATCH_PARENT
                        // height, so the centre-gravity pass of onLayout places it.
                        final LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
                        lp.alignment = LayoutParams.ALIGN_NORMAL;
                        addView(titleView, lp);
                    } else {
                        addLeftView(titleView);
                    }
                }
                if (isCenter)
                    titleCentered = true;
            } else if (!isChildAdded(titleView)) {
                // Re-adds a title removed by an earlier empty call; addView keeps the layout
                // params it already carries.
                addView(titleView);
            }
        } else {
            // A null or empty title removes the view but keeps the object, so a later non-empty
            // title re-attaches the same view.
            if (titleView != null && isChildAdded(titleView)) {
                removeView(titleView);
            }
        }

        // The text is set even when it is empty, so getTitleView() keeps reflecting the last call.
        if (titleView != null)
            titleView.setText(title);
        this.title = title;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setStatusBarColor(final @ColorInt int statusBarColor)
    {
        // Colour of the band that dispatchDraw paints over the status strip; onThemeChanged
        // replaces it with StatusBarStyler's colour.
        statusBarPaint.setColor(statusBarColor);
    }

    public void setTitleSize(float size) {
        // Does nothing until a title has been set; the size is applied in dp units.
        if (titleView != null) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        }
    }

    public void setFakeBoldText(boolean isBold) {
        if (titleView != null) {
            titleView.getPaint().setFakeBoldText(isBold);
        }
    }

    public void setTitleColor(final @ColorInt int color) {
        // Stored as well, so a title view created later gets the same colour.
        mTitleTextColor = ColorStateList.valueOf(color);
        if (titleView != null) {
            titleView.setTextColor(color);
        }
    }

    /**
     * 设置主要ICON图标颜色
     *
     * @param color
     */
    public void setColorFilter(final @ColorInt int color) {
        // navigationIcon is filled only by setNavigationIcon(int), so the default back icon is
        // tinted only through the ImageView filter below.
        if (navigationIcon != null)
            navigationIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        if (navigationView instanceof ImageView) {
            ((ImageView) navigationView).setColorFilter(color);
        }

        setTitleColor(color);

        if (navigationView instanceof ImageView) {
            ((ImageView) navigationView).setColorFilter(color);
        } else if (navigationView instanceof TextView) {
            ((TextView) navigationView).setTextColor(color);
        }

        setTitleColor(color);

        // Each menu view is recoloured by type: TextView first, then ImageView, then
        // ITitlebarMenu; a view matching none of these keeps its colours.
        if (getMenu() != null && getMenu().size() > 0) {
            for (int i = 0; i < getMenu().size(); i++) {
                View v = getMenu().get(i);
                if (v instanceof TextView) {
                    ((TextView) v).setTextColor(color);
                } else if (v instanceof ImageView) {
                    ((ImageView) v).setColorFilter(color);
                } else if (v instanceof ITitlebarMenu) {
                    ((ITitlebarMenu) v).setColorFilter(color);
                }
            }
        }
    }

    /**
     * 设置title颜色
     */
    public void setTitleColor(ColorStateList color) {
        mTitleTextColor = color;
        if (titleView != null) {
            titleView.setTextColor(color);
        }
    }

    /**
     * 设置导航标记的左右边距
     *
     * @param left
     * @param right
     */
    public void setNavHorizontalPadding(int left, int right) {
        // Affects only a navigation view created after this call.
        navPaddingLeft = left;
        navPaddingRight = right;
    }

    /**
     * 设置导航标记的垂直方向边距
     *
     * @param top
     * @param bottom
     */
    public void setNavVerticalPadding(int top, int bottom) {
        navPaddingTop = top;
        navPaddingBottom = bottom;
    }

    /**
     * 设置导航标记
     */
    public void setNavigationIconDefault() {
        // The drawable goes straight to the view without being stored in navigationIcon;
        // getNavigationIcon still returns it because it reads from the view.
        setNavigationDrawable(getContext().getResources().getDrawable(R.drawable.titlebar_navi_back_icon));
    }

    public void setNavigationIcon(int resId) {
        navigationIcon = getContext().getResources().getDrawable(resId);
        setNavigationDrawable(navigationIcon);
    }

    /**
     * Creates the navigation ImageView on first use, with START gravity and the current navigation
     * padding, and adds it as a fixed left view; a null drawable detaches the view but keeps the
     * reference.
     */
    private void setNavigationDrawable(Drawable navigationIcon) {
        if (navigationIcon != null) {
            if (navigationView == null) {
                navigationView = new ImageView(getContext());
                navigationView.setContentDescription("navigationButton");
                LayoutParams lp = generateDefaultLayoutParams();
                lp.gravity = Gravity.START;
                navigationView.setLayoutParams(lp);
                navigationView.setPadding(navPaddingLeft, navPaddingTop, navPaddingRight, navPaddingBottom);

                if (!isChildAdded(navigationView)) {
                    addLeftView(navigationView);
                }
            }
        } else {
            if (navigationView != null && isChildAdded(navigationView))
                removeView(navigationView);
        }

        if (navigationView != null) {
            ((ImageView) navigationView).setImageDrawable(navigationIcon);
        }
    }

    public void setNavigationText(final Typeface typeface, String text, int textSize, int color) {
        // A navigation view that is not a TextView is detached and replaced; an existing TextView
        // is reused and re-added if it was detached.
        if (!(navigationView instanceof TextView)) {
            if (navigationView != null && isChildAdded(navigationView))
                removeView(navigationView);
            navigationView = new TextView(getContext());
            LayoutParams lp = generateDefaultLayoutParams();
            navigationView.setLayoutParams(lp);
            ((TextView) navigationView).setGravity(Gravity.CENTER);
            navigationView.setPadding(navPaddingLeft, navPaddingTop, navPaddingRight, navPaddingBottom);
            if (!isChildAdded(navigationView)) {
                addLeftView(navigationView);
            }
        } else {
            if (!isChildAdded(navigationView))
                addLeftView(navigationView);
        }

        if (navigationView != null) {
            ((TextView) navigationView).setTypeface(typeface);
            ((TextView) navigationView).setText(text);
            ((TextView) navigationView).setTextColor(color);
            ((TextView) navigationView).setTextSize(textSize);
        }
    }

    /**
     * 获取导航view
     */
    public View getNavigation() {
        return navigationView;
    }

    /**
     * 对外统一接口
     */
    public View getNavigationView() {
        return navigationView;
    }

    public Drawable getNavigationIcon() {
        // Reads the drawable from the view, so a text navigation view yields null.
        return (navigationView == null || !(navigationView instanceof ImageView)) ? null : ((ImageView) navigationView).getDrawable();
    }

    public void setNavigationOnClickListener(OnClickListener listener) {
        if (navigationView != null) {
            navigationView.setOnClickListener(listener);
            if (listener == null) {
                // A null listener also clears the background, setting it to no resource.
                navigationView.setBackgroundResource(0);
            }
        }
    }

    /**
     * 无水波纹
     *
     * @param listener
     */
    public void setTitleOnClickListenerWithoutWaterWave(OnClickListener listener) {
        if (titleView != null) {
            // Unlike setTitleOnClickListener, the background is left as it is even for a null
            // listener.
            titleView.setOnClickListener(listener);
        }
    }

    public void setTitleOnClickListener(OnClickListener listener) {
        if (titleView != null) {
            titleView.setOnClickListener(listener);
            if (listener == null) {
                titleView.setBackgroundResource(0);
            }
        }
    }

    /**
     * 获取是否有可见的菜单
     */
    public boolean isHasShownMenus() {
        for (View view : menuViews) {
            // isChildVisible already excludes GONE; the extra check also excludes INVISIBLE menus.
            if (isChildVisible(view) && view.getVisibility() == VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * 对外API, 加入菜单
     *
     * @param menu
     */
    public void addMenu(Menu menu) {
        if (menu != null) {
            // The menu gets the bar's context before its view is read; a menu whose view is
            // already a child is ignored, so adding the same menu twice has no effect.
            menu.setContextRef(getContext());
            addLeftMenu(menu);
        }
    }

    /**
     * 从菜单列表中移除传入的Menu
     */
    public void removeMenu(Menu menu) {
        // requestLayout runs even when the menu is null or was not in the list.
        if (menu != null) {
            // The view is removed from both the menu list and the bar.
            if (menuViews.contains(menu.getMenuView())) {
                menuViews.remove(menu.getMenuView());
                removeView(menu.getMenuView());
            }
        }
        requestLayout();
    }

    /**
     * 设置titlebar两边的留白处(留空)
     *
     * @param left
     */
    public void setContentInsetLeft(int left) {
        // No requestLayout is made here; the new value takes effect on the next measure and
        // layout.
        contentInsetLeft = left;
    }

    public void setContentInsetRight(int right) {
        contentInsetRight = right;
    }

    public void setImmersive(boolean immersive) {
        this.immersive = immersive;
        if (this.immersive) {
            // Util.getStatusBarHeight supplies the pixel height; no relayout is requested, so
            // callers usually set this before the first layout.
            statusBarHeight = Util.getStatusBarHeight();
        } else {
            statusBarHeight = 0;
        }
    }

    private void addLeftView(View view) {
        addViewWithGravity(view, LayoutParams.ALIGN_FIXED);
    }

    private void addLeftMenu(Menu menu) {
        addMenuWithGravity(menu, LayoutParams.ALIGN_FIXED);
    }

    /**
     * 将view加入到TitleBar的中
     * 放入到相应的Gravity里面去
     */
    private void addViewWithGravity(View view, int isRight) {
        // Existing TitleBar.LayoutParams are reused as they are; other params are converted, and
        // missing params get WRAP_CONTENT defaults.
        ViewGroup.LayoutParams vlp = view.getLayoutParams();
        LayoutParams lp;
        if (vlp == null) {
            lp = generateDefaultLayoutParams();
        } else if (!checkLayoutParams(vlp)) {
            lp = generateLayoutParams(vlp);
        } else {
            lp = (LayoutParams) vlp;
        }
        // The second argument is stored as the alignment; ALIGN_FIXED keeps the view out of the
        // ALIGN_NORMAL measure loop and out of the gravity passes.
        lp.alignment = isRight;
        addView(view, lp);
    }

    private void addMenuWithGravity(Menu menu, int isRight) {
        final View view = menu.getMenuView();
        if (view != null && !isChildAdded(view)) {
            ViewGroup.LayoutParams vlp = view.getLayoutParams();
            LayoutParams lp;
            if (vlp == null) {
                lp = generateDefaultLayoutParams();
            } else if (!checkLayoutParams(vlp)) {
                lp = generateLayoutParams(vlp);
            } else {
                lp = (LayoutParams) vlp;
            }
            lp.alignment = isRight;
            // A margin from the Menu replaces the layout param's margin only when it is non-zero,
            // so a zero keeps whatever margin the view already had.
            if (menu.getLeftMargin() != 0) {
                lp.leftMargin = menu.getLeftMargin();
            }
            if (menu.getRightMargin() != 0) {
                lp.rightMargin = menu.getRightMargin();
            }
            if (menu.getTopMargin() != 0) {
                lp.topMargin = menu.getTopMargin();
            }
            if (menu.getBottomMargin() != 0) {
                lp.bottomMargin = menu.getBottomMargin();
            }
            addView(view, lp);
            menuViews.add(view);
        }
    }

    /**
     * 获取菜单view列表
     */
    public ArrayList<View> getMenu() {
        // Returns the live list, so any change a caller makes to it alters what onMeasure and
        // onLayout see.
        return menuViews;
    }

    private boolean isChildAdded(View child) {
        return child != null && child.getParent() == this;
    }

    private boolean isChildVisible(View child) {
        // A field can still hold a detached view, so the parent check makes the bar skip views it
        // has removed.
        return child != null && child.getParent() == this && child.getVisibility() != GONE;
    }

    private void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed,
                                         int maxHeight) {
        final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

        final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec, getPaddingLeft() + getPaddingRight() + lp.leftMargin
                + lp.rightMargin + widthUsed, lp.width);
        final int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec, getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin
                + heightUsed, lp.height);

        final int heightMode = MeasureSpec.getMode(childHeightMeasureSpec);
        // A height spec that is not EXACTLY becomes EXACTLY at the cap: a wrap_content child under
        // AT_MOST 300px with a 240px cap is measured exactly 240px high, and under UNSPECIFIED it
        // gets the cap. An EXACTLY spec passes through uncapped.
        child.measure(
                childWidthMeasureSpec,
                heightMode != MeasureSpec.EXACTLY ? MeasureSpec.makeMeasureSpec(
                        (heightMode == MeasureSpec.UNSPECIFIED) ? maxHeight : Math.min(MeasureSpec.getSize(childHeightMeasureSpec), maxHeight),
                        MeasureSpec.EXACTLY) : childHeightMeasureSpec);
    }

    private void collectViewsByGravity(List<View> views, int gravity) {
        final int childCount = getChildCount();
        views.clear();

        for (int j = 0; j < childCount; j++) {
            final View child = getChildAt(j);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Children are collected in child order, and only ALIGN_NORMAL, non-GONE children
            // whose resolved horizontal gravity matches.
            if (lp.alignment == LayoutParams.ALIGN_NORMAL && isChildVisible(child) && resolveHorizontalGravity(lp.gravity) == gravity) {
                views.add(child);
            }
        }
    }

    private int measureViewsWidth(List<View> views) {
        final int viewCount = views.size();
        int childrenWidth = 0;
        for (int i = 0; i < viewCount; i++) {
            final View v = views.get(i);
            final LayoutParams child = (LayoutParams) v.getLayoutParams();
            int leftMargin = child.leftMargin;
            int rightMargin = child.rightMargin;

            leftMargin = Math.max(0, leftMargin);
            rightMargin = Math.max(0, rightMargin);
            childrenWidth += (leftMargin + v.getMeasuredWidth() + rightMargin);
        }
        return childrenWidth;
    }

    /**
     * The returned cursor is left plus leftMargin, width and rightMargin, even when the right edge
     * was clipped; for example, left 900, width 300 and right 1000 lay the child out to 1000 -
     * rightMargin but return 1200 + rightMargin.
     */
    private int layoutFromLeft(View child, int left, int right, boolean applyContentInset) {
        final LayoutParams lp = (LayoutParams) child.getLayoutParams();
        if (applyContentInset) {
            left += Math.max(contentInsetLeft, lp.leftMargin);
        } else {
            left += lp.leftMargin;
        }
        final int top = calculateChildTop(child);
        final int childWidth = child.getMeasuredWidth();
        int l = left;
        int r = l + childWidth;
        if (r >= right) {
            r = right - lp.rightMargin;
        }

        // Vertical positions are computed inside the area below the status strip, then shifted
        // down by statusBarHeight.
        child.layout(l, top + statusBarHeight, r, top + child.getMeasuredHeight() + statusBarHeight);
        return left + (childWidth + lp.rightMargin);
    }

    /**
     * Mirrors layoutFromLeft: a child that would cross the left cursor has its left edge pulled to
     * left + leftMargin, and the cursor still moves by its full width plus leftMargin.
     */
    private int layoutFromRight(View child, int left, int right, boolean applyContentInset) {
        final LayoutParams lp = (LayoutParams) child.getLayoutParams();
        if (applyContentInset) {
            right -= Math.max(contentInsetRight, lp.rightMargin);
        } else {
            right -= lp.rightMargin;
        }
        final int top = calculateChildTop(child);
        final int childWidth = child.getMeasuredWidth();
        int l = right - childWidth;
        int r = right;
        if (l < left) {
            // Squish off the left hand side if the child can't be
            // fully visible
            l = left + lp.leftMargin;
        }

        child.layout(l, top + statusBarHeight, r, top + child.getMeasuredHeight() + statusBarHeight);
        return right - (childWidth + lp.leftMargin);
    }

    /**
     * Returns a top measured from below the status strip: TOP ignores topMargin, and BOTTOM
     * subtracts statusBarHeight, which the caller adds back.
     */
    private int calculateChildTop(View child) {
        final LayoutParams lp = (LayoutParams) child.getLayoutParams();
        final int height = child.getMeasuredHeight();

        final int gravity = resolveVerticalGravity(lp.gravity);

        int vg = gravity;// 本身的默认gravity

        switch (vg) {
            case Gravity.TOP:
                return getPaddingTop();
            case Gravity.BOTTOM:
                return getHeight() - getPaddingBottom() - height - lp.bottomMargin - statusBarHeight;
            case Gravity.CENTER_VERTICAL:
            default:
                int paddingTop = getPaddingTop();
                int paddingBottom = getPaddingBottom();

                final int space = getHeight() - statusBarHeight;
                // Example: with 200px of space, no padding and a 100px child, spaceAbove is 50; a
                // topMargin of 60 raises it to 60, while a bottomMargin of 70 leaves spaceBelow at
                // 50 and lowers spaceAbove to 30.
                int spaceAbove = (space - paddingTop - paddingBottom - height) / 2;

                if (spaceAbove < lp.topMargin) {
                    spaceAbove = lp.topMargin;
                } else {
                    int spaceBelow = space - paddingBottom - height - spaceAbove - paddingTop;
                    if (spaceBelow < lp.bottomMargin) {
                        spaceAbove = Math.max(0, spaceAbove - (lp.bottomMargin - spaceBelow));
                    }
                }
                return paddingTop + spaceAbove;

        }
    }

    private int resolveVerticalGravity(int gravity) {
        final int vgravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        switch (vgravity) {
            case Gravity.TOP:
            case Gravity.BOTTOM:
            case Gravity.CENTER_VERTICAL:
                return vgravity;
        }
        // A child with no vertical gravity, such as NO_GRAVITY from XML, falls back to the bar's
        // CENTER_VERTICAL.
        return this.gravity & Gravity.VERTICAL_GRAVITY_MASK;
    }

    private int getHorizontalMargins(View v) {
        final MarginLayoutParams mlp = (MarginLayoutParams) v.getLayoutParams();

        return mlp.leftMargin + mlp.rightMargin;
    }

    private int getVerticalMargins(View child) {
        final MarginLayoutParams mlp = (MarginLayoutParams) child.getLayoutParams();
        return mlp.topMargin + mlp.bottomMargin;
    }

    /**
     * Reads the measured sizes from the current measure pass, so onMeasure must have measured the
     * children before it calls this.
     */
    private boolean isCollapsed() {
        if (!collapsible) {
            return false;
        }

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (isChildVisible(child) && child.getMeasuredWidth() > 0 && child.getMeasuredHeight() > 0) {
                return false;
            }
        }

        return true;
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
        requestLayout();
    }

    @Override
    protected TitleBar.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof TitleBar.LayoutParams) {
            return new LayoutParams(p);
        } else if (p instanceof ViewGroup.MarginLayoutParams) {
            return new LayoutParams((ViewGroup.MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    @Override
    public android.view.ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
        return super.checkLayoutParams(p) && p instanceof LayoutParams;
    }

    /**
     * alignment is package-private, so only the bar decides whether a child is fixed or placed by
     * gravity.
     */
    public static class LayoutParams extends MarginLayoutParams {

        static final int ALIGN_NORMAL = 0;
        static final int ALIGN_FIXED = 1;

        int alignment = ALIGN_NORMAL;
        public int gravity;

        public LayoutParams(int width, int height) {
            super(width, height);
            // START is masked to LEFT by resolveHorizontalGravity, so these default params place a
            // child in the left pass, vertically centred.
            gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        public LayoutParams(int width, int height, int gravity) {
            super(width, height);
            this.gravity = gravity;
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        public LayoutParams(int gravity) {
            this(WRAP_CONTENT, MATCH_PARENT, gravity);
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            final TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.TitleBar_Layout);
            // Reads the attribute at index 0 of TitleBar_Layout; when it is absent, gravity is
            // NO_GRAVITY, which resolves to LEFT and to the bar's default vertical gravity.
            this.gravity = a.getInt(0, Gravity.NO_GRAVITY);
            a.recycle();
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        /**
         * gravity stays 0 here, so the child lands in the left pass with the bar's default
         * vertical gravity.
         */
        public LayoutParams(ViewGroup.LayoutParams params) {
            super(params);
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);

            copyMargins(source);
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        void copyMargins(MarginLayoutParams source) {
            leftMargin = source.leftMargin;
            topMargin = source.topMargin;
            rightMargin = source.rightMargin;
            bottomMargin = source.bottomMargin;
        }
    }

    @Override
    public void onThemeChanged(boolean isDarkTheme) {
        // Refreshes the status band colour, recolours the icons, title and menus with the theme
        // title colour, and swaps the background before redrawing.
        statusBarPaint.setColor(StatusBarStyler.getStatusBarColor());
        setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_title_color));
        setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The band is drawn after the children, so it covers anything they draw in the top
        // statusBarHeight pixels.
        super.dispatchDraw(canvas);
        if(drawStatusCover && immersive && StatusBarStyler.isLimitedMode()) {
            canvas.drawRect(0, 0, getRight(), statusBarHeight, statusBarPaint);
        }
    }

    public void enableDrawStatusCover(boolean enable)
    {
        drawStatusCover = enable;
        invalidate();
    }

    @SuppressLint("RtlHardcoded")
    private int resolveHorizontalGravity(int gravity) {
        // Only LEFT, RIGHT and CENTER_HORIZONTAL come through the mask; START and END mask to LEFT
        // and RIGHT whatever the layout direction, and any other value falls back to LEFT.
        final int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        switch (horizontalGravity) {
            case Gravity.LEFT:
            case Gravity.RIGHT:
            case Gravity.CENTER_HORIZONTAL:
                return horizontalGravity;
            default:
                return Gravity.LEFT;
        }
    }
}
