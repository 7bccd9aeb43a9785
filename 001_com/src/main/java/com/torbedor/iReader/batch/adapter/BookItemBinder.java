/*
 * Binds one downloaded cartoon, held as a ParserPaints, into a recycled download-list row.
 * bindData resets every view it touches on each call. It wires the check box and the row tap to
 * the item's check status, then fills the cover, author, title and a count-plus-size status line.
 * In manage mode the row slides sideways and the check box appears. Outside manage mode, the
 * trailing icon opens a one-entry popup, and a tap on that entry is passed to the inherited
 * listener together with the item.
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
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

class BookItemBinder extends DownloadItemHolder<ParserPaints> {

    BookItemBinder(Context context, DownloadItemLayout downloadItemLayout) {
        super(context, downloadItemLayout);
    }

    @Override
    void bindData(DownloadItemHolder holder, ParserPaints data, boolean manageMode) {
        holder.coverView.setNeedVoice(false);
        //设置点击变色
        StateListDrawable sld = new StateListDrawable();
        // Only the pressed state gets a colour, so the row is transparent at rest and light grey
        // while touched. A fresh drawable on each bind keeps rows from sharing drawable state.
        sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#f3f3f3")));
        holder.itemView.setBackgroundDrawable(sld);

        holder.checkBox.setOnActionClickedListener(new ThreeStateCheckBox.ActionClickedListener() {
            @Override
            public void onActionClicked(boolean checked) {
                // Status 1 means checked and 0 means unchecked. The listener only receives
                // onRefresh, not the item, so it has to read check states from the data itself.
                data.setCheckStatus(checked ? 1 : 0);
                if (listener != null) {
                    listener.onRefresh();
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (manageMode) {
                    // The new status is the opposite of what the box shows before performToggle
                    // runs, so the data and the box end in the same state. For example, tapping an
                    // unchecked row stores 1.
                    data.setCheckStatus(holder.checkBox.getCheckStatus() == 1 ? 0 : 1);
                    holder.checkBox.performToggle();
                }
                // onItemCheck fires on every tap, including outside manage mode, where no status
                // was changed.
                if (listener != null) {
                    listener.onItemCheck(data);
                }
            }
        });
        // Rows are recycled, so the box state, the shift and the visibilities below must be set on
        // every bind, not only when they differ from the defaults.
        holder.checkBox.setCheckStatus(data.getCheckedStatus());

        //刷新页面时记住之前的状态
        if (manageMode) {
            holder.itemContainer.setTranslationX(MANAGE_VIEW_HEIGHT);
        } else {
            holder.itemContainer.setTranslationX(0);
        }
        holder.checkBox.setVisibility(manageMode ? View.VISIBLE : View.GONE);

        holder.coverView.setMode(2);
        holder.coverView.setVisibility(View.VISIBLE);
        // An empty id maps to 0, while a non-numeric id makes Integer.parseInt throw
        // NumberFormatException.
        String temp = CloudBookshelfSync.getCoverUrl(28, StringUtil.isEmpty(data.mCartoonId) ? 0 : Integer.parseInt(data.mCartoonId));
        Util.setCover(holder.coverView, temp);
        if (!TextUtils.isEmpty(data.mCartoonAuthor)) {
            holder.subtitleView.setText(data.mCartoonAuthor);
            holder.subtitleView.setVisibility(View.VISIBLE);
        } else {
            holder.subtitleView.setVisibility(View.GONE);
        }
        holder.titleView.setText(data.mCartoonName);
        holder.thumbView.setVisibility(View.GONE);
        holder.sizeView.setVisibility(View.GONE);

        int paintCount = data.count;
        // For 12 chapters this reads "12话", then four spaces, then the size string from
        // fastFileSizeToM.
        String statusText = paintCount + "话" + "    " + Util.fastFileSizeToM(data.storageSpace);
        holder.statusView.setText(statusText);

        // INVISIBLE rather than GONE keeps the icon's space, so the row does not reflow when
        // manage mode toggles.
        holder.iconView.setVisibility(manageMode ? View.INVISIBLE : View.VISIBLE);
        holder.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popContentView = inflater.inflate(R.layout.download_op_menu, null);

                final TextView deleteView = (TextView) popContentView.findViewById(R.id.menu_delete);
                //设置背景和字体颜色
                if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                    deleteView.setBackgroundResource(R.drawable.booklibrary_right_menu_night_bg);
                } else {
                    deleteView.setBackgroundResource(R.drawable.booklibrary_right_menu_bg);
                }
                int textColor = app.reader.helper.ThemeColorHelper.withAlpha(context.getResources().getColor(R.color.colorContent), 0.65f);
                deleteView.setTextColor(Util.createColorStateList(textColor,
                        app.reader.helper.ThemeColorHelper.withAlpha(textColor, 0.5f),
                        app.reader.helper.ThemeColorHelper.withAlpha(textColor, 0.3f)));
                // The popup is focusable. Setting a background drawable is what lets outside
                // touches dismiss it on older Android versions.
                final PopupWindow pop = new PopupWindow(popContentView,
                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
                pop.setOutsideTouchable(true);
                pop.setBackgroundDrawable(new BitmapDrawable());
                // The offsets move the menu left by LINE_HEIGHT and up by ITEM_WIDTH, measured
                // from the icon's bottom-left corner.
                pop.showAsDropDown(holder.iconView, -LINE_HEIGHT, -ITEM_WIDTH);
                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissing first means the popup is already closed when the listener
                        // handles the item.
                        pop.dismiss();
                        if (listener != null) {
                            listener.onItemClick(data);
                        }
                    }
                });
            }
        });
        holder.divider.getLayoutParams().height = DIVIDER_STROKE;
    }
}
