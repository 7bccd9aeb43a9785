/*
 * Draws the image, then a black veil at full night strength when night mode is on. It reads the
 * mode at each draw and does not fade.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image that is darkened in night mode. */
public class NightShadowImageView extends ImageView {

    public NightShadowImageView(Context context) {
        super(context);
    }

    public NightShadowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        NightShadowView.drawNightShadow(this, canvas, NightShadowView.isNight() ? 1f : 0f);
    }
}
