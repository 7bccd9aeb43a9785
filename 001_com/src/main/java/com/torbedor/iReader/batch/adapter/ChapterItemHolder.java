/*
 * Binds one voice chapter into a reused download row. The row has no cover and no subtitle, and
 * shows the chapter name with a status line made of the duration and the file size. Check-box taps
 * and row taps update the chapter's check status in the model before notifying the inherited
 * listener. The overflow icon opens a popup whose delete entry closes it and passes the chapter to
 * onItemClick.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.reader.helper.ThemeColorHelper;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * Holder for ChapterBean rows; it uses the same layout fields and listener as the album holder but
 * a flatter layout.
 */
class ChapterItemHolder extends DownloadItemHolder<ChapterBean> {

    private static final String DURATION_PREFIX = "时长 ";

    ChapterItemHolder(Context context, DownloadItemLayout layout) {
        super(context, layout);
    }

    @Override
    void bindData(final DownloadItemHolder holder, final ChapterBean chapter, final boolean editMode) {
        // The bottom padding is set to 0, so the spacing below the text comes from the divider
        // alone.
        holder.itemContainer.setPadding(PADDING_LARGE, PADDING_MEDIUM, PADDING_LARGE, 0);

        holder.coverView.setNeedVoice(false);

        // A new selector is made on each bind, with a drawable for the pressed state only.
        StateListDrawable sld = new StateListDrawable();
        ColorDrawable pressed = new ColorDrawable(Color.parseColor("#f3f3f3"));
        sld.addState(new int[]{android.R.attr.state_pressed}, pressed);
        holder.itemView.setBackgroundDrawable(sld);

        ((FrameLayout.LayoutParams) holder.checkBox.getLayoutParams()).topMargin = PADDING_LARGE;
        holder.checkBox.setOnActionClickedListener(new ThreeStateCheckBox.ActionClickedListener() {
            @Override
            public void onActionClicked(boolean checked) {
                // The box tap stores 1 for checked and 0 for unchecked, then asks the listener to
                // refresh rather than sending onItemCheck.
                chapter.setCheckStatus(checked ? 1 : 0);
                if (listener != null) {
                    listener.onRefresh();
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode a tap flips the model relative to the box's current state and
                // toggles the box, keeping both in agreement. onItemCheck is sent in either mode.
                if (editMode) {
                    chapter.setCheckStatus(holder.checkBox.getCheckStatus() == 1 ? 0 : 1);
                    holder.checkBox.performToggle();
                }
                if (listener != null)
                    listener.onItemCheck(chapter);
            }
        });
        holder.checkBox.setCheckStatus(chapter.getCheckedStatus());

        // The offset is reset in both modes because holders are reused across edit and normal
        // modes.
        if (editMode) {
            holder.itemContainer.setTranslationX(MANAGE_VIEW_HEIGHT);
        } else {
            holder.itemContainer.setTranslationX(0);
        }
        holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // Subtitle, cover and size views are hidden on every bind, since a reused holder may have
        // shown them for another kind of row.
        holder.subtitleView.setVisibility(View.GONE);
        holder.coverView.setVisibility(View.GONE);
        holder.sizeView.setVisibility(View.GONE);

        holder.titleView.setText(chapter.mChapterName);
        // The status text size is fixed at 12 dip on every bind.
        holder.statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        // mDuration is divided by 1000 with integer division before formatting, for example 125000
        // becomes 125 and 125999 also becomes 125.
        String durations = DURATION_PREFIX + Util.getFormatDuration(chapter.mDuration / 1000L);
        // A blank size counts as 0 bytes; a size string that is not a number makes parseLong throw
        // NumberFormatException and stops the bind.
        long chapterSize = StringUtil.isBlank(chapter.mSize) ? 0 : Long.parseLong(chapter.mSize);
        holder.statusView.setText(durations + "    " + Util.fastFileSizeToM(chapterSize));
        // In edit mode the icon is made invisible but still takes its space, so the row width does
        // not change.
        holder.iconView.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
        holder.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu layout, its colors and the popup are built again on every tap of the
                // icon.
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View contentView = inflater.inflate(R.layout.download_op_menu, null);
                TextView deleteView = (TextView) contentView.findViewById(R.id.menu_delete);
                if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                    deleteView.setBackgroundResource(R.drawable.booklibrary_right_menu_night_bg);
                } else {
                    deleteView.setBackgroundResource(R.drawable.booklibrary_right_menu_bg);
                }
                int resourceColor = context.getResources().getColor(R.color.colorContent);
                // The normal text color is colorContent passed through withAlpha with 0.65;
                // disabled and pressed colors apply 0.5 and 0.3 to that result.
                int menuColor = ThemeColorHelper.withAlpha(resourceColor, 0.65f);
                int disabledColor = ThemeColorHelper.withAlpha(menuColor, 0.5f);
                int pressedColor = ThemeColorHelper.withAlpha(menuColor, 0.3f);
                deleteView.setTextColor(Util.createColorStateList(menuColor, disabledColor, pressedColor));

                // The popup is focusable, and with the empty background drawable below, touches
                // outside it close it.
                final PopupWindow window = new PopupWindow(contentView,
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                window.setOutsideTouchable(true);
                window.setBackgroundDrawable(new BitmapDrawable());
                // Unlike the album holder, chapters always use -LINE_HEIGHT for both offsets.
                window.showAsDropDown(holder.iconView, -LINE_HEIGHT, -LINE_HEIGHT);

                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup closes first, then the chapter goes to onItemClick if a
                        // listener is set.
                        window.dismiss();
                        if (listener != null) {
                            listener.onItemClick(chapter);
                        }
                    }
                });
            }
        });
        holder.divider.getLayoutParams().height = DIVIDER_STROKE;
    }
}
