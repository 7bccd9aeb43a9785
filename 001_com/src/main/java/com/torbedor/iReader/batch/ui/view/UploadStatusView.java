/*
 * Draws an upload-status icon centered in the view and, while an upload runs, a looping arrow
 * animation. setStatus maps a status code to an icon and to the uploading flag, and drawContent
 * reads both on each onDraw. With the flag set, drawContent swaps in the pause icon, starts the
 * animator if it is idle, and paints the arrow at arrowOffset inside a clip band above the
 * background image. Otherwise it paints only the icon. The animator's update listener recomputes
 * arrowOffset from the animated fraction and invalidates, so animating and drawing drive each
 * other until setStatus, stopArrowAnimation or detachment cancels the animator.
 */
package com.torbedor.iReader.batch.ui.view;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;

public class UploadStatusView extends View {
    private Bitmap arrowBitmap;
    private ValueAnimator animator;
    private int arrowOffset;
    private boolean pressed;
    private boolean uploading;
    private Bitmap statusIcon;
    private int status;
    private Bitmap spareBitmapA;
    private Bitmap spareBitmapB;
    private static final int ANIMATION_DURATION = 1200;
    private Bitmap backgroundBitmap;
    private boolean invert;

    private AnimatorUpdateListener updateListener = new AnimatorUpdateListener() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Skips frames until both bitmaps exist; statusIcon stays null until setStatus runs.
            if (arrowBitmap == null || statusIcon == null) {
                return;
            }
            float v = animation.getAnimatedFraction();
            // The arrow rises from arrowOffset equal to the arrow height at fraction 0, to minus
            // (half the view height plus half the icon height) at fraction 1. For example, with
            // arrow 20, view 100 and icon 40, the offset is 20 at the start, -25 halfway and -70
            // at the end.
            arrowOffset = -(int) (-arrowBitmap.getHeight() + (getHeight() / 2 + arrowBitmap.getHeight() + statusIcon.getHeight() / 2) * v);
            invalidate();
        }
    };

    public UploadStatusView(Context context) {
        super(context);
        initView();
    }

    public UploadStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public UploadStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initView() {
        arrowBitmap = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.upload_run_arrow);
        backgroundBitmap = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.upload_run_bg);
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(ANIMATION_DURATION);
        // The animation repeats until stopArrowAnimation cancels it.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(updateListener);
        status = 0;
    }

    public void startArrowAnimation() {
        if (animator != null) {
            animator.start();
        }
    }

    /**
     * Clearing uploading matters because drawContent restarts a stopped animator whenever that
     * flag is true.
     */
    public void stopArrowAnimation() {
        if (animator != null) {
            animator.cancel();
            uploading = false;
        }
    }

    /**
     * Status 1 sets uploading and keeps the wait icon until drawContent replaces it with the pause
     * icon. Statuses 4 and 5 pick the error and finish icons, and any other value, including the 0
     * set in initView, shows the wait icon.
     */
    public void setStatus(int status) {
        this.status = status;
        this.uploading = false;
        int icon = R.drawable.icon_wait;
        switch (this.status) {
            case 1:
                uploading = true;
                break;
            case 4:
                icon = R.drawable.upload_error;
                break;
            case 5:
                icon = R.drawable.upload_finish;
                break;
            default:
                break;
        }
        // Any non-uploading status stops the arrow, so the listener stops invalidating every
        // frame.
        if (!uploading && animator != null) {
            animator.cancel();
        }
        statusIcon = VolleyLoader.getInstance().get(PluginRely.getAppContext(), icon);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawContent(canvas);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void drawContent(Canvas canvas) {
        if (uploading) {
            // Starting the animator here lets setStatus(1) alone begin the animation.
            if (!animator.isRunning()) {
                animator.start();
            }
            // The pause icon is not drawn in this branch; its height only places the clip band and
            // the background, and the listener reads it through statusIcon.
            statusIcon = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.icon_pause);
            canvas.save();
            int clipTop = 15;
            // The clip runs from y=15 down to an eighth of the icon height above the icon's bottom
            // edge, so the rising arrow is cut off at both ends. With a view height of 100 and an
            // icon height of 40 the band is 15 to 65.
            canvas.clipRect(0, clipTop, getWidth(), getHeight() / 2 + statusIcon.getHeight() / 2 - statusIcon.getHeight() / 8);
            canvas.drawBitmap(arrowBitmap, getWidth() / 2 - arrowBitmap.getWidth() / 2, arrowOffset, null);
            canvas.restore();
            // Drawn after restore so the clip does not cut it, centered horizontally with its
            // bottom edge on the icon's bottom edge.
            canvas.drawBitmap(backgroundBitmap, getWidth() / 2 - backgroundBitmap.getWidth() / 2, getHeight() / 2 + statusIcon.getHeight() / 2 - backgroundBitmap.getHeight(), null);
        } else if (statusIcon != null) {
            // Centered on both axes by subtracting half the bitmap size from the view's midpoint.
            canvas.drawBitmap(statusIcon, getWidth() / 2 - statusIcon.getWidth() / 2, getHeight() / 2 - statusIcon.getHeight() / 2, null);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        this.pressed = pressed;
        postInvalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // uploading is kept, so drawContent restarts the animator once the view is drawn again.
        if (animator != null) {
            animator.cancel();
        }
    }
}
