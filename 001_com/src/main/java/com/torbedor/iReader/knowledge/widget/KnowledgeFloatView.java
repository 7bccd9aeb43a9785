/*
 * Builds in code a small floating pill that holds an arrow, a label, a thin divider and a close
 * icon in a horizontal row. A transparent touch area sits over its right end. initViews runs from
 * the three-argument constructor, which the other two reach by chaining, so each construction path
 * creates the children exactly once. The children are public fields so callers can attach
 * listeners or change them. Pressing the whole view dims it to 75% opacity.
 */
package com.torbedor.iReader.knowledge.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;

public class KnowledgeFloatView extends RelativeLayout {

    public ImageView arrowIcon;
    public ImageView closeIcon;
    public TextView floatText;
    public View divider;
    public View touchArea;

    private LinearLayout contentLayout;

    public KnowledgeFloatView(Context context) {
        this(context, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public KnowledgeFloatView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public KnowledgeFloatView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void initViews(Context context) {
        // Sizes are converted from dp once. closePadding12 serves as the arrow's width and height
        // and as the pill's bottom and right margins.
        int closePadding13 = Util.dipToPixel(context, 13);
        int closePadding12 = Util.dipToPixel(context, 12);
        int padding8 = Util.dipToPixel(context, 8);
        int padding6 = Util.dipToPixel(context, 6);
        int padding4 = Util.dipToPixel(context, 4);
        contentLayout = new LinearLayout(context);
        // The id is needed because the touch area's ALIGN_RIGHT rule refers to it; without an id
        // that rule has nothing to anchor to.
        contentLayout.setId(R.id.id_knowledge_float_content);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.setBackgroundResource(R.drawable.shape_knowledge_float_bg);
        contentLayout.setGravity(Gravity.CENTER);
        // The pill is 17 dp tall and wraps its width. Its 12 dp right margin leaves room for the
        // touch area to reach past its edge.
        LayoutParams contentLP = new LayoutParams(LayoutParams.WRAP_CONTENT, Util.dipToPixel(context, 17));
        contentLP.topMargin = padding8;
        contentLP.leftMargin = padding6;
        contentLP.bottomMargin = closePadding12;
        contentLP.rightMargin = closePadding12;
        addView(contentLayout, contentLP);
        arrowIcon = new ImageView(context);
        arrowIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        arrowIcon.setImageResource(R.drawable.icon_knowledge_float_arrow);
        LinearLayout.LayoutParams arrowLP = new LinearLayout.LayoutParams(closePadding12, closePadding12);
        contentLayout.addView(arrowIcon, arrowLP);
        floatText = new TextView(context);
        // The label uses a fixed 10 sp size, so it scales with the user's font setting while the
        // dp-based pill height does not.
        floatText.setTextColor(context.getResources().getColor(R.color.color_ffeeeeee));
        floatText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        floatText.setText(R.string.knowledge_float_text);
        LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textLP.leftMargin = padding4;
        textLP.rightMargin = padding8;
        contentLayout.addView(floatText, textLP);
        divider = new View(context);
        divider.setBackgroundColor(context.getResources().getColor(R.color.color_ffdfdfdf));
        LinearLayout.LayoutParams dividerLP = new LinearLayout.LayoutParams((int) (Util.dipToPixel(context, 0.33f) + 0.5f), Util.dipToPixel(context, 9.33f));
        contentLayout.addView(divider, dividerLP);
        closeIcon = new ImageView(context);
        closeIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        closeIcon.setImageResource(R.drawable.icon_knowledge_float_close);
        LinearLayout.LayoutParams closeLP = new LinearLayout.LayoutParams(closePadding13, closePadding13);
        closeLP.leftMargin = padding4;
        contentLayout.addView(closeIcon, closeLP);
        touchArea = new View(context);
        touchArea.setBackgroundColor(getResources().getColor(R.color.transparent));
        // The touch area is 33 by 37 dp and aligned to the pill's right edge, then pushed 12 dp
        // further right by a negative margin. It overlaps the 13 dp close icon with a larger
        // target and extends into the pill's right margin.
        LayoutParams touchLP = new LayoutParams(Util.dipToPixel(context, 33), Util.dipToPixel(context, 37));
        touchLP.addRule(RelativeLayout.ALIGN_RIGHT, contentLayout.getId());
        touchLP.rightMargin = -closePadding12;
        // Added after the pill, so it sits on top and receives touches before the pill does.
        addView(touchArea, touchLP);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Pressed state is shown only through alpha: 0.75 while pressed and fully opaque
        // otherwise.
        setAlpha(pressed ? 0.75f : 1f);
    }
}
