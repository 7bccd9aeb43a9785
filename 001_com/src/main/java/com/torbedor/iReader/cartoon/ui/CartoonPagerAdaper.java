/*
 * Backs a ViewPager of cartoon pages with a flat list of PageInfo items, which can start and end
 * with sentinel items that show a loading view for the neighbouring chapter. Destroyed views are
 * pushed onto a stack and reused by instantiateItem, which binds real pages, asks the session to
 * download their paint and attaches their danmu. Callers shape the list through the
 * CartoonPagerItemSource methods: prepend and append place pages inside the sentinels, and the
 * remove methods drop them. After notifyDataSetChanged, getItemPosition maps each view back
 * through its tag, so the pager keeps the view or rebinds it. setPrimaryItem turns zoom on only
 * for the page on screen.
 */
package com.torbedor.iReader.cartoon.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.CartoonBookSession;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.read.Config.ConfigMgr;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

/**
 * 控制ViewPager的item添加和回收管理。
 * 回收的View，可以通过bindPage重新绑定到其他页面。
 * 需要通过{@code resetWithSentinels()}来填充首尾占位item。
 *
 * 占位item的pageId表示占位类型，{@code Integer.MIN_VALUE}表示首部的占位item，{@code Integer.MAX_VALUE}表示尾部的占位item.
 */
public class CartoonPagerAdaper extends PagerAdapter implements CartoonPagerItemSource {

    /**
     * setPages can replace this with the caller's own list, and later prepend and append calls
     * change that list in place.
     */
    private List<CartoonPaintHead.PageInfo> items = null;
    private CartoonPaintHead.PageInfo headItem;
    private CartoonPaintHead.PageInfo tailItem;
    private CartoonBookSession paintLoader;
    private CartoonPageView.PageReloadListener reloadListener;
    private Context context;
    private Observable observable;

    /**
     * Used as a stack: destroyItem pushes to the front and instantiateItem polls from the front,
     * so the view destroyed last is reused first.
     */
    private LinkedList<View> recycledViews = new LinkedList<>();

    public CartoonPagerAdaper(Context context, CartoonBookSession paintLoader, CartoonPageView.PageReloadListener reloadListener) {

        this.context = context;
        this.reloadListener = reloadListener;
        this.paintLoader = paintLoader;

        items = new ArrayList<>();

        // Sentinels are built once and reused by every resetWithSentinels call; only their pageId
        // marks which end they stand for.
        headItem = new CartoonPaintHead.PageInfo(null);
        headItem.pageId = Integer.MIN_VALUE;

        tailItem = new CartoonPaintHead.PageInfo(null);
        tailItem.pageId = Integer.MAX_VALUE;
    }

    public void setObservable(Observable observable) {
        this.observable = observable;
    }

    public void setPaintLoader(CartoonBookSession paintLoader) {
        this.paintLoader = paintLoader;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null? 0 : items.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        // The range check guards against the list having shrunk since this view was created, which
        // would make get throw.
        if (getCount() > position && items.get(position) != null) {
            items.get(position).clearDanmu();
        }

        if (view instanceof CartoonPageView) {
            ((CartoonPageView) view).resetOffset();
        }

        container.removeView(view);
        // The view is not dropped: it waits here for the next instantiateItem.
        recycledViews.push(view);
    }


    private CartoonPageView currentPageView;
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        CartoonPageView pageView = null;
        if (object instanceof CartoonPageView) {
            pageView = (CartoonPageView) object;
        }
        // Zoom changes only when the primary view changes, and only while the container is shown,
        // so hidden pagers keep their zoom flags untouched.
        if (pageView != currentPageView) {
            if (currentPageView != null && container.isShown()) {
                currentPageView.setZoomEnabled(false);
            }
            if (pageView != null && container.isShown()) {
                pageView.setZoomEnabled(true);
            }
            currentPageView = pageView;
        }
    }


    public CartoonPageView getCurrentPageView() {
        return currentPageView;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // poll gives null on an empty stack, so a new view is built and registered with the
        // observable; reused views were registered when they were built.
        View recycledView = recycledViews.poll();

        CartoonPageView view = null;

        if (recycledView == null) {
            view = new CartoonPageView(context);
            view.setReloadListener(reloadListener);

            if (observable != null) {
                observable.addObserver(view);
            }
        } else {
            view = (CartoonPageView) recycledView;
        }

        CartoonPaintHead.PageInfo pageInfo = items.get(position);
        view.setTag(R.id.tag_key, pageInfo);

        if (pageInfo.pageId == Integer.MIN_VALUE) {
            // Example: if the first real page is in chapter 5, the head sentinel shows loading for
            // chapter 4, and a tail after chapter 5 shows chapter 6.
            view.showPageLoading(getFirstChapterId() - 1);
            container.addView(view);
            return view;
        } else  if (pageInfo.pageId == Integer.MAX_VALUE) {
            view.showPageLoading(getLastChapterId() + 1);
            container.addView(view);
            return view;
        } else {
            view.bindPage(pageInfo, false);
            container.addView(view);
            paintLoader.downloadPaint(pageInfo, 11);
            // New pages start with zoom off; setPrimaryItem turns it on once the page becomes
            // current.
            view.setZoomEnabled(false);
            bindPageView(pageInfo, view);
        }
        return view;
    }

    public void bindPageView(CartoonPaintHead.PageInfo pageInfo, CartoonPageView view) {
        if (pageInfo == null || view == null) {
            return;
        }
        ((ZoomImageView) view.getImageView()).setDanmuLayer(pageInfo.getDanmu());
        // The danmu layer is set on the image first, then loading is started with the reader's
        // danmu setting.
        pageInfo.loadDanmu(ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened());
    }

    /**
     * 重置指定item的View, 保留位置
     *
     * @return 该View原先是否为尾部的占位item
     */
    public boolean rebindPage(int position, Object object) {
        if (object == null) {
            return false;
        }

        // Only a view whose tag CartoonUtils treats as an unset index is rebound; any other view
        // is left alone and false is returned.
        CartoonPageView pageView = (CartoonPageView) object;
        CartoonPaintHead.PageInfo tagInfo = (CartoonPaintHead.PageInfo) pageView.getTag(R.id.tag_key);
        if (CartoonUtils.isUnsetIndex(tagInfo) == false) {
            return false;
        }

        int count = getCount();
        // Only positions from 0 up to, but not including, the last item are rebound, and only to a
        // page that has a chapter.
        if (position >= 0 && position < count - 1) {
            CartoonPaintHead.PageInfo pageInfo = items.get(position);
            if (pageInfo != null && pageInfo.chapter != null) {
                pageView.bindPage(pageInfo, false);
                pageView.setTag(R.id.tag_key, pageInfo);
                paintLoader.downloadPaint(pageInfo, 11);
            }
        }

        if (tagInfo != null && tagInfo.pageId == Integer.MAX_VALUE) {
            return true;
        }
        return false;
    }

    /**
     * 视图的页还在时移到它现在的位置，否则 (及占位item) 视为已移除，重新绑定
     */
    @Override
    public int getItemPosition(Object object) {
        CartoonPaintHead.PageInfo page = (CartoonPaintHead.PageInfo) ((View) object).getTag(R.id.tag_key);
        // indexOf relies on PageInfo equality; a page that is gone, or an unset tag, gives
        // POSITION_NONE, so the pager destroys the view and instantiates a new one.
        int position = items.indexOf(page);
        if (position >= 0 && !CartoonUtils.isUnsetIndex(page)) {
            return position;
        }
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void setPages(List<CartoonPaintHead.PageInfo> pageInfos) {
        if (pageInfos == null) {
            return;
        }
        // The list is stored as given, not copied, and a null argument keeps the current list.
        this.items = pageInfos;
    }

    /**
     * 重置，只保留头尾的占位item
     */
    @Override
    public void resetWithSentinels() {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.clear();
        items.add(headItem);
        items.add(tailItem);
    }

    /**
     * 移除首部的占位item
     */
    @Override
    public void removeHeadSentinel() {
        if (items != null && items.size() > 0) {
            if (items.get(0).pageId == Integer.MIN_VALUE) {
                items.remove(0);
            }
        }
    }

    /**
     * 移除尾部的占位item
     */
    @Override
    public void removeTailSentinel() {
        if (items != null && items.size() > 0) {
            if (items.get(items.size() - 1).pageId == Integer.MAX_VALUE) {
                items.remove(items.size() - 1);
            }
        }
    }

    @Override
    public void prependPages(List<CartoonPaintHead.PageInfo> pageInfos) {
        if (pageInfos == null || items == null || items.size() <= 0) {
            return;
        }
        // Pages go after the head sentinel: [H, a, T] with [x, y] prepended becomes [H, x, y, a,
        // T].
        if (items.get(0).pageId == Integer.MIN_VALUE) {
            items.addAll(1, pageInfos);
        } else {
            items.addAll(0, pageInfos);
        }
    }

    @Override
    public void appendPages(List<CartoonPaintHead.PageInfo> pageInfos) {
        if (pageInfos == null || items == null || items.size() <= 0) {
            return;
        }
        // Pages go before the tail sentinel: [H, a, T] with [b] appended becomes [H, a, b, T].
        if (items.get(items.size() - 1).pageId == Integer.MAX_VALUE) {
            items.addAll(items.size() - 1, pageInfos);
        } else {
            items.addAll(pageInfos);
        }
    }

    @Override
    public void clearItems() {
        if (items == null || items.size() <= 0) {
            return;
        }
        items.clear();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * 获取第一个item的可用章节ID.
     * 默认跳过占位的占位item.
     */
    @Override
    public int getFirstChapterId() {
        if (items == null || items.size() <= 0) {
            return -1;
        }

        CartoonPaintHead.PageInfo pageInfo = items.get(0);
        // Skips the head sentinel; with only [H, T] the next item is the tail, so the result is
        // -1.
        if (pageInfo.pageId == Integer.MIN_VALUE && items.size() > 1) {
            pageInfo = items.get(1);
        }

        if (pageInfo.pageId != Integer.MIN_VALUE && pageInfo.pageId != Integer.MAX_VALUE && pageInfo.chapter != null) {
            return pageInfo.chapter.mChapID;
        }

        return -1;
    }

    /**
     * 获取最后一个item的可用章节ID.
     * 默认跳过占位的占位item.
     */
    @Override
    public int getLastChapterId() {
        if (items == null || items.size() <= 0) {
            return -1;
        }

        CartoonPaintHead.PageInfo pageInfo = items.get(items.size() - 1);
        // Skips the tail sentinel; with only [H, T] the item before is the head, so the result is
        // -1.
        if (pageInfo.pageId == Integer.MAX_VALUE && items.size() > 1) {
            pageInfo = items.get(items.size() - 2);
        }

        if (pageInfo.pageId != Integer.MIN_VALUE && pageInfo.pageId != Integer.MAX_VALUE && pageInfo.chapter != null) {
            return pageInfo.chapter.mChapID;
        }

        return -1;
    }

    @Override
    public int findPageIndex(int chapterId, int pageIndex) {
        if (items == null || items.size() <= 0) {
            return -1;
        }

        int itemCount = items.size();
        // Linear scan for an item whose pageId and chapter id both match; -1 when none does.
        for (int i = 0; i < itemCount; ++i) {
            CartoonPaintHead.PageInfo pageInfo = items.get(i);
            if (pageInfo.pageId == pageIndex && pageInfo.chapter != null && pageInfo.chapter.mChapID == chapterId) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public CartoonPaintHead.PageInfo getPage(int index) {
        int itemCount = getItemCount();
        if (index < 0 || index >= itemCount) {
            return null;
        }
        return items.get(index);
    }

    @Override
    public List<CartoonPaintHead.PageInfo> getPages() {
        // Returns the live list, so changes made by the caller act on the adapter directly.
        return items;
    }
}
