/*
 * Builds a single-line bubble label: a TextView with a left icon and a bubble background, centred
 * in a horizontal layout. The night-mode flag is read only once, during construction. In night
 * mode the text colour changes and both drawables get a SRC_IN colour filter; later mode changes
 * are not applied. Callers set the text through the public bubbleText field.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

public class MainTabBubbleView extends LinearLayout {
    public TextView bubbleText;

    public MainTabBubbleView(Context context) {
        this(context, null);
    }

    public MainTabBubbleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainTabBubbleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        // 2 dp in pixels, used both as the icon padding and as the text's left margin.
        int paddingDp = Util.dipToPixel(context, 2);
        boolean isNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        bubbleText = new TextView(context);
        bubbleText.setGravity(Gravity.CENTER);
        bubbleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        bubbleText.setTextColor(context.getResources().getColor(isNight ? R.color.color_A7FFFFFF : R.color.white));
        bubbleText.setMaxLines(1);
        Drawable bubbleIcon = context.getResources().getDrawable(R.drawable.icon_main_tab_bubble);
        // setCompoundDrawables draws nothing without bounds, so the bounds are set to the icon's
        // intrinsic size.
        bubbleIcon.setBounds(0, 0, bubbleIcon.getIntrinsicWidth(), bubbleIcon.getIntrinsicHeight());
        if (isNight) {
            // SRC_IN keeps the icon's shape and replaces its colours with the given one.
            bubbleIcon.setColorFilter(Color.parseColor("#FFCC8783"), PorterDuff.Mode.SRC_IN);
        }
        bubbleText.setCompoundDrawablePadding(paddingDp);
        bubbleText.setCompoundDrawables(bubbleIcon, null, null, null);
        LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textLP.leftMargin = paddingDp;
        addView(bubbleText, textLP);
        Drawable bubbleDrawable = context.getResources().getDrawable(R.drawable.community_msg_tip);
        if (isNight) {
            bubbleDrawable.setColorFilter(Color.parseColor("#FFAC4540"), PorterDuff.Mode.SRC_IN);
        }
        bubbleText.setBackgroundDrawable(bubbleDrawable);
    }
}
