/*
 * Draws two balls that slide past each other along a 40 dp by 9 dp strip as a loading indicator.
 * Each draw posts animator 20 ms later on a Handler. animator moves the left ball by speed times
 * the time since that draw, bounces it at either end, mirrors the right ball across the centre and
 * invalidates, which brings the next draw. The motion therefore keeps going only while the host
 * keeps drawing this drawable.
 */
package com.torbedor.iReader.cloud3.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

/**
 * Cloud loading动画执行器
 */
public class CloudLoadingDrawable extends Drawable {


    private Paint   paint;
    private float   width;
    private float   height;
    private float   radius; // 圆球的半径
    /**
     * Its sign gives the direction and is flipped at each bounce.
     */
    private float   speed; // 位移速度 单位 px/ms
    private float leftCenterX; // 左边球心x坐标
    private float rightCenterX;// 右边球心x坐标
    private float   centerY;
    /**
     * Chooses the draw order; whichever ball is drawn second is painted on top.
     */
    private boolean movingRight   = true;
    private long    frameDelay    = 20l;
    private long    lastFrameTime; // 上一帧执行的时间戳

    private int colorLeft  = Color.parseColor("#eab16e");
    private int colorRight = Color.parseColor("#eb746e");

    private Runnable animator = new Runnable() {

        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            long dt = now - lastFrameTime;
            LOG.I("LoadingDrawable", "dt:" + dt);
            // Scaling by elapsed time instead of a fixed step keeps the pace steady when a frame
            // runs late.
            float offset = speed * dt;
            leftCenterX = leftCenterX + offset;
            // Overshoot is reflected back inside the track: with radius 9 on an 80 px strip the
            // right limit is 71, so a position of 72 becomes 70.
            if (leftCenterX <= radius) {
                movingRight = true;
                speed = -speed;
                leftCenterX = radius + (radius - leftCenterX);
            } else if (leftCenterX >= width - radius) {
                movingRight = false;
                speed = -speed;
                leftCenterX = width - radius - (leftCenterX - (width - radius));
            }
            // The right ball mirrors the left, so the two cross at the centre.
            rightCenterX = width - leftCenterX;
            invalidateSelf();
        }
    };
    private Handler handler;

    public CloudLoadingDrawable() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        width = Util.dipToPixel2(APP.getAppContext(), 40);
        height = Util.dipToPixel2(APP.getAppContext(), 9);
        setBounds(0, 0, (int) width, (int)height);
        radius = height / 2f;
        // The left centre travels from radius to width minus radius, a span of width minus height,
        // and twice that per 1000 ms is one round trip; with width 80 and height 18 px that is
        // 0.124 px/ms, about 2.5 px per 20 ms frame.
        speed = (width - height) * 2f / 1000f; // 1000ms 往返一次
        leftCenterX = radius;
        rightCenterX = width - radius;
        centerY = radius;
        // new Handler() binds to the constructing thread's Looper, so the drawable has to be
        // created on a thread that has one, normally the main thread.
        handler = new Handler();
    }

    @Override
    public void draw(Canvas canvas) {
        if (movingRight) {
            paint.setColor(colorLeft);
            canvas.drawCircle(leftCenterX, centerY, radius, paint);
            paint.setColor(colorRight);
            canvas.drawCircle(rightCenterX, centerY, radius, paint);
        } else {
            paint.setColor(colorRight);
            canvas.drawCircle(rightCenterX, centerY, radius, paint);
            paint.setColor(colorLeft);
            canvas.drawCircle(leftCenterX, centerY, radius, paint);
        }
        lastFrameTime = SystemClock.elapsedRealtime();
        // Removing first keeps at most one frame pending even when draw runs several times before
        // it fires.
        handler.removeCallbacks(animator);
        handler.postDelayed(animator, frameDelay);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
