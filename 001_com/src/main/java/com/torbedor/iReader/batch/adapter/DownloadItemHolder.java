/*
 * Base holder for rows of the download lists. It takes the child views built by
 * DownloadItemLayout, stores them under its own field names, and leaves filling them to bindData
 * in subclasses. After binding, the adapters set an ItemActionListener so subclasses can report
 * taps, checks and refreshes back.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.plugin.PluginRely;

/**
 * 下载管理页面 ViewHolder
 */
abstract class DownloadItemHolder<T extends DownloadData> extends RecyclerView.ViewHolder {

    /**
     * Pixel sizes are resolved through PluginRely once, when the class is first loaded.
     */
    public static final int ITEM_WIDTH = PluginRely.getDimen(R.dimen.menu_setting_item_width_80);
    public static final int MANAGE_VIEW_HEIGHT = PluginRely.getDimen(R.dimen.download_manage_view_height);
    public static final int PADDING_LARGE = PluginRely.getDimen(R.dimen.dp_20);
    public static final int PADDING_MEDIUM = PluginRely.getDimen(R.dimen.dp_16);
    public static final int LINE_HEIGHT = PluginRely.getDimen(R.dimen.menu_setting_lineitem_height_60);
    public static final int DIVIDER_HEIGHT = PluginRely.getDimen(R.dimen.dp_1);
    /**
     * The divider stroke is capped at 2 pixels: a 3-pixel divider height gives a stroke of 2, and
     * a 1-pixel one gives 1.
     */
    public static final int DIVIDER_STROKE = Math.min(2,DIVIDER_HEIGHT);

    ImageView thumbView;
    TextView titleView;
    TextView subtitleView;
    TextView sizeView;
    TextView statusView;
    BookCoverView coverView;
    ImageView iconView;
    protected ThreeStateCheckBox checkBox;
    LinearLayout itemContainer;
    View divider;

    Context context;

    /**
     * Field names differ from the layout's: statusIcon becomes thumbView, nameView subtitleView,
     * statusText sizeView, countView statusView and moreView iconView.
     */
    DownloadItemHolder(Context context, DownloadItemLayout layout) {
        super(layout);
        this.context = context;
        thumbView = layout.statusIcon;
        titleView = layout.titleView;
        subtitleView = layout.nameView;
        sizeView = layout.statusText;
        statusView = layout.countView;
        coverView = layout.cover;
        iconView = layout.moreView;
        itemContainer = layout.contentLayout;
        divider = layout.divider;
        checkBox = layout.checkBox;
    }

    /**
     * Null until setListener is called; the adapters in this package set it on each bind.
     */
    protected ItemActionListener listener;

    interface ItemActionListener<T> {
        void onRefresh();

        void onItemClick(T item);

        void onItemCheck(T item);
    }


    /**
     * Receives the holder itself, the row's data and the adapter's current edit mode.
     */
    abstract void bindData(DownloadItemHolder viewHolder, T data, boolean editMode);

    void setListener(ItemActionListener listener) {
        this.listener = listener;
    }
}
