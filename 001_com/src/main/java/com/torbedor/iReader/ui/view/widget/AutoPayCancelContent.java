package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;

/**
 * Content of the dialog that asks before auto payment is turned off: a title, a hint, and the
 * cancel and close buttons side by side.
 */
public class AutoPayCancelContent extends LinearLayout {

    public TextView cancelButton;
    public TextView closeButton;

    public AutoPayCancelContent(Context context) {
        super(context);
        int padding = Util.dipToPixel2(context, 24);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        setPadding(0, padding, 0, 0);

        TextView titleView = new TextView(context);
        titleView.setText(R.string.auto_payment_close_hint);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTextColor(0xFF222222);
        titleView.setPadding(padding, 0, padding, 0);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView hintView = new TextView(context);
        hintView.setText(R.string.auto_payment_close_hint_2);
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        hintView.setTextColor(0xFF666666);
        hintView.setPadding(padding, padding / 2, padding, padding);
        addView(hintView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(HORIZONTAL);
        int buttonHeight = Util.dipToPixel2(context, 48);
        cancelButton = newButton(context, R.string.cancel, 0xFF222222);
        buttons.addView(cancelButton, new LayoutParams(0, buttonHeight, 1));
        closeButton = newButton(context, R.string.close, 0xFFE8564E);
        buttons.addView(closeButton, new LayoutParams(0, buttonHeight, 1));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView newButton(Context context, int textId, int color) {
        TextView button = new TextView(context);
        button.setText(textId);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTextColor(color);
        button.setGravity(Gravity.CENTER);
        return button;
    }
}
