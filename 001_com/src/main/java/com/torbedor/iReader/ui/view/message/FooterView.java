/*
 * Footer row for a message list that switches among hidden, loading, no-more and click-to-load
 * looks, and reports its current state to a listener when tapped. The constructor inflates the
 * layout before attaching the click handler, which needs footerView. Children are drawn only once
 * the footer's bottom reaches its parent's bottom.
 */
package com.torbedor.iReader.ui.view.message;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;

public class FooterView extends LinearLayout {

    public static final int stateHidden = 0;
    public static final int stateLoading = 1;
    public static final int stateNoMore = 2;
    public static final int stateClickToLoad = 3;

    private OnFooterClickListener clickListener;
    private View footerView;
    private ImageView loadingImage;
    private TextView tipsText;
    private int footerState = stateHidden;

    public FooterView(Context context) {
        super(context);
        initView();
        setClickListener();
    }

    /**
     * The state is stored even when footerView is missing. The footer is made visible first, so
     * every case except stateHidden shows it. A value outside the four constants leaves the footer
     * visible with its text and image unchanged.
     */
    public void setFooterState(int state) {
        footerState = state;
        if (footerView == null) {
            return;
        }

        footerView.setVisibility(View.VISIBLE);
        switch (state) {
            case stateHidden:
                footerView.setVisibility(View.GONE);
                break;

            case stateLoading:
                loadingImage.setVisibility(View.VISIBLE);
                if (loadingImage != null) {
                    // The cast requires load_progress to have an AnimationDrawable background.
                    AnimationDrawable animaion = (AnimationDrawable) loadingImage.getBackground();
                    animaion.start();
                }

                loadingImage.setVisibility(View.VISIBLE);
                tipsText.setText(APP.getString(R.string.message_loading_process));

                break;

            case stateNoMore:
                loadingImage.setVisibility(View.GONE);
                tipsText.setText(APP.getString(R.string.message_loading_not_message));

                break;

            case stateClickToLoad:
                loadingImage.setVisibility(View.GONE);
                tipsText.setText(APP.getString(R.string.message_loading_click_tip));

                break;
        }

        footerView.invalidate();
    }

    public int getFooterState() {
        return footerState;
    }

    public void setOnFooterClickListener(OnFooterClickListener l) {
        clickListener = l;
    }

    private void initView() {
        // Inflating with this as root attaches the layout here and returns this view, so
        // footerView is the FooterView itself.
        footerView = LayoutInflater.from(getContext()).inflate(R.layout.footer_view, this);
        loadingImage = (ImageView) footerView.findViewById(R.id.load_progress);
        tipsText = (TextView) footerView.findViewById(R.id.tips);
    }
    
    private void setClickListener() {
        footerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The listener receives the state at click time and decides what a tap means.
                    clickListener.onFooterClick(getFooterState());
                }
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        ViewParent parent = getParent();
        if (parent != null) {
            ViewGroup group = (ViewGroup) parent;
            // Skips drawing children while this view's bottom is above the parent's bottom, for
            // example 900 against 1000. The cast assumes the parent is a ViewGroup.
            if (this.getBottom() < group.getBottom()) {
                return;
            }
        }

        super.dispatchDraw(canvas);
    }

    public interface OnFooterClickListener {
        void onFooterClick(int state);
    }
}
