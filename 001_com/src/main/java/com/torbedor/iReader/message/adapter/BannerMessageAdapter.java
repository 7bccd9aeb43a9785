/*
 * Binds banner-style messages into reusable list rows; each message is a map holding a title, a
 * publish time, a read flag and an optional banner URL. The base adapter calls initViewHolder and
 * then bindView for each row. initViewHolder caches the row's widgets in a holder stored as the
 * view tag and resets them, and bindView fills them. The banner image comes from the bitmap cache
 * when a live copy is there; otherwise the loader requests it, and the result is set only if the
 * row still shows the same URL.
 */
package com.torbedor.iReader.message.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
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

public class BannerMessageAdapter extends BaseMessageAdapter {

    /**
     * Widget references kept in the row's tag, so findViewById runs once per inflated view.
     */
    private class BannerHolder {
        private ImageView icon; // 消息缩略图标
        private TextView title; // 标题
        private TextView time; // 发布时间
        private ImageView redPoint; // 未读小红点
    }

    /**
     * Set by initViewHolder for the row being prepared and read right after by bindView. It
     * changes with every row, so it is valid only between those two calls.
     */
    private BannerHolder holder;

    public BannerMessageAdapter(Context context, List<? extends Map<String, ?>> items, int layoutResId) {
        super(context, items, layoutResId);
    }

    @Override
    public void initViewHolder(View view) {
        holder = (BannerHolder) view.getTag();
        if (holder == null) {
            holder = new BannerHolder();
            holder.icon = (ImageView) view.findViewById(R.id.message_banner);
            holder.title = (TextView) view.findViewById(R.id.common_title);
            holder.time = (TextView) view.findViewById(R.id.common_time);
            holder.redPoint = (ImageView) view.findViewById(R.id.remind_red_point);

            view.setTag(holder);
        }
        // Resets state a recycled row may carry from its previous item, since bindView may hide
        // these widgets or show the red point.
        holder.title.setVisibility(View.VISIBLE);
        holder.time.setVisibility(View.VISIBLE);

        holder.title.setTextColor(0xFF333333);

        holder.redPoint.setVisibility(View.GONE);
    }

    @Override
    public void bindView(int position, View view) {
        Map<String, ?> item = getItems().get(position);

        String title = (String) item.get("title");
        String time = (String) item.get("publish_time");
        // Unboxing cast: the map must hold an Integer under "is_read", or this throws.
        int isRead = (int) item.get("is_read");

        String bannerUrl = "";
        // A missing URL becomes an empty string, so the tag and hashCode below never see null.
        if (!((item.get("banner_url") == null))) {
            bannerUrl = (String) item.get("banner_url");
        }

        // Captured as a local because the image callback may run after the holder field has moved
        // on to another row.
        final BannerHolder viewHolder = holder;
        viewHolder.title.setText(title);
        viewHolder.time.setText(time);

        // The tag records which URL this row now shows; the callback compares against it.
        viewHolder.icon.setTag(bannerUrl);
        // The cache file name is the cache directory plus the URL's hash code, so the same URL
        // always maps to the same file.
        String iconPath = PATH.getCacheDir() + bannerUrl.hashCode();
        Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(iconPath);
        if (!BitmapUtil2.isRecycled(bitmap)) {
            viewHolder.icon.setImageBitmap(bitmap);
        } else {
            // Clears the old bitmap so a recycled row does not show the previous item's banner
            // while the new one loads.
            viewHolder.icon.setImageDrawable(null);
            VolleyLoader.getInstance().get(bannerUrl, iconPath, new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley error) {
                    LOG.D("TAG", "获取图片失败");
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    String iconPath = (String) viewHolder.icon.getTag();
                    // Drops the result when its bitmap is recycled or when the row has since been
                    // rebound to a different URL.
                    if (BitmapUtil2.isRecycled(response.mBitmap) || (!response.getRequestUrl().equals(iconPath))) {
                        return;
                    }
                    viewHolder.icon.setImageBitmap(response.mBitmap);
                }
            });
        }


        if (isRead == 1) {
            // 已读
            holder.redPoint.setVisibility(View.INVISIBLE);
            holder.title.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
        } else {
            // 未读
            holder.redPoint.setVisibility(View.VISIBLE);
            holder.title.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
        }

        // Runs after the text is set; a blank title or time is hidden, and initViewHolder makes
        // them visible again on reuse.
        hideIfBlank(viewHolder.title);
        hideIfBlank(viewHolder.time);

    }
}
