/*
 * Draws decorations for a share panel in onDraw: a blurred background image, tiled border strips
 * on all four edges and a flower picture at the top right. onLayout computes the bounds for these
 * drawables and tells a MeasureListener the laid-out height. The border is on by default; the blur
 * and flower are turned on by their setters. The blur ImageView is never added as a child, so it
 * is laid out and drawn by hand here.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.Util;

public class ShareLayout extends NightShadowLinearLayout {
    /**
     * Drawn by default; setCanDrawBorder turns it off and redraws.
     */
    private boolean canDrawBorder = true;
    private BitmapDrawable verticalBorder, verticalBorderMirror;
    private BitmapDrawable horizontalBorder, horizontalBorderMirror;

    private Rect verticalBorderRect;
    private Rect horizontalBorderRect;
    private BitmapDrawable flowerDrawable;

    private boolean blurEnabled;
    /**
     * Never added as a child; onLayout sizes it and drawDecorations draws it onto this view's
     * canvas.
     */
    private ImageView blurView;

    /**
     * Thickness of the left and right strips, taken from the vertical bitmap's width.
     */
    private int verticalBorderWidth;
    private int horizontalBorderHeight;

    private int rightX;
    private int bottomY;
    private MeasureListener measureListener;
    private int flowerWidth;
    private boolean supportFlower;

    public ShareLayout(Context context) {
        super(context);
        initDrawables();
    }

    public ShareLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDrawables();
    }

    public ShareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawables();
    }

    private void initDrawables() {
        // About a third of the screen width after 30 dp; a 1080 px screen at density 3 gives (1080
        // − 90) × 0.33 = 326 px.
        flowerWidth = (int) ((DeviceInfor.DisplayWidth() - Util.dipToPixel(getContext(), 30)) * 0.33f);

        Bitmap vBorder = BitmapFactory.decodeResource(getResources(),
                R.drawable.share_style0_border_icon);
        Bitmap hBorder = BitmapFactory.decodeResource(getResources(),
                R.drawable.share_style0_border_icon_horiz);

        verticalBorderWidth = vBorder.getWidth();
        horizontalBorderHeight = hBorder.getHeight();

        verticalBorderRect = new Rect();
        horizontalBorderRect = new Rect();

        verticalBorder = new BitmapDrawable(getResources(), vBorder);
        horizontalBorder = new BitmapDrawable(getResources(), hBorder);
        verticalBorderMirror = new BitmapDrawable(getResources(), vBorder);
        horizontalBorderMirror = new BitmapDrawable(getResources(), hBorder);

        // Each strip bitmap tiles along its long axis, so one small bitmap fills an edge of any
        // length.
        verticalBorder.setTileModeY(Shader.TileMode.REPEAT);
        verticalBorderMirror.setTileModeY(Shader.TileMode.REPEAT);

        horizontalBorder.setTileModeX(Shader.TileMode.REPEAT);
        horizontalBorderMirror.setTileModeX(Shader.TileMode.REPEAT);

        flowerDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
                R.drawable.share_icon_bg_flower));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (blurView != null) {
            blurView.layout(l, t, r, b);
        }
        // Screens up to 1080 px wide get a flower flowerWidth wide and flowerWidth/1.98 tall,
        // inset 15 dp from the right. With flowerWidth 326, that is 164 px tall. Wider screens use
        // a fixed 53 dp height and a width 1.98 times that.
        if (DeviceInfor.DisplayWidth() <= 1080) {// 图标太大，缩小
            int offsetFlower = Util.dipToPixel(getContext(), 30) / 2;
            flowerDrawable.setBounds(r - flowerWidth - offsetFlower, t, r,
                    (int) (flowerWidth / 1.98f) + t);
        } else {
            flowerDrawable.setBounds(
                    (int) (r - Util.dipToPixel(getContext(), 53) * 1.98f),
                    t,
                    r,
                    Util.dipToPixel(getContext(), 53) + t);
        }
        // The left strip covers the full height; the top strip runs between the two vertical
        // strips.
        verticalBorderRect.set(0, 0, verticalBorderWidth, getMeasuredHeight());
        horizontalBorderRect.set(verticalBorderWidth, 0, getMeasuredWidth() - verticalBorderWidth,
                horizontalBorderHeight);

        verticalBorder.setBounds(verticalBorderRect);
        verticalBorderMirror.setBounds(verticalBorderRect);

        horizontalBorder.setBounds(horizontalBorderRect);
        horizontalBorderMirror.setBounds(horizontalBorderRect);

        // Offsets where the right and bottom strips are drawn; a 500 px wide view with 12 px
        // strips gives rightX 488.
        rightX = (r - l) - verticalBorderWidth;
        bottomY = (b - t) - verticalBorderWidth;

        // Reports the height in pixels on every layout pass.
        if (measureListener != null) {
            measureListener.onMeasured((b - t));
        }

    }

    @Override
    public void onDraw(Canvas canvas) {
        // When onDraw runs, the children are drawn after it, so these decorations sit beneath
        // them.
        drawDecorations(canvas);
    }

    /**
     * The blur is drawn first so the borders and flower are painted over it.
     */
    public void drawDecorations(Canvas canvas) {
        if (blurEnabled && blurView != null) {
            blurView.draw(canvas);
        }
        if (canDrawBorder) {
            canvas.save();
            // Shifts the whole border by 1 px; the right strip then lands at rightX, because
            // rightX − 1 + 1 = rightX.
            canvas.translate(1, 1);
            canvas.save();
            canvas.clipRect(verticalBorderRect);
            verticalBorder.draw(canvas);
            canvas.restore();

            canvas.save();
            // Reuses the left strip's drawable by moving the canvas, since its bounds start at x
            // 0.
            canvas.translate(rightX - 1, 1);
            verticalBorder.draw(canvas);
            canvas.restore();

            canvas.save();
            canvas.clipRect(horizontalBorderRect);
            horizontalBorder.draw(canvas);
            canvas.restore();

            canvas.save();
            // Reuses the top strip's drawable, moved down to bottomY + 1.
            canvas.translate(1, bottomY);
            horizontalBorder.draw(canvas);
            canvas.restore();

            // Undoes the outer save and 1 px shift from the start of the border drawing.
            canvas.restore();
        }

        if (supportFlower) {
            flowerDrawable.draw(canvas);
        }

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    /**
     * Returns a filtered copy rotated 90 degrees clockwise, with width and height swapped.
     */
    private Bitmap rotateBitmap(Bitmap sourceBitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(),
                sourceBitmap.getHeight(), matrix, true);
    }

    public void setCanDrawBorder(boolean b) {
        this.canDrawBorder = b;
        invalidate();
    }

    /**
     * Turning blur on creates the view if needed; turning it off keeps the view but skips drawing
     * it.
     */
    public void setBlurEnabled(boolean blurEnabled) {
        this.blurEnabled = blurEnabled;
        if (this.blurEnabled) {
            ensureBlurView();
        }
    }

    /**
     * Goes through the application's runOnUiThread. The image is set at alpha 77 of 255, about 30%
     * opacity. A null bitmap keeps the old image but still redraws.
     */
    public void setBlurBitmap(final Bitmap blurBitmap) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ensureBlurView();
                if (blurBitmap != null) {
                    Drawable d = new BitmapDrawable(blurBitmap);
                    d.setAlpha(77);
                    blurView.setImageDrawable(d);
                }
                invalidate();

            }
        });

    }

    private void ensureBlurView() {
        if (blurView == null) {
            blurView = new ImageView(getContext());
            blurView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    public void setSupportFlower(boolean flower) {
        this.supportFlower = flower;
        invalidate();
    }

    public void setMeasureListener(MeasureListener measureListener) {
        this.measureListener = measureListener;
    }

    /**
     * Returns true for this view's own drawables, including the current blur image, so they can
     * invalidate this view.
     */
    @Override
    protected boolean verifyDrawable(Drawable dr) {

        if (blurView != null) {
            Drawable blurDr = blurView.getDrawable();
            if (blurDr != null && dr == blurDr) {
                return true;
            }
        }
        return super.verifyDrawable(dr) || verticalBorder == dr || verticalBorderMirror == dr
                || horizontalBorder == dr || horizontalBorderMirror == dr || flowerDrawable == dr;
    }

    /**
     * Receives the view's height in pixels from each onLayout.
     */
    public interface MeasureListener {
        void onMeasured(int measureHeight);
    }
}
