/*
 * Feeds a list view with download rows for chapters or comic items. Before any row is shown, the
 * constructor marks as status 2 every item that is already downloaded or that already has a task
 * or a cached page. getView makes a holder only when no recycled view is passed in, keeps it in
 * the view's tag, and rebinds it on each call through bindItem.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.cartoon.download.PaintHeadCache;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.List;

/**
 * The adapter keeps the caller's list object and does not copy it.
 */
public class DownloadAdapter<T extends DownloadData> extends BaseAdapter {

    private Context context;
    private List<T> items;

    /**
     * items must be non-null here, since the loop below walks it; getCount alone copes with a null
     * list.
     */
    public DownloadAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;

        //补全 item 的 check 状态
        for (T data : this.items) {
            // Status 4 counts as downloaded and leads to check status 2.
            boolean isDownloaded = data.downloadStatus == 4;
            boolean isTaskExist = false;
            if (!StringUtil.isEmpty(data.getBookId())) {
                if (data instanceof ChapterBean) {
                    // For chapters the book id must parse as an int; if parsing or the lookup
                    // throws, the item is treated as having no task.
                    try {
                        isTaskExist = BatchDownloaderManager.instance().isTaskExist(Integer.parseInt(data.getBookId()), data.getChapterId(), data.getType());
                    } catch (Exception e) {
                        isTaskExist = false;
                    }
                } else if (data instanceof CartoonPaint) {
                    // For comic items a non-empty cached page for the book and chapter counts as
                    // an existing task. Other types depend only on downloadStatus.
                    isTaskExist = !StringUtil.isEmpty(PaintHeadCache.getInstance().getPage(data.getBookId(), data.getChapterId()));
                }
            }
            // Items that match neither condition keep whatever check status they already had.
            if (isDownloaded || isTaskExist) {
                data.mCheckStatus = 2;
            }
        }
    }

    @Override
    public int getCount() {
        // A null list yields 0 rows, so the list view never calls getItem or getView.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DownloadItemHolder2 holder;
        View view;

        DownloadData item = items.get(position);
        // The holder type is chosen from the item at the position that first needs a new view;
        // recycled views keep the holder stored in their tag.
        if (convertView == null) {
            holder = createHolder(context, (T) item);
            view = holder.itemView;
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (DownloadItemHolder2) view.getTag();
        }

        // The holder passes itself as the first argument and is rebound on every call, new or
        // recycled.
        holder.bindItem(holder, item);
        return view;
    }

    /**
     * The row is built in code as a vertical LinearLayout with 10 dip left and 16 dip right
     * padding. ChapterBean items get a ChapterSelectViewHolder and every other item gets a
     * PaintViewHolder.
     */
    private DownloadItemHolder2 createHolder(Context context, T item) {
        LinearLayout itemView = new LinearLayout(context);
        itemView.setOrientation(LinearLayout.VERTICAL);
        int paddingLeft = Util.dipToPixel(context, 10);
        int paddingRight = Util.dipToPixel(context, 16);
        itemView.setPadding(paddingLeft, 0, paddingRight, 0);
        // AbsListView.LayoutParams is needed because the row is placed directly into a list view.
        itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (item instanceof ChapterBean) {
            return new ChapterSelectViewHolder(itemView, context);
        } else {
            return new PaintViewHolder(itemView, context);
        }
    }

}
