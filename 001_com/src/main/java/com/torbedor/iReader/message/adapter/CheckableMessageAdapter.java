/*
 * Binds message maps into list rows with an icon, a title, a time, an unread marker and a check
 * box that appears only in selection mode. initViewHolder caches and resets the row's widgets, and
 * bindView fills them from the item. The icon comes from the bitmap cache, or is fetched and
 * applied only if the row still shows that address. In selection mode the check box reflects the
 * item's "is_selected" value, and a tap reports the row position to the registered listener.
 */
package com.torbedor.iReader.message.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.LOG;

import java.util.List;
import java.util.Map;

/**
 * 带前面选择框的消息列表
 *
 */
public class CheckableMessageAdapter extends BaseMessageAdapter {

    /**
     * Widget references kept in the row's tag, so each lookup happens once per inflated view.
     */
    private class CheckableHolder {

        private ImageView icon; // 图标
        private TextView title; // 标题
        private TextView time; // 发布时间
        private ImageView redPoint; // 未读小红点
        private CheckBox checkBox;// 选框
    }

    /**
     * Written by initViewHolder and read immediately by bindView for the same row; it is
     * overwritten for every row.
     */
    private CheckableHolder holder;

    public CheckableMessageAdapter(Context context, List<? extends Map<String, ?>> items, int layoutResId) {
        super(context, items, layoutResId);
    }

    @Override
    public void initViewHolder(View view) {

        holder = (CheckableHolder) view.getTag();
        if (holder == null) {
            holder = new CheckableHolder();
            holder.icon = (ImageView) view.findViewById(R.id.common_icon);
            holder.title = (TextView) view.findViewById(R.id.common_title);
            holder.time = (TextView) view.findViewById(R.id.common_time);
            holder.redPoint = (ImageView) view.findViewById(R.id.remind_red_point);
            holder.checkBox = (CheckBox) view.findViewById(R.id.message_checkbox);

            view.setTag(holder);
        }
        holder.title.setVisibility(View.VISIBLE);
        holder.time.setVisibility(View.VISIBLE);

        holder.redPoint.setVisibility(View.GONE);

        // Unchecked and hidden by default; bindView shows it again only in selection mode.
        holder.checkBox.setChecked(false);
        holder.checkBox.setVisibility(View.GONE);
    }

    @Override
    public void bindView(final int position, View view) {

        Map<String, ?> item = getItems().get(position);

        String title = (String) item.get("title");
        String summary = (String) item.get("content");
        String time = (String) item.get("publish_time");
        // The "icon" value must be present, since its hashCode is taken below.
        String iconAddr = (String) item.get("icon");
        // Unboxing cast: "is_read" must hold an Integer, or this throws.
        int isRead = (int) item.get("is_read");

        // Captured locally because the callback may fire after the holder field points to another
        // row.
        final CheckableHolder viewHolder = holder;
        viewHolder.title.setText(title);
        viewHolder.time.setText(time);

        // The tag holds the address this row now shows, so late responses for an older address can
        // be told apart.
        viewHolder.icon.setTag(iconAddr);
        // The cache file is the cache directory plus the address's hash code, so one address
        // always maps to one file.
        String iconPath = PATH.getCacheDir() + iconAddr.hashCode();
        Bitmap iconBitmap = VolleyLoader.getInstance().getCachedBitmap(iconPath);
        if (!BitmapUtil2.isRecycled(iconBitmap)) {
            LOG.D("TAG", "使用缓存图片");
            viewHolder.icon.setImageBitmap(iconBitmap);
        } else {
            LOG.D("TAG", "获取网络图片");
            // Clears the recycled row's old icon while the new one loads.
            viewHolder.icon.setImageDrawable(null);
            VolleyLoader.getInstance().get(iconAddr, iconPath, new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley error) {
                    LOG.D("TAG", "获取图片失败");
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    String iconPath = (String) viewHolder.icon.getTag();
                    // Ignores recycled bitmaps and responses whose request URL no longer matches
                    // the row's tag.
                    if (BitmapUtil2.isRecycled(response.mBitmap) || (!response.getRequestUrl().equals(iconPath))) {
                        return;
                    }
                    viewHolder.icon.setImageBitmap(response.mBitmap);
                }
            });
        }

        if (isRead == 1) {
            // 已读
            holder.redPoint.setVisibility(View.GONE);
            holder.title.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
        } else {
            // 未读
            holder.redPoint.setVisibility(View.VISIBLE);
            holder.title.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
        }

        // Hides a time or title that is empty or only spaces.
        hideIfBlank(viewHolder.time);
        hideIfBlank(viewHolder.title);

        if (isSelectionMode()) {
            holder.checkBox.setVisibility(View.VISIBLE);
            Object selected = item.get("is_selected");
            // A missing "is_selected" key means unselected; a present value must be a Boolean.
            boolean isSelected = selected != null ? (boolean) selected : false;
            holder.checkBox.setChecked(isSelected);
            // The listener gets the position captured at bind time. Rebinding a recycled row
            // replaces this listener with one for the row's new position.
            holder.checkBox.setOnClickListener(new android.view.View.OnClickListener() { // CheckBox点击回调
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(position);
                    }
                }
            });
        } else {
            // Clearing the listener stops a recycled row from reporting clicks after selection
            // mode ends.
            holder.checkBox.setChecked(false);
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setOnClickListener(null);
        }
    }
}
