/*
 * Shows one detail page per book in a list, as a pager that seems to loop without end. Pager
 * positions are folded back onto the list by modulo, so many positions share one book. A close
 * callback from any page is passed on to the listener set through setPageClickListener.
 */
package com.torbedor.iReader.bookshelf.ui.bookDetail;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.bookshelf.item.BookItem2;

import java.util.ArrayList;

public class BookDetailPagerAdapter extends PagerAdapter {
    /**
     * Held by reference, not copied, so the caller's list order is the page order.
     */
    private ArrayList<BookItem2> bookItems;
    private Context context;
    /**
     * One instance is shared by all pages, and each page's close is forwarded to pageClickListener
     * only when one is set.
     */
    private BookDetailFrameLayout.OnCloseListener frameClickListener = new BookDetailFrameLayout.OnCloseListener() {
        @Override
        public void onClose() {
            if (pageClickListener != null) {
                pageClickListener.onClick();
            }
        }
    };
    private OnDetailClickListener pageClickListener;

    public BookDetailPagerAdapter(Context context, ArrayList<BookItem2> bookItems) {
        this.bookItems = bookItems;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null or empty list gives no pages and a single book gives one page, so it cannot be swiped. Any
        // other size reports Integer.MAX_VALUE so the pager seems endless, and instantiateItem
        // wraps positions back onto the list.
        return bookItems == null || bookItems.isEmpty() ? 0 : bookItems.size() != 1 ? Integer.MAX_VALUE : 1;
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        return v == o;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes notifyDataSetChanged drop and rebuild all live pages,
        // so a changed cover shows up at once.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view itself, as returned by instantiateItem, which is also why
        // isViewFromObject can compare v and o by identity.
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "".toString();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The modulo maps a pager position to a list index, e.g. size 3 and position 1073741825
        // give 1073741825 % 3 = 2.
        BookItem2 item = bookItems.get(position % bookItems.size());
        BookDetailFrameLayout view = new BookDetailFrameLayout(context, item.fileSize);
        view.setClickListener(frameClickListener);
        container.addView(view);
        return view;
    }

    public void setPageClickListener(OnDetailClickListener pageClickListener) {
        this.pageClickListener = pageClickListener;
    }

    public interface OnDetailClickListener {
        void onClick();
    }
}
