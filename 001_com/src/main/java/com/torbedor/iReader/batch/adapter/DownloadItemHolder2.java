/*
 * Base for list-row holders keyed by a DownloadData type: subclasses bind an item into the row and
 * report whether that item can be selected.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

import com.torbedor.iReader.batch.model.DownloadData;

abstract class DownloadItemHolder2<T extends DownloadData> extends RecyclerView.ViewHolder {

    DownloadItemHolder2(LinearLayout itemView, Context context) {
        super(itemView);
    }


    abstract void bindItem(DownloadItemHolder2 holder, T data);

    abstract boolean isSelectable(T data);
}
