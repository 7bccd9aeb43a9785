/*
 * Shows its image cropped to a circle, with an optional circular border stroke, as an ImageView
 * locked to CENTER_CROP. Every image setter and size change runs setup, which rebuilds a
 * circle-masked copy of the source bitmap in mBitmap and recomputes the border geometry. onDraw
 * stretches that copy over the whole view, or falls back to normal ImageView drawing. The mReady
 * and mSetupPending flags defer any setup that arrives before construction has finished.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.LOG;

public class CircleImageView extends ImageView {

    private static final int DEFAULT_FLAG = 1;
    private static final int DEFAULT_ZERO = 0;
    private static final int DEFAULT_BORDER_COLOR = Color.BLACK;

    private static final ScaleType DEFAULT_SCALE_TYPE = ScaleType.CENTER_CROP;
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    /**
     * Border geometry: mBorderRect covers the view, mDrawableRect is inset by the border width,
     * and mRect is where the masked bitmap is drawn.
     */
    protected final RectF mDrawableRect = new RectF();
    protected final RectF mBorderRect = new RectF();
    protected final RectF mRect = new RectF();
    protected final Paint mBorderPaint = new Paint();
    protected int mBorderColor = DEFAULT_BORDER_COLOR;
    protected float mBorderWidth = 0;
    protected boolean mReady;
    protected boolean mSetupPending;
    protected int mBitmapWidth;
    protected int mBitmapHeight;
    /**
     * Circle-masked copy that onDraw paints. It is recycled and replaced on each successful setup.
     */
    protected Bitmap mBitmap;
    protected float mDrawableRadius;
    protected float mBorderRadius;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
        // Style index 1 is the border width in pixels and defaults to 0, which turns the border
        // off in onDraw.
        mBorderWidth = a.getDimensionPixelSize(
                DEFAULT_FLAG, DEFAULT_ZERO);
        // a non-zero value at index 2 forces a hairline border
        if (a.getDimensionPixelSize(2, 0) != 0) {
            mBorderWidth = 0.5f;
        }
        // Style index 0 is the border colour, black by default.
        mBorderColor = a.getColor(0, DEFAULT_BORDER_COLOR);
        a.recycle();
        init();
    }

    /**
     * return drawable radius
     */
    public float getRadius() {
        return mDrawableRadius;
    }

    /**
     * Calls super.setScaleType so the override that rejects other types is bypassed. It then
     * replays any setup that was deferred because the view was not ready.
     */
    protected void init() {
        super.setScaleType(DEFAULT_SCALE_TYPE);
        mReady = true;
        if (mSetupPending) {
            setup(getBitmapFromDrawable(getDrawable()));
            mSetupPending = false;
        }
    }

    @Override
    public ScaleType getScaleType() {
        return DEFAULT_SCALE_TYPE;
    }

    /**
     * Any scale type except CENTER_CROP throws, and CENTER_CROP itself is a no-op because init has
     * already applied it.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType != DEFAULT_SCALE_TYPE) {
            throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // When no masked bitmap is available, drawImage returns false and the plain ImageView
        // drawing runs instead. Errors from that drawing are only logged.
        if (!drawImage(canvas)) {
            try {
                super.onDraw(canvas);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
        // The stroke is centred in the view with radius mBorderRadius. shouldDrawBorder is a hook
        // that subclasses can override.
        if (mBorderWidth != 0 && shouldDrawBorder()) {
            canvas.drawCircle(getWidth() >> 1, getHeight() >> 1,
                    mBorderRadius, mBorderPaint);
        }
    }

    protected boolean drawImage(Canvas canvas) {
        if (getDrawable() == null) {
            return false;
        }
        if (!isRecycled(mBitmap)) {
            canvas.drawBitmap(mBitmap, null, mRect, null);
            return true;
        }
        return false;
    }

    protected boolean isRecycled(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size changes the border and image rects, so the mask is rebuilt from the current
        // drawable.
        setup(getBitmapFromDrawable(getDrawable()));
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        setup(bm);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        setup(getBitmapFromDrawable(getDrawable()));
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        setup(getBitmapFromDrawable(getDrawable()));
    }

    /**
     * A ColorDrawable is rendered into a 1x1 bitmap and other drawables at their intrinsic size.
     * Running out of memory, or a drawable with no intrinsic size, returns null.
     */
    protected Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        try {
            Bitmap bitmap;
            if (drawable instanceof ColorDrawable) {
                bitmap = Bitmap.createBitmap(DEFAULT_FLAG, DEFAULT_FLAG, BITMAP_CONFIG);
            } else {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), BITMAP_CONFIG);
            }
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            return null;
        }
    }

    @SuppressWarnings("SuspiciousNameCombination")
    protected void setup(Bitmap bitmap) {
        // A call before init (for example from the superclass constructor) only sets
        // mSetupPending, and init then repeats it with the current drawable.
        if (!mReady) {
            mSetupPending = true;
            return;
        }
        setBorderPaint();
        generateBorderRect();

        try {
            mBitmapHeight = bitmap.getHeight();
            mBitmapWidth = bitmap.getWidth();
            // Frees the previous masked copy before allocating its replacement.
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            mBitmap = Bitmap.createBitmap(mBitmapWidth,
                    mBitmapHeight, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            Canvas canvas1 = new Canvas(mBitmap);
            // The mask is an anti-aliased circle of diameter min(width, height), centred. For
            // example, a 200x100 source gives radius 50 at (100, 50), leaving the left and right
            // 50 pixels transparent. SRC_IN then keeps source pixels only where that circle is
            // opaque.
            canvas1.drawCircle(mBitmapWidth / 2, mBitmapHeight / 2,
                    Math.min(mBitmapWidth, mBitmapHeight) / 2, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas1.drawBitmap(bitmap, null, new RectF(0, 0, mBitmapWidth, mBitmapHeight), paint);
            generateImageRect();
        } catch (Throwable e) {
            generateImageRect();
            mBitmap = bitmap;
        }
        // Schedules the redraw for the next animation frame, and this can be called from any
        // thread.
        ViewCompat.postInvalidateOnAnimation(this);
    }

    protected boolean shouldDrawBorder() {
        return true;
    }

    /**
     * The border paint is refreshed only from setup, so colour or width changes take effect at the
     * next setup.
     */
    protected void setBorderPaint() {
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStrokeWidth(mBorderWidth);
    }

    /**
     * create image rect
     */
    protected void generateImageRect() {
        mRect.set(0, 0, getWidth(), getHeight());
    }

    /**
     * create border rect
     */
    protected void generateBorderRect() {
        mBorderRect.set(0, 0, getWidth(), getHeight());
        // Subtracting the full stroke width keeps the half-stroke on each side inside the view.
        // For example, a 100x80 view with a 4-pixel border gives a radius of min(38, 48) = 38.
        mBorderRadius = Math.min((mBorderRect.height() - mBorderWidth) / 2,
                (mBorderRect.width() - mBorderWidth) / 2);

        // With the same 100x80 view and 4-pixel border, this gives the rect (4, 4, 96, 76) and
        // mDrawableRadius = min(36, 46) = 36, the value returned by getRadius.
        mDrawableRect.set(mBorderWidth, mBorderWidth, mBorderRect.width() - mBorderWidth,
                mBorderRect.height() - mBorderWidth);
        mDrawableRadius = Math.min(mDrawableRect.height() / 2, mDrawableRect.width() / 2);
    }

    /**
     * Only stores the values and redraws. The border paint and radii are recomputed in the next
     * setup.
     */
    public void setBorder(int newColor, float newWidth) {
        mBorderWidth = newWidth;
        mBorderColor = newColor;
        invalidate();
    }
}
