/*
 * Builds one horizontal row in code, made of a description text and a clickable text button. Both
 * are recolored from the theme manager at construction and on every theme change.
 */
package com.torbedor.iReader.ui.view.mine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.vellelor.xincao.likan.R;

/** The account row of the "me" page: the balance and a button (e.g. to recharge). */
public class AccountLineView extends LinearLayout implements OnThemeChangedListener {

    private final TextView mDescView;
    private final TextView mButtonView;

    public AccountLineView(Context context) {
        this(context, null);
    }

    public AccountLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mDescView = new TextView(context);
        mButtonView = new TextView(context);
        mButtonView.setGravity(Gravity.CENTER);
        // Zero width with weight 1 makes the description take whatever width the button leaves,
        // which pushes the button to the row's end.
        addView(mDescView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(mButtonView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        onThemeChanged(false);
    }

    public void setAttr(String desc, String buttonText, OnClickListener buttonListener) {
        mDescView.setText(desc);
        mButtonView.setText(buttonText);
        // The listener goes on the button text only, so the rest of the row does not react to
        // clicks.
        mButtonView.setOnClickListener(buttonListener);
    }

    @Override
    public void onThemeChanged(boolean isNightModeChanged) {
        // Both colors are read again whatever the night-mode flag says.
        ThemeManager theme = ThemeManager.getInstance();
        mDescView.setTextColor(theme.getColor(R.color.color_common_text_primary));
        mButtonView.setTextColor(theme.getColor(R.color.color_common_text_accent));
    }
}
