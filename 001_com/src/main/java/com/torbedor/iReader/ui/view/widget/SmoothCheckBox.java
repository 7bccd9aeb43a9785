/*
 * setChecked stores the new state at once and moves fraction to 0 or 1, either directly or through
 * a 200 ms animator. The animator starts from the current fraction, so a reversal halfway through
 * carries on from where the drawing stands. onDraw always draws the grey ring; when fraction is
 * above 0 it adds a disc of radius r * fraction and a tick whose opacity follows fraction. All
 * sizes come from half the smaller side.
 */
package com.torbedor.iReader.ui.view.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.xincao.likan.R;

/**
 * A round check mark of a list dialog's row: an accent disc with a white tick when checked, a grey
 * ring otherwise; with animate the disc grows in or shrinks away.
 */
public class SmoothCheckBox extends View {

    private static final long DURATION = 200;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * What isChecked reports; it changes at once, even while the drawing still animates.
     */
    private boolean checked;
    /**
     * Drawing progress in [0, 1]: 0 draws the unchecked look, 1 the fully checked one.
     */
    private float fraction;

    public SmoothCheckBox(Context context) {
        this(context, null);
    }

    public SmoothCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked, boolean animate) {
        this.checked = checked;
        float to = checked ? 1f : 0f;
        if (!animate) {
            fraction = to;
            invalidate();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(fraction, to).setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setStrokeWidth(r / 8);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.LTGRAY);
        // Inset so the ring's stroke stays inside the view: a 48 px view gives r = 24, a 3 px
        // stroke and a ring radius of 21.
        canvas.drawCircle(cx, cy, r - r / 8, paint);
        // When fully unchecked, nothing is drawn beyond the ring.
        if (fraction <= 0f) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.color_common_text_accent));
        canvas.drawCircle(cx, cy, r * fraction, paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(r / 5);
        // Set after setColor, because setColor replaces the alpha with the colour's own.
        paint.setAlpha((int) (255 * fraction));
        // The tick is a short stroke down to just left of centre, then a long stroke up to the
        // right, all scaled by r.
        canvas.drawLine(cx - r / 2, cy, cx - r / 8, cy + r / 3, paint);
        canvas.drawLine(cx - r / 8, cy + r / 3, cx + r / 2, cy - r / 3, paint);
    }
}
