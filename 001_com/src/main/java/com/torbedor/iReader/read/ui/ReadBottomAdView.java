/*
 * A horizontal banner built entirely in code. The constructor lays out the icon, a weighted text
 * column, a red button and a close mark, then hides the banner. The child fields are public, so
 * the caller sets texts, images and click handlers on them directly. setBgColor and applyTextColor
 * retint the banner to match the page.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The banner at the foot of the reading page: an icon, a title with a hint line, a button and a
 * close mark. It starts hidden; the reader fills and shows it, and colours it like the page.
 */
public class ReadBottomAdView extends LinearLayout {
    public ImageView icon;
    public TextView title;
    public TextView hint;
    public TextView receiveBtn;
    public TextView closeBtn;

    public ReadBottomAdView(Context context) {
        this(context, null);
    }

    public ReadBottomAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // One 8 dp step is used for the outer padding, the text column's side padding and the
        // button's padding, so the whole banner scales together.
        int pad = dp(8);
        setPadding(pad, pad, pad, pad);

        icon = new ImageView(context);
        addView(icon, new LayoutParams(dp(40), dp(40)));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(pad, 0, pad, 0);
        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        hint = new TextView(context);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        texts.addView(title);
        texts.addView(hint);
        // Width 0 with weight 1 lets the text column take all the space the icon, button and close
        // mark leave, which pushes those last two to the right edge.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        receiveBtn = new TextView(context);
        receiveBtn.setPadding(pad, pad / 2, pad, pad / 2);
        receiveBtn.setBackgroundColor(0xFFE8554D);
        receiveBtn.setTextColor(Color.WHITE);
        addView(receiveBtn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        closeBtn = new TextView(context);
        closeBtn.setText("\u00D7");
        closeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        closeBtn.setPadding(pad, 0, 0, 0);
        addView(closeBtn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Hidden until the caller fills and shows it; while GONE it takes no room in the page
        // layout.
        setVisibility(View.GONE);
    }

    public void setBgColor(int color) {
        setBackgroundColor(color);
    }

    /**
     * Texts take the page's font colour; the hint and the close mark are drawn at half strength.
     */
    public void applyTextColor(int color) {
        // Keeps the colour's red, green and blue but sets alpha to 0x7f, so opaque black
        // 0xFF000000 becomes 0x7F000000, about half transparent.
        int half = Color.argb(0x7f, Color.red(color), Color.green(color), Color.blue(color));
        title.setTextColor(color);
        hint.setTextColor(half);
        closeBtn.setTextColor(half);
    }

    private int dp(int value) {
        // Converts dp to pixels by the screen density and truncates: 8 dp at density 2.75 gives 22
        // px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
