/*
 * Shows one skin thumbnail with a footer band below it and a translucent highlight while it is
 * pressed. onMeasure derives the height from the width in a fixed 462:360 ratio and adds
 * footerHeight. onSizeChanged splits the final size into an image rect above the footer and a
 * touch rect covering the whole view. onDraw draws the set bitmap, or the default one, into the
 * image rect and adds the overlay according to the pressed and cancelled flags that onTouchEvent
 * maintains.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

public class SkinItemView extends View {

    /**
     * Initialised in a field initializer, which runs after the View constructor, so getContext is
     * already available. onDraw draws nothing into this band.
     */
    private final int footerHeight = Util.dipToPixel(getContext(), 36);

    private Bitmap bitmap;
    private Bitmap defaultBitmap;
    private Rect imageBounds;
    private Rect touchBounds;
    private Paint bitmapPaint;
    private Paint highlightPaint;
    /**
     * True from ACTION_DOWN until the gesture ends.
     */
    private boolean pressed;
    /**
     * Latched to true once a move leaves the view and reset only on the next ACTION_DOWN.
     */
    private boolean cancelled;

    public SkinItemView(Context context) {
        super(context);
        init(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public SkinItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public SkinItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void init(Context context) {
        imageBounds = new Rect();
        touchBounds = new Rect();

        defaultBitmap = VolleyLoader.getInstance().get(
                APP.getAppContext(),
                R.drawable.theme_list_default);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Black at alpha 0x19, about 10% opacity, laid over the thumbnail while pressed.
        highlightPaint.setColor(0x19000000);
        highlightPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // An EXACTLY width is kept as given. AT_MOST is capped at 462/1080 of the display width,
        // and UNSPECIFIED uses that width directly. On a 1080 px display with AT_MOST 600, the
        // width is 462 and the height 360 plus the footer.
        if (widthMode != MeasureSpec.EXACTLY) {
            int contentWidth = DeviceInfor.DisplayWidth() * 462 / 1080;
            if (widthMode == MeasureSpec.AT_MOST) {
                width = Math.min(width, contentWidth);
            } else {
                width = contentWidth;
            }
        }
        // Integer math truncates: a width of 500 gives 180000 / 462 = 389.
        int height = width * 360 / 462;

        LOG.E("onMeasure", "SkinImageView onMeasure width:" + width + " height:" + height);

        setMeasuredDimension(width, height + footerHeight);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The image rect stops above the footer, while the touch and highlight rect covers the
        // footer too.
        imageBounds.set(0, 0, getWidth(), getHeight() - footerHeight);
        touchBounds.set(0, 0, getWidth(), getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, imageBounds, bitmapPaint);
        } else {
            // The default thumbnail appears until a non-null bitmap is set; setting null brings
            // the default back.
            canvas.drawBitmap(defaultBitmap, null, imageBounds, bitmapPaint);
        }

        if (pressed && !cancelled) {
            canvas.drawRect(touchBounds, highlightPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any later ACTION_MOVE keeps the highlight off for the rest of the gesture once the
        // finger has left the bounds, even if it comes back. The superclass still gets every
        // event, so click handling is unchanged.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                cancelled = false;
                invalidate();
                break;
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                pressed = false;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                pressed = true;
                // A drag to x = -5 fails contains, so cancelled becomes true and stays true
                // because of |=.
                cancelled |= !touchBounds.contains((int) event.getX(), (int) event.getY());
                invalidate();
                break;
        }
        return super.onTouchEvent(event);
    }
}
