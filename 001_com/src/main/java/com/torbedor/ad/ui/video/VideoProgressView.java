/*
 * Draws from position and count only: a grey track, a white played part, and the times to the
 * right of the bar; setTime stores both values and redraws.
 */
package com.torbedor.ad.ui.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import ad.util.DeviceUtils;

import java.util.Locale;

/**
 * 视频播放进度: a bar of the played part and the time played and the total, e.g. 00:12/00:30.
 */
public class VideoProgressView extends View {
    private long position;
    private long count;
    private Paint paint;

    public VideoProgressView(Context context) {
        super(context);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(DeviceUtils.dipToPx(context, 12));
    }

    /** position and count in milliseconds. */
    public void setTime(long position, long count) {
        this.position = position;
        this.count = count;
        invalidate();
    }

    private static String format(long ms) {
        // Fractions of a second are dropped and minutes are not capped at 59, so 75000 ms gives
        // 01:15 and 3900000 ms gives 65:00.
        long s = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = format(position) + "/" + format(count);
        float textWidth = paint.measureText(text);
        int padding = DeviceUtils.dipToPx(getContext(), 10);
        // The bar leaves room for the text plus one padding on each side; a width of 300, text of
        // 80 and padding of 20 end the bar at 180.
        float barEnd = getWidth() - textWidth - 2 * padding;
        float y = getHeight() / 2f;
        paint.setStrokeWidth(DeviceUtils.dipToPx(getContext(), 2));
        paint.setColor(0xff555555);
        canvas.drawLine(0, y, barEnd, y, paint);
        paint.setColor(0xffffffff);
        // A count of zero draws no played part instead of dividing by zero.
        canvas.drawLine(0, y, count > 0 ? barEnd * position / count : 0, y, paint);
        paint.setColor(0xff999999);
        // ascent is negative, so subtracting half of ascent plus descent centers the text
        // vertically on y.
        canvas.drawText(text, barEnd + padding, y - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
