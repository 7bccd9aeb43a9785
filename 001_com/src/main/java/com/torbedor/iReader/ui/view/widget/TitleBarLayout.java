/*
 * Builds both children in code, stacked vertically: a full-width ZYToolbar 48 dp high, then the
 * shade view, which starts hidden. Both are exposed through getters. setShadeVisible switches the
 * line between VISIBLE and GONE, so a hidden line takes no space.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.torbedor.iReader.toolbar.ZYToolbar;

/**
 * A screen's title bar: a ZYToolbar with a thin shade line under it that can be shown or hidden.
 */
public class TitleBarLayout extends LinearLayout {

    private final ZYToolbar toolbar;
    private final View shadeView;

    public TitleBarLayout(Context context) {
        this(context, null);
    }

    public TitleBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 48 dp turned into pixels with the screen density.
        int toolbarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                context.getResources().getDisplayMetrics());
        toolbar = new ZYToolbar(context);
        addView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, toolbarHeight));
        shadeView = new View(context);
        shadeView.setBackgroundColor(0x1A000000);
        shadeView.setVisibility(GONE);
        addView(shadeView, new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, toolbarHeight / 48)));
    }

    public ZYToolbar getToolbar() {
        return toolbar;
    }

    public View getShadeView() {
        return shadeView;
    }

    public void setShadeVisible(boolean visible) {
        shadeView.setVisibility(visible ? VISIBLE : GONE);
    }
}
