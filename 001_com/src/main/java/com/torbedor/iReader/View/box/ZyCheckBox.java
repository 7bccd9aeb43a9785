/*
 * A check box that, on devices matched by a brand check in Util or by one board name, replaces any
 * button drawable it is given with a bundled one. On other devices the given drawable passes
 * through unchanged.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;

public class ZyCheckBox extends AppCompatCheckBox {
    public ZyCheckBox(Context context) {
        super(context);
    }

    public ZyCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZyCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setButtonDrawable(@Nullable Drawable drawable) {
        // On matched devices the passed drawable, even null, is discarded, and the replacement's
        // bounds are set to its minimum size.
        if (Util.isBrandAndLowerAndroid50("sony")||Build.BOARD.equalsIgnoreCase("Lenovo A3860")){
            drawable = getResources().getDrawable(R.drawable.button_check_sony);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }
        super.setButtonDrawable(drawable);
    }

}
