/*
 * Draws a sign-in reward card as a custom ViewGroup. The constructor builds seven child views in
 * code, each with a fixed id, and onMeasure and onLayout handle them by that id, not by index. The
 * title sits on the first row, and the description and reward text share the second row. The
 * watch-video button is centered on the right, the close icon sits in the top-right corner, and
 * two decorations fill the top-left and bottom-right corners. bindData fills the texts and decides
 * whether the button shows, and taps go to the OnSignActionListener given to setListener.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

import dd.AutoSignManager;
import dd.AutoSignInfo;

public class AutoSignLayout extends ViewGroup implements View.OnClickListener {

    /**
     * Callbacks for the two tappable children; onClick calls them only when a listener has been
     * set.
     */
    public interface OnSignActionListener {
        void onWatchVideoClick();

        void onCloseClick();
    }

    public TextView       titleView;
    public TextView       rewardView;
    public TextView       watchVideoView;
    public ImageView      closeView;
    /**
     * Null until setListener is called; clicks before that are dropped.
     */
    public OnSignActionListener listener;

    public AutoSignLayout(Context context) {
        this(context, null);
    }

    public AutoSignLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoSignLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Children are added in the order that onLayout depends on: title, then description, then
     * reward. The second row's top is computed while laying out the title, and the reward's left
     * edge while laying out the description.
     */
    private void initViews(Context context) {
        setBackgroundResource(R.drawable.magical_background);
        titleView = new TextView(context);
        titleView.setId(R.id.id_auto_sign_title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleView.setTextColor(0xff222222);
        titleView.setMaxLines(1);
        titleView.setIncludeFontPadding(false);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(layoutParams);
        addView(titleView, layoutParams);
        // The description is kept in no field; onLayout finds it by its id.
        TextView descView = new TextView(context);
        descView.setId(R.id.id_auto_sign_desc);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        descView.setTextColor(0xff222222);
        descView.setMaxLines(1);
        // Fixed lead-in text; bindData puts the reward text itself into rewardView, which onLayout
        // places right after this view.
        descView.setText("恭喜获得 ");
        descView.setIncludeFontPadding(false);
        descView.setEllipsize(TextUtils.TruncateAt.END);
        addView(descView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rewardView = new TextView(context);
        rewardView.setId(R.id.id_auto_sign_reward);
        rewardView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        rewardView.setTextColor(getResources().getColor(R.color.color_FFE8554D));
        rewardView.setMaxLines(1);
        rewardView.setIncludeFontPadding(false);
        rewardView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        rewardView.setEllipsize(TextUtils.TruncateAt.END);
        ViewGroup.LayoutParams rewardParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(rewardView, rewardParams);
        watchVideoView = new TextView(context);
        watchVideoView.setId(R.id.id_auto_sign_watch_video);
        watchVideoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        watchVideoView.setBackgroundResource(R.drawable.bg_auto_sign_watch_video);
        watchVideoView.setTextColor(0xFFFCFCFC);
        watchVideoView.setMaxLines(1);
        watchVideoView.setEllipsize(TextUtils.TruncateAt.END);
        watchVideoView.setGravity(Gravity.CENTER);
        watchVideoView.setOnClickListener(this);
        // A fixed 30dp height makes measureChild give the button an exact 30dp height, whatever
        // spec this view receives; the width still wraps its text, capped in onMeasure.
        ViewGroup.LayoutParams watchParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                Util.dipToPixel(getContext().getResources(), 30));
        watchVideoView.setLayoutParams(watchParams);
        addView(watchVideoView);
        closeView = new ImageView(context);
        closeView.setId(R.id.id_auto_sign_close);
        closeView.setOnClickListener(this);
        closeView.setImageResource(R.drawable.icon_auto_sign_close);
        ViewGroup.LayoutParams closeParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeView.setLayoutParams(closeParams);
        addView(closeView);
        // The two decorations have no click listener; they are only drawn, in opposite corners.
        ImageView leftView = new ImageView(context);
        leftView.setId(R.id.id_auto_sign_left_decoration);
        leftView.setImageResource(R.drawable.icon_auto_sign_left_decoration);
        addView(leftView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView rightView = new ImageView(context);
        rightView.setId(R.id.id_auto_sign_right_decoration);
        rightView.setImageResource(R.drawable.icon_auto_sign_right_decoration);
        addView(rightView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Returns without touching the views when the info or its content is null, so the card keeps
     * what it showed before. Each call that shows the button reports it to
     * AutoSignManager.onWatchVideoShow(), so binding the same info twice reports twice.
     */
    public void bindData(AutoSignInfo signInfo) {
        if (signInfo == null) {
            return;
        }
        AutoSignInfo.AutoSignContent contentBean = signInfo.content;
        if (contentBean == null) {
            return;
        }
        titleView.setText(contentBean.title);
        rewardView.setText(contentBean.reward);
        if (signInfo.canWatchVideo()) {
            watchVideoView.setVisibility(VISIBLE);
            watchVideoView.setText(contentBean.buttonText);
            AutoSignManager.getInstance().onWatchVideoShow();
        } else {
            // GONE rather than INVISIBLE: onMeasure and onLayout both skip GONE children, so the
            // hidden button gets no size and no position.
            watchVideoView.setVisibility(GONE);
        }
    }

    public void setListener(OnSignActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v == closeView) {
            if (listener != null) {
                listener.onCloseClick();
            }
        } else if (v == watchVideoView) {
            if (listener != null) {
                listener.onWatchVideoClick();
            }
        }
    }

    /**
     * Children are placed from the padded edges using fixed gaps: 24dp above the title, 16dp in
     * from the left for the texts, 16dp in from the right for the button, and 9dp between the two
     * rows. itemTop and rewardRight are set only when the loop reaches the title and the
     * description, so those must come before the views that use them; a GONE title leaves the
     * second row at top 0.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        if (count <= 0) {
            return;
        }
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int padding = Util.dipToPixel(getContext(), 24);
        int padding16 = Util.dipToPixel(getContext(), 16);
        int padding10 = Util.dipToPixel(getContext(), 9);
        int height = getMeasuredHeight() - (paddingTop + paddingBottom);
        int itemTop = 0;
        int rewardRight = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child == null || child.getVisibility() == GONE) {
                continue;
            }
            int id = child.getId();
            if (id == R.id.id_auto_sign_title) {
                int left = paddingLeft + padding16;
                int top = paddingTop + padding;
                // Example at density 2 with no padding: top is 48px, and a 40px-tall title gives
                // itemTop = 48 + 40 + 18 = 106, the top of the second row.
                itemTop = top + child.getMeasuredHeight() + padding10;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            } else if (id == R.id.id_auto_sign_desc) {
                int left = paddingLeft + padding16;
                // The reward starts where the description's measured width ends. That width wraps
                // the lead-in text (capped in onMeasure), so the reward follows it directly.
                rewardRight = left + child.getMeasuredWidth();
                child.layout(left, itemTop, left + child.getMeasuredWidth(), itemTop + child.getMeasuredHeight());
            } else if (id == R.id.id_auto_sign_reward) {
                child.layout(rewardRight, itemTop, rewardRight + child.getMeasuredWidth(), itemTop + child.getMeasuredHeight());
            } else if (id == R.id.id_auto_sign_watch_video) {
                int left = getMeasuredWidth() - paddingRight - child.getMeasuredWidth() - padding16;
                // Centered in the padded height. Example: a 200px view with no padding and a 60px
                // button (30dp at density 2) gives top = 100 − 30 = 70.
                int top = paddingTop + (height / 2) - (child.getMeasuredHeight() / 2);
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            } else if (id == R.id.id_auto_sign_close) {
                // No margin is added, so the close icon touches the top-right padded corner.
                int left = getMeasuredWidth() - paddingRight - child.getMeasuredWidth();
                int top = paddingTop;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            } else if (id == R.id.id_auto_sign_left_decoration) {
                int left = paddingLeft;
                int top = paddingTop;
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            } else if (id == R.id.id_auto_sign_right_decoration) {
                int left = getMeasuredWidth() - getPaddingRight() - child.getMeasuredWidth();
                int top = getMeasuredHeight() - paddingBottom - child.getMeasuredHeight();
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
        }
    }

    /**
     * The 180dp and 120dp widths go to measureChild as EXACTLY specs. Because these children have
     * a WRAP_CONTENT width, measureChild turns each spec into an AT_MOST cap, minus this view's
     * horizontal padding. The texts therefore wrap their content up to that width and are cut with
     * an ellipsis beyond it, since each allows one line. The close icon and the decorations are
     * measured against the spec this view received.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        if (count <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child == null || child.getVisibility() == GONE) {
                continue;
            }
            int id = child.getId();
            if (R.id.id_auto_sign_title == id || R.id.id_auto_sign_reward == id || R.id.id_auto_sign_desc == id) {
                measureChild(child, MeasureSpec.makeMeasureSpec(Util.dipToPixel(getContext().getResources(), 180), MeasureSpec.EXACTLY), heightMeasureSpec);
            } else if (R.id.id_auto_sign_watch_video == id) {
                measureChild(child, MeasureSpec.makeMeasureSpec(Util.dipToPixel(getContext().getResources(), 120), MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }
        // The width is the one on offer; the height, unless the spec fixes it, wraps the title and
        // the second row where onLayout puts them (24dp above the title, 9dp between the rows).
        int rowsHeight = getPaddingTop() + Util.dipToPixel(getContext(), 24) + titleView.getMeasuredHeight()
                + Util.dipToPixel(getContext(), 9) + rewardView.getMeasuredHeight() + getPaddingBottom();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(rowsHeight, heightMeasureSpec));
    }

}
