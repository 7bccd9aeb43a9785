/*
 * Pages a ViewPager over a fixed list of views that are already built: each page is the view at
 * its index, added to the container when it is created and removed when it is destroyed, and the
 * view itself is the page key, matched by identity.
 */
package com.torbedor.iReader.cloud3.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class CloudAdapterViewPager extends PagerAdapter {

    private List<View> items;

    public CloudAdapterViewPager(List<View> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return items == null ? 0 : items.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(items.get(position));
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(items.get(position));
        return items.get(position);
    }


    @Override
    public CharSequence getPageTitle(int position) {
        String title = "";
        // The first three positions have fixed titles. Any other position gets an empty title.
        switch (position) {
            case 0:
                title = "书籍";
                break;
            case 1:
                title = "预订";
                break;
            case 2:
                title = "笔记本";
                break;
        }

        return title;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


}
