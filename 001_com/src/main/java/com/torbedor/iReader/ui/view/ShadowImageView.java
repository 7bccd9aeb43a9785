/*
 * Frames its image with four shadow bitmaps. loadShaders reserves room for them by setting equal
 * padding on the left, top and right and a taller padding at the bottom, and FIT_XY stretches the
 * image into what remains. onDraw draws the image first, then stretches each shadow bitmap over
 * its padding strip, reusing one Rect for all four. On detach it tells a DrawableCover drawable to
 * detach before the superclass runs.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

/**
 * Description: 带阴影边框的ImageView
 */
public class ShadowImageView extends ImageView {

    private Bitmap shaderLeft, shaderRight, shaderTop, shaderBottom;
    private Rect bounds;
    private int borderWidth, bottomBorderHeight;

    public ShadowImageView(Context context) {
        super(context);
        loadShaders(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public ShadowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadShaders(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public ShadowImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadShaders(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * 加载阴影图片，并计算出ShadowImageView边框大小，然后设置Padding
     */
    private void loadShaders(Context context) {
        shaderLeft = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_left);
        shaderRight = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_right);
        shaderTop = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_top);
        shaderBottom = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_bottom);
        // Border sizes are computed with the application context from APP, not the context passed
        // in.
        borderWidth = Util.dipToPixel(APP.getAppContext(), 3);
        bottomBorderHeight = Util.dipToPixel(APP.getAppContext(), 6);
        // The padding matches the shadow strips, so the image never overlaps them. With a border
        // of 9 and a bottom of 18 on a 200x300 view, the image gets 182x273.
        setPadding(borderWidth, borderWidth, borderWidth, bottomBorderHeight);
        // FIT_XY fills the padded area without keeping the image's aspect ratio.
        setScaleType(ScaleType.FIT_XY);
        bounds = new Rect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制阴影
        drawShadows(canvas);
    }

    /**
     * 绘制阴影
     */
    protected void drawShadows(Canvas canvas) {
        // ************************left********************************
        bounds.set(
                0,
                borderWidth,
                borderWidth,
                getHeight() - bottomBorderHeight
        );
        // Left strip: x 0..borderWidth, and vertically between the top and bottom strips. With the
        // numbers above that is y 9..282. The top and bottom strips span the full width, so they
        // cover the corners.
        canvas.drawBitmap(shaderLeft, null, bounds, null);
        // *************************top********************************
        bounds.set(
                0,
                0,
                getWidth(),
                borderWidth
        );
        // Top strip across the full width, borderWidth tall.
        canvas.drawBitmap(shaderTop, null, bounds, null);
        // ************************right********************************
        bounds.set(
                getWidth() - borderWidth,
                borderWidth,
                getWidth(),
                getHeight() - bottomBorderHeight
        );
        // Right strip, mirroring the left one at the view's right edge.
        canvas.drawBitmap(shaderRight, null, bounds, null);

        // **************************bottom*******************************
        bounds.set(
                0,
                getHeight() - bottomBorderHeight,
                getWidth(),
                getHeight()
        );
        // Bottom strip across the full width, bottomBorderHeight tall.
        canvas.drawBitmap(shaderBottom, null, bounds, null);
    }

    /**
     * 从窗口中分离时调用
     */
    @Override
    protected void onDetachedFromWindow() {
        // Any exception from the drawable's detach is logged by message only, and the superclass
        // detach still runs afterwards.
        try{
            Drawable d = getDrawable();
            if (d instanceof DrawableCover) {
                DrawableCover dc = (DrawableCover)d;
                if (dc != null) {
                    dc.detachFromWindow(); 
                }
            }          
        }catch(Exception e){
            LOG.E("log", e.getMessage());
        }
        super.onDetachedFromWindow();
    }
}
