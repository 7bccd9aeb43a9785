/*
 * Holds the page list shown by a list view and builds one CartoonPageView per entry. The list may
 * be bracketed by two placeholder entries: pageId Integer.MIN_VALUE at the head and
 * Integer.MAX_VALUE at the tail. Each one shows a loading view for the chapter just before the
 * first real page or just after the last one. prependPages and appendPages insert new pages inside
 * those placeholders so they stay at the ends. getView sizes each real page from its info and asks
 * the session to download its image. Chapter lookups skip the placeholders.
 */
package com.torbedor.iReader.cartoon.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cartoon.CartoonBookSession;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class CartoonPageAdapter extends BaseAdapter implements CartoonPagerItemSource {
    private Context context;
    private CartoonBookSession controller;
    private List<CartoonPaintHead.PageInfo> pages;
    /**
     * Each page view created while this is set is registered with it. Views created before
     * setObserver is called are never registered.
     */
    private Observable observer;
    private CartoonPageView.PageReloadListener pageListener;
    /**
     * The same two placeholder objects are reused on every reset. All checks identify them by
     * pageId, not by identity.
     */
    private CartoonPaintHead.PageInfo headSentinel;
    private CartoonPaintHead.PageInfo tailSentinel;

    public void setObserver(Observable o) {
        observer = o;
    }

    public CartoonPageAdapter(Context context, CartoonBookSession controller, CartoonPageView.PageReloadListener pageListener) {
        this.context = context;
        this.controller = controller;
        this.pageListener = pageListener;
        this.pages = new ArrayList<>();
        // Placeholder pages standing for the previous and the next chapter
        headSentinel = new CartoonPaintHead.PageInfo(null);
        headSentinel.pageId = Integer.MIN_VALUE;
        tailSentinel = new CartoonPaintHead.PageInfo(null);
        tailSentinel.pageId = Integer.MAX_VALUE;
    }

    public void setController(CartoonBookSession controller) {
        this.controller = controller;
    }

    @Override
    public int getCount() {
        // Counts the placeholders too, the same as getItemCount.
        return pages == null ? 0 : pages.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position returns null instead of throwing.
        if (position >= 0 && position < getCount()) {
            return pages.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CartoonPageView v = null;
        boolean isPageScroll = false;
        // Only new views get the listener, the gesture setting and the observer registration;
        // recycled views keep what they got when created.
        if (convertView == null) {
            v = new CartoonPageView(context);
            v.setReloadListener(pageListener);
            v.setGestureEnable(false);
            if (observer != null) {
                observer.addObserver(v);
            }
        } else {
            v = (CartoonPageView) convertView;
        }
        CartoonPaintHead.PageInfo paintInfo = pages.get(position);
        // Existing layout params are changed in place, so a recycled view's old size is
        // overwritten below.
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null) {
            lp = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            v.setLayoutParams(lp);
        }
        v.setTag(R.id.tag_key, paintInfo);
        // The head placeholder loads the previous chapter: if the first real page is in chapter 5,
        // this shows loading for 4. With no real page, getFirstChapterId returns -1 and this
        // passes -2.
        if (paintInfo.pageId == Integer.MIN_VALUE) {
            v.showPageLoading(getFirstChapterId() - 1);
            lp.width = DeviceInfor.DisplayWidth(context);
            lp.height = DeviceInfor.DisplayHeight(context);
        } else if (paintInfo.pageId == Integer.MAX_VALUE) {
            v.showPageLoading(getLastChapterId() + 1);
            lp.width = DeviceInfor.DisplayWidth(context);
            if (parent != null) {
                lp.height = parent.getHeight();
            } else {
                lp.height = DeviceInfor.DisplayHeight(context);
            }
        } else {
            lp.width = paintInfo.pageWidth;
            lp.height = paintInfo.pageHeight;
            // Page 1 below the top of the list is the start of a later chapter. It gets 8dp extra
            // height to match the 8dp top padding that bindPage adds when isPageScroll is true.
            if (paintInfo.pageId == 1 && position != 0) {
                lp.height += Util.dipToPixel2(context, 8);
                isPageScroll = true;
            }
            v.bindPage(paintInfo, isPageScroll);
            // A download is requested on every getView call, including when a recycled view is
            // bound again.
            controller.downloadPaint(paintInfo, 11);
            ((ZoomImageView) v.getImageView()).setDanmuLayer(paintInfo.getDanmu());
        }
        return v;
    }

    @Override
    public void resetWithSentinels() {
        if (pages == null) {
            pages = new ArrayList<>();
        }
        // Any existing pages are dropped and the list becomes exactly [head, tail].
        pages.clear();

        pages.add(headSentinel);
        pages.add(tailSentinel);
    }

    @Override
    public void removeHeadSentinel() {
        // Does nothing unless the first entry is the head placeholder, so calling it again has no
        // effect.
        if (pages != null && pages.size() > 0 &&
                pages.get(0).pageId == Integer.MIN_VALUE) {
            pages.remove(0);
        }
    }

    @Override
    public void removeTailSentinel() {
        if (pages != null && pages.size() > 0 &&
                pages.get(pages.size() - 1).pageId == Integer.MAX_VALUE) {
            pages.remove(pages.size() - 1);
        }
    }

    @Override
    public void prependPages(java.util.List<CartoonPaintHead.PageInfo> upPages) {
        // Nothing is added to an empty list, so resetWithSentinels() or setPages must have filled it first,
        // or the new pages are lost.
        if (upPages == null || pages == null || pages.size() <= 0)
            return;
        // Inserts after the head placeholder: [H, a, b, T] with [x, y] prepended gives [H, x, y,
        // a, b, T].
        if (pages.get(0).pageId == Integer.MIN_VALUE) {
            pages.addAll(1, upPages);
        } else {
            pages.addAll(0, upPages);
        }
    }

    @Override
    public void appendPages(java.util.List<CartoonPaintHead.PageInfo> downPages) {
        // Like prependPages, an empty list ignores the new pages.
        if (downPages == null || pages == null || pages.size() <= 0)
            return;
        // Inserts before the tail placeholder: [H, a, T] with [c] appended gives [H, a, c, T].
        if (pages.get(pages.size() - 1).pageId == Integer.MAX_VALUE) {
            pages.addAll(pages.size() - 1, downPages);
        } else {
            pages.addAll(downPages);
        }
    }

    @Override
    public void clearItems() {
        // Removes the placeholders too, after which prependPages and appendPages ignore their
        // input until the list is filled again.
        if (pages != null && pages.size() > 0) {
            pages.clear();
        }
    }

    @Override
    public int getItemCount() {
        return pages == null ? 0 : pages.size();
    }

    @Override
    public int getFirstChapterId() {
        if (pages != null && pages.size() > 0) {
            CartoonPaintHead.PageInfo page = pages.get(0);
            // Steps past the head placeholder to the first real page. It returns -1 if that entry
            // is still a placeholder or has no chapter; for example, [H, T] gives -1.
            if (page.pageId == Integer.MIN_VALUE && pages.size() > 1) {
                page = pages.get(1);
            }
            if (page.pageId != Integer.MIN_VALUE &&
                    page.pageId != Integer.MAX_VALUE &&
                    page.chapter != null) {
                return page.chapter.mChapID;
            }
        }
        return -1;
    }

    @Override
    public int getLastChapterId() {
        if (pages != null && pages.size() > 0) {
            CartoonPaintHead.PageInfo page = pages.get(pages.size() - 1);
            // Mirrors getFirstChapterId from the tail: for [H, a, T] it reads a's chapter.
            if (page.pageId == Integer.MAX_VALUE && pages.size() > 1) {
                page = pages.get(pages.size() - 2);
            }
            if (page.pageId != Integer.MIN_VALUE &&
                    page.pageId != Integer.MAX_VALUE &&
                    page.chapter != null) {
                return page.chapter.mChapID;
            }
        }
        return -1;
    }

    @Override
    public int findPageIndex(int chapId, int positionId) {
        if (pages != null && pages.size() > 0) {
            // A linear scan that returns the lowest index whose pageId and chapter id both match,
            // or -1.
            for (int i = 0, size = pages.size(); i < size; ++i) {
                CartoonPaintHead.PageInfo page = pages.get(i);
                if (page.pageId == positionId &&
                        page.chapter != null &&
                        page.chapter.mChapID == chapId) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public CartoonPaintHead.PageInfo getPage(int index) {
        int pageCount = getItemCount();
        if (index < 0 || index >= pageCount)
            return null;
        return pages.get(index);
    }

    @Override
    public void setPages(List<CartoonPaintHead.PageInfo> pages) {
        if (pages == null)
            return;
        // Stores the caller's list itself, so later edits by either side are shared. A null list
        // is ignored.
        this.pages = pages;
    }

    @Override
    public List<CartoonPaintHead.PageInfo> getPages() {
        // Returns the live list, including any placeholders.
        return pages;
    }
}
