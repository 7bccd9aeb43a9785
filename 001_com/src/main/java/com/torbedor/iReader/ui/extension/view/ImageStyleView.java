/*
 * Draws a filled circle, rounded rectangle or oval-like rounded rectangle in a solid colour, or a
 * bitmap clipped to that shape. When selected, it overlays a state drawable picked by setType.
 * setType chooses the corner radius and overlay, onLayout sizes the bounds, circle radius and
 * overlay, and onDraw combines them. setColor and setBitmap only store values, so they show at the
 * next redraw.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.Util;

public class ImageStyleView extends View {

    private Paint shapePaint;
    private Paint strokePaint;
    private Drawable drawable;
    private Bitmap bitmap;
    private PorterDuffXfermode xfermode;
    private RectF bounds;

    private int strokeWidth;
    /**
     * Defaults to 5dp. setType resets it for the rectangle and oval types, and onLayout may lower
     * it for the oval type.
     */
    private int cornerRadius;
    private int circleRadius;
    private boolean isSelected = false;
    private boolean useBitmap = false;

    public static final int TYPE_CIRCLE = 1;
    public static final int TYPE_RENTANGE = 2;
    public static final int TYPE_OVAL = 3;
    private int shapeType = TYPE_CIRCLE;


    public ImageStyleView(Context context) {
        super(context);
        initPaints();
    }

    public ImageStyleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public ImageStyleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        shapePaint = new Paint();
        shapePaint.setAntiAlias(true);
        // Util.dipToPixel converts a dp value into the pixel radius used by drawRoundRect.
        cornerRadius = Util.dipToPixel(getContext(), 5);

        bounds = new RectF();
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(getResources().getColor(R.color.color_common_text_accent));
        strokePaint.setStyle(Paint.Style.STROKE);

        strokeWidth = (int) getResources().getDimension(R.dimen.shape_selected_stroke_width);
        strokePaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        bounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());

        if (drawable != null) {
            drawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }

        // The circle radius is half the width, whatever the height.
        circleRadius = getMeasuredWidth() / 2;

        if (shapeType == TYPE_OVAL) {
            // This caps the oval's corner radius at half the height. For example, a 40-pixel-tall
            // view gives at most 20 pixels. The capped value replaces the field until setType sets
            // it again.
            cornerRadius = Math.min(getMeasuredHeight() / 2, cornerRadius);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        // Bitmap mode needs both the flag and a non-null bitmap. Otherwise the shape is filled
        // with the current shapePaint colour.
        if (useBitmap && bitmap != null) {
            this.drawBitmap(canvas, bitmap, shapePaint);
        } else {
            this.drawShape(canvas);
        }

        // The selection overlay is drawn last, on top of the shape or bitmap.
        if (isSelected) {
            drawDrawable(canvas);
        }
    }

    public void setIsSelect(boolean isSelect) {
        this.isSelected = isSelect;
        invalidate();
        // setSelected adds the selected state to getDrawableState, which is then pushed into the
        // overlay so a state-list drawable can switch its appearance.
        setSelected(isSelect);
        if (drawable != null) {
            drawable.setState(getDrawableState());
        }
    }

    public void setBitmap(Bitmap bitmap, boolean useBitmap) {
        this.useBitmap = useBitmap;
        this.bitmap = bitmap;
    }

    public void setColor(int color) {
        shapePaint.setColor(color);
    }


    private void drawDrawable(Canvas canvas) {
        if (drawable != null) {
            drawable.draw(canvas);
        }
    }

    private void drawShape(Canvas canvas) {
        switch (shapeType) {
            case TYPE_CIRCLE:
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, circleRadius, shapePaint);
                break;
            case TYPE_RENTANGE:
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, shapePaint);
                break;
            case TYPE_OVAL:
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, shapePaint);
            default:
                break;
        }
    }


    public void drawBitmap(Canvas canvas, Bitmap bmp, Paint paint) {
        // Drawing into an offscreen layer makes SRC_IN combine the bitmap only with the shape
        // drawn here, not with pixels already on the canvas.
        int count = canvas.saveLayer(bounds.left, bounds.top, bounds.right, bounds.bottom, null, Canvas.ALL_SAVE_FLAG);

        paint.setStyle(Paint.Style.FILL);

        switch (shapeType) {
            case TYPE_CIRCLE:
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, circleRadius, shapePaint);
                break;
            case TYPE_RENTANGE:
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
                break;
            case TYPE_OVAL:
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
                break;
            default:
                break;
        }

        // Drawn with SRC_IN, the bitmap keeps only the pixels that fall inside the shape just
        // drawn. The xfermode is cleared afterwards because the same paint is also used for plain
        // shape fills.
        paint.setXfermode(xfermode);
        canvas.drawBitmap(bmp, null, bounds, paint);
        paint.setXfermode(null);
        // Merges the masked layer back onto the canvas.
        canvas.restoreToCount(count);
    }

    public void setType(int type) {
        this.shapeType = type;

        // The rectangle type uses a 4dp corner and the oval type 33dp, while the circle type keeps
        // the current corner radius. The overlay's bounds are assigned in onLayout.
        switch (shapeType) {
            case TYPE_CIRCLE:
                drawable = getResources().getDrawable(R.drawable.shape_read_bg_item_circle);
                break;
            case TYPE_RENTANGE:
                cornerRadius = Util.dipToPixel(getContext(), 4);
                drawable = getResources().getDrawable(R.drawable.shape_read_bg_item_rectangle);
                break;
            case TYPE_OVAL:
                cornerRadius = Util.dipToPixel(getContext(), 33);
                drawable = getResources().getDrawable(R.drawable.shape_read_bg_item_oval);
                break;
            default:
                break;
        }

        // Puts the current selection state onto the newly loaded overlay.
        setSelected(isSelected);
        drawable.setState(getDrawableState());
    }
}
