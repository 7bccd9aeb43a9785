package com.torbedor.iReader.module.idriver.ad.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.torbedor.iReader.View.box.NightShadowRelativeLayout;

/**
 * 广告View
 * <p>
 */
public class VivoViewGroup extends NightShadowRelativeLayout
{
    //图片宽高比
    private final float BITMAP_HW_RATIO = 9 / 16f;


    public VivoViewGroup(Context context)
    {
        this(context, null);
    }

    public VivoViewGroup(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public VivoViewGroup(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Height becomes 9/16 of the width only when the width is positive; e.g. a width of 1080
        // gives a height of 607 after the int cast truncates 607.5.
        if (width > 0)
        {
            height = (int) (width * BITMAP_HW_RATIO);
        }
        // Both specs are forced to EXACTLY, so the children are laid out inside a fixed 16:9 box
        // whatever mode the parent passed in.
        width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(width, height);
    }
}
