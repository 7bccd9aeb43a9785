/*
 * Sizes a relative layout so that its height is 9/16 of whatever width its parent offers, ignoring
 * the offered height. All constructors funnel into the three-argument one, and onMeasure turns
 * both sizes into EXACTLY specs before RelativeLayout measures the children, so they see a fixed
 * box.
 */
package com.torbedor.iReader.module.idriver.ad.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 广告View
 * <p>
 */
public class VivoViewGroup2 extends RelativeLayout
{
    //图片宽高比
    private final float BITMAP_HW_RATIO = 9 / 16f;


    public VivoViewGroup2(Context context)
    {
        this(context, null);
    }

    public VivoViewGroup2(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public VivoViewGroup2(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (width > 0)
        {
            // For example, a width of 720 gives a height of 405; any fraction is dropped by the
            // cast.
            height = (int) (width * BITMAP_HW_RATIO);
        }
        // A zero width skips the ratio, and the zero is still passed on as EXACTLY.
        width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(width, height);
    }
}
