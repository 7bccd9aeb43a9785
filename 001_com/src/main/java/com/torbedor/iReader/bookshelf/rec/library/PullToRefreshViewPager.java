/*
 * Gives the shelf head a FrameLayout that holds one ViewPager. Both constructors end in the
 * two-argument one, which builds the pager, gives it a fixed id and lets it fill the frame.
 * getRefreshableView returns that same pager for the caller to fill.
 */
package com.torbedor.iReader.bookshelf.rec.library;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.vellelor.xincao.likan.R;

/**
 * The shelf head of the free mode: holds the recommendation pager (id bookshelf_viewpager, which
 * the shelf looks up and fills) and moves with the head as it is pulled.
 */
public class PullToRefreshViewPager extends FrameLayout {
    private final ViewPager viewPager;

    public PullToRefreshViewPager(Context context) {
        this(context, null);
    }

    public PullToRefreshViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        // Every instance gives its pager this same id, so a lookup by id finds the first such
        // pager in the tree.
        viewPager.setId(R.id.bookshelf_viewpager);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ViewPager getRefreshableView() {
        return viewPager;
    }
}
