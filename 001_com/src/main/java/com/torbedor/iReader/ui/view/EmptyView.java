/*
 * Shows one of four overlay states over its parent: hidden, a loading ball animation, a retry
 * prompt or an empty-data prompt. Every public state method ends in showState, which records the
 * state, clears the result group's click handling and then sets visibility, text, icon and
 * listener for that state. The tip, icon and icon-visibility fields are read only when a retry or
 * empty state is shown, so they must be set before showRetry or showEmpty is called to take
 * effect. Taps on the retry prompt reach the registered ClickCallback, except when PluginRely
 * reports a quick click.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;

public class EmptyView extends FrameLayout {

    /**
     * State codes kept in state; showState records any value but changes the views only for these
     * four.
     */
    public static final int STATE_HIDDEN = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_RETRY = 3;
    public static final int STATE_EMPTY = 4;

    /**
     * Fallback tips, used when retryTip or emptyTip is null; an empty string is not null, so it
     * replaces the default.
     */
    public static final String DEFAULT_RETRY_TIP = "点击屏幕，重新加载";
    public static final String DEFAULT_EMPTY_TIP = "没有数据哦~";

    /**
     * Fallback icons, used when retryIcon or emptyIcon is 0; both name the same drawable.
     */
    public static final int DEFAULT_ERROR_ICON = R.drawable.icon_loading_error;
    public static final int DEFAULT_EMPTY_ICON = R.drawable.icon_loading_error;

    public int state = STATE_HIDDEN;
    /**
     * When false, the icon is set to GONE for that state, though its image is still assigned.
     */
    public boolean retryShowsIcon = true;
    public boolean emptyShowsIcon = true;

    /**
     * Receives taps on the retry prompt; when null, those taps do nothing.
     */
    @Nullable
    public ClickCallback clickListener;
    @Nullable
    public String retryTip;
    @Nullable
    public String emptyTip;
    /**
     * Drawable resource ids; 0 selects the default icon.
     */
    public int retryIcon;
    public int emptyIcon;

    @NonNull
    public final View rootView;
    @NonNull
    public final BallProgressBar progressBar;
    @NonNull
    public final View resultGroup;
    @NonNull
    public final ImageView iconView;
    @NonNull
    public final TextView tipsView;

    public EmptyView(@NonNull Context context) {
        this(context, null);
    }

    public EmptyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with attachToRoot true adds the layout as a child of this view; rootView is
        // the child with id rootView, and the other views are looked up inside it.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.empty_view, this, true).findViewById(R.id.rootView);
        progressBar = rootView.findViewById(R.id.progressBar);
        // Ball sizes are given in dp and converted to pixels: radius from 3 to 7 dp, and
        // setmDistance gets 10 dp.
        progressBar.setMaxRadius(Util.dipToPixel2(7));
        progressBar.setMinRadius(Util.dipToPixel2(3));
        progressBar.setmDistance(Util.dipToPixel2(10));
        resultGroup = rootView.findViewById(R.id.resultGroup);
        // The icon id comes from the com.torbedor.ad R class, not the app's own R.
        iconView = rootView.findViewById(com.torbedor.ad.R.id.icon);
        tipsView = rootView.findViewById(R.id.tips);
        // All final view fields must be assigned before this call, because showState uses rootView
        // and progressBar.
        showState(STATE_HIDDEN);
    }

    /**
     * Has the same effect as setClickListener: both replace clickListener.
     */
    public void setClickCallback(ClickCallback callback) {
        clickListener = callback;
    }

    public interface ClickCallback {
        void onClick(View view);
    }

    /**
     * Attached to resultGroup only in the retry state; it passes the tapped view to clickListener
     * unless PluginRely reports a quick repeat tap.
     */
    public final OnClickListener retryClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (PluginRely.inQuickClick()) {
                return;
            }
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        }
    };
    public final OnClickListener emptyClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    public void showEmpty() {
        showState(STATE_EMPTY);
    }

    public void showRetry() {
        showState(STATE_RETRY);
    }

    public int getState() {
        return state;
    }

    public void showLoading() {
        setLoading(true);
    }

    /**
     * true shows the loading state and false hides the whole view; this method never leads to the
     * retry or empty state.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            showState(STATE_LOADING);
        } else {
            showState(STATE_HIDDEN);
        }
    }

    public void setClickListener(@Nullable ClickCallback clickListener) {
        this.clickListener = clickListener;
    }

    public void hide() {
        showState(STATE_HIDDEN);
    }

    /**
     * The listener and clickable flag are cleared first so a tap cannot fire the previous state's
     * listener; only retry and empty set them again. Example: showRetry followed by showLoading
     * leaves resultGroup GONE with no listener.
     */
    private void showState(int newState) {
        this.state = newState;
        resultGroup.setOnClickListener(null);
        resultGroup.setClickable(false);
        switch (newState) {
            case STATE_HIDDEN: {
                // Hiding rootView also hides the progress bar and result group, so their own
                // visibility is left unchanged.
                rootView.setVisibility(GONE);
                progressBar.stopBallAnimation();
                break;
            }
            case STATE_LOADING: {
                rootView.setVisibility(VISIBLE);
                // With the result group gone, only the animated progress bar is visible.
                resultGroup.setVisibility(GONE);
                progressBar.startBallAnimation();
                progressBar.setVisibility(VISIBLE);
                break;
            }
            case STATE_RETRY: {
                rootView.setVisibility(VISIBLE);
                resultGroup.setVisibility(VISIBLE);
                progressBar.stopBallAnimation();
                progressBar.setVisibility(GONE);
                if (retryTip == null) {
                    tipsView.setText(DEFAULT_RETRY_TIP);
                } else {
                    tipsView.setText(retryTip);
                }
                if (retryIcon == 0) {
                    iconView.setImageResource(DEFAULT_ERROR_ICON);
                } else {
                    iconView.setImageResource(retryIcon);
                }
                if (retryShowsIcon) {
                    iconView.setVisibility(VISIBLE);
                } else {
                    iconView.setVisibility(GONE);
                }
                // Retry is the only state whose taps reach clickListener.
                resultGroup.setOnClickListener(retryClickListener);
                resultGroup.setClickable(true);
                break;
            }
            case STATE_EMPTY: {
                rootView.setVisibility(VISIBLE);
                resultGroup.setVisibility(VISIBLE);
                progressBar.stopBallAnimation();
                progressBar.setVisibility(GONE);
                if (emptyTip == null) {
                    tipsView.setText(DEFAULT_EMPTY_TIP);
                } else {
                    tipsView.setText(emptyTip);
                }
                if (emptyIcon == 0) {
                    iconView.setImageResource(DEFAULT_EMPTY_ICON);
                } else {
                    iconView.setImageResource(emptyIcon);
                }
                if (emptyShowsIcon) {
                    iconView.setVisibility(VISIBLE);
                } else {
                    iconView.setVisibility(GONE);
                }
                resultGroup.setOnClickListener(emptyClickListener);
                resultGroup.setClickable(true);
                break;
            }
            default: {
                // noop
            }
        }
    }


}
