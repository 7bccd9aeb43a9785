/*
 * Fills the layout with a linear gradient that runs diagonally from its top-left to its
 * bottom-right corner. The gradient is rebuilt on each measure pass.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * 自定义类作用：锁屏页面最下层的布局
 */
public class LockScreenLayout extends RelativeLayout {
    private Paint paint;
    /**
     * Null until the first measure pass.
     */
    private LinearGradient gradient;

    public LockScreenLayout(Context context) {
        this(context, null);
    }

    public LockScreenLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LockScreenLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    private void initPaint(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The gradient uses the spec sizes rather than the measured size. The null positions
        // spread the two colours evenly, and CLAMP repeats the end colours beyond the corners.
        gradient = new LinearGradient(0, 0, width, height, new int[]{0x33000000, 0x59000000}, null, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The shader is set on each draw, so a gradient rebuilt by a later measure pass is used.
        paint.setShader(gradient);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only delegates, so touch handling is the same as RelativeLayout's.
        return super.onTouchEvent(event);
    }
}
