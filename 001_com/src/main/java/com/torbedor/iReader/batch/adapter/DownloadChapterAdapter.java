/*
 * Backs a RecyclerView that lists downloaded chapters, either audio chapters (ChapterBean) or
 * cartoon paints (CartoonPaint). Each item has a check status, where 1 means checked and 0
 * unchecked. setItems swaps in a new list and carries over or forces check marks, the view type
 * picks a ChapterItemHolder or PaintItemBinder, and each bind attaches a listener that routes taps
 * to the DownloadDetailPresenter. In edit mode a check change recounts the checked items and
 * reports whether all are checked; outside edit mode the same tap opens the chapter. setEditMode
 * and selectAll change every item's status at once and report the new count.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.batch.presenter.DownloadDetailPresenter;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.CartoonUtils;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.voice.entity.ChapterBean;

import cartoon.track.DownloadStats;

import java.util.ArrayList;
import java.util.List;

public class DownloadChapterAdapter<T extends DownloadData> extends RecyclerView.Adapter {

    /**
     * Null until the first setItems call; getCheckedCount, updateSelectAll, selectAll and
     * getCheckedItems iterate it with no null check, so setItems must run first.
     */
    private List<T> items;
    /**
     * Decides what a check tap does in the bound listeners and is passed to bindData; it changes
     * only through setEditMode, which rebinds every row.
     */
    private boolean editMode = false;
    private Context context;
    /**
     * Set to 0, or to the number of items checked by selectAll, before being reported;
     * getCheckedCount does not read it and recounts the list instead.
     */
    private int checkedCount;

    private static final int TYPE_CHAPTER = 1;

    private static final int TYPE_PAINT = 2;

    private DownloadDetailPresenter presenter;

    public DownloadChapterAdapter(Context context, DownloadDetailPresenter presenter) {
        this.context = context;
        this.presenter = presenter;
    }

    // Carries the check state of the current items over to the new list
    public void setItems(List<T> otherItems, boolean defCheck) {
        // With no previous list the new one is adopted as is, so defCheck has no effect and each
        // item keeps the status it arrived with.
        if (items == null || items.isEmpty()) {
            items = otherItems;
        } else {
            if (defCheck) {
                // defCheck marks every new item checked and ignores the old statuses.
                for (T other : otherItems) {
                    other.setCheckStatus(1);
                }
            } else {
                // Otherwise each new item takes the status of the first old item that checkEquals
                // matches, and a new item with no match keeps its own. Example: old [A checked, B
                // unchecked] and new [B, C] give B unchecked and C unchanged.
                for (T other : otherItems) {
                    for (T origin : items) {
                        if (other.checkEquals(origin)) {
                            other.setCheckStatus(origin.getCheckedStatus());
                            break;
                        }
                    }
                }
            }
            // The list is replaced, not merged, and this method makes no notify call on the
            // adapter.
            this.items = otherItems;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // VoiceAlbumInfo and every type other than CartoonPaint map to TYPE_CHAPTER, so only
        // CartoonPaint items get the paint holder.
        if (items.get(position) instanceof VoiceAlbumInfo) {
            return TYPE_CHAPTER;
        } else if (items.get(position) instanceof CartoonPaint) {
            return TYPE_PAINT;
        } else {
            return TYPE_CHAPTER;
        }
    }

    /**
     * Each holder gets its own DownloadItemLayout; an unknown view type falls back to the chapter
     * holder.
     */
    public DownloadItemHolder createItemHolder(ViewGroup parent, int viewType) {
        DownloadItemLayout layout = new DownloadItemLayout(context);
        switch (viewType) {
            case TYPE_CHAPTER:
                return new ChapterItemHolder(context, layout);
            case TYPE_PAINT:
                return new PaintItemBinder(context, layout);
            default:
                return new ChapterItemHolder(context, layout);
        }
    }

    /**
     * The listener is replaced on every bind because RecyclerView reuses holders across positions,
     * and its callbacks read items and editMode when they fire. The holder cast relies on the view
     * type for this position having produced the matching holder class.
     */
    public void bindItemHolder(DownloadItemHolder viewHolder, int position) {
        DownloadData data = items.get(position);
        if (data instanceof ChapterBean) {
            ChapterItemHolder itemDecorator = (ChapterItemHolder) viewHolder;
            itemDecorator.bindData(viewHolder, (ChapterBean) data, editMode);
            viewHolder.setListener(new DownloadItemHolder.ItemActionListener<ChapterBean>() {
                @Override
                public void onRefresh() {
                    // A refresh from the holder re-reports the checked count and the all-checked
                    // state to the presenter.
                    notifyCheckedCount();
                    updateSelectAll();
                }

                @Override
                public void onItemClick(ChapterBean item) {
                    if (item != null) {
                        presenter.showChapter(item);
                    }
                }

                @Override
                public void onItemCheck(ChapterBean item) {
                    if (!editMode) {
                        if (item == null) {
                            return;
                        }
                        // Collects the mChapterId of every item in list order as a JSON array and
                        // passes it with the tapped id to the player; the cast requires each item
                        // in the list to be a ChapterBean.
                        JSONArray jsonArray = new JSONArray();
                        for (T album : items) {
                            jsonArray.add(((ChapterBean) album).mChapterId);
                        }
                        String subInfo = jsonArray.toString();
                        presenter.openClubPlayer(item.mChapterId, subInfo);
                    } else {
                        // In edit mode the tap has already changed the item, so only the count and
                        // the select-all state are pushed.
                        notifyCheckedCount();
                        updateSelectAll();
                    }
                }
            });
        } else if (data instanceof CartoonPaint) {
            PaintItemBinder itemDecorator = (PaintItemBinder) viewHolder;
            itemDecorator.bindData(viewHolder, (CartoonPaint) data, editMode);
            viewHolder.setListener(new DownloadItemHolder.ItemActionListener<CartoonPaint>() {

                @Override
                public void onRefresh() {
                    notifyCheckedCount();
                    updateSelectAll();
                }

                @Override
                public void onItemClick(CartoonPaint item) {
                    if (item != null) {
                        presenter.showChapter(item);
                        DownloadStats.clickChapterDelete(item.getBookId());
                    }
                }

                @Override
                public void onItemCheck(CartoonPaint item) {
                    if (!editMode) {
                        if (item == null) {
                            return;
                        }
                        // A cartoon id is needed to open the reader, and Integer.parseInt throws
                        // NumberFormatException if it is not a decimal number.
                        if (!StringUtil.isEmpty(item.mCartoonId)) {
                            CartoonUtils.openCartoon(Integer.parseInt(item.mCartoonId), item.mPaintId, 1);
                            DownloadStats.clickChapterContent(item.mCartoonId, item.mPaintId);
                        }

                    } else {
                        notifyCheckedCount();
                        updateSelectAll();
                    }
                }
            });
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemHolder((DownloadItemHolder) holder, position);
    }


    @Override
    public int getItemCount() {

        return items != null ? items.size() : 0;
    }

    public int getCheckedCount() {
        int count = 0;
        // Counts status 1 only; statuses 1, 0, 1 give 2.
        for (T item : items) {
            if (item.getCheckedStatus() == 1) {
                count++;
            }
        }
        return count;
    }

    private void updateSelectAll() {
        // Stops at the first status 0 and passes the result to presenter.setLoading; an empty list
        // gives true.
        boolean isAll = true;
        for (T item : items) {
            if (item.getCheckedStatus() == 0) {
                isAll = false;
                break;
            }
        }
        presenter.setLoading(isAll);
    }

    private void notifyCheckedCount() {
        presenter.showProgress(getCheckedCount());
    }

    public void clearCheckedCount() {
        checkedCount = 0;
    }

    public void setEditMode(boolean editMode) {
        // With no list the call is ignored and editMode keeps its old value.
        if (items == null) return;
        this.editMode = editMode;
        // Leaving edit mode unchecks every item and reports a count of 0.
        if (!editMode) {
            for (T album : items) {
                album.setCheckStatus(0);
            }
            checkedCount = 0;
            presenter.showProgress(checkedCount);
        }
        // Rebinds all rows so the holders pick up the new editMode.
        notifyDataSetChanged();
    }

    /**
     * Sets every status to 1 or 0 and reports items.size() or 0; it does not notify the adapter of
     * the change.
     */
    public void selectAll(boolean isAll) {
        checkedCount = 0;
        for (T item : items) {
            item.setCheckStatus(isAll ? 1 : 0);
            if (isAll) {
                checkedCount++;
            }
        }
        presenter.showProgress(checkedCount);
    }

    /**
     * Returns a new list of the status-1 items in list order; any other status is skipped.
     */
    public List<DownloadData> getCheckedItems() {
        List<DownloadData> downloadItems = new ArrayList<>();
        for (T item : items) {
            if (item.getCheckedStatus() != 1) {
                continue;
            }
            downloadItems.add(item);
        }
        return downloadItems;
    }
}
