/*
 * A white vertical panel built in code: a 200 dp cover image above two full-width 40 dp buttons
 * made by the same helper. The three views are public, so the dialog that shows this layout sets
 * the cover image and attaches the click handlers itself.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.knowledge.widget.ResizeImageView;

/**
 * Content of the dialog offered when the reader is left at a chapter end: the cover of a book to
 * read next, a button that opens it, and a button that leaves the reader.
 */
public class ReadPageExitDialogLayout extends LinearLayout {
    public ResizeImageView cover;
    public TextView readNowBtn;
    public TextView exitBtn;

    public ReadPageExitDialogLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        int pad = dp(16);
        setPadding(pad, pad, pad, pad);

        cover = new ResizeImageView(context);
        addView(cover, new LayoutParams(LayoutParams.MATCH_PARENT, dp(200)));

        // The first button sits the full 16 dp padding below the cover; the second sits only 8 dp
        // below the first.
        readNowBtn = button(context, "立即阅读", 0xFFE8554D, Color.WHITE);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(40));
        lp.topMargin = pad;
        addView(readNowBtn, lp);

        exitBtn = button(context, "退出阅读", 0xFFEEEEEE, 0xFF333333);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, dp(40));
        lp.topMargin = dp(8);
        addView(exitBtn, lp);
    }

    /**
     * Gives a centred text button with a flat background colour; no click handler is set here, the
     * caller adds it.
     */
    private TextView button(Context context, String text, int bgColor, int textColor) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        view.setBackgroundColor(bgColor);
        view.setTextColor(textColor);
        return view;
    }

    private int dp(int value) {
        // Converts dp to pixels by the screen density, truncating toward zero.
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
