/*
 * Binds subscription messages (followed accounts) from a list of string-keyed maps into
 * message-center rows. initViewHolder caches the row's child views in a ViewHolder, keeps it as
 * the view's tag, and stores it in the viewHolder field. It also resets visibility, the red dot
 * and the checkbox. bindView then reads that same field, so it must follow initViewHolder for the
 * same row view. bindView fills the text from map entries, chooses the avatar source and the read
 * or unread styling, hides blank fields and, in selection mode, connects the checkbox to the base
 * adapter's listener.
 */
package com.torbedor.iReader.message.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.extension.view.CircleImageView;

import java.util.List;
import java.util.Map;

/**
 * 备注：订阅消息（账号关注）
 */
public class SubscribeMessageAdapter extends BaseMessageAdapter {
    /**
     * Holds the row most recently passed to initViewHolder; bindView reads this field instead of
     * the view's tag, so both calls must be for the same row.
     */
    private ViewHolder viewHolder;
    public static final String SUBSCRIBE_FEED_TYPE = "subscribe_feed";
    /**
     * Only messages whose type equals this value get their avatar URL loaded; every other type
     * shows the local default icon.
     */
    public static final String SUBSCRIBE_FEED_PUSH_TYPE = "subscribe_feed_push";

    public SubscribeMessageAdapter(Context context, List<? extends Map<String, ?>> data, int resource) {
        super(context, data, resource);
    }

    @Override
    public void initViewHolder(View convertView) {
        // A recycled row view already carries its holder as its tag, so the findViewById lookups
        // run once per view rather than on every bind.
        viewHolder = (ViewHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.avatarImage = (CircleImageView) convertView.findViewById(R.id.common_icon);
            viewHolder.nickText = (TextView) convertView.findViewById(R.id.remind_author_nick);
            viewHolder.descText = (TextView) convertView.findViewById(R.id.remind_desc);
            viewHolder.contentText = (TextView) convertView.findViewById(R.id.remind_content);
            viewHolder.timeText = (TextView) convertView.findViewById(R.id.remind_time);
            viewHolder.sourceText = (TextView) convertView.findViewById(R.id.remind_source);
            viewHolder.redPoint = (ImageView) convertView.findViewById(R.id.remind_red_point);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.message_checkbox);
            viewHolder.descTagText = (TextView) convertView.findViewById(R.id.remind_desc_tag);
            convertView.setTag(viewHolder);
        }

        // 初始化布局，防止复用问题
        viewHolder.avatarImage.setVisibility(View.VISIBLE);
        viewHolder.contentText.setVisibility(View.VISIBLE);
        viewHolder.timeText.setVisibility(View.VISIBLE);
        viewHolder.sourceText.setVisibility(View.VISIBLE);
        viewHolder.nickText.setVisibility(View.VISIBLE);
        viewHolder.descText.setVisibility(View.VISIBLE);
        viewHolder.descTagText.setVisibility(View.VISIBLE);

        // The red dot and checkbox start hidden and unchecked; bindView shows them again only for
        // unread rows or in selection mode.
        viewHolder.redPoint.setVisibility(View.GONE);
        viewHolder.checkBox.setChecked(false);
        viewHolder.checkBox.setVisibility(View.GONE);
    }

    @Override
    public void bindView(final int position, View convertView) {

        // Each value is cast to String, and is_read is unboxed from Integer, so a map entry of
        // another type throws ClassCastException; absent keys fall back to empty text or to 0,
        // which means unread.
        Map<String, ?> map = getItems().get(position);
        // 推文内容
        String contentFormat = (String) (map.get("contentFormat") != null ? map.get("contentFormat") : "");
        // 发布时间
        String publishTime = (String) (map.get("publish_time") != null ? map.get("publish_time") : "");
        // 来源
        String source = (String) (map.get("source") != null ? map.get("source") : "");
        // 头像
        String avatar = (String) (map.get("avatar") != null ? map.get("avatar") : "");
        // 昵称
        String nick = (String) (map.get("nick") != null ? map.get("nick") : "");
        // 扩展字段
        String ext = (String) (map.get("ext") != null ? map.get("ext") : "");
        // 描述
        String act = (String) (map.get("act") != null ? map.get("act") : "");
        // 文案
        String label = (String) (map.get("label") != null ? map.get("label") : "");
        // 消息类型
        String type = (String) (map.get("type") != null ? map.get("type") : "");
        // 是否已读
        int is_read = (map.get("is_read") != null ? (int) map.get("is_read") : 0);

        ViewHolder holder = viewHolder;

        // Example: type subscribe_feed_push with a non-empty avatar loads that URL; type
        // subscribe_feed, or an empty avatar, sets notify_left_icon, which also replaces any image
        // left by a recycled row.
        if (!StringUtil.isEmpty(type) && SUBSCRIBE_FEED_PUSH_TYPE.equals(type) && !StringUtil.isEmpty(avatar)) {
            ZyImageLoader.getInstance().get(holder.avatarImage, avatar, 0, 0, (android.graphics.Bitmap.Config) null);
        } else {
            holder.avatarImage.setImageResource(R.drawable.notify_left_icon);
        }
        holder.nickText.setText(nick);
        holder.descText.setText(act);
        holder.descText.setTextColor(0x59222222);
        holder.descTagText.setText(label);
        holder.contentText.setText(contentFormat);
        holder.timeText.setText(publishTime);
        holder.sourceText.setText(source);

        // Both branches set the color filter, red dot and text colors because initViewHolder does
        // not reset them, and a recycled row would otherwise keep the previous item's styling.
        // Only is_read equal to 1 counts as read; any other value gets the unread style.
        if (is_read == 1) {
            viewHolder.redPoint.setVisibility(View.GONE);
            viewHolder.avatarImage.setColorFilter(APP.getResources().getColor(R.color.color_common_text_tertiary),
                    PorterDuff.Mode.SRC_ATOP);
            viewHolder.nickText.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
            viewHolder.descText.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
            viewHolder.contentText.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
        } else {
            viewHolder.avatarImage.clearColorFilter();
            viewHolder.redPoint.setVisibility(View.VISIBLE);
            viewHolder.nickText.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
            viewHolder.descText.setTextColor(0x59222222);
            viewHolder.contentText.setTextColor(0xff222222);
        }

        //文案为空时隐藏后面对应布局
        hideIfBlank(holder.descText);

        hideIfBlank(holder.contentText);
        hideIfBlank(holder.timeText);
        hideIfBlank(holder.sourceText);
        hideIfBlank(holder.descTagText);

        // Computed after the hideIfBlank calls so it reads descText's final visibility; the
        // content gets the top padding only when the description line is shown, otherwise 0.
        int padding = 0;
        if (holder.descText.getVisibility() != View.GONE) {
            padding = (int) convertView.getResources().getDimension(R.dimen.message_item_text_top_padding);
        }
        holder.contentText.setPadding(0, padding, 0, 0);

        // In selection mode the checkbox shows the map's is_selected flag, which must be a Boolean
        // when present, and a click passes this row's position to the base adapter's listener if
        // one is set.
        if (isSelectionMode()) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            Object isSelectedObj = map.get("is_selected");
            boolean isSelected = isSelectedObj != null ? ((Boolean) isSelectedObj).booleanValue() : false;
            viewHolder.checkBox.setChecked(isSelected);
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(position);
                    }
                }
            });
        } else {
            // Clearing the click listener keeps a recycled row from reporting the position it was
            // last bound with.
            viewHolder.checkBox.setChecked(false);
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.checkBox.setOnClickListener(null);
        }
    }

    /**
     * Child views of one row, created once in initViewHolder and reused through the view's tag.
     */
    private class ViewHolder {
        private CircleImageView avatarImage;
        private TextView nickText;
        private TextView descText;
        private TextView contentText;
        private TextView timeText;
        private TextView sourceText;
        private ImageView redPoint;
        private CheckBox checkBox;
        private TextView descTagText;
    }
}
