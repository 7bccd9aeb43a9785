/*
 * Shows the items still downloading and keeps them in step with status reports. setItems copies a
 * non-empty list into the adapter's own list, updateItemStatus either removes the matching entry
 * or stores its new status and rebinds the row, and removeItem and clearItems drop entries. Each
 * holder is tagged on its item view and given the current DownloadListener when it is created.
 * That tag is what lets refreshItem find a visible row by walking the RecyclerView's children.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.presenter.DownloadPresenter;

import app.download.listener.DownloadListener;

import java.util.ArrayList;
import java.util.List;

public class DownloadingAdapter<T extends DownloadData> extends RecyclerView.Adapter {

    public static final String TAG = "h";

    private DownloadPresenter presenter;
    /**
     * The adapter's own list, never null; setItems copies entries into it instead of sharing the
     * caller's list.
     */
    private List<T> items = new ArrayList<>();
    private DownloadListener itemBinder;

    public DownloadingAdapter(DownloadPresenter presenter) {
        this.presenter = presenter;
    }

    public void setItems(List<T> otherItems) {
        // A null or empty list is ignored and the old rows stay, so clearItems is the way to empty
        // the adapter.
        if (otherItems != null && !otherItems.isEmpty()) {
            items.clear();
            for (int k = 0; k < otherItems.size(); k++) {
                items.add(otherItems.get(k));
            }
            notifyDataSetChanged();
        }
    }

    public void setItemBinder(DownloadListener itemBinder) {
        this.itemBinder = itemBinder;
    }

    public void updateItemStatus(String bookId, int chapterId, int status, int progress) {
        if (items.isEmpty()) return;
        // status 4: the item was deleted
        if (4 == status) {
            // Only the first entry matching bookId and chapterId is removed, and only that
            // position is notified, so later rows shift up by one. Example: with [A, B, C] and B
            // matching, index 1 is removed and C moves to index 1.
            for (int j = 0; j < items.size(); j++) {
                if (items.get(j).checkEquals(bookId, chapterId)) {
                    items.remove(j);
                    notifyItemRemoved(j);
                    break;
                }
            }
        } else {
            for (int i = 0; i < items.size(); i++) {
                T data = items.get(i);
                // Any other status is stored on the first match, the visible row is rebound at
                // once through refreshItem, and the position is then marked changed.
                if (items.get(i).checkEquals(bookId, chapterId)) {
                    data.downloadStatus = status;
                    refreshItem(data);
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Gets the RecyclerView through the presenter and checks only the children currently attached,
     * so an item scrolled out of view is not touched here; the holder is found through the view
     * tag set in createDownloadingHolder.
     */
    public void refreshItem(T downloadData) {
        RecyclerView recyclerView = presenter.getAdapter().getRecyclerView();

        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child != null && child.getTag() instanceof DownloadViewHolder) {
                DownloadViewHolder holder = (DownloadViewHolder) child.getTag();
                if (holder.downloadData.checkEquals(downloadData)) {
                    holder.bind(downloadData, holder);
                    break;
                }
            }
        }
    }

    /**
     * Drops the first entry that checkEquals matches; a null argument or no match leaves the list
     * as it was.
     */
    public void removeItem(DownloadData removeItem) {
        if (removeItem == null) return;
        for (int j = 0; j < items.size(); j++) {
            if (items.get(j).checkEquals(removeItem)) {
                items.remove(j);
                notifyItemRemoved(j);
                break;
            }
        }
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    private void bindDownloadingHolder(DownloadViewHolder viewHolder, int position) {
        T info = items.get(position);
        viewHolder.bind(info, viewHolder);

    }

    /**
     * Tags the view with its holder for refreshItem and gives the holder the listener current at
     * creation time, so setItemBinder has to run before holders are created for them to receive
     * it.
     */
    private DownloadViewHolder createDownloadingHolder(Context context) {
        View itemView = View.inflate(context, R.layout.item_downloading, null);
        DownloadViewHolder holder = new DownloadViewHolder(itemView);
        itemView.setTag(holder);
        holder.setListener(itemBinder);
        return holder;
    }

    /**
     * The view type is ignored and every row uses the same downloading layout.
     */
    public DownloadViewHolder createItemHolder(ViewGroup parent, int viewType) {
        return createDownloadingHolder(parent.getContext());
    }

    public void bindItemHolder(DownloadViewHolder viewHolder, int position) {
        bindDownloadingHolder(viewHolder, position);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemHolder((DownloadViewHolder) holder, position);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

}
