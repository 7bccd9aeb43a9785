/*
 * Full-size overlay that shows a bouncing-ball loading indicator from the moment it is built.
 * Through showState it then either hides itself or swaps the indicator for a centered icon with a
 * message. The state passed to showState is remembered so a tap on the icon-and-message block can
 * tell an error from an empty result. Only in the error state does the tap hide that block,
 * restart the loading indicator and call the ReFetchListener so the owner can load again.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;

public class EmptyViewGroup extends RelativeLayout {

    /**
     * Last value passed to showState and read by the click handler; before any call it is 0, equal
     * to STATE_HIDNE.
     */
    private int state;
    public static final int STATE_HIDNE = 0;
    public static final int STATE_ERROR = 1;
    public static final int STATE_EMPTY = 2;
    public BallProgressBar loadingView;

    private ReFetchListener mReFetchListener;
    private String bgColor = "#fcfcfc";
    public TextView messageView;
    public ImageView iconView;

    public EmptyViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public EmptyViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyViewGroup(Context context) {
        this(context, null);
    }

    private void initView(Context context) {
        int margin = Util.dipToPixel(context, 15);
        int iconWidth = Util.dipToPixel(context, 150);
        int iconHeight = Util.dipToPixel(context, 100);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        setLayoutParams(params);
        loadingView = new BallProgressBar(context);
        loadingView.setMaxRadius(7.0f);
        loadingView.setMinRadius(3.0f);
        loadingView.setmDistance(10);
        // The loading view fills the parent and is centered by rule; -1 is RelativeLayout.TRUE.
        loadingView.setLayoutParams(new LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        ((LayoutParams) loadingView.getLayoutParams()).addRule(
                RelativeLayout.CENTER_IN_PARENT, -1);

        messageView = new TextView(context);
        messageView.setTextSize(14.0f);
        messageView.setTextColor(Color.parseColor("#7f818181"));
        messageView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) messageView.getLayoutParams()).topMargin = margin;
        ((LinearLayout.LayoutParams) messageView.getLayoutParams()).bottomMargin = margin;

        iconView = new ImageView(context);
        iconView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Icon above message in a vertical column, itself centered in this layout. It is added
        // before the loading view, so the loading view draws above it.
        LinearLayout container = new LinearLayout(getContext());
        container.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        container.addView(iconView, 0);
        container.addView(messageView, 1);
        ((LayoutParams) container.getLayoutParams()).addRule(
                RelativeLayout.CENTER_IN_PARENT, -1);

        addView(container);
        addView(loadingView);
        // Animates right away, so a new group shows loading until showState is called.
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startBallAnimation();
        container.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Taps are ignored in the empty and hidden states; view is the container itself,
                // so icon and message vanish together.
                if (state == STATE_ERROR) {
                    view.setVisibility(View.GONE);
                    loadingView.setVisibility(View.VISIBLE);
                    loadingView.startBallAnimation();
                    iconView.setVisibility(View.GONE);
                    if (mReFetchListener != null)
                        mReFetchListener.onReFetch();
                }
            }
        });
    }

    public void showState(int state, String message) {
        this.state = state;
        Bitmap bitmap = null;
        // Empty and error pick their own icons. Other values leave the icon unchanged but still
        // hide loading and show the message.
        if (state == STATE_EMPTY) {
            bitmap = VolleyLoader.getInstance().get(PluginRely.getAppContext(),
                    R.drawable.book_description_empty_icon);
        } else if (state == STATE_HIDNE) {
            // Hiding returns before touching the children, so the loading view keeps its
            // visibility and animation.
            setVisibility(GONE);
            return;
        } else if (state == STATE_ERROR) {
            bitmap = VolleyLoader.getInstance().get(PluginRely.getAppContext(),
                    R.drawable.icon_loading_error);
        }
        if (iconView != null && bitmap != null) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageBitmap(bitmap);
            // In night mode, the icon is tinted with the night shadow color from Util.
            if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight)
                iconView.setColorFilter(Util.getNightShadowColor());
        }
        // The loading indicator is made invisible, keeping its space, and its animation is
        // stopped.
        if (loadingView != null) {
            loadingView.setVisibility(INVISIBLE);
            loadingView.stopBallAnimation();
        }
        setVisibility(VISIBLE);
        // The container may have been hidden by a retry tap, so it is shown again along with the
        // message.
        if (messageView != null) {
            ((View) messageView.getParent()).setVisibility(View.VISIBLE);
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        }
    }

    public void setReFetchListener(ReFetchListener listener) {
        mReFetchListener = listener;
    }

    /**
     * Implemented by the owner to reload after the user taps the error view.
     */
    public interface ReFetchListener {
        void onReFetch();
    }

}
