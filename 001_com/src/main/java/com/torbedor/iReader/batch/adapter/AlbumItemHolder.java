/*
 * Binds one voice album into a reused download row. It sets the check box and the edit-mode slide,
 * picks the cover mode and subtitle from the album type, and fills the title and a status line
 * made of the episode count and the stored size. It also wires the row's popup menu. Check-box
 * taps and row taps write the check status into the album model first and only then notify the
 * inherited listener. The overflow icon builds a popup whose delete entry closes the popup and
 * passes the album to onItemClick.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.reader.helper.ThemeColorHelper;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

/**
 * Holder for VoiceAlbumInfo rows; the layout fields and the listener come from DownloadItemHolder.
 */
class AlbumItemHolder extends DownloadItemHolder<VoiceAlbumInfo> {

    AlbumItemHolder(Context context, DownloadItemLayout layout) {
        super(context, layout);
    }

    @Override
    void bindData(final DownloadItemHolder holder, final VoiceAlbumInfo album, final boolean editMode) {
        // The count is followed by a unit suffix and trailing spaces so the size text appended at
        // the end of bindData sits apart from it.
        final String count = album.count + "集    ";

        holder.coverView.setNeedVoice(false);

        // A fresh selector is built on every bind and only defines a pressed state, so in all
        // other states the row has no background.
        StateListDrawable sld = new StateListDrawable();
        ColorDrawable pressed = new ColorDrawable(Color.parseColor("#f3f3f3"));
        sld.addState(new int[] { android.R.attr.state_pressed }, pressed);
        holder.itemView.setBackgroundDrawable(sld);

        // The box's own tap reports the new checked state: true stores 1 and false stores 0. The
        // listener gets onRefresh, not onItemCheck as a row tap sends.
        holder.checkBox.setOnActionClickedListener(new ThreeStateCheckBox.ActionClickedListener() {
            @Override
            public void onActionClicked(boolean checked) {
                album.setCheckStatus(checked ? 1 : 0);
                if (listener != null) {
                    listener.onRefresh();
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the model relative to the box's current state and toggles the box
                // together. onItemCheck is sent in either mode.
                if (editMode) {
                    // If the box shows 1 the model becomes 0; any other status, including 2,
                    // becomes 1.
                    album.setCheckStatus(holder.checkBox.getCheckStatus() == 1 ? 0 : 1);
                    holder.checkBox.performToggle();
                }
                if (listener != null)
                    listener.onItemCheck(album);
            }
        });
        // Runs after both listeners are attached so the box always reflects the model of the album
        // being bound now, not the one a reused holder showed before.
        holder.checkBox.setCheckStatus(album.getCheckedStatus());

        // Both branches set the offset explicitly because a recycled holder may still carry the
        // slide from a bind in the other mode.
        if (editMode) {
            holder.itemContainer.setTranslationX(MANAGE_VIEW_HEIGHT);
        } else {
            holder.itemContainer.setTranslationX(0);
        }
        holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);

        // An empty type counts as 0, and a non-numeric type throws. Types other than 26 and 27
        // hide the subtitle and leave the cover mode as the previous bind of this holder set it.
        int type = TextUtils.isEmpty(album.mAlbumType) ? 0 : Integer.parseInt(album.mAlbumType);

        // Type 27 uses cover mode 1 and the speaker description as subtitle; a blank description
        // hides the subtitle.
        if (type == 27) {
            holder.coverView.setMode(1);

            String speaker = album.getAlbumSpeakerDesc();
            if (!StringUtil.isBlank(speaker)) {
                holder.subtitleView.setText(speaker);
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }

        } else if (type == 26) {
            // Type 26 uses cover mode 2 and the author as subtitle. Here emptiness is tested with
            // TextUtils rather than StringUtil.isBlank as in the type 27 branch.
            holder.coverView.setMode(2);

            if (!TextUtils.isEmpty(album.getTingAuthor())) {
                holder.subtitleView.setText(album.getTingAuthor());
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }
        } else {
            holder.subtitleView.setVisibility(View.GONE);
        }
        // The cover is made visible on every bind because the cover view may have been hidden when
        // the holder was last used.
        holder.coverView.setVisibility(View.VISIBLE);

        Util.setCover(holder.coverView, album.mCoverPic);
        // An empty name is replaced in the model itself with a single space, so later binds and
        // other readers of the album see the space as well.
        if (TextUtils.isEmpty(album.mAlbumName)) album.mAlbumName = " ";
        holder.titleView.setText(album.mAlbumName);
        holder.thumbView.setVisibility(View.GONE);
        holder.sizeView.setVisibility(View.GONE);
        // Example: count 12 and storageSpace converted by fastFileSizeToM gives the episode count,
        // the padding, then the size in one line.
        holder.statusView.setText(count + Util.fastFileSizeToM(album.storageSpace));
        // INVISIBLE rather than GONE keeps the icon's space in edit mode, so the rest of the row
        // does not shift.
        holder.iconView.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
        holder.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu view, its colors and its popup are rebuilt on each icon tap; nothing is
                // cached between taps.
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View contentView = inflater.inflate(R.layout.download_op_menu, null);
                TextView deleteView = (TextView) contentView.findViewById(R.id.menu_delete);
                if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                    deleteView.setBackgroundResource(R.drawable.booklibrary_right_menu_night_bg);
                } else {
                    deleteView.setBackgroundResource(R.drawable.booklibrary_right_menu_bg);
                }
                int resourceColor = context.getResources().getColor(R.color.colorContent);
                // The text colors are derived from colorContent through withAlpha: 0.65 for the
                // normal state, then factors 0.5 for disabled and 0.3 for pressed applied to that
                // result.
                int menuColor = ThemeColorHelper.withAlpha(resourceColor, 0.65f);
                int disabledColor = ThemeColorHelper.withAlpha(menuColor, 0.5f);
                int pressedColor = ThemeColorHelper.withAlpha(menuColor, 0.3f);
                deleteView.setTextColor(Util.createColorStateList(menuColor, disabledColor, pressedColor));

                // The last argument makes the popup focusable, so it takes key and touch focus
                // while shown.
                final PopupWindow window = new PopupWindow(contentView,
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                window.setOutsideTouchable(true);
                // An empty background drawable is set so that touches outside the popup close it.
                window.setBackgroundDrawable(new BitmapDrawable());
                // The vertical offset starts at -LINE_HEIGHT and changes only for type 26, which
                // uses -ITEM_WIDTH. This reads album.getType(), not the parsed mAlbumType used
                // above.
                int offsetY = -LINE_HEIGHT;
                if (26 == album.getType()) {
                    offsetY = -ITEM_WIDTH;
                } else if (27 == album.getType()) {
                    offsetY = -LINE_HEIGHT;
                }
                window.showAsDropDown(holder.iconView, -LINE_HEIGHT, offsetY);

                // The popup is dismissed before the listener runs, so a listener that changes the
                // list does not leave the popup over stale rows.
                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        window.dismiss();
                        if (listener != null) {
                            listener.onItemClick(album);
                        }
                    }
                });
            }
        });
        holder.divider.getLayoutParams().height = DIVIDER_STROKE;
    }
}
