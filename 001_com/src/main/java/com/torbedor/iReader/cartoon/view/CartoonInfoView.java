/*
 * Builds a bottom info bar from a layout holding chapter text, a clock, a network label and a
 * BatteryView. The bar is forced to 16dp high, and callers push new values into it through the
 * setters. The clock is set once at creation and changes again only when updateTime is called.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.Util;

public class CartoonInfoView extends LinearLayout {
    private TextView chapterText;
    private TextView timeText;
    private TextView networkText;
    private BatteryView batteryView;

    public CartoonInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CartoonInfoView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        setBackgroundColor(getResources().getColor(R.color.cartoon_bottom_info_bg));
        setGravity(Gravity.CENTER_VERTICAL);

        inflate(context, R.layout.cartoon_bottom_info_layout, this);
        chapterText = (TextView) findViewById(R.id.cartoon_bottom_info_chapter_tv);
        chapterText.setIncludeFontPadding(false);
        timeText = ((TextView) findViewById(R.id.cartoon_bottom_info_time_tv));
        networkText = ((TextView) findViewById(R.id.cartoon_bottom_info_network_tv));
        batteryView = ((BatteryView) findViewById(R.id.cartoon_bottom_info_battery));

        timeText.setText(DATE.getDateHM());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured with the given specs first. The height is then fixed at 16dp
        // whatever the parent asked for.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = Util.dipToPixel2(getContext(), 16);
        setMeasuredDimension(width, height);
    }

    public void setChapterText(String text) {
        chapterText.setText(text);
    }

    public void setNetworkText(String text) {
        // The label is made visible on its first update if it was not visible already.
        if (networkText.getVisibility() != VISIBLE) {
            networkText.setVisibility(VISIBLE);
        }
        networkText.setText(text);
    }

    public void updateTime() {
        if (timeText != null) {
            timeText.setText(DATE.getDateHM());
        }
    }

    public void setBatteryLevel(int level, int scale) {
        // Converts to a percentage: level 45 with scale 50 gives 90. The division is
        // floating-point, so scale 0 gives Infinity, which is cast to Integer.MAX_VALUE, or NaN,
        // which is cast to 0 when level is 0.
        int value = (int) (level * 100.0f / scale);
        if (batteryView != null) {
            batteryView.setValue(value);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }
}
