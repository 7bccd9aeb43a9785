/*
 * Feeds a list of TtsPageHolder objects to an Android ViewPager, with one page per holder and the
 * holder's title as the tab text. instantiateItem attaches the holder's container, or the holder's
 * view when the container is null, and returns that same view as the page key. isViewFromObject
 * matches that key by identity, and destroyItem removes it from the parent. The list is held by
 * reference in a public field, so changing it calls for notifyDataSetChanged.
 */
package com.torbedor.ReadComponent.TtsModule.Tts.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ttsview.TtsPageHolder;

public class TabPagerAdapter extends PagerAdapter {

    public List<TtsPageHolder> items;

    public TabPagerAdapter(List<TtsPageHolder> items) {
        this.items = items;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages, while getPageTitle and instantiateItem assume the list
        // is non-null.
        return items == null ? 0 : items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return items.get(position).getTitle();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Returning the attached view itself as the key is what lets destroyItem cast the object
        // to View in either branch.
        ViewGroup viewGroup = items.get(position).getContainer();
        if (viewGroup != null) {
            // addView throws if this view already has a parent, so one holder's view cannot sit in
            // two pages at once.
            container.addView(viewGroup);
            return viewGroup;
        } else {
            // No container available, fall back to the holder's own view
            container.addView(items.get(position).getView());
            return items.get(position).getView();
        }

    }

    public List<TtsPageHolder> getItems() {
        return items;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }
}
