/*
 * Draws the image as a circle cut from a bitmap shader, with an optional stroked border and an
 * optional red dot at the circle's upper right. onMeasure stores the measured size and the circle
 * radius. onSizeChanged and the three image setters turn the current image into a bitmap and
 * rebuild the shader. onDraw paints nothing until a shader exists. A null or unconvertible image
 * falls back to a placeholder bitmap fetched through VolleyLoader.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

public class AvatarWithPointView extends AppCompatImageView {
    private static final int antiAliasFlag = Paint.ANTI_ALIAS_FLAG; //抗锯齿
    private static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    private int viewWidth;
    private int viewHeight;
    private BitmapShader shader;
    private Paint imagePaint = new Paint(antiAliasFlag);
    private Paint pointPaint = new Paint(antiAliasFlag);
    /**
     * Half of the smaller padded side, so the circle fits inside the padding. It is recomputed on
     * every measure.
     */
    private int radius;
    private float borderWidth;
    private int borderColor;
    private Paint borderPaint;
    /**
     * Red dot radius in pixels, 4dp by default. setRedPointRadius overrides it, and the new value
     * is used at the next draw.
     */
    private int redPointRadius = Util.dipToPixel2(4);
    private boolean showPoint;
    public AvatarWithPointView(Context context) {
        this(context, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public AvatarWithPointView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public AvatarWithPointView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Toggles the red dot and redraws.
     */
    public void setShowPoint(boolean show) {
        showPoint = show;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        // Example: a measured 100x80 view with 10px padding on each side gives min(80, 60) / 2 =
        // 30.
        radius = Math.min(viewWidth - getPaddingLeft() - getPaddingRight(), viewHeight - getPaddingTop() - getPaddingBottom()) / 2;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The shader depends on the view size, so it is rebuilt here. Before this point
        // updateShader ignores calls because the stored size is still zero.
        updateShader(drawableToBitmap(getDrawable()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until updateShader has run with a non-zero size, so the view stays
        // blank before its first layout.
        if (shader == null) return;
        int drawableWidth = viewWidth - getPaddingLeft() - getPaddingRight();
        int drawableHeight = viewHeight - getPaddingTop() - getPaddingBottom();
        int centerX = drawableWidth / 2;
        int centerY = drawableHeight / 2;

        int drawableRadius = radius;
        imagePaint.setShader(shader);
        canvas.save();
        // Centres are computed relative to the padded area, so the canvas is shifted by the
        // padding first and restored afterwards.
        canvas.translate(getPaddingLeft(), getPaddingTop());
        // The image circle shrinks by the border width, and the border is then stroked on that
        // same radius.
        canvas.drawCircle(centerX, centerY, drawableRadius - borderWidth, imagePaint);
        if (borderWidth > 0) {
            // borderWidth only becomes positive through setBorder, which also creates borderPaint,
            // so this paint is never null here.
            canvas.drawCircle(centerX, centerY, drawableRadius - borderWidth, borderPaint);
        }
        if (showPoint) {
            pointPaint.setColor(getResources().getColor(R.color.color_FFE8554D));
            // Places the dot on the circle at 45 degrees up and right of centre: x = centerX +
            // r·sin45 and y = centerY − r·sin45. With r = 40 and centre (40, 40), the dot sits at
            // about (68.3, 11.7).
            canvas.drawCircle((float) (centerX - drawableRadius) + (float) (drawableRadius + drawableRadius * Math.sin(Math.PI / 4)),
                    (float) (centerY - drawableRadius) + (float) (drawableRadius - drawableRadius * Math.sin(Math.PI / 4)),
                    redPointRadius,
                    pointPaint);
        }
        canvas.restore();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The bitmap is given directly, so the shader can be built before the superclass stores
        // it.
        updateShader(bm);
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // The superclass must resolve the resource first, because the drawable it produces is what
        // gets converted.
        updateShader(drawableToBitmap(getDrawable()));
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        // As with resources, the drawable only exists after the superclass has loaded the uri.
        updateShader(drawableToBitmap(getDrawable()));
    }

    protected void initBorderPaint() {
        borderPaint = new Paint(antiAliasFlag);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);
    }

    /**
     * Stores the border settings and rebuilds the border paint. A width of zero or less keeps
     * onDraw from stroking a border.
     */
    public void setBorder(int borderColor, float borderWidth) {
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
        initBorderPaint();
        invalidate();
    }

    private void updateShader(Bitmap bitmap) {
        // Skips the work while the view is unsized. onSizeChanged repeats the call once a size
        // exists.
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }
        if (bitmap == null) {
            bitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.icon_photo_cover);
        }
        Matrix shaderMatrix = new Matrix();
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Cover scaling: the larger ratio makes the bitmap fill both padded dimensions and crops
        // the other. Example: a 100x100 area and a 200x50 bitmap give max(0.5, 2.0) = 2.0, so the
        // bitmap becomes 400x100.
        float scale = Math.max(
                (float) (viewWidth - getPaddingLeft() - getPaddingRight()) / bitmap.getWidth(),
                (float) (viewHeight - getPaddingTop() - getPaddingBottom()) / bitmap.getHeight());
        shaderMatrix.setTranslate(getPaddingLeft(), getPaddingTop());
        shaderMatrix.setScale(scale, scale);
        shader.setLocalMatrix(shaderMatrix);
        // Schedules the redraw for the next animation frame instead of invalidating synchronously.
        ViewCompat.postInvalidateOnAnimation(this);
    }


    /**
     * Returns null for a null drawable, a drawable without a usable size, or on OutOfMemoryError,
     * and updateShader then uses the
     * placeholder. A BitmapDrawable's own bitmap is returned without redrawing.
     */
    protected Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        try {
            Bitmap bitmap;
            if (drawable instanceof ColorDrawable) {
                // A colour is uniform, so one pixel is enough. The clamped, scaled shader spreads
                // it over the circle.
                bitmap = Bitmap.createBitmap(1, 1, bitmapConfig);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), bitmapConfig);
            }
            Canvas canvas = new Canvas(bitmap);
            // The bounds match the new bitmap, so the drawable fills it exactly.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            return null;
        }
    }

    public void setRedPointRadius(int px) {
        redPointRadius = px;
    }
}
