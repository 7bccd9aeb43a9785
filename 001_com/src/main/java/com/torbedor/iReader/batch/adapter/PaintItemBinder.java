/*
 * Binds one downloaded chapter, a CartoonPaint, into a recycled download-list row, using the same
 * inherited holder views and listener as the book rows. The chapter row hides the cover and
 * subtitle and shows a single ellipsized title with a size line. It also adjusts the container
 * padding and the check box's top margin. The check box, row tap and popup delete menu behave as
 * they do for book rows: status 1 means checked and 0 unchecked, and manage mode shifts the row
 * and shows the box.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

class PaintItemBinder extends DownloadItemHolder<CartoonPaint> {

    PaintItemBinder(Context context, DownloadItemLayout downloadItemLayout) {
        super(context, downloadItemLayout);
    }

    @Override
    void bindData(DownloadItemHolder holder, CartoonPaint data, boolean manageMode) {
        // There is no bottom padding, so the divider sized at the end sits directly under the
        // content.
        holder.itemContainer.setPadding(PADDING_LARGE, PADDING_MEDIUM, PADDING_LARGE, 0);
        holder.coverView.setNeedVoice(false);
        //设置点击变色
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#f3f3f3")));
        // A new drawable per bind, coloured only for the pressed state, gives tap feedback without
        // sharing drawable state between rows.
        holder.itemView.setBackgroundDrawable(sld);
        ((FrameLayout.LayoutParams) holder.checkBox.getLayoutParams()).topMargin = PADDING_LARGE;

        holder.checkBox.setOnActionClickedListener(new ThreeStateCheckBox.ActionClickedListener() {
            @Override
            public void onActionClicked(boolean checked) {
                // The listener gets only onRefresh, not the chapter, so it must scan the data for
                // check states.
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
                    // The box is read before it is toggled, so the stored value is the state after
                    // the toggle: an unchecked row becomes 1.
                    data.setCheckStatus(holder.checkBox.getCheckStatus() == 1 ? 0 : 1);
                    holder.checkBox.performToggle();
                }
                if (listener != null) {
                    // This is called on every tap, including outside manage mode, where nothing
                    // was toggled.
                    listener.onItemCheck(data);
                }
            }
        });
        holder.checkBox.setCheckStatus(data.getCheckedStatus());

        //刷新页面时记住之前的状态
        if (manageMode) {
            // Both branches are needed because a recycled row may arrive still shifted from its
            // previous bind.
            holder.itemContainer.setTranslationX(MANAGE_VIEW_HEIGHT);
        } else {
            holder.itemContainer.setTranslationX(0);
        }
        holder.checkBox.setVisibility(manageMode ? View.VISIBLE : View.GONE);

        holder.subtitleView.setVisibility(View.GONE);
        holder.coverView.setVisibility(View.GONE);
        holder.sizeView.setVisibility(View.VISIBLE);
        holder.titleView.setText(data.mPaintName);
        holder.titleView.setMaxLines(1);
        holder.titleView.setEllipsize(TextUtils.TruncateAt.END);
        holder.statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        // Unlike book rows, which prefix a chapter count, the status line here holds only the
        // chapter size as formatted by fastFileSizeToM.
        holder.statusView.setText(Util.fastFileSizeToM(data.mPaintSize));
        // INVISIBLE keeps the icon's width, so the text does not reflow when switching modes.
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
                // The popup is focusable and has a background drawable, so a touch outside closes
                // it.
                final PopupWindow pop = new PopupWindow(popContentView,
                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
                pop.setOutsideTouchable(true);
                pop.setBackgroundDrawable(new BitmapDrawable());
                // Unlike the book row, both offsets are LINE_HEIGHT, moving the menu left and up
                // by the same amount.
                pop.showAsDropDown(holder.iconView, -LINE_HEIGHT, -LINE_HEIGHT);
                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup is closed before the listener receives the chapter.
                        pop.dismiss();
                        if (listener != null) {
                            listener.onItemClick(data);
                        }
                    }
                });
            }
        });
        // The divider height is reset on every bind so it holds on recycled rows.
        holder.divider.getLayoutParams().height = DIVIDER_STROKE;
    }

}
