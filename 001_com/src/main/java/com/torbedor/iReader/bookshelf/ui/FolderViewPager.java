/*
 * Bookshelf folder pager that replaces ViewPager's private scroller through reflection, so page
 * settling uses a decelerating interpolator and a set duration. It also decides when to leave
 * touch gestures to its children. While the shared shelf cache reports Edit_Normal mode, or the
 * fragment given through setBookShelfFragment reports an open folder menu or title editing, it
 * never intercepts. Otherwise ViewPager's own paging logic decides. Both constructors run the same
 * setup, and the fragment checks apply only after a fragment has been set.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.extension.view.ZYViewPagerScroller;

import java.lang.reflect.Field;

/**
 * 书架文件夹列表
 *
 */
public class FolderViewPager extends ViewPager {

    protected float scrollOffset;

    public FolderViewPager(Context context) {
        super(context);
        setupViews(context);
        initScroller(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public FolderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
        initScroller(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void initScroller(Context context) {
        try {
            // If the private field cannot be found or set, the exception is caught and logged, and
            // the pager keeps its default scroller.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            scroller = new ZYViewPagerScroller(context,
                    AnimationUtils.loadInterpolator(context, R.anim.interpolator_decelerate));
            field.set(this, scroller);
            // The duration is applied after the scroller is installed. If reflection failed, this
            // line is skipped with the rest of the try block.
            scroller.setZYDuration(400);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private ZYViewPagerScroller scroller;

    private void setupViews(final Context context) {

    }

    private BookShelfFragment bookShelfFragment;

    public void setBookShelfFragment(BookShelfFragment fragment) {
        bookShelfFragment = fragment;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // This check comes before the fragment checks, so edit mode disables interception even
        // when no fragment has been set.
        if (BookShelfCache.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Edit_Normal) {
            return false;
        }

        // 书架处于任一状态时不拦截
        if (bookShelfFragment != null) {
            if (bookShelfFragment.isFolderMenuShowing() || bookShelfFragment.isTitleEditing()) {
                return false;
            }
        }
        // In every other state normal paging interception applies.
        return super.onInterceptTouchEvent(ev);

    }

}
