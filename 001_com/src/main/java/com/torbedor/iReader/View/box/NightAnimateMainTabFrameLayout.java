/*
 * Lays out a main screen with a bottom tab bar and draws the bar's chrome around its children.
 * Children are grouped by their position relative to the first registered tab. Children before it
 * fill the area above the bar. The tabs share the bar width in equal slots. Later children are
 * placed by FrameLayout-style gravity. dispatchDraw paints the bar background and divider under
 * the children, drawChild adds a shadow just above the bar, and a status-bar strip is painted over
 * everything. Tabs must be added through addTab so that tabViews and the child order agree.
 * onAnimating holds back child invalidation while an animation runs and posts a redraw when it
 * ends.
 */
package com.torbedor.iReader.View.box;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.OnAnimatingListener;
import com.torbedor.iReader.ui.view.widget.BottomFloatView;

import java.util.ArrayList;

import app.statusbar.StatusBarStyler;

public class NightAnimateMainTabFrameLayout extends FrameLayout implements OnThemeChangedListener, OnAnimatingListener{
    private Paint maskPaint;
    /**
     * Draws a 1px line along the top edge of the tab bar.
     */
    private Paint dividerPaint;
    /**
     * Registered tabs in insertion order; a tab's index here picks its horizontal slot in
     * onLayout. Stays null until the first addTab.
     */
    private ArrayList<View> tabViews;
    /**
     * Height of the bottom bar, read from the theme; content children get the full height minus
     * this.
     */
    private int tabHeight;
    private Drawable bottomBarBg;
    private Drawable bottomShadow;
    private int shadowHeight;
    private OnCompleteDrawListener completeDrawListener;
    /**
     * Distance from the layout bottom to the bottom edge of a BottomFloatView: tab height plus
     * 5dp, e.g. 50px + 10px = 60px at density 2.
     */
    private int floatViewOffset;
    /**
     * Width of the strips at both ends of the bar where touches are intercepted.
     */
    private int sidePadding;
    private Paint statusBarPaint;
    /**
     * Height of the strip painted over the top; stays 0 unless the context is an ActivityBase
     * reporting a transparent status bar.
     */
    private int statusBarHeight;
    /**
     * True while an outside animation runs; child invalidations are then dropped.
     */
    private boolean animating = false;
    /**
     * Set by clearTabs to force the next measure and layout passes to redo the tabs; each pass
     * resets its own flag.
     */
    public boolean needsLayout, needsMeasure;

    public NightAnimateMainTabFrameLayout(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public NightAnimateMainTabFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public NightAnimateMainTabFrameLayout(Context context) {
        super(context);
        initView();
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * statusBarPaint gets no colour here, so the top strip uses Paint's default colour until
     * onThemeChanged sets one.
     */
    private void initView() {
        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth(1);
        dividerPaint.setColor(0x20000000);

        maskPaint = new Paint();
        maskPaint.setColor(Color.argb(Math.round(255 * 0.6F), 0, 0, 0));

        tabHeight = ThemeManager.getInstance().getDimensionPixelSize(
                R.dimen.bookshelf_bottom_tab_height);
        floatViewOffset = tabHeight + Util.dipToPixel(getContext(), 5);

        bottomBarBg = ThemeManager.getInstance().getDrawable(
                R.drawable.bottombar_bg);

        bottomShadow = ThemeManager.getInstance().getDrawable(
                R.drawable.local_book_bottom_layer);
        shadowHeight = ThemeManager.getInstance().getDimensionPixelSize(
                R.dimen.theme_shadow_up_height);
        sidePadding = Util.dipToPixel(getResources(), 10);
        statusBarPaint = new Paint();

        if (getContext() instanceof ActivityBase) {
            statusBarHeight = ((ActivityBase) getContext()).isTransparentStatusBarAble() ? Util
                    .getStatusBarHeight() : 0;
        }
    }

    /**
     * Reloads the themed drawables and recomputes their bounds from the current measured size,
     * because the new instances have no bounds until set. Before the first measure that size is 0,
     * so the bounds are empty until onLayout runs.
     */
    @Override
    public void onThemeChanged(boolean isNight) {
        bottomBarBg = ThemeManager.getInstance().getDrawable(
                R.drawable.bottombar_bg);
        bottomShadow = ThemeManager.getInstance().getDrawable(
                R.drawable.local_book_bottom_layer);
        shadowHeight = ThemeManager.getInstance().getDimensionPixelSize(
                R.dimen.theme_shadow_up_height);
        
        bottomBarBg.setBounds(0, getMeasuredHeight() - tabHeight, getMeasuredWidth(), getMeasuredHeight());
        bottomShadow.setBounds(0, getMeasuredHeight() - tabHeight - shadowHeight, getMeasuredWidth(), getMeasuredHeight() - tabHeight);
        statusBarPaint.setColor(StatusBarStyler.getStatusBarColor());
        invalidate();
    }

    /**
     * The listener is called once, after the next full draw, and then dropped.
     */
    public void setOnCompleteDrawListener(OnCompleteDrawListener listener) {
        completeDrawListener = listener;
    }

    public static interface OnCompleteDrawListener {
        public void onDrawComplete();
    }

    public ArrayList<View> getTabViews() {
        return tabViews;
    }

    /**
     * The order gives the layering: bar background and divider under the children, then children
     * via super, then the status-bar strip above all of them.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (bottomBarBg != null) {
            bottomBarBg.draw(canvas);
        }

        // The divider sits at y = height - tabHeight, the top edge of the bar.
        canvas.drawLine(0, getHeight() - tabHeight, getWidth(), getHeight()
                - tabHeight, dividerPaint);
        super.dispatchDraw(canvas);

        canvas.drawRect(0, 0, getRight(), statusBarHeight, statusBarPaint);

        // Cleared after one call, so a listener sees only the first completed draw after it is
        // set.
        if (completeDrawListener != null) {
            completeDrawListener.onDrawComplete();
            completeDrawListener = null;
        }

    }

    /**
     * The shadow's bounds lie just above the bar. It is drawn right after the last registered tab,
     * so children drawn later can cover it.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean flag = super.drawChild(canvas, child, drawingTime);
        if (bottomShadow != null && tabViews != null && !tabViews.isEmpty()
                && child == tabViews.get(tabViews.size() - 1)) {
            bottomShadow.draw(canvas);
        }
        return flag;
    }
    
    /**
     * Returning null stops the invalidation from climbing further while animating.
     * onAnimating(false) repaints to make up for the dropped requests.
     */
    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
    	if (animating) {
    		return null;
    	}
    	return super.invalidateChildInParent(location, dirty);
    }

	@Override
	public void onAnimating(boolean animating) {
		this.animating = animating;
		// When the animation ends, redraws are posted for the first child and this view to catch
		// invalidations dropped meanwhile.
		if (!this.animating) {
			if (getChildCount() > 0) {
				ViewCompat.postInvalidateOnAnimation(getChildAt(0));
			}
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}
	
	@Override
	public void requestLayout() {
		super.requestLayout();
	}

    /**
     * getMeasuredWidth() still holds the previous pass's width here, because setMeasuredDimension
     * runs last.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int tabCount = tabViews == null ? 0 : tabViews.size();
        // With no tabs, getTab(0) is null and indexOfChild gives -1. The first two branches then
        // never match, so every child is placed by the gravity branch.
        int firstTabIndex = indexOfChild(getTab(0));

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            // Content children get the full width and the height above the bar.
            if (i < firstTabIndex) {
                child.measure(MeasureSpec.makeMeasureSpec(width,
                        MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                        height - tabHeight, MeasureSpec.EXACTLY));
            } else if (i >= firstTabIndex && i < firstTabIndex + tabCount) {
            	// Tabs are remeasured only when the width changed or clearTabs asked for it;
            	// otherwise they keep their last size. Example: width 1080, 20dp = 60px at density
            	// 3, 3 tabs → each tab (1080 - 60) / 3 = 340px wide.
            	if (getMeasuredWidth() != width || needsMeasure) {
                    child.measure(MeasureSpec.makeMeasureSpec((width - Util.dipToPixel(getContext(), 20)) / tabCount,
                            MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                            tabHeight, MeasureSpec.EXACTLY));
            	}
            } else {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }
        needsMeasure = false;
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        // A touch inside the bar within sidePadding of either edge is taken here and never reaches
        // the tabs. Example: width 1080, sidePadding 30 → x < 30 or x > 1050.
        if (y > getHeight() - tabHeight && (x < sidePadding || x > getWidth() - sidePadding))
            return true;
        return super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("RtlHardcoded")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        // Bar and shadow bounds follow the current size on every layout; the shadow ends where the
        // bar begins.
        bottomBarBg.setBounds(0, getMeasuredHeight() - tabHeight, getMeasuredWidth(), getMeasuredHeight());
        bottomShadow.setBounds(0, getMeasuredHeight() - tabHeight - shadowHeight, getMeasuredWidth(), getMeasuredHeight() - tabHeight);
        int count = getChildCount();
        int tabCount = tabViews == null ? 0 : tabViews.size();
        int firstTabIndex = indexOfChild(getTab(0));
        int parentLeft = getPaddingLeft();
        int parentRight = right - left - getPaddingRight();

        int parentTop = getPaddingTop();
        int parentBottom = bottom - top - getPaddingBottom();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            if (i < firstTabIndex) {
                // A BottomFloatView is centred horizontally with its bottom floatViewOffset above
                // the layout's bottom, so it floats clear of the bar.
                if (child instanceof BottomFloatView) {
                    int left_ = (getMeasuredWidth() - child.getMeasuredWidth()) / 2;
                    int top_ = getMeasuredHeight() - floatViewOffset - child.getMeasuredHeight();
                    child.layout(left_, top_, left_ + child.getMeasuredWidth(),
                            top_ + child.getMeasuredHeight());
                } else {
                    child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
                }
            } else if (i >= firstTabIndex && i < firstTabIndex + tabCount) {
            	// Tabs are placed only when the frame changed or after clearTabs. The 10dp left
            	// inset plus the slot width mirrors the 20dp removed in onMeasure. Example: 30px
            	// inset, width 340, index 1 → left 370, right 710.
            	if (changed || needsLayout) {
            		int index = tabViews.indexOf(child);
            		child.layout(
                        Util.dipToPixel(getContext(), 10) + index * child.getMeasuredWidth(),
                        getMeasuredHeight() - child.getMeasuredHeight(),
                        Util.dipToPixel(getContext(), 10) + (index + 1) * child.getMeasuredWidth(), 
                        getMeasuredHeight());
            	}
            } else {
                // Follows FrameLayout's gravity rules: unset gravity (-1) is replaced by a fixed
                // default. Before JELLY_BEAN_MR1 a fixed absolute gravity is used instead of
                // resolving it by layout direction.
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();
                int childLeft = 0;
                int childTop = 0;
                int gravity = lp.gravity;
                if (gravity == -1) {
                    gravity = 8388659;
                }

                final int absoluteGravity = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? Gravity.getAbsoluteGravity(gravity,
                        getLayoutDirection()) : 51;
                // Vertical placement reads the raw gravity, while horizontal placement reads the
                // direction-resolved value.
                switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                    case Gravity.CENTER_VERTICAL:
                        childTop = (parentBottom - parentTop - height) / 2
                                + parentTop + lp.topMargin - lp.bottomMargin;
                        break;
                    case Gravity.BOTTOM:
                        childTop = parentBottom - height - lp.bottomMargin;
                        break;
                    case Gravity.TOP:
                    default:
                        childTop = parentTop + lp.topMargin;
                        break;
                }

                switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.CENTER_HORIZONTAL:
                        childLeft = (parentRight - parentLeft - width) / 2
                                + parentLeft + lp.leftMargin - lp.rightMargin;
                        break;
                    case Gravity.RIGHT:
                        childLeft = parentRight - width - lp.rightMargin;
                        break;
                    case Gravity.LEFT:
                    default:
                        childLeft = parentLeft + lp.leftMargin;
                }

                child.layout(childLeft, childTop, childLeft + width, childTop
                        + height);
            }
        }
        needsLayout = false;
    }

    /**
     * addView appends at the end, so tabs added one after another after the content children keep
     * the contiguous indices that onMeasure and onLayout expect.
     */
    public void addTab(View view) {
        if (tabViews == null) {
            tabViews = new ArrayList<View>();
        }
        tabViews.add(view);
        addView(view);
    }

    /**
     * Only the list is emptied; the tab views stay attached as children. The flags make the next
     * passes rebuild the tab slots.
     */
    public void clearTabs() {
        if (tabViews != null) {
            tabViews.clear();
        }
        needsLayout = needsMeasure = true;
    }

    /**
     * Returns null past the end of the list. A negative index reaches ArrayList.get and throws.
     */
    public View getTab(int index) {
        if (tabViews != null && index < tabViews.size()) {
            return tabViews.get(index);
        }
        return null;
    }

    public int getTabCount() {
        return tabViews == null ? 0 : tabViews.size();
    }
    
    @Override
    public boolean addViewInLayout(View child, int index,
    		ViewGroup.LayoutParams params, boolean preventRequestLayout) {
     	return super.addViewInLayout(child, index, params, preventRequestLayout);
    }
    
    @Override
    public void detachViewFromParent(View child) {
     	super.detachViewFromParent(child);
    }
    
    @Override
    public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
     	super.attachViewToParent(child, index, params);
    }

    public int getTabHeight() {
        return tabHeight;
    }
    
}
