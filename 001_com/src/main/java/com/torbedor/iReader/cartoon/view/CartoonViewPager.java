/*
 * A ViewPager subclass for comic page-turning mode that adds no behaviour: it has the two standard
 * constructors and getPagerAdapter, which returns getAdapter().
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 漫画翻页模式的容器
 */
public class CartoonViewPager extends ViewPager {

    public CartoonViewPager(Context context) {
        super(context);
    }

    public CartoonViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerAdapter getPagerAdapter() {
        return getAdapter();
    }
}
