/*
 * Supplies the download manager's pager pages from a list of DownloadManagePanel objects, one page
 * per panel. Each page is a fresh FrameLayout wrapping four views that the panel provides. That
 * wrapper is both the object returned to the pager and the view removed again in destroyItem.
 */
package com.torbedor.iReader.batch.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;

import java.util.List;

/**
 * 下载管理页适配器
 *
 */
public class DownloadPagerAdapter extends PagerAdapter {

    /**
     * Tab indexes double as page positions; instantiateItem picks the empty-state text by these
     * same values, 0 and 1.
     */
    public static final int TAB_DOWNLOADED = 0;     // 已下载
    public static final int TAB_DOWNLOADING = 1;    // 下载中

    private List<DownloadManagePanel> pages;
    private int initialPage = TAB_DOWNLOADING;

    public DownloadPagerAdapter(List<DownloadManagePanel> pages, int initialPage) {
        this.pages = pages;
        this.initialPage = initialPage;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public int getCount() {
        // A null list gives zero pages instead of failing.
        return pages == null ? 0 : pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FrameLayout itemView = new FrameLayout(container.getContext());
        itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Add order sets z-order: the empty view is added last, so it draws above the recycler
        // view when both are visible.
        itemView.addView(pages.get(position).getManageView());
        itemView.addView(pages.get(position).getRecyclerView());
        itemView.addView(pages.get(position).getDeleteView());
        itemView.addView(pages.get(position).getEmptyView());
        // Only positions 0 and 1 get an empty message; any further page keeps whatever text its
        // empty view already has.
        if (position == 0) {
            pages.get(position).getEmptyView().setText(APP.getString(R.string.downloaded_empty));
        } else if (position == 1) {
            pages.get(position).getEmptyView().setText(APP.getString(R.string.downloading_empty));
        }
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).getTabName();
    }
}
