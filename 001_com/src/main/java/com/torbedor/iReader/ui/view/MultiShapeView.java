/*
 * An ImageView that rebuilds a clip path on every draw from its padded bounds and chosen shape.
 * Drawing happens in layers: the shadow is drawn from that path outside the clip, then the
 * background drawable, the image and the press tint inside it, then the border stroke on top after
 * the clip is undone. Each setter stores its value and invalidates, so changes show on the next
 * frame.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image cut to a shape (setShape: 0 a rectangle, 1 a rectangle with round corners of
 * setRoundRadius, 2 a circle), over an optional background drawable of the same shape, with an
 * optional border and shadow; while it is pressed it darkens, unless setPressEffect(false).
 */
public class MultiShapeView extends ImageView {

    public static final int SHAPE_RECT = 0;
    public static final int SHAPE_ROUND_RECT = 1;
    public static final int SHAPE_CIRCLE = 2;

    /**
     * Reused and rebuilt on each draw, so the shape follows size and padding changes without extra
     * bookkeeping.
     */
    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();
    private int mShape = SHAPE_RECT;
    private float mRoundRadius;
    private boolean mPressEffect = true;
    private Drawable mBgDrawable;
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mBorderWidth;
    private int mShadowRadius;

    public MultiShapeView(Context context) {
        this(context, null);
    }

    public MultiShapeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiShapeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Centre-crop makes the image fill the whole shape rather than leave uncovered corners.
        setScaleType(ScaleType.CENTER_CROP);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        // The white fill is what carries the shadow layer; the image covers it inside the shape.
        mShadowPaint.setColor(Color.WHITE);
    }

    public void setShape(int shape) {
        mShape = shape;
        invalidate();
    }

    public void setRoundRadius(float radius) {
        mRoundRadius = radius;
        // Setting a radius turns a plain rectangle into a rounded one, but leaves a circle as it
        // is.
        if (mShape == SHAPE_RECT) {
            mShape = SHAPE_ROUND_RECT;
        }
        invalidate();
    }

    public void setPressEffect(boolean pressEffect) {
        mPressEffect = pressEffect;
        invalidate();
    }

    public void setBgDrawable(Drawable drawable) {
        mBgDrawable = drawable;
        invalidate();
    }

    public void setBorderWidth(int width) {
        mBorderWidth = width;
        mBorderPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
        invalidate();
    }

    /** A soft shadow of the shape, radius pixels wide, under the image. */
    public void setShadowRadius(int radius) {
        mShadowRadius = radius;
        // The shadow is black at 0x40 alpha, centred with no offset so it spreads evenly around
        // the shape.
        mShadowPaint.setShadowLayer(radius, 0, 0, Color.argb(0x40, 0, 0, 0));
        // The shadow layer is drawn in a software layer, and a radius of 0 returns the view to no
        // layer.
        setLayerType(radius > 0 ? LAYER_TYPE_SOFTWARE : LAYER_TYPE_NONE, null);
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shape is fitted inside the padding, so padding leaves room for the shadow and
        // border.
        mRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        mClipPath.reset();
        if (mShape == SHAPE_CIRCLE) {
            // The circle's radius is half the smaller side: a 200 x 100 area gives a radius of 50
            // around its centre.
            mClipPath.addCircle(mRect.centerX(), mRect.centerY(), Math.min(mRect.width(), mRect.height()) / 2f, Path.Direction.CW);
        } else if (mShape == SHAPE_ROUND_RECT) {
            mClipPath.addRoundRect(mRect, mRoundRadius, mRoundRadius, Path.Direction.CW);
        } else {
            mClipPath.addRect(mRect, Path.Direction.CW);
        }
        if (mShadowRadius > 0) {
            // Drawn before the clip is applied, so the shadow can spread outside the shape.
            canvas.drawPath(mClipPath, mShadowPaint);
        }
        // The save count restores exactly this clip, so the border drawn afterwards is not
        // clipped.
        int save = canvas.save();
        canvas.clipPath(mClipPath);
        if (mBgDrawable != null) {
            // The background takes the same padded rectangle, and the clip then cuts it to the
            // shape.
            mBgDrawable.setBounds((int) mRect.left, (int) mRect.top, (int) mRect.right, (int) mRect.bottom);
            mBgDrawable.draw(canvas);
        }
        super.onDraw(canvas);
        if (mPressEffect && isPressed()) {
            // The 0x33 black tint darkens only the clipped shape, not the padding.
            canvas.drawColor(Color.argb(0x33, 0, 0, 0));
        }
        canvas.restoreToCount(save);
        // No border is drawn unless it has a width and a colour that is not 0, which is the
        // paint's default.
        if (mBorderWidth > 0 && mBorderPaint.getColor() != 0) {
            canvas.drawPath(mClipPath, mBorderPaint);
        }
    }
}
