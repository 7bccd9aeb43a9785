/*
 * A TextView that, on devices matched by a brand check in Util, swaps requested text colors and
 * sizes for overrides read from its XML attributes. An override of zero counts as none, so the
 * requested value is used.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;

public class ZyCompatTextView extends AppCompatTextView {

    /**
     * Read from styleable index 0; zero means no override.
     */
    private int colorOverride = 0;
    /**
     * Pixel size from styleable index 1; zero means no override.
     */
    private float sizeOverride = 0f;

    /**
     * Reads no attributes, so both overrides stay zero and every requested value passes through.
     */
    public ZyCompatTextView(Context context) {
        super(context);
    }

    public ZyCompatTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingPreferenceItemTextView, defStyleAttr, 0);
        colorOverride = a.getColor(0,0);
        sizeOverride = a.getDimensionPixelSize(1,0);
        a.recycle();

    }

    public ZyCompatTextView(Context context, @Nullable AttributeSet attrs) {
        this(context,attrs,-1);
    }

    @Override
    public void setTextColor(@ColorInt int color) {
        super.setTextColor(Util.isBrandAndLowerAndroid50("vivo")&&colorOverride!=0 ? colorOverride:color);
    }

    @Override
    public void setTextSize(int unit, float size) {
        if (Util.isBrandAndLowerAndroid50("vivo")&&sizeOverride!=0){
            // The caller's unit and size are ignored, and the stored size is applied in pixels, so
            // no unit conversion happens.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX,sizeOverride);
        }
        else {
            super.setTextSize(unit,size);
        }
    }

    @Override
    public void setTextColor(ColorStateList color) {
        if (Util.isBrandAndLowerAndroid50("vivo")&&colorOverride!=0){
            super.setTextColor(colorOverride);
        }
        else {
            super.setTextColor(color);
        }
    }

    public void setTextColorForce(@ColorInt int color) {
        super.setTextColor(color);
    }

}
