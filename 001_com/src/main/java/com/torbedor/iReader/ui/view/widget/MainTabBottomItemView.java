/*
 * Hosts one bottom-tab entry and hands all drawing and tab state to a TabItemDrawable, which
 * createTabItem picks by a numeric type. The view forwards its measured size to that drawable and
 * draws its icon, text and badge in order. It redraws whenever any drawable asks to be
 * invalidated. showDifferentUi switches the drawable's alternate look and drives its progress from
 * 0 to 1, either at once or through a reused ValueAnimator. Theme changes, the live-tab lookup and
 * badge queries are passed through to the drawable, with null, false or a no-op when no item
 * exists.
 */
package com.torbedor.iReader.ui.view.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.tools.LOG;

import maintab.BookShelfTabDrawable;
import maintab.ListenBookTabDrawable;
import maintab.LiveTabDrawable;
import maintab.MainTab;
import maintab.MoreTabDrawable;
import maintab.MyselfTabDrawable;
import maintab.StoreTabDrawable;
import maintab.TabItemDrawable;
import maintab.TingShuTabDrawable;
import maintab.WebTabDrawable;

import tabbar.TabBarItem;

public class MainTabBottomItemView extends View implements MainTab, OnThemeChangedListener, TabBarItem {

    /**
     * Null until createTabItem or setTabItem assigns it.
     */
    public TabItemDrawable tabItem;
    /**
     * Created lazily on the first animated showDifferentUi and reused afterwards.
     */
    public ValueAnimator progressAnimator;
    public String tabName;

    public MainTabBottomItemView(Context context) {
        this(context, null);
    }

    public MainTabBottomItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainTabBottomItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TabItemDrawable getTabItem() {
        return tabItem;
    }

    public void setTabItem(TabItemDrawable tabItem) {
        this.tabItem = tabItem;
    }

    public String getTabName() {
        return tabName;
    }

    /**
     * Maps the type code to a drawable: 1 and 9 share one, 7 also gets a fixed view id, and any
     * unlisted code falls back to WebTabDrawable. The label is given to the drawable before the
     * drawable is attached to this view.
     */
    public void createTabItem(int type, String tabLabelName) {
        TabItemDrawable tabItem;
        this.tabName = tabLabelName;
        switch (type) {
            case 8: {
                tabItem = new MoreTabDrawable();
                break;
            }
            case 6: {
                tabItem = new StoreTabDrawable();
                break;
            }
            case 5:
                tabItem = new MyselfTabDrawable();
                break;
            case 7: {
                tabItem = new LiveTabDrawable();
                setId(R.id.id_main_bottom_tab_live);
                break;
            }
            case 1:
            case 9: {
                tabItem = new ListenBookTabDrawable();
                break;
            }
            case 0: {
                tabItem = new BookShelfTabDrawable();
                break;
            }
            case 2: {
                tabItem = new TingShuTabDrawable();
                break;
            }
            default: {
                tabItem = new WebTabDrawable();
                break;
            }
        }
        tabItem.setTabName(tabLabelName);
        setTabItem(tabItem);
        tabItem.attachView(this);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (tabItem != null) {
            // Passes the final measured size to the drawable on each measure pass.
            tabItem.setViewSize(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        // Any drawable invalidation redraws the whole view, whichever drawable asked.
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tabItem != null) {
            // The badge is drawn last, so it sits over the icon and the text.
            tabItem.drawIcon(canvas);
            tabItem.drawText(canvas);
            tabItem.drawBadge(canvas);
        }
    }

    public void setProgress(float progress) {
        if (null != tabItem) {
            // Each progress change is followed by a redraw; with no item the call does nothing.
            tabItem.setProgress(progress);
            invalidate();
        }
    }

    @Override
    public void showDifferentUi(boolean isShowDifferentUi, boolean animate) {
        if (null != tabItem) {
            // The flag is applied before the progress change and again after it.
            tabItem.setShowDifferentUi(isShowDifferentUi);
        }
        if (isShowDifferentUi) {
            if (animate) {
                //执行动画
                startProgressAnimation();
            } else {
                setProgress(1f);
            }
        } else {
            // Cancelling also fires onAnimationEnd, which sets progress to 1, so the explicit
            // reset to 0 must come after it.
            if (null != progressAnimator && progressAnimator.isRunning()) {
                progressAnimator.cancel();
            }
            setProgress(0f);
            LOG.e("当前的的Drawable为：" + (null != tabItem ? tabItem.getClass().getSimpleName() : null) + "progress为：" + 0);
        }

        if (null != tabItem) {
            tabItem.setShowDifferentUi(isShowDifferentUi);
        }
    }

    private void startProgressAnimation() {
        if (null == tabItem) {
            return;
        }
        if (null == progressAnimator) {
            // Listeners are added only here, once, so reusing the animator never stacks
            // duplicates. They read the tabItem field when they run, so they follow a replaced
            // item.
            progressAnimator = ValueAnimator.ofFloat(0f, 1f);
            progressAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    setProgress(0f);
                    LOG.e("当前的的Drawable为：" + tabItem.getClass().getSimpleName() + "progress为：" + 0);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    setProgress(1f);
                    LOG.e("当前的的Drawable为：" + tabItem.getClass().getSimpleName() + "progress为：" + 1);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float progress = (float) animation.getAnimatedValue();
                    setProgress(progress);
                }
            });
        }
        if (progressAnimator.isRunning()) {
            // end jumps to the final value and fires onAnimationEnd before the restart, and start
            // then fires onAnimationStart, so each new run begins from 0.
            progressAnimator.end();
        }
        // The duration is read from the current item on every start.
        progressAnimator.setDuration(tabItem.getAnimationDuration());
        progressAnimator.start();
    }

    @Override
    public void onThemeChanged(boolean isNightTheme) {
        // Only items that themselves implement OnThemeChangedListener are notified.
        if (tabItem instanceof OnThemeChangedListener) {
            ((OnThemeChangedListener) tabItem).onThemeChanged(isNightTheme);
        }
    }

    @Override
    public LiveTabDrawable getLiveTab() {
        // Returns null unless the current item is the live tab.
        if (tabItem instanceof LiveTabDrawable) {
            return (LiveTabDrawable) tabItem;
        }
        return null;
    }

    @Override
    public boolean isRedPointShown() {
        if (null != tabItem) {
            return tabItem.isRedPointShown();
        }
        return false;
    }

    @Override
    public boolean isNumberShown() {
        if (null != tabItem) {
            return tabItem.isNumberShown();
        }
        return false;
    }

    @Override
    public void setNumber(int number) {
        if (null != tabItem) {
            tabItem.setNumber(number);
        }
    }

    @Override
    public void setShowUpdate(boolean isShowUpdate) {
        if (null != tabItem) {
            tabItem.setShowUpdate(isShowUpdate);
            invalidate();
        }
    }

}
