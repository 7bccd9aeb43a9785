/*
 * Builds a text panel at the bottom of the parent the first time show is called, and reuses it
 * while it stays. show and release bracket the listener's onShow and onDismiss. isEnabled and
 * onKeyEvent let the reader send back presses to the panel first.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbedor.iReader.read.Book.BaseBook;

/**
 * Shows the text of a book's annotation (a note the book itself carries) in a panel at the
 * bottom of the page. A tap on the panel or the back key closes it.
 */
public class AnnotationHelper {

    public interface Listener {
        void onShow();

        void onDismiss();
    }

    private final Activity mActivity;
    private final ViewGroup mParent;
    private TextView mPanel;
    private Listener mListener;

    public AnnotationHelper(Activity activity, ViewGroup parent, BaseBook book) {
        mActivity = activity;
        mParent = parent;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void show(String text) {
        if (mActivity == null || mParent == null) {
            return;
        }
        // The panel is made once and kept until release, so a second show only swaps the text and
        // calls onShow again.
        if (mPanel == null) {
            mPanel = new TextView(mActivity);
            mPanel.setBackgroundColor(0xF0333333);
            mPanel.setTextColor(Color.WHITE);
            // Twelve density-independent pixels: at a density of 2.0 this is 24 pixels.
            int pad = (int) (12 * mActivity.getResources().getDisplayMetrics().density);
            mPanel.setPadding(pad, pad, pad, pad);
            mPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    release();
                }
            });
            mParent.addView(mPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        mPanel.setText(text);
        if (mListener != null) {
            mListener.onShow();
        }
    }

    /**
     * True while the panel is on the page.
     */
    public boolean isEnabled() {
        return mPanel != null;
    }

    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        // While the panel shows, both the down and the up of a back press are taken, but the panel
        // closes only on the up or on a null event, so one press closes it once.
        if (mPanel != null && keyCode == KeyEvent.KEYCODE_BACK) {
            if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                release();
            }
            return true;
        }
        return false;
    }

    public void release() {
        if (mPanel == null) {
            return;
        }
        mParent.removeView(mPanel);
        // Clearing the field makes isEnabled false and makes the next show build a fresh panel.
        mPanel = null;
        if (mListener != null) {
            mListener.onDismiss();
        }
    }
}
