/*
 * Measures and draws one Danmu onto a Canvas at a caller-set position, caching either a
 * StaticLayout or single-line measurements until marked dirty. measure reads the danmu's content
 * and background, computes width (text plus horizontal padding when a background exists) and
 * height capped at ReaderUtils.ITEM_SIZE, and sizes the background to that row height. draw does
 * nothing unless state is 0, re-measures when dirty or zero-sized, then translates to (x, y) and
 * paints the background and text. Changing the danmu or the text size sets dirty; position, time
 * and state are only stored for the caller.
 */
package com.torbedor.iReader.cartoon.danmu.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import app.util.media.ReaderUtils;

/**
 * 弹幕渲染类 
 */
public class DanmuRenderer  {
    private int x, y;
    private Danmu danmu;
    public TextPaint paint;
    private StaticLayout layout;
    /**
     * Stays true until measure runs on non-empty content; draw re-measures while it is set.
     */
    private boolean dirty = true;
    private int width, height;
    private long time;
    /**
     * Drawing happens only in state 0; setState accepts 0, 4 and 8.
     */
    private int state = 0;

    private float textSize;
    private int lineSpacing;
    private int contentX;
    private int spacing;
    private int contentY;
    private int baselineY;
    private int shadowRadius;
    private int shadowColor;
    private int avatarOffset;

    public DanmuRenderer(Danmu danmu) {
        setDanmu(danmu);
        initPaint();
    }

    public DanmuRenderer() {
        // With no danmu, measure and draw return early until setDanmu supplies one.
        this(null);
    }

    private void initPaint() {
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        setTextColor(Color.WHITE);
        // setTextSize also sets dirty, so the first draw measures.
        setTextSize(Util.dipToPixel(APP.getAppContext(), 16));
        shadowColor = APP.getResources().getColor(R.color.danmu_text_shadow_color);
        avatarOffset = Util.dipToPixel(APP.getAppContext(), 8);
        shadowRadius = Util.dipToPixel(APP.getAppContext(), 2.0f);
    }

    /**
     * 文本测量
     */
    public void measure() {
        // When not dirty, the cached sizes are reused and the shadow, background bounds and
        // offsets below are not recomputed either.
        if (danmu == null || paint == null || !dirty) {
            return;
        }
        CharSequence content = danmu.getContent();
        Drawable bg = danmu.getBackground();
        if (!TextUtils.isEmpty(content)) {
            int sw = 0;
            // With a background, items showing the avatar get one avatarOffset of horizontal
            // padding and others two; for example avatarOffset 24 px and no avatar gives sw = 48.
            if (bg != null) {
                sw = avatarOffset * (danmu.isShowUserPhoto() ? 1 : 2);
            }
            // The cast relies on Danmu.getContent returning a SpannableStringBuilder.
            Object[] spans = ((SpannableStringBuilder) content).getSpans(0, content.length(), Object.class);
            if (spans != null && spans.length > 0) {
                // Spanned text (avatar image, emoticons, color) is rendered through a StaticLayout
                // whose width is the text's desired width rounded up, so it is laid out at its
                // natural unwrapped width.
                layout = new StaticLayout(content, paint, (int) Math.ceil(StaticLayout.getDesiredWidth(content, paint)), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                width = layout.getWidth() + sw;
                height = Math.min(layout.getHeight(), ReaderUtils.ITEM_SIZE);
            } else {
                // Plain text is drawn with drawText, so only the advance width and the
                // font-metrics height are needed; clearing layout sends draw down that path.
                width = (int) paint.measureText(content, 0, content.length()) + sw;
                height = (int) (paint.getFontMetrics().bottom - paint.getFontMetrics().top);
                height = Math.min(height, ReaderUtils.ITEM_SIZE);
                layout = null;
            }
            // dirty is cleared only for non-empty content, so empty content is measured again on
            // the next call.
            dirty = false;
        }

        // With a background the shadow color 0 is fully transparent, so no visible shadow; without
        // one the resource shadow color is used.
        if (bg != null) {
            setShadow(shadowRadius, 0, 0, 0);
        } else {
            setShadow(shadowRadius, 0, 0, shadowColor);
        }
        if (bg != null) {
            // The background covers the full row height ITEM_SIZE, not just the text height.
            bg.setBounds(0, 0, getWidth(), ReaderUtils.ITEM_SIZE);
        }
        // Centers the font box in the row: half the row minus the midpoint of top (negative) and
        // bottom; with ITEM_SIZE 60, top -20 and bottom 6 this gives 30 - (-7) = 37.
        baselineY = (int) ((ReaderUtils.ITEM_SIZE / 2 - ((paint.getFontMetrics().bottom + paint.getFontMetrics().top) / 2)));
        // The left inset applies only to background items without an avatar; avatar items start at
        // 0 because the avatar span leads the text.
        contentX = danmu.isShowUserPhoto() || bg == null ? 0 : avatarOffset;
        if (layout != null) {
            // A layout shorter than the row is centered vertically; for a row of 60 and height 44,
            // contentY is 8.
            contentY = height < ReaderUtils.ITEM_SIZE ? (ReaderUtils.ITEM_SIZE - height) / 2 : 0;
        }

    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }


    public void draw(Canvas canvas) {
        // States 4 and 8 skip drawing entirely.
        if (danmu == null || paint == null || state != 0) {
            return;
        }
        CharSequence content = danmu.getContent();
        Drawable bg = danmu.getBackground();
        if (TextUtils.isEmpty(content)) {
            return;
        }
        // A zero width or height means measure has not yet succeeded.
        if (dirty || width == 0 || height == 0) {
            measure();
        }
        // The outer save/restore keeps the item translation from leaking to later drawing; the
        // inner pair offsets only the layout.
        canvas.save();
        canvas.translate(getX(), getY());

        if (bg != null)
            bg.draw(canvas);

        if (layout != null) {
            canvas.save();
            canvas.translate(contentX, contentY);
            layout.draw(canvas);
            canvas.restore();
        } else {
            // Draws at contentX and baselineY in the item's translated coordinates.
            canvas.drawText(content, 0, content.length(), contentX, baselineY, paint);
        }

        canvas.restore();
    }

    public void setDanmu(Danmu chatBlock) {
        // Reassigning the same object keeps the cached measurements.
        if (danmu != chatBlock) {
            danmu = chatBlock;
            invalidate();
        }
    }

    /**
     * @param color 设置文本颜色
     */
    public void setTextColor(int color) {
        paint.setColor(color);
    }

    /**
     * 设置带有影子层的paint
     *
     * @param radius 阴影的半径
     * @param dx     阴影水平方向偏移的距离
     * @param dy     阴影垂直方向偏移的距离
     * @param color  阴影的颜色
     */
    public void setShadow(int radius, int dx, int dy, int color) {
        // Color 0 passed here yields no visible shadow.
        paint.setShadowLayer(radius, dx, dy, color);
    }

    /**
     * @param textSize 文字大小
     */
    public void setTextSize(float textSize) {
        paint.setTextSize(textSize);
        this.dirty = true;
    }

    /**
     * @param time 设置时间
     */
    public void setTime(long time) {
        this.time = time;
    }

    /**
     * @return 返回Danmu时间
     */
    public long getTime() {
        return time;
    }

    /**
     * 标记需要重新测量，下次绘制前重新计算大小
     */
    public void invalidate() {
        this.dirty = true;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getRight() {
        return x + getWidth();
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getBottom() {
        return y + this.height;
    }

    /**
     * 只接受 0、4、8 三种状态，只有状态 0 时绘制
     *
     * @param newState
     */
    public void setState(int newState) {
        // Any other value is ignored and the state stays unchanged.
        boolean acceptableState = newState == 0 || 4 == newState
                || 8 == newState;
        if (acceptableState && state != newState)
            state = newState;
    }

    public int getState() {
        return state;
    }

}
