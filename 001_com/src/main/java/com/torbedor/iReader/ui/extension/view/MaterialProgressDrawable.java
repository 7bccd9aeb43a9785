/*
 * Extends the support library's CircularProgressDrawable only to add setSizeParameters, which sets
 * the centre radius, stroke width and arrow size in one call, narrowing the double arguments to
 * float.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.support.v4.widget.CircularProgressDrawable;

/** The support library's turning circle, sized in one call. */
public class MaterialProgressDrawable extends CircularProgressDrawable {

    public MaterialProgressDrawable(Context context) {
        super(context);
    }

    /** The width and height are the drawable's bounds, which the caller sets; the rest sizes the circle. */
    public void setSizeParameters(double width, double height, double centerRadius, double strokeWidth,
                                  float arrowWidth, float arrowHeight) {
        setCenterRadius((float) centerRadius);
        setStrokeWidth((float) strokeWidth);
        setArrowDimensions(arrowWidth, arrowHeight);
    }
}
