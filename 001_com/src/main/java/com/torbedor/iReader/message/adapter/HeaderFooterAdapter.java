/*
 * Wraps a RecyclerView adapter and adds an optional header view at position 0 and an optional
 * footer view at the last position. Positions between them are shifted down by one when a header
 * exists, then passed to the wrapped adapter for view type, creation and binding. Header and
 * footer rows get their own view types and fixed holders that are never bound. Attach, detach and
 * recycle callbacks go straight to the wrapped adapter, so it must be non-null for those calls and
 * for getItemViewType.
 */
package com.torbedor.iReader.message.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class HeaderFooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Checked before delegating, so the wrapped adapter's own view types must not use this value
     * or the next one.
     */
    private static final int VIEW_TYPE_HEADER = 101;
    private static final int VIEW_TYPE_FOOTER = VIEW_TYPE_HEADER + 1;

    private RecyclerView.Adapter wrappedAdapter;
    private View headerView;
    private View footerView;

    public HeaderFooterAdapter(RecyclerView.Adapter adapter) {
        wrappedAdapter = adapter;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            // The same header view instance backs every header holder created.
            return new FixedViewHolder(headerView);
        }
        if (viewType == VIEW_TYPE_FOOTER) {
            return new FixedViewHolder(footerView);
        }
        if (wrappedAdapter != null) {
            return wrappedAdapter.onCreateViewHolder(parent, viewType);
        }
        // Reached only when no adapter is wrapped and the type is neither header nor footer.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer rows hold fixed views, so there is nothing to bind.
        if (isHeaderPosition(position) || isFooterPosition(position)) {
            return;
        } else if (wrappedAdapter != null) {
            if (hasHeader()) {
                // Maps the outer position to the wrapped one: with a header, outer 1 becomes
                // wrapped 0.
                position--;
            }
            wrappedAdapter.onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (isHeaderPosition(position) || isFooterPosition(position)) {
            return;
        } else if (wrappedAdapter != null) {
            if (hasHeader()) {
                position--;
            }
            wrappedAdapter.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public int getItemCount() {
        // Example: a header, three wrapped items and a footer give 5. Position 0 is the header, 1
        // to 3 map to wrapped 0 to 2, and 4 is the footer.
        int itemCount = wrappedAdapter == null ? 0 : wrappedAdapter.getItemCount();

        if (hasHeader()) {
            itemCount++;
        }

        if (hasFooter()) {
            itemCount++;
        }

        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {

        if (isHeaderPosition(position)) {
            return VIEW_TYPE_HEADER;
        } else if (isFooterPosition(position)) {
            return VIEW_TYPE_FOOTER;
        } else {
            // Same shift as in binding, so type and binding use the same wrapped position.
            return wrappedAdapter.getItemViewType(hasHeader() ? position - 1 : position);
        }
    }

    public void setHeaderView(View view) {
        if (hasHeader()) {
            // Only one header is allowed; removeHeaderView must run first.
            throw new IllegalStateException("headview has already exists");
        }
        headerView = view;
        // Every wrapped row shifts down by one, which is reported as an insertion at 0.
        notifyItemInserted(0);
    }

    public void removeHeaderView() {
        if (hasHeader()) {
            headerView = null;
            notifyItemRemoved(0);
        }
    }

    public void setFooterView(View view) {
        if (hasFooter()) {
            throw new IllegalStateException("footerview has already exists");
        }
        footerView = view;
        // footerView is already set here, so getItemCount includes it and getItemCount() - 1 is
        // the footer's new index.
        notifyItemInserted(getItemCount() - 1);
    }

    /** 是否有 headerview */
    public boolean hasHeader() {
        return headerView != null;
    }

    /** 是否有 footerview */
    private boolean hasFooter() {
        return footerView != null;
    }

    /** 是否是首部 */
    private boolean isHeaderPosition(int position) {
        return hasHeader() && position == 0;
    }

    /** 是否是尾部 */
    private boolean isFooterPosition(int position) {
        // Relies on getItemCount counting the footer, so the footer is always the final position.
        return hasFooter() && position == getItemCount() - 1;
    }

    public void setHeaderHeight(int height) {
        // Skips the work when the measured height or the layout params already match the requested
        // height.
        if (headerView != null && headerView.getHeight() != height
                && headerView.getLayoutParams().height != height) {
            ViewGroup.LayoutParams lp = headerView.getLayoutParams();
            lp.height = height;
            headerView.requestLayout();
            // Forces the list to rebind and lay out every row again around the resized view.
            notifyDataSetChanged();
        }
    }

    public void setFooterHeight(int height) {
        if (footerView != null && footerView.getHeight() != height
                && footerView.getLayoutParams().height != height) {
            ViewGroup.LayoutParams lp = footerView.getLayoutParams();
            lp.height = height;
            footerView.requestLayout();
            notifyDataSetChanged();
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Forwarded as is, including for header and footer holders.
        wrappedAdapter.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        wrappedAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        wrappedAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        wrappedAdapter.onViewRecycled(holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        wrappedAdapter.onViewAttachedToWindow(holder);
    }

    public RecyclerView.Adapter getWrappedAdapter() {
        return wrappedAdapter;
    }

    public View getHeaderView() {
        return headerView;
    }

    public View getFooterView() {
        return footerView;
    }

    public static class FixedViewHolder extends RecyclerView.ViewHolder {

        public FixedViewHolder(View itemView) {
            super(itemView);
        }
    }
}
