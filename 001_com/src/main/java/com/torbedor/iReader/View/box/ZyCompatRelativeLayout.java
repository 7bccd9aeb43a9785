/*
 * A RelativeLayout that, on devices matched by a brand check in Util, ignores backgrounds set
 * through setBackgroundDrawable and uses a drawable from its XML attributes instead. On other
 * devices backgrounds pass through unchanged.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;

public class ZyCompatRelativeLayout extends RelativeLayout {
    private Drawable fallbackBackground;

    /**
     * Reads no attributes, so the fallback stays null and background calls are dropped on matched
     * devices.
     */
    public ZyCompatRelativeLayout(Context context) {
        super(context);
    }

    public ZyCompatRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ZyCompatRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingPreferenceItem, defStyleAttr, 0);
        // Index 0 of the styleable; null when the attribute is absent.
        fallbackBackground = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void setBackgroundDrawable(Drawable d) {
        // On matched devices with no fallback, the call is ignored and the current background
        // stays.
        if ((Util.isBrandAndLowerAndroid50("vivo") && fallbackBackground == null)) return;
        if (Util.isBrandAndLowerAndroid50("vivo")) {
            if (fallbackBackground != null) {
                super.setBackgroundDrawable(fallbackBackground);
            }
        } else {
            super.setBackgroundDrawable(d);
        }
    }
}
