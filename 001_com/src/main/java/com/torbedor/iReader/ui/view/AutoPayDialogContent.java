/*
 * Builds a vertical dialog body in code, from top to bottom: a title line, an empty vertical
 * container, and a right-aligned cancel text button that dims while pressed. All three views are
 * public fields, so the owner sets the title text, adds rows to the container and attaches the
 * cancel action. Colours, sizes and the cancel label come from resources, and spacing comes from
 * dp conversions.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;

public class AutoPayDialogContent extends LinearLayout {

    public TextView titleView;

    public LinearLayout listContainer;

    public TextView cancelButton;

    private int padding;

    public AutoPayDialogContent(Context context) {
        // Every constructor chains into the three-argument one. initViews therefore runs exactly
        // once per instance.
        this(context, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public AutoPayDialogContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public AutoPayDialogContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void initViews(Context context) {

        // This 24dp value is reused for the root's top padding, the title's left inset, and the
        // cancel button's right and bottom padding.
        padding = Util.dipToPixel2(context, 24);

        setOrientation(VERTICAL);
        setPadding(0, padding, 0, 0);

        titleView = new TextView(context);
        titleView.setPadding(padding, 0, 0, 0);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTextColor(getResources().getColor(R.color.color_222222));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams
                .WRAP_CONTENT);
        addView(titleView, params);

        listContainer = new LinearLayout(context);
        listContainer.setOrientation(VERTICAL);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Leaves a 12dp gap between the title and the rows added later.
        params.topMargin = Util.dipToPixel2(context, 12);
        addView(listContainer, params);

        // An anonymous subclass halves the button's alpha while it is pressed, the same feedback
        // AlphaImageView uses.
        cancelButton = new TextView(context) {

            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);

                setAlpha(pressed ? 0.5f : 1.0f);
            }
        };
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        cancelButton.setTextColor(getResources().getColor(R.color.color_FFE6554D));
        // The left and top padding come from an 18sp conversion, while the right and bottom use
        // the 24dp value. Together they widen the touch area around the short label.
        int pd = Util.spToPixel(context, 18);
        cancelButton.setPadding(pd, pd, padding, padding);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // In a vertical LinearLayout, this gravity aligns the button to the right edge.
        params.gravity = Gravity.RIGHT;
        addView(cancelButton, params);

        cancelButton.setText(getResources().getString(R.string.btn_cancel));
    }
}
