/*
 * Builds one chapter row for a batch-download chapter list and binds a ChapterBean to it. The
 * constructor creates the whole row in code and appends it, followed by a divider, to the parent
 * layout. bindItem then refills those views each time the holder is reused. Clicking the check box
 * or the row writes the new status straight into the chapter's mCheckStatus and broadcasts
 * "action_batch_download_check". isSelectable decides whether the buy hint is shown.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * Holder for a single ChapterBean row. Its views are built once in the constructor and kept in
 * fields so that bindItem can refill them.
 */
class ChapterSelectViewHolder extends DownloadItemHolder2<ChapterBean> {

    private Context              context;
    private ThreeStateCheckBox   checkBox;
    private TextView             nameView;
    private ImageView            statusIcon;
    private TextView             durationView;
    private TextView             buyHintView;

    /**
     * Lays out a RelativeLayout with the check box on the left and the name to its right. Below
     * the name sit a status strip (downloaded icon and duration) and then the buy hint. A divider
     * view is added to parent after the row.
     */
    ChapterSelectViewHolder(LinearLayout parent, Context context) {
        super(parent, context);
        this.context = context;

        RelativeLayout rlContainer = new RelativeLayout(context);
        rlContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        rlContainer.setPadding(0, Util.dipToPixel(context, 10), 0, Util.dipToPixel(context, 10));

        checkBox = new ThreeStateCheckBox(context);
        checkBox.setId(R.id.id_download_iv_select);
        // The box is 35 by 30 dip, and with its 10 dip right margin the name and status strip
        // start 45 dip from the row's left edge.
        checkBox.setLayoutParams(new RelativeLayout.LayoutParams(Util.dipToPixel(context, 30 + 5), Util.dipToPixel(context, 30)));
        ((RelativeLayout.LayoutParams) checkBox.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) checkBox.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) checkBox.getLayoutParams()).rightMargin = Util.dipToPixel(context, 10);
        rlContainer.addView(checkBox);

        nameView = new TextView(context);
        nameView.setId(R.id.id_download_tv_audio);
        nameView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        nameView.setMaxLines(2);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setTextColor(ContextCompat.getColor(context, R.color.color_222222));
        ((RelativeLayout.LayoutParams) nameView.getLayoutParams()).rightMargin = Util.dipToPixel(context, 5);
        ((RelativeLayout.LayoutParams) nameView.getLayoutParams()).bottomMargin = Util.dipToPixel(context, 6);
        ((RelativeLayout.LayoutParams) nameView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, checkBox.getId());
        rlContainer.addView(nameView);

        LinearLayout llStatus = new LinearLayout(context);
        llStatus.setId(R.id.id_download_ll_status);
        llStatus.setOrientation(LinearLayout.HORIZONTAL);
        // The fixed 75 dip width makes the buy hint, placed to the right of this strip, start at
        // the same x on every row whatever the duration text.
        llStatus.setLayoutParams(new RelativeLayout.LayoutParams(Util.dipToPixel(context, 75), RelativeLayout.LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) llStatus.getLayoutParams()).addRule(RelativeLayout.BELOW, nameView.getId());
        ((RelativeLayout.LayoutParams) llStatus.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, checkBox.getId());
        rlContainer.addView(llStatus);

        statusIcon = new ImageView(context);
        statusIcon.setId(R.id.id_download_iv_status);
        statusIcon.setLayoutParams(new LinearLayout.LayoutParams(Util.dipToPixel(context, 11), Util.dipToPixel(context, 11)));
        statusIcon.setImageResource(R.drawable.icon_downloaded);
        ((LinearLayout.LayoutParams) statusIcon.getLayoutParams()).rightMargin = Util.dipToPixel(context, 3);
        llStatus.addView(statusIcon);

        durationView = new TextView(context);
        durationView.setId(R.id.id_download_tv_duration);
        durationView.setLayoutParams(new LinearLayout.LayoutParams(Util.dipToPixel(context, 68), LinearLayout.LayoutParams.WRAP_CONTENT));
        // setTextSize without a unit uses scaled pixels, unlike the dip sizes given to the name
        // and the buy hint.
        durationView.setTextSize(10);
        durationView.setTextColor(Color.parseColor("#999999"));
        llStatus.addView(durationView);

        buyHintView = new TextView(context);
        buyHintView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        buyHintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        buyHintView.setText(context.getString(R.string.selections_need_to_buy));
        buyHintView.setGravity(Gravity.CENTER);
        buyHintView.setTextColor(PluginRely.getColor(R.color.theme_red_font_color));
        ((RelativeLayout.LayoutParams) buyHintView.getLayoutParams()).addRule(RelativeLayout.BELOW, nameView.getId());
        ((RelativeLayout.LayoutParams) buyHintView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, llStatus.getId());
        rlContainer.addView(buyHintView);

        parent.addView(rlContainer);

        View line = new View(context);
        // Height is one dip capped at 2 pixels, so where 1 dip is 3 pixels the divider is 2 pixels
        // high.
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.min(2, Util.dipToPixel(context, 1))));
        line.setBackgroundColor(Color.parseColor("#eeeeee"));
        parent.addView(line);
    }


    /**
     * Every view and both listeners are set on each call, so nothing from a chapter this holder
     * showed earlier is left behind.
     */
    @Override
    void bindItem(DownloadItemHolder2 holder, final ChapterBean chapter) {
        checkBox.setCheckStatus(chapter.getCheckedStatus());
        statusIcon.setVisibility(chapter.isDownloaded() ? View.VISIBLE : View.GONE);
        CharSequence chapterName = chapter.mChapterName;
        nameView.setText(chapterName);
        // mDuration is divided by 1000 before Util.getFormatDuration, and the formatted text is
        // appended to the localized prefix.
        CharSequence duration = context.getString(R.string.downloaded_duration) + Util.getFormatDuration(chapter.mDuration / 1000);
        durationView.setText(duration);
        // INVISIBLE hides the hint but keeps its layout space. The hint shows only for chapters
        // that are neither bought nor free.
        buyHintView.setVisibility(isSelectable(chapter) ? View.INVISIBLE : View.VISIBLE);
        // The pressed highlight is given only while the box is enabled; a disabled row gets no
        // background at all.
        if (!checkBox.isDisabled()) {
            StateListDrawable state = new StateListDrawable();
            state.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#f3f3f3")));
            itemView.setBackgroundDrawable(state);
        } else {
            itemView.setBackgroundDrawable(null);
        }
        // The listener captures this bind's chapter, and replacing it on every bind keeps clicks
        // pointed at the chapter now shown.
        checkBox.setOnActionClickedListener(new ThreeStateCheckBox.ActionClickedListener() {
            @Override
            public void onActionClicked(boolean status) {
                chapter.mCheckStatus = status ? 1 : 0;
                // Sent after mCheckStatus is written, so a receiver reading the chapters sees the
                // new value; the intent has no extras.
                ActionManager.sendBroadcast(new Intent("action_batch_download_check"));
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled rows ignore clicks entirely, with no status change and no broadcast.
                if (checkBox.isDisabled())
                    return;
                // The new status comes from the box before it toggles: 1 becomes 0, and any other
                // value becomes 1.
                chapter.mCheckStatus = checkBox.getCheckStatus() == 1 ? 0 : 1;
                checkBox.performToggle();
                ActionManager.sendBroadcast(new Intent("action_batch_download_check"));
            }
        });
    }

    @Override
    boolean isSelectable(ChapterBean chapter) {
        // Both flags are compared with 1; for example, isBuy 0 and isFree 1 gives true.
        return chapter.isBuy == 1 || chapter.isFree == 1;
    }

}
