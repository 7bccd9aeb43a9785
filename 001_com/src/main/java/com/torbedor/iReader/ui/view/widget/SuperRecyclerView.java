/*
 * Wraps any adapter given to setAdapter in an inner adapter that puts the header views before the
 * items and the footer views after them. Each change the inner adapter reports is passed on,
 * shifted by the current header count. A scroll listener set up in the constructor watches
 * downward scrolls. When the bottom child on screen holds the wrapper's last position, it sets the
 * loading flag and calls the listener. No further call comes until setLoadingMore(false) or
 * loadMoreComplete clears that flag, or while setIsNoMoreData(true) holds.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView with header and footer views around its adapter's items, that asks its listener
 * for more items when the last one scrolls into view, until told that no more data is left.
 * getAdapter() returns the wrapping adapter, whose positions count the headers.
 */
public class SuperRecyclerView extends RecyclerView {

    /**
     * Called from the scroll listener after the loading flag is already set, so it runs at most
     * once per load until the flag is cleared.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private final List<View> mHeaders = new ArrayList<>();
    private final List<View> mFooters = new ArrayList<>();
    private OnLoadMoreListener mLoadMoreListener;
    /**
     * Set by the scroll listener just before onLoadMore. Only setLoadingMore(false) or
     * loadMoreComplete clears it, and until then further scrolls to the end ask for nothing.
     */
    private boolean mLoadingMore;
    /**
     * While true, no load is asked for, however far the list scrolls.
     */
    private boolean mNoMoreData;

    public SuperRecyclerView(Context context) {
        this(context, null);
    }

    public SuperRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The one-argument constructor delegates here, so every instance gets this listener.
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                Adapter adapter = getAdapter();
                // The child at the highest index is taken as the bottom one on screen; with no
                // children attached, nothing is checked.
                View last = getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
                // dy > 0 keeps upward scrolls and scroll events with no downward move from
                // starting a load. The position is compared with the wrapper's count, which
                // includes headers and footers. With 2 headers, 10 items and 1 footer the count is
                // 13, so the load starts when position 12, the footer, is the last child.
                if (mLoadMoreListener != null && !mLoadingMore && !mNoMoreData && dy > 0 && adapter != null
                        && last != null && getChildAdapterPosition(last) == adapter.getItemCount() - 1) {
                    // Set before the call, so a scroll event fired during onLoadMore does not
                    // start a second load.
                    mLoadingMore = true;
                    mLoadMoreListener.onLoadMore();
                }
            }
        });
    }

    public void setLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    public void addHeaderView(View view) {
        mHeaders.add(view);
    }

    public void addFooterView(View view) {
        mFooters.add(view);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // null clears the adapter; otherwise getAdapter later returns the wrapper, not the adapter
        // passed in.
        super.setAdapter(adapter == null ? null : new WrapAdapter(adapter));
    }

    public void setLoadingMore(boolean loadingMore) {
        mLoadingMore = loadingMore;
    }

    public boolean isLoadingMore() {
        return mLoadingMore;
    }

    public void setIsNoMoreData(boolean noMoreData) {
        mNoMoreData = noMoreData;
    }

    /** Ends a load; with notify the list is redrawn with the items added. */
    public void loadMoreComplete(boolean notify) {
        mLoadingMore = false;
        if (notify && getAdapter() != null) {
            // Notifies the wrapper, so headers, items and footers are all bound again.
            getAdapter().notifyDataSetChanged();
        }
    }

    /** Header i has view type Integer.MIN_VALUE + i, footer i has Integer.MIN_VALUE + 1000 + i; the items keep their own types. */
    private class WrapAdapter extends Adapter<ViewHolder> {
        private final Adapter mInner;

        WrapAdapter(Adapter inner) {
            mInner = inner;
            // Inner position 0 becomes wrapper position mHeaders.size(), so every reported range
            // is moved past the headers.
            mInner.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    notifyItemRangeChanged(positionStart + mHeaders.size(), itemCount);
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                    notifyItemRangeChanged(positionStart + mHeaders.size(), itemCount, payload);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(positionStart + mHeaders.size(), itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(positionStart + mHeaders.size(), itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    // With 2 headers, a move from inner 3 to inner 5 is reported as 5 to 7.
                    notifyItemMoved(fromPosition + mHeaders.size(), toPosition + mHeaders.size());
                }
            });
        }

        @Override
        public int getItemCount() {
            // Header and footer counts are read from the lists on each call.
            return mHeaders.size() + mInner.getItemCount() + mFooters.size();
        }

        @Override
        public int getItemViewType(int position) {
            // With 2 headers and 5 items: position 1 gives item -1, a header, of type MIN_VALUE +
            // 1. Position 8 gives item 6, the second footer, of type MIN_VALUE + 1001. Position 4
            // gives inner item 2, which keeps the inner adapter's type.
            int item = position - mHeaders.size();
            if (item < 0) {
                return Integer.MIN_VALUE + position;
            }
            if (item >= mInner.getItemCount()) {
                return Integer.MIN_VALUE + 1000 + (item - mInner.getItemCount());
            }
            return mInner.getItemViewType(item);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The footer range is checked first, and type MIN_VALUE + 1000 + i maps back to footer
            // index i.
            if (viewType >= Integer.MIN_VALUE + 1000 && viewType < Integer.MIN_VALUE + 1000 + mFooters.size()) {
                return new ViewHolder(mFooters.get(viewType - Integer.MIN_VALUE - 1000)) {};
            }
            // A type below MIN_VALUE plus the header count maps to header index i. Any type
            // outside both ranges goes to the inner adapter.
            if (viewType < Integer.MIN_VALUE + mHeaders.size()) {
                return new ViewHolder(mHeaders.get(viewType - Integer.MIN_VALUE)) {};
            }
            return mInner.onCreateViewHolder(parent, viewType);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(ViewHolder holder, int position) {
            int item = position - mHeaders.size();
            // Headers and footers have nothing to bind; only item positions reach the inner
            // adapter, shifted back by the header count.
            if (item >= 0 && item < mInner.getItemCount()) {
                mInner.onBindViewHolder(holder, item);
            }
        }
    }
}
