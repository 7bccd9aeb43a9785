/*
 * Builds a vertical panel in code on a white background: a horizontally scrolling ReadMoreMenu on
 * top, a 1 px divider, and a 52 dp cancel button underneath. In night mode it darkens itself by
 * painting a shadow over everything once the children are drawn.
 */
package com.torbedor.iReader.knowledge.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import knowledge.ShadowPaintProvider;

public class ReadMoreLayout extends LinearLayout {
    public HorizontalScrollView scrollView;
    public ReadMoreMenu menu;
    public TextView cancelButton;

    public ReadMoreLayout(Context context) {
        this(context, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public ReadMoreLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public ReadMoreLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.white));
        scrollView = new HorizontalScrollView(context);
        // Scroll bars are hidden so the menu scrolls without indicators.
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        menu = new ReadMoreMenu(context);
        // The menu is the scroll view's only child, as HorizontalScrollView allows just one.
        scrollView.addView(menu, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        View divider = new View(context);
        divider.setBackgroundColor(getResources().getColor(R.color.color_1A222222));
        // The divider height is 1 raw pixel, not dp, so it stays one pixel thick at any density.
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        cancelButton = new TextView(context);
        cancelButton.setTextColor(getResources().getColor(R.color.color_222222));
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setText(getResources().getString(R.string.read_more_menu_cancel));
        cancelButton.setBackgroundDrawable(Util.getItemBackground());
        // The cancel button height is 52 dp converted to pixels, while its text is sized in sp.
        addView(cancelButton, new LayoutParams(LayoutParams.MATCH_PARENT, Util.dipToPixel(context, 52)));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The shade is drawn after super.dispatchDraw so it covers the children. The night flag is
        // read on every draw, so a change shows on the next redraw.
        super.dispatchDraw(canvas);
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), ShadowPaintProvider.getShadowPaint());
        }
    }
}
