/*
 * Puts a tip view into the top right of the activity's content frame and removes it again. refresh
 * decides from a stored count. canHandle and handle let the reader's back-key code spend one press
 * on closing the tip.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Book.BaseBook;

/**
 * For a magazine: a tip at the top of the page that newer issues are there. While it shows, the
 * first back press only takes the tip away, so the reader is not left without seeing it.
 */
public class BackPressHandler {
    public TextView tipView;
    private final Activity activity;
    private final BaseBook book;

    public BackPressHandler(Activity activity, LayoutCore layoutCore, BaseBook book) {
        this.activity = activity;
        this.book = book;
    }

    public void show() {
        // A tip that is already present stops a second one from being added.
        if (activity == null || tipView != null) {
            return;
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        tipView = new TextView(activity);
        tipView.setText("有新的一期");
        tipView.setTextColor(Color.WHITE);
        tipView.setBackgroundColor(0xE0E8554D);
        int pad = (int) (8 * activity.getResources().getDisplayMetrics().density);
        tipView.setPadding(pad, pad / 2, pad, pad / 2);
        content.addView(tipView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }

    /**
     * Shows or takes away the tip as the count of new issues stored for the magazine says.
     */
    public void refresh() {
        if (book == null || book.getBookItem() == null) {
            return;
        }
        // The count is stored under the book's resource id as a string key, and a missing key
        // reads as 0. So a stored 2 shows the tip, and 0 removes it.
        if (SPHelper.getInstance().getInt(String.valueOf(book.getBookItem().mResourceId), 0) != 0) {
            show();
        } else {
            dismiss();
        }
    }

    public boolean canHandle() {
        return tipView != null;
    }

    public void handle() {
        dismiss();
    }

    public void dismiss() {
        // Removes the tip from whatever parent holds it, and clears the field even if it had none,
        // so show can add it again.
        if (tipView != null && tipView.getParent() != null) {
            ((ViewGroup) tipView.getParent()).removeView(tipView);
        }
        tipView = null;
    }
}
