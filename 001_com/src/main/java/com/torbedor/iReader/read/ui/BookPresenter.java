/*
 * On the first show, builds a full-size clickable layer holding a top-gravity text view, and
 * places the text below a copy of the given anchor. hide leaves the views attached but gone;
 * dismiss removes and forgets them, so the next show rebuilds them; both tell the listener. For
 * the back key, onKeyEvent takes the down event and onKeyUp closes the popup.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbedor.iReader.read.Book.BaseBook;

/**
 * The chapter text popup of the reader: a text panel laid over the page under the rectangle that
 * the layout engine reported. A tap outside it or the back key closes it; hide() only takes it
 * off the screen until show() is called again.
 */
public class BookPresenter {
    private final Activity mActivity;
    private final ViewGroup mParent;
    private final Rect mAnchor;
    private FrameLayout mLayer;
    private TextView mTextView;
    private PresenterListener mListener;
    private boolean mShowing;

    public BookPresenter(Activity activity, BaseBook book, ViewGroup parent, Rect anchor) {
        mActivity = activity;
        mParent = parent;
        // Copied so that later changes to the caller's Rect do not move the panel; a null anchor
        // becomes an empty Rect at zero.
        mAnchor = anchor == null ? new Rect() : new Rect(anchor);
    }

    public void setListener(PresenterListener listener) {
        mListener = listener;
    }

    public void show(String text) {
        if (mParent == null || mActivity == null) {
            return;
        }
        if (mLayer == null) {
            mLayer = new FrameLayout(mActivity);
            // A tap on the layer outside the text closes the popup.
            mLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            mTextView = new TextView(mActivity);
            mTextView.setBackgroundColor(0xF0333333);
            mTextView.setTextColor(Color.WHITE);
            int pad = (int) (12 * mActivity.getResources().getDisplayMetrics().density);
            mTextView.setPadding(pad, pad, pad, pad);
            // The text view takes its own taps, so a tap on the text does not reach the layer and
            // close it.
            mTextView.setClickable(true);
            mLayer.addView(mTextView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        mTextView.setText(text);
        // After hide the layer is still attached and is only made visible again; after dismiss it
        // is a new layer and is added again.
        if (mLayer.getParent() == null) {
            mParent.addView(mLayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mLayer.setVisibility(View.VISIBLE);
        updateLayout(0);
        mShowing = true;
        if (mListener != null) {
            mListener.onShow();
        }
    }

    /**
     * Places the panel under the anchor, moved by offsetY, and keeps it inside the page.
     */
    public void updateLayout(int offsetY) {
        if (mTextView == null) {
            return;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mTextView.getLayoutParams();
        int top = mAnchor.bottom + offsetY;
        int max = mParent.getHeight() - mTextView.getHeight();
        // The margin is clamped to the room below the anchor. With an anchor bottom of 900, a
        // parent 1000 tall and text 300 tall, max is 700, so the margin is 700. While the text is
        // unmeasured its height is 0, so max is the parent height. When the text is as tall as the
        // parent or taller, max is not positive and top is used as is; a negative top becomes 0.
        lp.topMargin = Math.max(0, max > 0 ? Math.min(top, max) : top);
        mTextView.setLayoutParams(lp);
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void hide() {
        if (mLayer != null) {
            mLayer.setVisibility(View.GONE);
        }
        mShowing = false;
        if (mListener != null) {
            mListener.onHide();
        }
    }

    public void dismiss() {
        if (mLayer != null && mLayer.getParent() != null) {
            mParent.removeView(mLayer);
        }
        mLayer = null;
        mTextView = null;
        mShowing = false;
        if (mListener != null) {
            mListener.onDismiss();
        }
    }

    /**
     * The back key closes a showing popup; the down event is taken too so the reader does not see
     * half a key press.
     */
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        return mShowing && keyCode == KeyEvent.KEYCODE_BACK;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mShowing && keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return true;
        }
        return false;
    }
}
