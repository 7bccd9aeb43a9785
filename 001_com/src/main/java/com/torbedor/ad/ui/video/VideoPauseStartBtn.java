/*
 * Draws its icon in grey from status alone; setStatus stores the new value and redraws.
 */
package com.torbedor.ad.ui.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * 视频播放的暂停/播放按钮: status 1 (paused) shows a play triangle, any other status two pause bars.
 */
public class VideoPauseStartBtn extends View {
    /**
     * Starts at 2, so a new button shows the pause bars.
     */
    private int status = 2;
    private Paint paint;

    public VideoPauseStartBtn(Context context) {
        super(context);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff999999);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // For a 120 by 120 view, the triangle runs from (40,30) to (90,60) to (40,90); the bars
        // span x 30 to 50 and 70 to 90, and y 30 to 90.
        if (status == 1) {
            Path path = new Path();
            path.moveTo(w / 3f, h / 4f);
            path.lineTo(w * 3 / 4f, h / 2f);
            path.lineTo(w / 3f, h * 3 / 4f);
            path.close();
            canvas.drawPath(path, paint);
        } else {
            canvas.drawRect(w / 4f, h / 4f, w * 5 / 12f, h * 3 / 4f, paint);
            canvas.drawRect(w * 7 / 12f, h / 4f, w * 3 / 4f, h * 3 / 4f, paint);
        }
    }
}
