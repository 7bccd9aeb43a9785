/*
 * Builds and binds a selectable chapter row for a batch selection list, creating the layout in
 * code rather than from XML. The constructor adds a RelativeLayout to the parent, holding a check
 * box, a one-line title, a status container and a price label, followed by a thin divider.
 * bindItem shows the check state and picks the price label based on whether the chapter is free or
 * bought and whether it is downloaded. It also wires the check box and row taps. Each check change
 * writes the chapter's mCheckStatus and sends the "action_cartoon_check" broadcast so receivers
 * can recount the selection.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

class PaintViewHolder extends DownloadItemHolder2<CartoonPaint> {
    /**
     * These views are kept as fields so bindItem can refill them each time the holder is reused.
     */
    private TextView titleView;
    private ThreeStateCheckBox checkBox;
    private TextView priceView;
    /**
     * Kept for the string lookups in bindItem.
     */
    private Context context;

    PaintViewHolder(LinearLayout parent, Context context) {
        super(parent, context);
        this.context = context;
        RelativeLayout infoLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams infoLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        infoLayout.setLayoutParams(infoLayoutParams);
        // The 10dp top and bottom padding gives each row its vertical spacing.
        infoLayout.setPadding(0, Util.dipToPixel(context, 10), 0, Util.dipToPixel(context, 10));

        checkBox = new ThreeStateCheckBox(context);
        // The id is needed because the title and status container are placed RIGHT_OF the box, and
        // RelativeLayout rules refer to views by id.
        checkBox.setId(R.id.id_download_iv_select);
        // 设置选择框的宽高
        RelativeLayout.LayoutParams checkBoxLayoutParams = new RelativeLayout.LayoutParams(
                Util.dipToPixel(context, 35),
                Util.dipToPixel(context, 30));
        // 35dp by 30dp is the box's tap area. It sits at the left edge, centred vertically, with a
        // 10dp gap before the title.
        checkBox.setLayoutParams(checkBoxLayoutParams);

        // 设置选择框控件的位置
        ((RelativeLayout.LayoutParams) checkBox.getLayoutParams())
                .addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) checkBox.getLayoutParams())
                .addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        ((RelativeLayout.LayoutParams) checkBox.getLayoutParams()).rightMargin = Util.dipToPixel(context, 10);
        infoLayout.addView(checkBox);

        titleView = new TextView(context);
        // The title needs an id because the status container is placed BELOW it.
        titleView.setId(R.id.id_download_tv_audio);
        RelativeLayout.LayoutParams audioNameParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(audioNameParams);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // A maximum width from resources, together with one line and an end ellipsis, keeps long
        // chapter names from running into the price label.
        titleView.setMaxWidth(context.getResources().getDimensionPixelOffset(R.dimen.download_title_max_width));
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.color_222222));

        ((RelativeLayout.LayoutParams) titleView
                .getLayoutParams()).rightMargin = Util.dipToPixel(context, 5);
        ((RelativeLayout.LayoutParams) titleView.getLayoutParams())
                .addRule(RelativeLayout.CENTER_VERTICAL);
        ((RelativeLayout.LayoutParams) titleView.getLayoutParams())
                .addRule(RelativeLayout.RIGHT_OF, checkBox.getId());
        infoLayout.addView(titleView);


        LinearLayout layoutStatus = new LinearLayout(context);
        layoutStatus.setId(R.id.id_download_ll_status);
        layoutStatus.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams layoutStatusParams = new RelativeLayout.LayoutParams(
                Util.dipToPixel(context, 75),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The container is 75dp wide and placed under the title and right of the box, so it lines
        // up with the title's left edge.
        layoutStatus.setLayoutParams(layoutStatusParams);

        ((RelativeLayout.LayoutParams) layoutStatus.getLayoutParams())
                .addRule(RelativeLayout.BELOW, titleView.getId());
        ((RelativeLayout.LayoutParams) layoutStatus.getLayoutParams())
                .addRule(RelativeLayout.RIGHT_OF, checkBox.getId());

        infoLayout.addView(layoutStatus);

        priceView = new TextView(context);
        RelativeLayout.LayoutParams priceLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        priceView.setLayoutParams(priceLayoutParams);
        priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        // This text and colour are only defaults; bindItem replaces them for each chapter.
        priceView.setText(context.getString(R.string.selections_need_to_buy));
        priceView.setGravity(Gravity.CENTER);
        priceView.setTextColor(PluginRely.getColor(R.color.theme_red_font_color));
        ((RelativeLayout.LayoutParams) priceView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((RelativeLayout.LayoutParams) priceView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        ((RelativeLayout.LayoutParams) priceView.getLayoutParams()).rightMargin = context.getResources().getDimensionPixelOffset(R.dimen.dp_12);
        infoLayout.addView(priceView);

        parent.addView(infoLayout);

        View dividers = new View(context);
        // The line is 1dp tall but capped at 2 pixels. On a 3x screen, where 1dp is 3 pixels, it
        // ends up 2 pixels tall.
        LinearLayout.LayoutParams lineLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.min(2, Util.dipToPixel(context, 1)));
        dividers.setLayoutParams(lineLayout);
        dividers.setBackgroundColor(Color.parseColor("#eeeeee"));
        parent.addView(dividers);
    }

    @Override
    void bindItem(DownloadItemHolder2 downloadGroup, CartoonPaint chapter) {
        // The box state comes from the chapter, so a recycled holder does not keep the previous
        // chapter's check.
        checkBox.setCheckStatus(chapter.getCheckedStatus());
        final String title = chapter.mPaintName;
        titleView.setText(title);
        // There are three outcomes. A chapter that is neither free nor bought shows the red "need
        // to buy" label. A selectable, downloaded chapter shows a blue "downloaded" label. A
        // selectable chapter that is not downloaded hides the label.
        if (!isSelectable(chapter)) {
            priceView.setVisibility(View.VISIBLE);
            // Here the colour comes from ThemeManager, while the constructor takes the same
            // resource from PluginRely.
            priceView.setTextColor(ThemeManager.getInstance().getColor(R.color.theme_red_font_color));
            priceView.setText(context.getString(R.string.selections_need_to_buy));
        } else {
            if (chapter.isDownloaded()) {
                priceView.setVisibility(View.VISIBLE);
                priceView.setTextColor(Color.parseColor("#8FC2EF"));
                priceView.setText(context.getString(R.string.download_text_downloaded));
            } else {
                priceView.setVisibility(View.GONE);
            }
        }
        // A disabled box gets no pressed feedback, which matches the row click below ignoring taps
        // while the box is disabled.
        if (!checkBox.isDisabled()) {
            //设置点击变色
            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#f3f3f3")));
            itemView.setBackgroundDrawable(sld);
        } else {
            itemView.setBackgroundDrawable(null);
        }

        // Each bind installs a new listener over the old one, so it always writes to the chapter
        // currently shown.
        checkBox.setOnActionClickedListener(new ThreeStateCheckBox.ActionClickedListener() {
            @Override
            public void onActionClicked(boolean checked) {
                chapter.mCheckStatus = checked ? 1 : 0;
                ActionManager.sendBroadcast(new Intent("action_cartoon_check"));
            }
        });

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkBox.isDisabled()) {
                    return;
                }
                // The new status is the inverse of the box before the toggle, so the data and the
                // box agree afterwards.
                chapter.mCheckStatus = checkBox.getCheckStatus() == 1 ? 0 : 1;
                checkBox.performToggle();
                ActionManager.sendBroadcast(new Intent("action_cartoon_check"));
            }
        });
    }

    @Override
    boolean isSelectable(CartoonPaint download) {
        return download.isFree || download.isBuy;
    }
}
